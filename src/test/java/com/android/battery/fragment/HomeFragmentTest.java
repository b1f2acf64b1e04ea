/*
 * Robolectric tests that drive HomeFragment through MainActivity, as the launcher would, and check
 * what the home screen shows and does. They cover the battery label, image and hours bands, the
 * scan count-up, the wifi, bluetooth, brightness and lock-screen buttons, the screens the buttons
 * open, the permission prompts and the network pager. Each test starts the app with launch, which
 * posts the battery level first. The helpers then read views, click, and run the main looper so
 * posted work ends before the asserts. The values the fragment saves are read back through
 * PrefStore on the same application.
 */
package com.android.battery.fragment;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.battery.activity.MainActivity;
import com.android.battery.activity.OptimizeActivity;
import com.android.battery.activity.SettingsActivity;
import com.android.battery.activity.SmartSaveActivity;
import com.facebook.FacebookSdk;
import com.infosec.cooler.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import storage.prefs.core.PrefStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * JUnit makes a new instance for each test, so these fields are read from the application of
     * the test that is running.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Kept so that a test can destroy the activity and then check that its receivers are gone.
     */
    private ActivityController<MainActivity> controller;
    private Activity activity;

    @Before
    public void resetFacebookSdk() {
        // FacebookSdk's statics outlive a test and would keep the previous test's application.
        ReflectionHelpers.setStaticField(FacebookSdk.class, "sdkInitialized", false);
    }

    /** Starts the app as a device would: a sticky battery broadcast is always there. */
    private void launch(int batteryLevel) {
        // The broadcast is sent before buildActivity, so the level is already there when the
        // fragment starts. A second launch in the same test replaces the sticky intent with the
        // new level.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, batteryLevel));
        // setup drives the activity through create, start, resume and visible, so the home screen
        // is built when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idling the main looper runs anything the click posted to the main thread before the test
     * asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Compares resource ids rather than drawables: the shadow records which id a drawable was made
     * from, for example R.drawable.h after the scan.
     */
    private int imageOf(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int backgroundOf(int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Each call takes the next started intent off the shadow application's queue. Two calls in a
     * row therefore need two separate starts.
     */
    private String startedActivity() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private static String messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private WifiManager wifiManager() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void launcherShowsHomeScreenWithBatteryPercentAndNoPromptWhenGranted() {
        launch(45);

        // The label is the sticky broadcast's level followed by a percent sign.
        assertEquals("45%", text(R.id.tvBateryActive));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void batteryBandsPickImageAndHours() {
        // Each row holds a level, the image it expects and the hours it expects. The pairs 30/31
        // and 90/91 sit on either side of a band edge, so 30 still picks the lowest image and 31
        // the next.
        int[][] bands = {
                {30, R.drawable.ic_battery_active_30, 5},
                {31, R.drawable.ic_battery_active_60, 7},
                {90, R.drawable.ic_battery_active_80, 15},
                {91, R.drawable.ic_battery_active_100, 22},
        };
        for (int[] band : bands) {
            launch(band[0]);

            assertEquals(band[1], imageOf(R.id.img_BateryActive));
            // The hours are saved as text under timeHoursRemain, so they are compared as strings:
            // level 31 gives "7".
            assertEquals(String.valueOf(band[2]), PrefStore.with(app).read("timeHoursRemain"));
        }
    }

    @Test
    public void remainingTimeCountsUpWhileScanningThenShowsResult() {
        // Unpaused, Robolectric moves the clock on with each frame and the launch alone runs the whole
        // count; paused, the scan can be seen running.
        ShadowChoreographer.setPaused(true);
        launch(45);
        ImageView scan = activity.findViewById(R.id.imgScanheath);
        assertTrue(scan.getAnimation() instanceof RotateAnimation);
        assertEquals(R.drawable.r, imageOf(R.id.imgScanheath));

        // Resuming frames and idling for ten seconds lets the count-up finish. After that the spin
        // is cleared and the icon is swapped.
        ShadowChoreographer.setPaused(false);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        assertNull(scan.getAnimation());
        assertEquals(R.drawable.h, imageOf(R.id.imgScanheath));
        // Level 45 falls in the 31 to 90 band, so the hours shown are that band's 7 from the table
        // above.
        assertEquals("7", text(R.id.tvAvalibleHours));
        String smartBattery = PrefStore.with(app).read("smartBatery");
        // The saved smart-battery text varies between 0 and 1 hours and 20 to 59 minutes, in the
        // form "1H 25MIN". The label must show exactly the saved text.
        assertTrue(smartBattery, smartBattery.matches("[01]H [2-5][0-9]MIN"));
        assertEquals(smartBattery, text(R.id.tvSmartBaterySave));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvTitleOptimize).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSmartOptimize).getVisibility());
        // A finished scan stores 10 under time_use. The default of 0 makes a missing value fail.
        assertEquals(10, PrefStore.with(app).readInt("time_use", 0));

        // Under 5% there are no hours to count, and the minutes alone lead to the result.
        launch(3);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Only the result title is checked here; reaching it shows that the count ended even with
        // no hours.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvTitleOptimize).getVisibility());
    }

    @Test
    public void wifiButtonTurnsWifiOver() {
        // Set before launch, so the first label reflects a starting state of ON.
        wifiManager().setWifiEnabled(true);
        launch(50);
        assertEquals("ON", text(R.id.tvWifi));

        click(R.id.btnWifi);

        // The state is read back from WifiManager, so the tap must have turned wifi off, not just
        // changed the label.
        assertFalse(wifiManager().isWifiEnabled());
        assertEquals("OFF", text(R.id.tvWifi));
    }

    @Test
    public void bluetoothButtonTurnsBluetoothOver() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabling the default adapter before launch makes the first label read ON.
        adapter.enable();
        launch(50);
        assertEquals("ON", text(R.id.tvBlutooth));

        click(R.id.btnBluetooth);

        // Read from the adapter, this proves the tap called disable rather than only rewriting the
        // text.
        assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());
        assertEquals("OFF", text(R.id.tvBlutooth));
    }

    @Test
    public void withoutBluetoothAdapterStartAndTapToast() {
        // Set before launch, so getDefaultAdapter returns null and the fragment reports this in a
        // toast as it starts.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        launch(50);
        assertEquals("Device does not support Bluetooth", ShadowToast.getTextOfLatestToast());

        click(R.id.btnBluetooth);

        // The tap shows the same message again, this time compared with the string resource rather
        // than the literal.
        assertEquals(app.getString(R.string.Device_does_not_support_Bluetooth), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void brightnessTapsCycleAndWrap() throws Exception {
        // 30 is the lowest of the three steps, so the first tap moves up to 132.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 30);
        launch(50);

        // The expected setting and label after each tap, paired by index. The third tap wraps from
        // 240 back to 30.
        int[] levels = {132, 240, 30};
        String[] labels = {"50%", "100%", "1%"};
        for (int i = 0; i < levels.length; i++) {
            click(R.id.btnBrightness);

            assertEquals(levels[i], Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
            assertEquals(labels[i], text(R.id.tvBrightness));
        }
    }

    @Test
    public void lockScreenTapsStepTimeoutAndWrap() throws Exception {
        launch(50);
        // Before any tap the label is a bare 15, without the s suffix that taps add.
        assertEquals("15", text(R.id.tvLock));

        // Each tap adds 15 seconds and wraps from 60 back to 15. The result is stored three ways:
        // as the label, as the preference and as the system timeout in milliseconds, so 30 s gives
        // 30000.
        for (int seconds : new int[]{30, 45, 60, 15}) {
            click(R.id.btnLockSreen);

            assertEquals(seconds + "s", text(R.id.tvLock));
            assertEquals(seconds, PrefStore.with(app).readInt("is_OptimizeLockScreen", 0));
            assertEquals(seconds * 1000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
        }
    }

    @Test
    public void optimizeButtonOpensOptimizeScreen() {
        launch(50);

        click(R.id.btnOptimize);

        assertEquals(OptimizeActivity.class.getName(), startedActivity());
    }

    @Test
    public void smartOptimizeButtonOpensSmartSaveScreen() {
        launch(50);

        click(R.id.btnSmartOptimize);

        assertEquals(SmartSaveActivity.class.getName(), startedActivity());
    }

    @Test
    public void warningButtonShowsHelpOnlyOnFirstTapThenOpensSettings() {
        launch(50);

        click(R.id.btnSmartWarn);
        // The first tap shows help text. Its negative button, not the positive one, leads to the
        // settings screen.
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.warning_help_message), messageOf(help));
        help.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(SettingsActivity.class.getName(), startedActivity());

        // A second tap shows no new dialog, since the latest is still the same object, and opens
        // SettingsActivity straight away.
        click(R.id.btnSmartWarn);
        assertSame(help, ShadowDialog.getLatestDialog());
        assertEquals(SettingsActivity.class.getName(), startedActivity());
    }

    /** Takes the grant away, starts the app, checks the prompt and accepts it; returns what it opened. */
    private Intent acceptPromptWithout(String appOp, int messageId, int toastTextId) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Any mode other than MODE_ALLOWED fails a check like PermissionHelper's. Setting
        // MODE_ERRORED before launch therefore makes the fragment prompt for that grant.
        shadowOf(appOps).setMode(appOp, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch(50);

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(messageId), messageOf(prompt));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The toast's view is itself a TextView, so the text is read from it directly.
        assertEquals(app.getString(toastTextId), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void withoutWriteSettingsGrantPromptOpensThisAppsWriteSettingsPage() {
        Intent opened = acceptPromptWithout(AppOpsManager.OPSTR_WRITE_SETTINGS, R.string.setting_message, R.string.toast_write_settings);

        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, opened.getAction());
        // The data URI names this app's own package, so the settings page opens on this app's
        // entry.
        assertEquals("package:com.infosec.cooler", opened.getDataString());
    }

    @Test
    public void withoutUsageAccessPromptOpensUsageAccessSettings() {
        Intent opened = acceptPromptWithout(AppOpsManager.OPSTR_GET_USAGE_STATS, R.string.setting_access_message, R.string.toast_usage_access);

        // Only the action is checked here; no package is asserted for the usage-access page.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, opened.getAction());
    }

    /**
     * instantiateItem returns the fragment the adapter holds at that position, so page types can
     * be checked without swiping.
     */
    private Object pageAt(ViewPager pager, int position) {
        return pager.getAdapter().instantiateItem(pager, position);
    }

    @Test
    public void onlinePagerShowsNetworkPageFirstThenMovesToLastWithDots() {
        launch(50);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // When online, the adapter is built with two pages, and the network page comes first.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(pageAt(pager, 0) instanceof NetworkPageFragment);

        // Losing the network keeps the pages the adapter was made with until the next rebuild.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Advancing five seconds runs the pager's delayed move to the last page.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        assertEquals(1, pager.getCurrentItem());
        assertTrue(pageAt(pager, 1) instanceof DefaultPageFragment);
        // The dots follow the page: once page 1 is current, the first dot is white and the second
        // cyan.
        assertEquals(R.drawable.indicator_white, backgroundOf(R.id.viewRotation));
        assertEquals(R.drawable.indicator_cyan, backgroundOf(R.id.viewBattery));
    }

    @Test
    public void offlinePagerShowsDefaultPageOnly() {
        // Clearing the active network before launch means the adapter is built with the default
        // page alone.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch(50);
        ViewPager pager = activity.findViewById(R.id.viewPager);

        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(pageAt(pager, 0) instanceof DefaultPageFragment);
    }

    @Test
    public void broadcastsRebuildOptionRowUntilDestroyed() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        wifiManager().setWifiEnabled(true);
        launch(50);

        wifiManager().setWifiEnabled(false);
        // Each broadcast is sent by hand after the change and carries the new state, so the
        // receivers rebuild the row from it.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        adapter.disable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // Idling delivers both broadcasts to the fragment's receivers before the labels are read.
        ShadowLooper.idleMainLooper();

        assertEquals("OFF", text(R.id.tvWifi));
        assertEquals("OFF", text(R.id.tvBlutooth));
        // The wifi receiver logs under the tag "wifi state: ", and STATE_OFF must be among its
        // messages.
        assertTrue(ShadowLog.getLogsForTag("wifi state: ").stream().anyMatch(log -> log.msg.equals("STATE_OFF")));

        // After destroy and a second of idling, none of the fragment's wifi or bluetooth receivers
        // may still be registered with the application.
        controller.destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(registered.broadcastReceiver instanceof HomeFragment.BatteryWIFIReceiver);
            assertFalse(registered.broadcastReceiver instanceof HomeFragment.BatteryBluetoothReceiver);
        }
    }
}
