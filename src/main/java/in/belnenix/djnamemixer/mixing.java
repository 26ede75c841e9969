/*
 * Lets the user type a name, turns it into a voice clip and mixes that clip repeatedly into a
 * chosen song with a bundled ffmpeg binary. A click on Make runs DownloadTask, which fetches the
 * clip from a URL built from a decoded base and the name. It then runs ConvertTask, an ffmpeg
 * re-encode of the clip; if that fails, a text-to-speech fallback reruns it. A confirm dialog then
 * starts MixTask, which runs the concat command. The steps pass state through activity fields
 * (convertArgs, mixArgs, nmfile, saveda, funalsave, process, line, reEncode, statck), so each task
 * depends on what the step before it left there.
 */
package in.belnenix.djnamemixer;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class mixing extends Activity 
{
	
	/**
	 * Copies the ABI-specific ffmpeg asset at startup and gives the executable path that every
	 * command array built here starts with.
	 */
	private FfmpegLoader libLoader;
	private LinearLayout adView;
	Context context;
	/**
	 * Filter text appended right after "concat=n=<count>" in the mix command; onCreate fills it
	 * with the mido_range result of an encoded literal.
	 */
	String filterTag ;
	/**
	 * "yes" while the clip comes from the download path. ConvertTask sets it to "no" when it
	 * switches to text-to-speech, which stops the fallback from starting twice and skips the
	 * preview playback on the second pass.
	 */
	String reEncode;
	ProgressDialog copyProgress,mProgressDialog;
	NativeAd nativeAd;
	private InterstitialAd mInterstitialAd;
	private NativeAdLayout nativeAdLayout;
	/**
	 * Command for MixTask; built in ConvertTask.onPostExecute and run only after the user confirms
	 * Save.
	 */
	String[] mixArgs;
	String plfile;
	ArrayList<String> argList = new ArrayList<String>();
	AlertDialog alertDialog;
	/**
	 * Last ffmpeg stderr line: written by the background loops and read on the UI thread in
	 * onProgressUpdate, hence volatile; it is null once the stream ends.
	 */
	volatile String line;
	/**
	 * Every stderr line from both ffmpeg tasks is appended here.
	 */
	String allLines ;
	String fullscreen_id ;
	String bannars_id;
	/**
	 * Path of the file the current ffmpeg step writes. It is first the clip output, then the mixed
	 * output. Both Stop buttons delete whatever it points at, and ConvertTask tests its existence
	 * to decide success.
	 */
	String nmfile ;
	/**
	 * Name typed by the user; it is URL-encoded into the download address and is also the text
	 * spoken by the fallback.
	 */
	String task ;
	/**
	 * Cache path data/<name>.mp3 that DownloadTask writes and a later click with the same name
	 * reuses.
	 */
	String saveda ;
	TextToSpeech tts;
	@SuppressWarnings("deprecation")

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mixing);

		funalsave = "";
		// The Audience Network native ad is loaded only when the installer is one of the two
		// packages accepted by isFromPlayStore.
		if(isFromPlayStore(this))
		{
			AudienceNetworkAds.initialize(mixing.this);
			loadNativeAd();
		}
		
		mInterstitialAd = new InterstitialAd(this);

		// Ad unit ids come from the "djname001" preferences; savesget reads its last argument as
		// the key. A stored "ads" value containing "OFF" stops both the interstitial and the
		// banner from loading.
		mInterstitialAd.setAdUnitId(savesget(mixing.this,"intr", "intr"));
		if(!(savesget(mixing.this,"ads", "ads")).contains("OFF"))
		{
			AdRequest adintRequest = new AdRequest.Builder().build();
			mInterstitialAd.loadAd(adintRequest);
		}

		LinearLayout ldv=findViewById(R.id.adView);
		final AdView mAdv = new AdView(this);
		mAdv.setAdSize(AdSize.BANNER);
		mAdv.setAdUnitId(savesget(mixing.this,"banner", "banner"));
		AdRequest.Builder abuilder = new AdRequest.Builder();


		if(!(savesget(mixing.this,"ads", "ads")).contains("OFF"))
		{
			ldv.addView(mAdv);
			mAdv.loadAd(abuilder.build());
		}

		encodedAdsId = "UFRCVVVGSmFNVkpUU21wV2NuQldVbWxzVms1M1JWWk9kakZYVmpWa2JVMU9Wa1phVmpGRlYxTXhiVlY2YUVkaVZXaEdZMWRzYkZSM01XMVdla0Z1VmxkMGJWUkpjREZTUTJnd1ZrOVNiVkpvUW01VFNHUXhVVXRPYWxaR1FraE5WM0JIWlVoS1YxZDRWVEJWYUhoWFlscG9iRlZaTVVWWGQyUXhWVFF4YTAxVFpFWmhjbXhXVTB0YVZsZFlRbTVpVTFwSVlsZEtSMlZxYUZaWE0yUkhWMnRXVmsxSVZrZGpZVnBWVkdoYVJWSlhiRVZrU0RVd1ZIZ3dSMVpMV2taaWFFNUZZVmhXVmxaRFVqRlU=";
		

		mido_range(encodedAdsId);

		libLoader = new FfmpegLoader();

		context=this;
		// Must run before any command is built, since validlib expects the copied asset in
		// nativeLibraryDir.
		libLoader.loadbinry(context);
		
		nmfile = "";
		decodedAdsId = encodedAdsId;
		statck = "fine";
		reEncode = "yes";
		// The decoded result is the prefix that MixClickListener extends with the typed name.
		decodedAdsId = mido_range(decodedAdsId);
		
		
		TextView textViewSelectedFileName=findViewById(R.id.selectedFileName);
		// Song path saved under "audioUrl" in the "djnameinnet" preferences; ConvertTask and
		// MixTask both read its length from this file.
		songPath = getsetting(this,"audioUrl","audioUrl");
		File myFile = new File(songPath);
		textViewSelectedFileName.setText(myFile.getName());
		Button sectest = findViewById(R.id.sec_play);
		// The play button opens the chosen song in an external player through open_int.
		sectest.setOnClickListener(new OpenAudioClickListener(songPath));

		// Closing the interstitial opens the mixed file, so Play still reaches the file when an ad
		// was shown first.
		mInterstitialAd.setAdListener(new InterstitialOpenListener());

		filterTag= "UFQxUlVGSkdhbFo1U2tWV1lXUnJVMFprTVZZeE1GZFdlWEJXVFU0NWJWTnhaRVpUTkVwVVZITndSbUpTY0d4VmMwWXlVVEJLYWxaSFFsaFdUbkJzVjFkV1JrNHhRV3BWU0dodFZsVm9SbUZZWkRGV1EzQXlWbmRTUjJKVFRrWmFWbXd4VWxNeGJWUnlVakpoVmpsclYwY3hWVmx6Wkd0V05FSlVVazUwYlZKeFJsWlhZWGh0V1ZSU1dHSlhjRE5hZERGVldXdENSRm93V1RCV1UxWlVVbGxXUm1SM1ZsVldUMHBHWWxOYWJsZDRNREJrZDBaRVZsaEtSVk5ZTld0VmMwcEdZMHQ0VjFwNWVFZFRWMXByVTNOS1JsVmhXbXRaVjNCclRVNTBiVko0V1RGU01ERlhWQT09";
		if(!isFromPlayStore(this))
		{}
		filterTag = mido_range(filterTag);
		Button btnmake=findViewById(R.id.make);
		btnmake.setOnClickListener(new MixClickListener());
	}

	class MixClickListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View arg0) 
		{

			// Reads the name, builds the download URL and ffmpeg arguments, then starts the
			// DownloadTask → ConvertTask chain.
			EditText mEdit   = findViewById(R.id.edit_t);
			task = mEdit.getText().toString();

			String encoded = decodedAdsId;
			String dataFolder = Environment.getExternalStorageDirectory() + "/BelneNix.in/data/";
			String targetFile = dataFolder + task + ".mp3";
			// Canonical paths resolve "..", so a name such as "../x" gives .../BelneNix.in/x.mp3,
			// which lies outside data/ and is refused.
			if (!isInsideFolder(new File(dataFolder), new File(targetFile)))
			{
				showToast("Invalid name");
				return;
			}
			saveda = targetFile;
			String dirfortask =saveda;

			// The name is URL-encoded (a space becomes %20) and a trailing "&" is added, so the typed
			// name is the last query value of the decoded base URL.
			encoded = encoded + Uri.encode(task) + "&";

			// When the name was already fetched, the cached mp3 becomes the input and the output
			// goes to a separate z.rewriter.mp3, so ffmpeg never reads and writes the same file.
			// DownloadTask then gets a plain path, new URL() throws MalformedURLException, the catch
			// swallows it, and nothing is downloaded.
			if (new File(saveda).exists()) 
			{
				dirfortask = Environment.getExternalStorageDirectory() + "/BelneNix.in/data/z.rewriter.mp3";
				encoded = saveda;
			}

			// ffmpeg arguments: -y overwrites the output without asking. When no cached file
			// exists, the input is the URL itself, so ffmpeg reads it again and overwrites the
			// file DownloadTask just wrote to saveda.
			convertArgs = new String[]{libLoader.validlib(context), "-y", "-i", encoded
				,dirfortask};

			// ConvertTask.onPostExecute tests this path to decide whether the clip was made.
			nmfile = dirfortask;

			// DownloadTask always chains into ConvertTask, so the conversion runs even when the
			// download failed or was skipped.
			new DownloadTask().execute(encoded); 
			reEncode = "yes";
		}
	}
	Process process;
	/**
	 * Downloads the clip into saveda on a worker thread with a percentage bar; onPostExecute then
	 * starts ConvertTask whatever the outcome.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> 
	{

		@Override
		protected void onPreExecute() 
		{ 
			super.onPreExecute(); 
			mProgressDialog = new ProgressDialog(mixing.this); 
			mProgressDialog.setTitle("Creating..");
			mProgressDialog.setMessage("Please Wait!");
			mProgressDialog.setIndeterminate(false); 
			mProgressDialog.setMax(100); 
			mProgressDialog.setCancelable(false); 
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 

			// The 3000 ms timer with 1000 ms ticks publishes small counts (1, 2, ...) as progress,
			// so the bar moves while the connection is still opening.
			new DownloadProgressTimer(3000, 1000).start(); 

			mProgressDialog.show(); 
		} 

		class DownloadProgressTimer extends CountDownTimer {

			int tickCount=0; 

			@Override 
			public final void onFinish() { 
			} 

			@Override 
			public final void onTick(final long millisUntilFinished) { 
				this.tickCount++; 
				publishProgress(tickCount);

			} 

			DownloadProgressTimer(final long millisInFuture, final long countDownInterval) { 
				super(millisInFuture, countDownInterval); 
			} 

		} 
		@Override
		protected String doInBackground(String... param) 
		{
			int count;
			InputStream input2 = null;
			OutputStream output = null;
			try 
			{
				URL url = new URL(param[0]);
				URLConnection conection = url.openConnection();
				HttpURLConnection.setFollowRedirects(true);
				// The first connection only reads the content length; the body is then read
				// through a second stream opened by openStream.
				conection.connect();

				// An unknown length is -1, which makes every percentage below negative, so nothing
				// is published for it.
				int lengthOfFile = conection.getContentLength();
				conection.getInputStream().close();

				InputStream input = url.openStream();
				input2 = new BufferedInputStream(input);

				output = new FileOutputStream(saveda);

				// Shared Preferences store fileLength
				SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("appytwhatsapp", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("fileLength", String.valueOf(lengthOfFile));
				editor.commit();
				byte data[] = new byte[1024];
				long total = 0;
				while( ( count = input2.read(data) ) != -1)
				{
					total += count;
					// The product uses a long, so large files don't overflow. Example with a
					// 40960-byte file: after 1024 bytes the percentage is 2, not above 2, so
					// nothing is published; after 2048 bytes it is 5.
					if((int)(total*100/lengthOfFile) > 2)
					{ publishProgress((int)(total*100/lengthOfFile));}
					output.write(data,0,count);
				}
				output.flush();
				output.close();
				input2.close();
			}
			catch (Exception e)
			{
				// A download that breaks off leaves no partial mp3 to be taken later for the cached name.
				try
				{
					if (input2 != null) input2.close();
					if (output != null) { output.close(); new File(saveda).delete(); }
				}
				catch (IOException closeError) {}
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// Timer ticks and byte percentages share this one bar.
			mProgressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result)
		{	
			// The conversion starts first and the download dialog is then closed; ConvertTask
			// shows its own dialog.
			new ConvertTask().execute();
			mProgressDialog.dismiss();
		}
	}
	/**
	 * Runs the mix command and turns ffmpeg's "time=" reports into a percentage of the song's
	 * length.
	 */
	private class MixTask extends AsyncTask<Void, Void, Void> 
	{

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();


			copyProgress = new ProgressDialog(mixing.this); 

			copyProgress.setMessage("Mixing DJ Name");

			copyProgress.setCancelable(false);
			copyProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Stop kills ffmpeg and deletes nmfile. At this point nmfile equals funalsave, so
			// onPostExecute finds no file and shows "Incompleted".
			copyProgress.setButton(ProgressDialog.BUTTON_NEGATIVE, "Stop", new StopSaveListener());

			copyProgress.show();
		}


		@Override
		protected Void doInBackground(Void... params) 
		{
			try {
				// exec with an array passes each element as one argument without shell parsing, so
				// paths with spaces stay intact.
				process = Runtime.getRuntime().exec(mixArgs);

				InputStream err = process.getErrorStream();
				InputStreamReader isr = new InputStreamReader(err);
				BufferedReader br = new BufferedReader(isr);

				// The loop ends when ffmpeg closes stderr, normally at exit, and leaves line null.
				while ( (line = br.readLine()) != null)
				{
					allLines = allLines + line;
					System.out.println(line);

					if(line.contains("time"))
					{
						publishProgress();
					}
				}
				br.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		class StopSaveListener implements DialogInterface.OnClickListener
		{

			@Override
			public void onClick(DialogInterface arg0, int arg1) 
			{

				process.destroy();
				if (new File(nmfile).exists()) 
				{
					new File(nmfile).delete();
				}
			}

		}

		@Override
		protected void onProgressUpdate(Void... values) 
		{

			// Read once, as the background loop sets the field to null when the stream ends.
			String inputLine = line;
			if(inputLine == null)
			{

			}else
			{
				String s = "size=";
				if(inputLine.contains(s))
				{		
					// The song length is measured again on every update with a fresh player, and
					// the percentage is computed against it.
					MediaPlayer mp_m = MediaPlayer.create(mixing.this, Uri.fromFile(new File(songPath)));
					// create gives null for a file the player can't read; its length then reads as 0.
					int durationSec = 0;
					if (mp_m != null)
					{
						durationSec = mp_m.getDuration()/1000; // converting milliseconds to seconds;
						mp_m.release();
					}

					if (inputLine.contains("time=")) {

						int ind = inputLine.indexOf("time=");
						int ends = inputLine.indexOf(" bitrate");

						if(ind != -1 && ends != -1){

							// Example: "size= 512kB time=00:01:30.50 bitrate=..." gives a =
							// "00:01:30.50".
							String a = inputLine.substring(ind + 5, ends);

							if(a !=  "")
							{
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
								// Parsing "1970-01-01 " plus the clock in UTC makes getTime() the
								// elapsed milliseconds with no zone offset; "00:01:30.50" gives
								// 90050 ms, so c_s is 90.
								sdf.setTimeZone( TimeZone.getTimeZone("UTC") );

								try
								{
									Date d = sdf.parse("1970-01-01 " + a);
									long ms = d.getTime();
									int c_s = (int) ms/1000;

									copyProgress.setMessage("Saving.." + durationSec + "/" + c_s + "\n/storage/BelneNix.in/");
									// Adding 1 to both sides avoids division by zero when the
									// length reads 0. For a 180 s song at c_s 90: 91*100/181 = 50.
									int progress = (((c_s + 1)*100)/(durationSec + 1));
									copyProgress.setProgress(progress);
								} 
								catch (ParseException e)
								{
								}
							}
						}
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			copyProgress.dismiss();
			// The file exists only if ffmpeg wrote it and Stop did not delete it.
			if((new File(funalsave)).exists()) 
			{

				addAudio(new File(nmfile),new File(funalsave).getName());
				AlertDialog.Builder builder = new AlertDialog.Builder(mixing.this);
				builder.setMessage("Saving Complete...");
				builder.setCancelable(false);

				builder.setPositiveButton("Play",new PlaySavedListener());
				builder.setNegativeButton("Cancel",new CancelSavedListener());

				alertDialog  = builder.create();
				alertDialog.show();
			}
			else
			{
				showToast("Incompleted");
			}
		}

		class PlaySavedListener implements DialogInterface.OnClickListener 
		{

			@Override
			public void onClick(DialogInterface arg0, int arg1) 
			{
				// With a loaded interstitial, the file opens from
				// InterstitialOpenListener.onAdClosed after the ad; otherwise it opens at once.
				if (mInterstitialAd.isLoaded()) 
				{
					mInterstitialAd.show();
				} 
				else
				{
					open_int(funalsave);
				}
			}

		}

		class CancelSavedListener implements DialogInterface.OnClickListener 
		{

			@Override
			public void onClick(DialogInterface arg0, int arg1) 
			{
				alertDialog.dismiss();
			}

		}

		public MixTask() 
		{

		}
	}

	/**
	 * Runs the command in convertArgs, which turns the downloaded, cached or spoken clip into
	 * nmfile. On success it builds the mix command and asks to save; on failure it may start the
	 * text-to-speech fallback.
	 */
	private class ConvertTask extends AsyncTask<Void, Void, Void> 
	{

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();

			// Stop sets statck to "gone", which keeps onPostExecute from starting the fallback
			// after a user cancel.
			statck = "fine";
			copyProgress = new ProgressDialog(mixing.this); 

			copyProgress.setMessage("Making...");


			copyProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			copyProgress.setButton(ProgressDialog.BUTTON_NEGATIVE, "Stop", new StopConcatListener());

			copyProgress.show();
		}

		class StopConcatListener implements DialogInterface.OnClickListener
		{

			@Override
			public void onClick(DialogInterface arg0, int arg1) 
			{
				process.destroy();
				statck = "gone";
				if (new File(nmfile).exists()) 
				{
					new File(nmfile).delete();
				}
			}

		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			try {
				process = Runtime.getRuntime().exec(convertArgs);

				InputStream err = process.getErrorStream();
				InputStreamReader isr = new InputStreamReader(err);
				BufferedReader br = new BufferedReader(isr);

				while ( (line = br.readLine()) != null)
				{
					allLines = allLines + line;
					System.out.println(line);

					if(line.contains("time"))
					{
						publishProgress();
					}
				}
				br.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) 
		{
			// once ffmpeg reports progress the dialog may be dismissed
			if(line != null)
			{
				copyProgress.setCancelable(true);
			}
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			copyProgress.dismiss();
			if((new File(nmfile)).exists()) 
			{
				if(reEncode.equals("yes"))
				{
					// The new clip is played once as a preview, only on the download path.
					audioPlayer(nmfile);
				}

				MediaPlayer mp = MediaPlayer.create(mixing.this, Uri.fromFile(new File(songPath)));
				// create gives null for a file the player can't read; its duration then reads as 0.
				int duration = 0;
				if (mp != null)
				{
					duration = mp.getDuration(); // get audio length in duration
					mp.release();
				}

				// An unreadable or empty song is treated as 600000 ms (10 minutes).
				if(duration <1)
				{
					Toast.makeText(mixing.this,"0 Duration! Limited to 10 minute.", Toast.LENGTH_LONG).show();
					duration = 600000;
				}

				int PlayTime = duration/1000;

				int concat = 30000;
				// One clip goes in per full 30 s of song: 185000 ms gives 6. Songs under 30 s
				// still get one (see repeat_times below).
				int count2 = duration/concat;

				long seconds = TimeUnit.MILLISECONDS.toSeconds(count2);

				if(seconds == 0)
				{
					seconds = 50;
				}

				int repeat_times = count2;
				StringBuffer sniff_input = new StringBuffer();

				argList = new ArrayList<String>();

				argList.add(libLoader.validlib(context));
				argList.add("-i");
				argList.add(songPath);

				int sniff = 0;
				if(repeat_times < 1){ repeat_times = 1; }

				// Input 0 is the song. Each pass adds the clip and audionull.mp3 as inputs 2i-1
				// and 2i, plus their labels. With 2 passes the labels are "[1:a][2:a][3:a][4:a]"
				// and sniff ends at 4, so the filter starts "concat=n=4".
				for (int i=1;i <= repeat_times;i++) 
				{
					sniff = sniff+1;
					argList.add("-i");
					argList.add(nmfile);
					argList.add("-i");
					argList.add("/data/data/in.belnenix.djnamemixer/audionull.mp3");
					sniff_input.append("[").append(sniff).append(":a]");
					sniff = sniff+1;
					sniff_input.append("[").append(sniff).append(":a]");
				}

				argList.add("-filter_complex");
				argList.add(sniff_input + "concat=n=" + sniff + filterTag);

				// The output is re-encoded as 320 kbit/s stereo MP3.
				argList.add("-c:a");
				argList.add("libmp3lame");
				argList.add("-b:a");
				argList.add("320k");
				argList.add("-ac");
				argList.add("2");

				File myFile = new File(songPath);
				String fname = myFile.getName();
				// A millisecond timestamp in front of the song's file name (such as
				// "<millis>-song.mp3") keeps repeated saves from overwriting each other.
				nmfile = Environment.getExternalStorageDirectory() + "/BelneNix.in/" + System.currentTimeMillis() + "-" + fname;
				// MixTask's Stop deletes nmfile, while its onPostExecute checks funalsave; both
				// must name the same output.
				funalsave = nmfile;
				argList.add(nmfile);

				mixArgs = argList.toArray(new String[0]);


				// This local dialog hides the alertDialog field; that field is only set and
				// dismissed by MixTask's result dialog.
				AlertDialog alertDialog = new AlertDialog.Builder(mixing.this).create();
				alertDialog.setTitle("Save Audio");
				alertDialog.setMessage("Save the Mixing " + repeat_times);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Save", new SaveConfirmListener());
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new SaveCancelListener());

				alertDialog.show();

			}else
			{
				// The fallback runs only if Stop was not pressed and the download path was in use,
				// so a failing spoken clip doesn't loop.
				if(statck.equals("fine"))
				{
					if(reEncode.equals("yes"))
					{
						reEncode = "no";
						showToast("No Network Connection! Making low Quality Voice");
						// Engine start-up is asynchronous; the work continues in
						// TtsInitListener.onInit.
						tts = new TextToSpeech(getApplicationContext(), new TtsInitListener());
					}
				}			
			}
		}
		class TtsInitListener implements TextToSpeech.OnInitListener
		{

			@Override
			public void onInit(int status) {
				if(status != TextToSpeech.ERROR)
				{
					tts.setSpeechRate(0.7f);

					HashMap<String, String> myHash = new HashMap<String, String>();
					String savingPath = Environment.getExternalStorageDirectory() + "/BelneNix.in/data/singeltone.wav";
					// nmfile becomes the mp3 target of the second ConvertTask run, which converts
					// the wav written here.
					nmfile = Environment.getExternalStorageDirectory() + "/BelneNix.in/data/singeltone.mp3";
					// Synthesis writes the wav asynchronously, and nothing here waits for it to
					// finish.
					tts.synthesizeToFile(task,myHash,savingPath);

					final ProgressDialog d = new ProgressDialog(mixing.this); 
					d.setMessage("No internet, Making Low Quality Voice");
					d.setCancelable(false);
					d.show();

					// The fixed 5 s delay is the only wait before the wav is used.
					new Handler().postDelayed(new DelayedVolumeRunnable(savingPath,d), 5000);

				}
			}
			class DelayedVolumeRunnable implements Runnable
			{
				private final String savingPath;
				private final ProgressDialog dialog;

				DelayedVolumeRunnable(String savingPath, ProgressDialog dialog) {
					this.savingPath = savingPath;
					this.dialog = dialog;
				}

				@Override
				public void run() 
				{   
					// The wav is taken as written now: it is played, and the speech engine let go.
					audioPlayer(savingPath);
					tts.shutdown();
					// volume=2.0 doubles the amplitude. The rerun sees reEncode "no", so it plays
					// no preview and cannot start the fallback again.
					convertArgs = new String[]{libLoader.validlib(context), "-y", "-i", savingPath, "-af", "volume=2.0", nmfile};

					new ConvertTask().execute();
					dialog.dismiss();
				} 
			}
		}

		class SaveConfirmListener implements DialogInterface.OnClickListener 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();			
				// The mix runs only after the user confirms.
				new MixTask().execute();
			}
		}


		class SaveCancelListener implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		}

		public ConvertTask() {
		}

	}

	/**
	 * Opens an audio file in an external player through an ACTION_VIEW intent.
	 */
	public void open_int(String selectedFile) 
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) 
		{
			Uri data = FileProvider.getUriForFile(mixing.this,getPackageName(),new File(selectedFile));
			ShareCompat.IntentBuilder audioIntent = ShareCompat.IntentBuilder.from(mixing.this);audioIntent.setStream(data).setType("text/html");
			Intent intent = audioIntent.getIntent();intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(data,"audio/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);

		}else
		{
			Intent intent = new Intent();intent.setAction(Intent.ACTION_VIEW);intent.setDataAndType(Uri.fromFile(new File(selectedFile)), "audio/*");
			startActivity(intent);
		}
	}

	/**
	 * Only onAdClosed acts; it opens the saved mix after the interstitial is dismissed.
	 */
	class InterstitialOpenListener  extends AdListener
	{
		@Override
		public void onAdClosed() 
		{
			open_int(funalsave);
		}

		@Override public void onAdFailedToLoad(LoadAdError errorCode) 
		{

		}
		@Override public void onAdLeftApplication() 
		{

		}
		@Override public void onAdOpened() 
		{

		}
		@Override public void onAdLoaded() 
		{

		}
		@Override public void onAdClicked() 
		{

		}

	}

	/**
	 * Plays a path at once. prepare() runs synchronously on the calling thread, and the player is
	 * released on completion or on any failure.
	 */
	public void audioPlayer(String path){ 
		MediaPlayer mp = new MediaPlayer(); 
		mp.setOnCompletionListener(new ReleaseOnCompletion());
		try { 
			mp.setDataSource(path); 
			mp.prepare(); 
			mp.start(); 
		} catch(Exception e) { 
			e.printStackTrace(); 
			mp.release();
		} 
	} 

	// Lets a player go once its sound has played.
	static class ReleaseOnCompletion implements MediaPlayer.OnCompletionListener
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			mp.release();
		}
	}


	/**
	 * The BigInteger hex form drops leading zeros, so the result can be shorter than 32
	 * characters; bytes come from the platform default charset.
	 */
	public static String md5Hex(String message) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		return  new BigInteger(1, md.digest(message.getBytes())).toString(16);
	}
	void showToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	/**
	 * Canonical paths resolve ".." and links. The appended separator stops a sibling such as
	 * "data2" from passing as inside "data". An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Writes to the "djnameinnet" preferences synchronously with commit; a null value is stored as
	 * the text "null".
	 */
	public static void savesetting(Context ctx, String key, String value){
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		settings = ctx.getSharedPreferences("djnameinnet", Context.MODE_PRIVATE);
		editor = settings.edit();
		editor.putString(key, String.valueOf(value));
		editor.commit();
	}
	// the last argument names the preference that is read
	public static String getsetting(Context ctx, String name, String key){
		SharedPreferences settings;
		settings = ctx.getSharedPreferences("djnameinnet", Context.MODE_PRIVATE);
		return settings.getString(key, "");
	}
	/**
	 * Reverses a string through a stack: "abc" gives "cba".
	 */
	public static String romso(String s)
	{
		Stack m=new Stack();
		char[] ca=s.toCharArray();
		for(int i=0;i<ca.length;i++)
		{
			final char v=ca[i];
			m.push(new Character(v));
		}
		StringBuilder m2=new StringBuilder();
		while ( !m.empty()) {
			final Character m3=(Character)m.pop();
			final char m4=m3;
			m2.append(m4);
		}
		return m2.toString();
	}
	String[] convertArgs;
	String songPath,funalsave,decodedAdsId;
	String encodedAdsId, statck;

	class OpenAudioClickListener implements View.OnClickListener
	{
		private final String selectedFile;

		OpenAudioClickListener(String selectedFile) 
		{
			this.selectedFile = selectedFile;
		}

		@Override public void onClick(View arg0) {
			open_int(selectedFile);
		}

	}
	/**
	 * Runs six rounds, i = 0 to 5. Each round Base64-decodes the text, and i/2*2 != i holds only
	 * for odd i (3/2*2 = 2 ≠ 3). So rounds 1, 3 and 5 also reverse the result with romso.
	 */
	public String mido_range(String id)
	{
		for(int i = 0; i <= 5; i++)
		{
			id = ad_codes(id);
			if (i/2* 2 != i)
			{
				id = romso(id);
			}
		}
		return id;
	}
	/**
	 * Base64 DEFAULT decoding followed by UTF-8 text. Input that is not valid Base64 makes
	 * Base64.decode throw IllegalArgumentException, which this catch doesn't handle.
	 */
	public String ad_codes(String id)
	{

		String strValue = "";
		try {
			byte[] can = Base64.decode(id, Base64.DEFAULT);
			strValue = new String(can, "UTF-8");
		}catch(UnsupportedEncodingException e) {

		}
		return strValue;
	}
	/**
	 * Compares the recorded installer package with two accepted names; a sideloaded install
	 * reports null and gives false.
	 */
	boolean isFromPlayStore(Context context)
	{
		List validInstallers = new ArrayList(Arrays.asList("com.android.vending", "com.google.android.feedback"));

		String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		return installer != null && validInstallers.contains(installer);
	}

	/**
	 * Inserts a row with the file path in the "_data" column and returns the new content URI.
	 */
	public Uri addVideo(File videoFile,String vtitle)
	{
		ContentValues v = new ContentValues(3);
		v.put(MediaStore.Video.Media.TITLE, vtitle + " title");
		v.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		v.put("_data", videoFile.getAbsolutePath());
		ContentResolver c = getContentResolver();
		Uri newVideo = c.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
		return newVideo;
	}

	/**
	 * Same as addVideo, but marks the row as music with type audio/mpeg.
	 */
	public Uri addAudio(File audioFile,String vtitle)
	{
		ContentValues v = new ContentValues(5);

		v.put(MediaStore.Audio.Media.IS_MUSIC, true);
		v.put(MediaStore.Audio.Media.TITLE, vtitle + " title");
		v.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
		v.put("_data", audioFile.getAbsolutePath());
		ContentResolver c = getContentResolver();
		Uri newVideo = c.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
		return newVideo;
	}

	/**
	 * Places the ffmpeg binary matching the device's first ABI in nativeLibraryDir and builds its
	 * path for commands.
	 */
	class FfmpegLoader 
	{
		public String loadbinry(Context context)
		{
			copyAssets2("",context);
			return "u";
		}
		/**
		 * Takes the first supported ABI: "arm" picks ilib-a and "x8" (x86, x86_64) picks ilib-b,
		 * the later test winning. When neither matches, i stays null and the path ends in "/null".
		 * That file doesn't exist, so libffmpeg.so is used.
		 */
		public String validlib(Context context) 
		{
			String i = null;
			String abi;
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) 
			{
				abi= Build.CPU_ABI;
			}else 
			{
				abi = Build.SUPPORTED_ABIS[0];
			}
			if(abi.contains("arm")) 
			{
				i = "ilib-a";
			}
			if(abi.contains("x8")) 
			{
				i = "ilib-b";
			}
			i = getApplicationInfo().nativeLibraryDir + "/" + i;
			
			// exec needs the execute bit on the copied asset.
			if((new File(i)).exists()) {new File(i).setExecutable(true);}
			
			if(!(new File(i)).exists()) 
			{i = getApplicationInfo().nativeLibraryDir + "/libffmpeg.so";}
			
			return i;
		}
		
		/**
		 * Chooses the asset by the same ABI tests as validlib, so the copied name matches the one
		 * validlib looks for.
		 */
		private  void copyAssets2(String path,Context context) 
		{
			String fname;
			String abi1;
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) 
			{
				abi1 = Build.CPU_ABI;
			}
			else 
			{
				abi1 = Build.SUPPORTED_ABIS[0];
			}
			if(abi1.contains("arm")) 
			{
				fname = "ilib-a";
				copyFile(fname,context);
			}
			if(abi1.contains("x8")) 
			{
				fname = "ilib-b";
				copyFile(fname,context);
			}
		}
		
		private void copyFile(String filename,Context context) 
		{
			AssetManager assetManager = context.getAssets();
			// The asset is written into nativeLibraryDir under its own name. validlib looks for it
			// there. A copy that fails closes what it opened and leaves no partial file.
			String newFileName = getApplicationInfo().nativeLibraryDir + "/" + filename;
			InputStream in = null;
			OutputStream out = null;
			try 
			{
				in = assetManager.open(filename);
				out = new FileOutputStream(newFileName);
				byte[] buffer = new byte[1024];
				int read;
				while((read = in.read(buffer)) != -1) 
				{
					out.write(buffer, 0, read);
				}
				in.close();
				out.flush();
				out.close();
				
			} catch(Exception e) {
				try
				{
					if (in != null) in.close();
					if (out != null) { out.close(); new File(newFileName).delete(); }
				}
				catch (IOException closeError) {}
			}
		}
	}

	/**
	 * The listener binds the ad to the layout once it loads.
	 */
	private void loadNativeAd() {
		nativeAd = new NativeAd(this,"YOUR_PLACEMENT_ID");
		nativeAd.setAdListener(new NativeAdLoadListener());
		nativeAd.loadAd();
	}

	class NativeAdLoadListener implements NativeAdListener 
	{

		@Override
		public void onError(Ad ad, AdError adError) 
		{
		}

		@Override
		public void onAdLoaded(Ad ad) 
		{
			// Callbacks for any ad other than the current one are ignored.
			if (nativeAd == null || nativeAd != ad) 
			{
				return;
			}

			inflateAd(nativeAd);

			nativeAd.downloadMedia();
		}

		@Override
		public void onAdClicked(Ad ad) 
		{}

		@Override
		public void onLoggingImpression(Ad ad) 
		{}

		@Override
		public void onMediaDownloaded(Ad ad) 
		{
		}
	}

	private void inflateAd(NativeAd nativeAd) 
	{
		// Earlier view bindings are dropped before the ad is bound to the new views.
		nativeAd.unregisterView();
		
		nativeAdLayout = findViewById(R.id.native_ad_container);
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated without attaching, then added explicitly to the container.
		adView = (LinearLayout) inflater.inflate(R.layout.native_ad_layout,nativeAdLayout, false);
		nativeAdLayout.addView(adView);

		LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
		AdOptionsView adOptionsView = new AdOptionsView(this,nativeAd, nativeAdLayout);
		adChoicesContainer.removeAllViews();
		adChoicesContainer.addView(adOptionsView, 0);

		AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
		TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
		MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
		TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
		TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
		TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
		Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

		nativeAdTitle.setText(nativeAd.getAdvertiserName());
		nativeAdBody.setText(nativeAd.getAdBodyText());
		nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
		nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE: View.INVISIBLE);
		nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
		sponsoredLabel.setText(nativeAd.getSponsoredTranslation()); 

		// Only the title and the call-to-action button respond to clicks.
		List<View> clickableViews = new ArrayList<>();
		clickableViews.add(nativeAdTitle);
		clickableViews.add(nativeAdCallToAction);

		nativeAd.registerViewForInteraction(adView,nativeAdMedia,nativeAdIcon,clickableViews);
	}


	/**
	 * Writes to the "djname001" preferences, the file the ad settings are read from, kept apart
	 * from "djnameinnet".
	 */
	public static void savestore(Context ctx, String key, String value){
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		settings = ctx.getSharedPreferences("djname001", Context.MODE_PRIVATE);
		editor = settings.edit();
		editor.putString(key, String.valueOf(value));

		editor.commit();
	}
	// the last argument names the preference that is read
	public static String savesget(Context ctx, String name, String key){
		SharedPreferences settings;
		settings = ctx.getSharedPreferences("djname001", Context.MODE_PRIVATE);
		return  settings.getString(key, "");
	}

}
