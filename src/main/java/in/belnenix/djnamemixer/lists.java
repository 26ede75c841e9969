/*
 * Lists the device's existing MP3 files from the media store in a ListView. A tap saves the chosen
 * file path to preferences and opens the mixing screen, showing an interstitial ad first when one
 * is loaded. At start the activity also queues a request for ad configuration. The answer is
 * stored in one preference file, and later launches read it back to pick ad unit ids and the ads
 * on/off switch. Two assets are copied into the app's data directory when missing, and static
 * helpers for preferences, durations, hashing and device checks support the activity and its inner
 * listeners.
 */
package in.belnenix.djnamemixer;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class lists extends Activity{
	static final String KEY_ID = "id"; 
	static final String KEY_TITLE = "title";
	static final String KEY_DURATION = "duration";
	static final String KEY_ARTIST = "artist";
	static final String KEY_SONG = "song";
	ListView list;
	filelister adapter;
	TextToSpeech dtt;
	/**
	 * Shared with ItemClickListener, which shows it on a tap, and with AdCloseListener, whose
	 * close callback then opens the mixing screen.
	 */
	private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.lists);
		// The request only gets queued here and answers asynchronously, so the preference reads
		// below see values stored by an earlier launch; on the first launch they are all empty
		// strings.
		voll();			
		mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
		mInterstitialAd.setAdUnitId(savesget(this, "intr", "intr"));
		// An unset "ads" value is the empty string, which does not contain "OFF", so ads load
		// unless a stored configuration explicitly turned them off.
		if(!savesget(this, "ads", "ads").contains("OFF")){
			mInterstitialAd.loadAd(new AdRequest.Builder().build());
		}
		mInterstitialAd.setAdListener(new AdCloseListener());		 
		LinearLayout layout = findViewById(R.id.adView);
	    AdView adView =new AdView(this);
	    adView.setAdSize(AdSize.BANNER);
	    adView.setAdUnitId(savesget(this, "banner", "banner"));

		AdRequest.Builder bu = new AdRequest.Builder();
		if(!savesget(this, "ads", "ads").contains("OFF")){
			layout.addView(adView);
			adView.loadAd(bu.build());
		}
		// mkdir creates only the last path level, so the parent folder has to exist before the
		// data folder below it is made.
		File dir = new File(Environment.getExternalStorageDirectory() + "/BelneNix.in/");
		if (!dir.exists()) {
			dir.mkdir();
		}
		File dird = new File(Environment.getExternalStorageDirectory() + "/BelneNix.in/data");
		if (!dird.exists()) {
			dird.mkdir();
		}
		// Each asset is copied only once; a file left from an earlier run is reused as is.
		File audionull = new File("/data/data/in.belnenix.djnamemixer/audionull.mp3");
		if (!audionull.exists()) {
			copyAsset(this, "tuio",audionull);
		}
		File loto = new File("/data/data/in.belnenix.djnamemixer/loto.mp3");
		if (!loto.exists()) {
			copyAsset(this, "loto",loto);
		}
		ArrayList<HashMap<String, String>> odb = new ArrayList<HashMap<String,String>>();
		ContentResolver musicResolver = getContentResolver(); 
		Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI; 
		String selection = android.provider.MediaStore.Audio.Media.IS_MUSIC + "!= 0";
		String sortOrder = android.provider.MediaStore.Audio.Media.TITLE + " ASC";
		Cursor cursor = musicResolver.query(uri, null, selection, null, sortOrder); 
		// Only rows whose path ends in ".mp3" and whose file still exists on disk are listed. A
		// null title or artist becomes the text "null" through String.valueOf.
		if(cursor != null && cursor.getCount() > 0) { 
			while(cursor.moveToNext()){
				String artist = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST));
				int duration = cursor.getInt(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION));
				String displayName = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));
				String mFilePath = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA));
				String album = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM)); 
				File songFile = new File(mFilePath);
				boolean isMusic = mFilePath.endsWith(".mp3");
				if (isMusic) {
					if (songFile.exists()) {
						String id = mFilePath.substring(mFilePath.lastIndexOf("/") + 1); 
						HashMap<String, String> casd = new HashMap<String, String>();
						casd.put(KEY_TITLE, String.valueOf(displayName));
						casd.put(KEY_ARTIST, String.valueOf(artist));
						// The full path, not the bare file name, is stored under KEY_ID, and
						// ItemClickListener reads it back from the same map.
						casd.put(KEY_ID, mFilePath);
						casd.put(KEY_DURATION, formatDuration(duration));
						odb.add(casd);
					}
				} 
			} 
		} 
		if (cursor != null) {
			cursor.close();
		}
		list=findViewById(R.id.list);
		adapter=new filelister(this, odb);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new ItemClickListener(odb));
	}	
	/**
	 * Any failure is printed and playback is skipped. The player is let go once it has played or
	 * failed.
	 */
	public void audioPlayer(String path){
		MediaPlayer mediaPlayer = new MediaPlayer();  
		mediaPlayer.setOnCompletionListener(new mixing.ReleaseOnCompletion());
		try {  
			mediaPlayer.setDataSource(path);  
			mediaPlayer.prepare();  
			mediaPlayer.start();  
		} catch (Exception e) {  
			e.printStackTrace();  
			mediaPlayer.release();
		} 
	}
	public void open_int(){
		Intent locate = new Intent(this, mixing.class);
		startActivity(locate);
	}

	/**
	 * Takes milliseconds; the hour appears only when nonzero, and only seconds get a leading zero.
	 * For example, 3,725,000 gives hour 1, minute 125,000 / 60,000 = 2 and second 5, so "1:2:05",
	 * while 65,000 gives "1:05".
	 */
	public static String formatDuration(long duration) {
		String mLableTime = "";
		int hour = (int)(duration / 3600000);
		int minute = (int)(duration % 3600000) / 60000;
		int second = (int)(duration % 3600000 % 60000 / 1000);
		if (hour > 0) {
			mLableTime = hour + ":";
		}
		String sLableTime = second + "";
		if (second < 10) {
			sLableTime = "0" + second;
		} else {
			sLableTime = second + "";
		}
		mLableTime = mLableTime + minute + ":" + sLableTime;
		return mLableTime;
	}

	/**
	 * BigInteger drops leading zero nibbles, so a digest starting with zero bits yields fewer than
	 * 32 hex characters.
	 */
	public static String md5Hex(String text) throws NoSuchAlgorithmException {
		final byte[] aa = MessageDigest.getInstance("MD5")
				.digest(text.getBytes());
		return new BigInteger(1, aa).toString(16);
	}

	// Copies an asset to the given file unless it already exists.
	public static void copyAsset(Activity paramContext, String name, File fi) {
		if (!fi.exists()) {		
			InputStream inputStream = null;
			BufferedOutputStream out = null;
			try {
				AssetManager assetManager = paramContext.getAssets();
				int sd;
				// A 10,000 byte buffer is filled per read; read returns -1 only at end of stream,
				// so a zero-length read just writes nothing and loops again.
				byte[] d = new byte[10000];
				inputStream = assetManager.open(name);
				out = new BufferedOutputStream(
						new FileOutputStream(fi), 10000);
				while ((sd = inputStream.read(d)) > -1) {
					out.write(d, 0, sd);
				}
				inputStream.close();
				out.close();
			} catch (Exception ex) {
				// A copy that fails partway leaves no file behind, so the next launch copies again.
				try {
					if (inputStream != null) inputStream.close();
					if (out != null) out.close();
				} catch (Exception closeError) {
				}
				fi.delete();
			}
		}		
	}
	public static void savesetting(Context context, String name,
			String values) {
		// Settings such as the chosen audio path live in "djnameinnet", separate from the ad
		// configuration kept in "djname001"; commit writes synchronously before returning.
		SharedPreferences.Editor reportData = context.getSharedPreferences("djnameinnet",
				Context.MODE_PRIVATE).edit();
		reportData.putString(name, String.valueOf(values));
		reportData.commit();
	}

	public static String getsetting(Context context, String name,
			String value) {
		SharedPreferences settings = context.getSharedPreferences("djnameinnet",
				Context.MODE_PRIVATE);
		// The lookup key is the value argument, not name, and a missing key yields the empty
		// string.
		String result = settings.getString(value, "");
		return result;
	}
	public static void savestore(Context context, String name,
			String values) {
		SharedPreferences.Editor reportData = context.getSharedPreferences("djname001",
				Context.MODE_PRIVATE).edit();
		reportData.putString(name, String.valueOf(values));
		reportData.commit();
	}

	public static String savesget(Context context, String name,
			String value) {
		SharedPreferences settings = context.getSharedPreferences("djname001",
				Context.MODE_PRIVATE);
		// As in getsetting, the key read is the value argument, and an absent key gives the empty
		// string.
		String result = settings.getString(value, "");
		return result;
	}
	

	// Requests the ad configuration from the server; the result is stored by AdConfigListener.
	public void voll(){
		String timeZone = TimeZone.getDefault().getID(); 

		try {
			// If encoding fails, the raw zone id stays in the query string unencoded.
			timeZone = URLEncoder.encode(timeZone, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		String android_id = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID); 
		String appVersicode = "all";
		try {
			// When the package info can't be found, the version parameter keeps the fallback
			// "all".
			appVersicode = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		

		RequestQueue queue = Volley.newRequestQueue(this);  
		// The query carries the time zone, the VPN and SIM checks, the stored "caproove" value,
		// the app version name and the device's Android id.
		String url = "https://audiotool.example/show_ads_cd.php?tzid=" + timeZone + "&vpn=" + vpn() + "&sim=" + isSimSupport(this) + "&caproove=" + savesget(this, "caproove", "caproove") + "&version=" + appVersicode + "&android_id=" + android_id;
		AdConfigListener adListener = new AdConfigListener();
		AdConfigErrorListener erroListen = new AdConfigErrorListener();

		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,adListener, erroListen); 
		queue.add(stringRequest);  
	}
	class AdConfigListener implements Response.Listener<String> {

		private final lists activity = lists.this;

		@Override
		public void onResponse(String response) {  
			try {
				// The response must be an object holding a "mylines" array; anything else throws
				// JSONException, which is swallowed, leaving earlier preferences untouched.
				JSONArray jsonArray = new JSONObject(response).getJSONArray("mylines");
				for(int i=0; i<jsonArray.length(); i++)
				{
					JSONObject jsonObject1 = jsonArray.getJSONObject(i);

					String ad_type = jsonObject1.getString("ad_type"); 
					String ad_unit = jsonObject1.getString("ad_unit"); 

					// The ad unit is stored under its ad_type, so types "intr" and "banner" supply
					// the ids read in onCreate.
					savestore(activity, ad_type, ad_unit);
					// "ads" is rewritten for every entry, so the last entry's show_ads decides it;
					// an exception partway keeps entries already saved.
					if(jsonObject1.getString("show_ads").contains("OFF")){
						savestore(activity, "ads", "OFF");
					}else{
						savestore(activity, "ads", "ON");						
					}
				}
			} catch (JSONException e) {

			}

		}

	}
	class AdConfigErrorListener implements Response.ErrorListener {

		@Override
		public void onErrorResponse(VolleyError error) {
		}
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {
		private final lists activity = lists.this;
		private final ArrayList list;
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Position indexes the same list the adapter was built from, so each row maps to its
			// own map and file path.
			String item = ((HashMap<String, String>) list.get(position)).get(KEY_ID);
			savesetting(activity, "audioUrl", item);

			// Either branch ends in the mixing screen: directly when no ad is ready, or through
			// AdCloseListener once the shown ad closes.
			if (activity.mInterstitialAd.isLoaded()) {
				activity.mInterstitialAd.show();
			}else{
				activity.open_int();
			}

		}
		ItemClickListener(ArrayList odd){
			list = odd;
		}
	}
	class AdCloseListener extends AdListener{
		private final lists activity = lists.this;
		@Override
		public void onAdLoaded() {
		}
		@Override
		public void onAdFailedToLoad(LoadAdError errorCode) {
		}
		@Override
		public void onAdOpened() {	
		}
		@Override
		public void onAdLeftApplication() {
		}
		@Override
		public void onAdClosed() {
			activity.open_int();
		}
		@Override
		public void onAdClicked() {
		}
	}
	public static boolean isSimSupport(Context context)
	{
		boolean sim_state = true;
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 

		// Only SIM_STATE_ABSENT reports false; every other state, including unknown or locked,
		// counts as supported.
		switch (telephony.getSimState())
		{
		case TelephonyManager.SIM_STATE_ABSENT:sim_state = false;break;
		}
		return sim_state;
	}

	public boolean vpn(){
		try {
			String iface = "";
			// iface is updated only for interfaces that are up, so a down interface is tested
			// against the most recent up name; a SocketException falls through to false.
			for (NetworkInterface interfaces : Collections.list(NetworkInterface
			.getNetworkInterfaces())) {
				if (interfaces.isUp())
					iface = interfaces.getName();
				// Matches by substring, so any name containing "tun", "ppp" or "pptp" counts as a
				// VPN.
				if (iface.contains("tun") || iface.contains("ppp")
				|| iface.contains("pptp")) {
					return true;} 
			} 
		} catch (SocketException e1) {e1.printStackTrace();} 
		return false;
	}
}
