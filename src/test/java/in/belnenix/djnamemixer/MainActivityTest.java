/*
 * Robolectric tests of the start screen, MainActivity. They cover the consent dialog on first
 * launch, the storage permission request, the policy links, the Enter button's check of which
 * installer put the app on the device, the native ad slot and how an ad configuration reply is
 * stored. Helpers grant storage or set the installer on the shadow application before launch,
 * because the activity reads both while it sets up.
 */
package in.belnenix.djnamemixer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both the dialog's neutral button and the policy button open this page.
     */
    static final String POLICY = "http://app-backend.example/privacy_policy_me.html";

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Idling the main looper runs whatever the click posted, so the assertions see its effects.
     */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void grantStorage() {
        // Grants only the write permission; the read permission stays denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void installFromPlayStore() {
        // Sets the Play Store package as the installer, which the activity checks on launch and on
        // Enter.
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("in.belnenix.djnamemixer", "com.android.vending");
    }

    @Test
    public void agreeStoresConsentAndAsksForStorage() {
        MainActivity activity = launch();
        AlertDialog agree = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Agree", shadowOf(agree).getTitle());
        click(agree, AlertDialog.BUTTON_POSITIVE);
        // Consent is kept in the "dnmmixing" preferences under "agree".
        assertEquals("Yes", activity.getSharedPreferences("dnmmixing", 0).getString("agree", null));
        // Without storage granted, agreeing asks for write then read, in that order.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Clearing the recorded dialogs shows that on relaunch the stored "Yes" stops the dialog
        // from appearing again.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void agreeWithStorageGrantedAsksNothing() {
        grantStorage();
        MainActivity activity = launch();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Only write was granted and read was not, yet no request was made, so the check looks at
        // the write permission alone.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void exitFinishes() {
        MainActivity activity = launch();
        // The negative button exits the app.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyPolicyOpensThePolicyPage() {
        MainActivity activity = launch();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Uri.parse(POLICY), shadowOf(activity).getNextStartedActivity().getData());

        activity.findViewById(R.id.buttonm).performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(Uri.parse(POLICY), browse.getData());
    }

    @Test
    public void enterOutsideThePlayStoreWarnsThenNeedsStorage() {
        MainActivity activity = launch();
        activity.findViewById(R.id.buttons).performClick();
        AlertDialog security = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Security", shadowOf(security).getTitle());
        click(security, AlertDialog.BUTTON_POSITIVE);
        // Robolectric records a permission request as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        grantStorage();
        activity.findViewById(R.id.buttons).performClick();
        // Once storage is granted, the same positive button opens the song list.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(lists.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.buttons).performClick();
        // The negative button of the Security dialog sends the user to the app's store page,
        // limited to the store package.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=in.belnenix.djnamemixer"), store.getData());
    }

    @Test
    public void installedFromThePlayStoreEntersAndBindsTheNativeAd() {
        installFromPlayStore();
        grantStorage();
        MainActivity activity = launch();
        View nativeAd = ((ViewGroup) activity.findViewById(R.id.native_ad_container)).getChildAt(0);
        // The native ad was inflated as the container's first child and bound, so its title view
        // sits inside it.
        assertEquals(nativeAd, activity.findViewById(R.id.native_ad_title).getParent());

        ShadowAlertDialog.reset();
        activity.findViewById(R.id.buttons).performClick();
        // A Play Store install skips the Security dialog and goes straight to the song list.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(lists.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adConfigurationStoresUnitsAndTurnsAdsOff() {
        MainActivity activity = launch();
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.adView)).getChildCount());

        // The reply has two entries: a banner unit with ads ON, then an intr unit with ads OFF.
        activity.new ConfigResponseListener().onResponse("{\"mylines\":[{\"ad_type\":\"banner\",\"ad_unit\":\"unit-b\",\"show_ads\":\"ON\"},"
                + "{\"ad_type\":\"intr\",\"ad_unit\":\"unit-i\",\"show_ads\":\"OFF\"}]}");
        assertEquals("unit-b", MainActivity.savesget(activity, "banner", "banner"));
        assertEquals("unit-i", MainActivity.savesget(activity, "intr", "intr"));
        // "ads" holds show_ads of the last entry handled: here the intr entry's OFF.
        assertEquals("OFF", MainActivity.savesget(activity, "ads", "ads"));
        // A fresh launch reads OFF and adds no banner.
        assertEquals(0, ((LinearLayout) launch().findViewById(R.id.adView)).getChildCount());

        // An entry that breaks the reply stops the loop; the entries before it stay.
        activity.new ConfigResponseListener().onResponse("{\"mylines\":[{\"ad_type\":\"banner\",\"ad_unit\":\"unit-c\",\"show_ads\":\"ON\"},"
                + "{\"ad_type\":\"intr\"}]}");
        assertEquals("unit-c", MainActivity.savesget(activity, "banner", "banner"));
        // The broken intr entry stops the loop, so the banner entry's ON is the last value saved.
        assertEquals("ON", MainActivity.savesget(activity, "ads", "ads"));
    }
}
