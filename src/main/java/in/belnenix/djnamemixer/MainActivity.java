/*
 * Runs the start screen. onCreate queues a Volley GET that sends device details to a backend. The
 * JSON reply is saved in the djname001 preferences, and onCreate reads it to pick the banner unit
 * id and decide whether to show the banner. A native ad loads only when the installer is a listed
 * Play Store package. A consent dialog appears until agree is stored as Yes in dnmmixing. The
 * buttons open a privacy page or, after installer and storage-permission checks, the lists screen.
 * FfmpegLoader copies an ABI-specific asset into the app data directory.
 */
package in.belnenix.djnamemixer;

import adrt.ADRTLogCatReader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Request code for the storage permission prompt. Nothing in this class matches it against a
     * result.
     */
    int RequestPermissionCode = 1;
    /**
     * The ad currently being loaded. onAdLoaded ignores callbacks for any other Ad object, so
     * replacing this field makes results from earlier loads ignored.
     */
    NativeAd nativeAd;
    private NativeAdLayout nativeAdLayout;
    /**
     * Set in inflateAd to the inflated native ad layout. It is not the banner container of the
     * same name that onCreate declares locally.
     */
    private LinearLayout adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The fetch is asynchronous, and Volley delivers its reply on the main thread after
        // onCreate returns. So the preference reads below see values saved by an earlier run, or
        // empty strings on the first run.
        voll();

        MobileAds.initialize(this, new InitCompleteListener());
        LinearLayout adView = findViewById(R.id.adView);
        AdView banner = new AdView(this);
        banner.setAdSize(AdSize.BANNER);
        // savesget looks up the key banner. Before any reply has been stored, this gives an empty
        // unit id.
        banner.setAdUnitId(savesget(MainActivity.this, "banner", "banner"));
        AdRequest.Builder builder = new AdRequest.Builder();
        // The banner is attached and loaded unless the stored flag contains OFF. A missing flag
        // reads as an empty string, so the banner is shown.
        if (!savesget(MainActivity.this, "ads", "ads").contains("OFF")) {

            adView.addView(banner);
            banner.loadAd(builder.build());
        }
        // The native ad path runs only for installs whose installer package passes verifyplay.
        if (verifyplay(this)) {
            AudienceNetworkAds.initialize(this);
            loadNativeAd();
        }

        // These use the dnmmixing file, which is separate from the djname001 file used by
        // savestore and savesget.
        SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences("dnmmixing", Context.MODE_PRIVATE).edit();
        SharedPreferences shared = MainActivity.this.getSharedPreferences("dnmmixing", Context.MODE_PRIVATE);
        shared.getString("text", null);
        // A missing key defaults to No, so the dialog appears on every launch until Agree & Enter
        // stores Yes.
        if (shared.getString("agree", "No").equals("No")) {
            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle("Agree");
            alertDialog.setMessage("This app will use following permissions\nRead and Write on External Storage, Network, Network state. Kindally Visit Privacy Policy to understand well.");
            // Because the dialog is not cancelable, back cannot dismiss it; one of the three
            // buttons must be chosen.
            alertDialog.setCancelable(false);
            // Any button dismisses the dialog, so after Privacy Policy it returns only on the next
            // launch, because agree is still No.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Agree & Enter", new AgreeClickListener(editor));
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Exit", new ExitClickListener());
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Privacy Policy", new PrivacyPolicyClickListener());
            alertDialog.show();
        }
        findViewById(R.id.buttonm).setOnClickListener(new PrivacyButtonListener());
        findViewById(R.id.buttons).setOnClickListener(new PlayCheckClickListener());
    }

    /**
     * Builds the config URL and queues a GET request. The query carries the encoded time zone, the
     * VPN and SIM flags as true or false, the stored caproove value, the version name and
     * ANDROID_ID.
     */
    public void voll() {
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Sent as the version only if the package lookup throws; otherwise versionName replaces
        // it.
        String versionCode = "all";

        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String tzid;
        String timezone = TimeZone.getDefault().getID();

        // Encoding keeps the slash in a zone ID from breaking the query: America/New_York is sent
        // as America%2FNew_York. If the charset is rejected, the raw ID is sent instead.
        try {
            tzid = URLEncoder.encode(timezone, "utf-8");
        } catch (UnsupportedEncodingException e) {
            tzid = timezone;
        }

        RequestQueue queue = Volley.newRequestQueue(this);
        // Only the time zone is encoded here. The other values are appended as they are.
        String url = "https://app-backend.example/show_ads_cd.php?tzid=" + tzid + "&vpn=" + vpn() + "&sim=" + isSimSupport(MainActivity.this) + "&caproove=" + savesget(MainActivity.this, "caproove", "caproove") + "&version=" + versionCode + "&android_id=" + android_id;

        ConfigResponseListener listener = new ConfigResponseListener();
        ConfigErrorListener errorListener = new ConfigErrorListener();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, listener, errorListener);
        queue.add(stringRequest);
    }

    // Reports whether an active network interface looks like a VPN tunnel.
    public boolean vpn() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // A down interface keeps the empty name, so it can never match below.
                String iface = "";
                if (networkInterface.isUp()) {
                    iface = networkInterface.getName();
                }
                // This is a substring test: tun0 and ppp0 both match, as would any other name
                // containing these letters.
                if (iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp")) {
                    return true;
                }
            }
            return false;
        } catch (SocketException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isSimSupport(Context context) {
        // Every state but SIM_STATE_ABSENT counts as SIM support, including unknown or locked.
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState() != TelephonyManager.SIM_STATE_ABSENT;
    }

    private void requestStoragePermission() {
        // After the user grants, the lists screen opens only on the next tap.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, RequestPermissionCode);
    }

    public void openLists() {
        // Below API 23, permissions are granted at install time, so the screen opens directly.
        // From API 23, it opens only if write permission is already held; otherwise the prompt is
        // shown and this call ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (allows()) {
                startActivity(new Intent(this, lists.class));
                return;
            }
            requestStoragePermission();
            return;
        }
        startActivity(new Intent(this, lists.class));
    }

    /**
     * Only write permission is checked, though requestStoragePermission requests read as well.
     */
    public boolean allows() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } else {
            // Before API 23 there is no runtime check, so this reports granted.
            return true;
        }
    }

    boolean verifyplay(Context context) {
        List<String> allowedInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // True only when the recorded installer is one of the two listed packages; a null
        // installer gives false.
        return installer != null && allowedInstallers.contains(installer);
    }

    private void loadNativeAd() {
        nativeAd = new NativeAd(this, "YOUR_PLACEMENT_ID");
        // Loading is asynchronous. NativeAdLoadListener.onAdLoaded builds the views once this ad
        // arrives.
        nativeAd.setAdListener(new NativeAdLoadListener());
        nativeAd.loadAd();
    }

    /**
     * Inflates native_ad_layout into native_ad_container, fills it with the ad's texts and
     * registers it with the ad.
     */
    private void inflateAd(NativeAd nativeAd) {
        // Detaches the ad from any views it was registered with before it is bound to the new
        // layout.
        nativeAd.unregisterView();

        nativeAdLayout = findViewById(R.id.native_ad_container);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // With attachToRoot false, the inflated view is returned rather than the parent, so it can
        // be cast and added explicitly.
        adView = (LinearLayout) layoutInflater.inflate(R.layout.native_ad_layout, nativeAdLayout, false);
        nativeAdLayout.addView(adView);

        // This container is found through the activity, not through the inflated adView.
        LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(this, nativeAd, nativeAdLayout);
        // Clearing the container first leaves a single AdOptionsView at index 0 if the ad is
        // inflated again.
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
        // INVISIBLE, unlike GONE, keeps the button's space in the layout when the ad has no call
        // to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        List<View> clickableViews = new ArrayList<>();
        // Only the call-to-action button is passed in the clickable list for
        // registerViewForInteraction.
        clickableViews.add(nativeAdCallToAction);

        nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);
    }

    /**
     * commit writes synchronously and blocks until the write is done. String.valueOf turns a null
     * text into the four-letter string null.
     */
    public static void savestore(Context context, String Key, String text) {
        SharedPreferences.Editor pref = context.getSharedPreferences("djname001", Context.MODE_PRIVATE).edit();
        pref.putString(Key, String.valueOf(text));
        pref.commit();
    }

    // The value is looked up under the second string argument.
    public static String savesget(Context context, String Key, String def) {
        // A missing key gives an empty string, which the callers in this class test with contains
        // or use directly.
        return context.getSharedPreferences("djname001", Context.MODE_PRIVATE).getString(def, "");
    }

    public static void savestore_int(Context context, String Key, int text) {
        SharedPreferences.Editor pref = context.getSharedPreferences("djname001", Context.MODE_PRIVATE).edit();
        pref.putInt(Key, text);
        pref.commit();
    }

    public static int savesget_int(Context context, String Key) {
        // A missing key reads as 0.
        return context.getSharedPreferences("djname001", Context.MODE_PRIVATE).getInt(Key, 0);
    }

    /**
     * Does nothing when ads SDK setup completes. The banner request in onCreate does not wait for
     * this callback.
     */
    class InitCompleteListener implements OnInitializationCompleteListener {
        @Override
        public void onInitializationComplete(InitializationStatus initializationStatus) {

        }
    }

    class AgreeClickListener implements DialogInterface.OnClickListener {
        private final SharedPreferences.Editor editor;

        AgreeClickListener(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Storage permission is requested if it is missing, but agree is saved as Yes whether
            // or not it is granted.
            if (!allows()) {
                requestStoragePermission();
            }
            editor.putString("agree", "Yes");
            editor.commit();
        }
    }

    class ExitClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Finishes only this activity, and agree stays No, so the dialog returns on the next
            // launch.
            finish();
        }
    }

    class PrivacyPolicyClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Opens the page in whichever app handles web links.
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-backend.example/privacy_policy_me.html"));
            startActivity(browse);
        }
    }

    /**
     * Opens the same page as the dialog's Privacy Policy button, from the buttonm view.
     */
    class PrivacyButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-backend.example/privacy_policy_me.html"));
            startActivity(browse);
        }
    }

    /**
     * A store install goes straight to openLists. Any other install first sees a cancelable
     * warning that offers to continue or to open the store listing.
     */
    class PlayCheckClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (!verifyplay(MainActivity.this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Security");
                builder.setMessage("This App is not install from Google play. Few functions will not work and our Logo will be too loud. \n\u092f\u0939 App \u0906\u092a\u0928\u0947 Play Store \u0938\u0947 \u0907\u0928\u0938\u094d\u091f\u0949\u0932 \u0928\u0939\u0940\u0902 \u0915\u093f\u092f\u093e \u0939\u0948\u0964 \u0907\u0938\u0932\u093f\u090f \u0907\u0938\u092e\u0947\u0902 \u0915\u0941\u091b \u092b\u0902\u0915\u094d\u0936\u0928 \u0915\u093e\u092e \u0928\u0939\u0940\u0902 \u0915\u0930\u0947\u0917\u093e \u0914\u0930 \u0939\u092e\u093e\u0930\u093e Name logo \u092c\u0939\u0941\u0924 \u0924\u0947\u095b \u0906\u0935\u093e\u095b \u092e\u0947\u0902 \u092c\u091c\u0947\u0917\u093e\u0964 \u0907\u0928 \u0938\u092c \u0938\u092e\u0938\u094d\u092f\u093e\u0913\u0902 \u0938\u0947 \u0926\u0942\u0930 \u0930\u0939\u0928\u0947 \u0915\u0947 \u0932\u093f\u090f Google Play Store \u0938\u0947 \u0926\u094b\u092c\u093e\u0930\u093e \u0907\u0928\u0938\u094d\u091f\u0949\u0932 \u0915\u0940\u091c\u093f\u092f\u0947 \n Please Install on Play Store for full version.");
                // Cancelable, so back or a tap outside dismisses the warning without opening
                // lists.
                builder.setCancelable(true);
                builder.setPositiveButton("Ok Enter", new LaunchAnywayListener());
                builder.setNegativeButton("Install Again", new InstallAgainListener());
                AlertDialog alert11 = builder.create();
                alert11.show();
            } else {
                openLists();
            }
        }

        class LaunchAnywayListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // The user continues despite the warning; openLists still applies the storage
                // permission check.
                openLists();
            }
        }

        class InstallAgainListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=in.belnenix.djnamemixer"));
                // setPackage limits the intent to the Play Store app. If that app is missing,
                // startActivity throws ActivityNotFoundException.
                intent.setPackage("com.android.vending");
                startActivity(intent);
            }
        }
    }

    /**
     * Expects an object with a mylines array. Each entry saves ad_unit under the key named by
     * ad_type; for example, ad_type banner with ad_unit X stores X under banner, which onCreate
     * reads on a later launch.
     */
    class ConfigResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response2) {
            try {
                JSONArray nameArray = new JSONObject(response2).getJSONArray("mylines");
                for (int i = 0; i < nameArray.length(); i++) {
                    JSONObject jsonObject = nameArray.getJSONObject(i);
                    String ad_type = jsonObject.getString("ad_type");
                    String ad_unit = jsonObject.getString("ad_unit");
                    MainActivity.savestore(MainActivity.this, ad_type, ad_unit);
                    // Every entry rewrites the ads flag, so the last entry decides whether it is
                    // ON or OFF.
                    if (jsonObject.getString("show_ads").contains("OFF")) {
                        MainActivity.savestore(MainActivity.this, "ads", "OFF");
                    } else {
                        MainActivity.savestore(MainActivity.this, "ads", "ON");
                    }
                }
            } catch (JSONException e) {

            }
        }
    }

    /**
     * A failed request leaves the values saved by earlier replies in place.
     */
    class ConfigErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
        }
    }

    class NativeAdLoadListener implements NativeAdListener {
        @Override
        public void onMediaDownloaded(Ad ad) {
        }

        @Override
        public void onError(Ad ad, AdError adError) {
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Skips callbacks for any ad other than the one held in nativeAd.
            if (nativeAd == null || nativeAd != ad) {
                return;
            }
            inflateAd(nativeAd);
            // Media is downloaded after the views have been registered with the ad.
            nativeAd.downloadMedia();
        }

        @Override
        public void onAdClicked(Ad ad) {
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    }

    /**
     * Copies one ABI-matched asset into the app data directory and reports its path. loadbinry
     * must run before validlib can find the file.
     */
    class FfmpegLoader {
        public FfmpegLoader() {
        }

        public String loadbinry(Context context) {
            copyAssets2("", context);
            // Returns the fixed string u whether or not the copy succeeded.
            return "u";
        }

        public String validlib(Context context) {
            String lib_version = null;
            String is_os = null;
            // Before API 21, CPU_ABI is used; later, the first and most preferred entry of
            // SUPPORTED_ABIS.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                is_os = Build.CPU_ABI;
            } else {
                is_os = Build.SUPPORTED_ABIS[0];
            }
            // arm matches armeabi-v7a and arm64-v8a, and x8 matches x86 and x86_64. Any other ABI
            // leaves lib_version null, so the path ends in null and the file is not found.
            if (is_os.contains("arm")) {
                lib_version = "ilib-a";
            }
            if (is_os.contains("x8")) {
                lib_version = "ilib-b";
            }
            String lib = "/data/data/" + context.getPackageName() + "/" + lib_version;
            File dl = new File(lib);
            // Marks the copied file as executable before its path is returned.
            if (dl.exists()) {
                dl.setExecutable(true);
            }
            // Callers get the text No File Found instead of a path, so they must check for it
            // before using the result.
            if (!new File(lib).exists()) {
                return "No File Found";
            }
            return lib;
        }

        /**
         * Applies the same ABI test as validlib, so it writes the very file that validlib looks
         * for.
         */
        private void copyAssets2(String path, Context context) {
            String is_os = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                is_os = Build.CPU_ABI;
            } else {
                is_os = Build.SUPPORTED_ABIS[0];
            }
            if (is_os.contains("arm")) {
                copyFile("ilib-a", context);
            }
            if (is_os.contains("x8")) {
                copyFile("ilib-b", context);
            }
        }

        /**
         * Streams the named asset into a file of the same name directly under the app's data
         * directory.
         */
        private void copyFile(String filename, Context cont) {
            AssetManager assetManager = cont.getAssets();
            String newFileName = "/data/data/" + cont.getPackageName() + "/" + filename;
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(filename);
                // Overwrites any existing file. Any exception, including a missing asset, is
                // swallowed: what was opened is closed and the part written deleted, and validlib
                // then reports No File Found.
                out = new FileOutputStream(newFileName);

                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at the end of the stream. Only the bytes actually read are
                // written, so a final partial chunk is not padded.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();

                out.flush();
                out.close();
            } catch (Exception e) {
                try {
                    if (in != null) in.close();
                    if (out != null) {
                        out.close();
                        new File(newFileName).delete();
                    }
                } catch (IOException closeError) {
                }
            }
        }
    }
}
