/*
 * Drives the app under Robolectric against a simulated head unit held by a Host, checking the
 * app's start, source wheel, standby and map screens. Each test builds a Host with the unit's
 * starting mode and launches or starts an activity. It then advances simulated time with run,
 * runUntil and await while checking the top activity, the values the unit received, the unit's
 * mode and power, and the saved settings. Steps inside a test depend on what earlier steps left
 * behind, such as the saved policy state or the screen on top. The helpers drag and tap send raw
 * touch sequences to the source wheel, and install registers a launcher activity so the map list
 * can find a package.
 */
package com.evratia.blecar;

import static com.evratia.blebase.BleBaseLib.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evratia.headunit.HeadUnit;
import com.evratia.headunit.Host;
import com.evratia.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, the source wheel, standby and maps, with the head unit connected. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Test
    public void privacyPolicyExitCloses_agreeIsRemembered() throws Exception {
        Host host = new Host("Radio");
        host.launch("SplashActivity");
        host.await(PrivacyPolicyActivity.class).findViewById(R.id.btnExit).performClick();
        assertTrue(host.runUntil(() -> host.top() == null, 2000));
        // Exit saves no agreement (state 0), and the unit has received nothing.
        assertEquals(0, AppUtils.getPolicyState(host.app));
        assertTrue(host.unit.received.isEmpty());

        // The same Host launches again, so the policy screen is shown a second time.
        host.launch("SplashActivity");
        PrivacyPolicyActivity policy = host.await(PrivacyPolicyActivity.class);
        // The policy text must carry exactly one link.
        assertEquals(1, ((TextView) policy.findViewById(R.id.tvContent1)).getUrls().length);
        policy.findViewById(R.id.btnContinue).performClick();
        host.await(RadioActivity.class);
        assertEquals(1, AppUtils.getPolicyState(host.app));

        // A fresh Host shares the saved state 1, so the policy screen must be skipped.
        Host next = new Host("Radio");
        next.launch("SplashActivity");
        boolean[] asked = {false};
        // The OR-assignment makes asked[0] sticky: one poll with the policy screen on top keeps it
        // true. The wait ends once RadioActivity is on top; its result is ignored and the next two
        // asserts decide.
        next.runUntil(() -> (asked[0] |= next.top() instanceof PrivacyPolicyActivity) || next.top() instanceof RadioActivity, 30000);
        assertFalse(asked[0]);
        assertTrue(next.top() instanceof RadioActivity);
    }

    @Test
    public void splashConnectsAndOpensTheModesScreen_orFeatures_orTimesOut() throws Exception {
        // With a null mode the splash reaches no screen and must show the timeout dialog within 60
        // s of simulated time.
        Host none = new Host(null);
        AppUtils.savePolicyState(1, none.app);
        none.launch("SplashActivity");
        assertTrue(none.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 60000));
        AlertDialog timeout = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(none.app.getString(R.string.str_connection_timeout), shadowOf(timeout).getMessage());
        timeout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the timeout dialog must close the app.
        assertTrue(none.runUntil(() -> none.top() == null, 2000));

        Host host = new Host("Radio");
        // Denying fine location before launch makes the splash ask for it on start.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.launch("SplashActivity");
        SplashActivity splash = (SplashActivity) host.top();
        PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not answer permission requests itself, so the grant is fed to the
        // splash by hand.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.await(RadioActivity.class);
        assertTrue(host.unit.isConnected());
        // Only the first four values are compared, in this order; later traffic may vary.
        assertEquals(Arrays.<Integer>asList((int) code257, (int) code269, (int) code1079, (int) code1041), new ArrayList<>(host.unit.received).subList(0, 4));
        // After connecting, the app saves the unit's source list: these eight names, in this
        // order.
        assertEquals(Arrays.asList("Radio", "Media DISC", "Bluetooth", "Aux", "USB", "SD", "R Camera", "DAB"),
                AppUtils.loadFuncList(host.app));

        // The unit reports USB, but its stick is out: the switch fails and the wheel opens.
        Host usb = new Host("USB");
        usb.unit.functions &= ~HeadUnit.USB;
        usb.launch("SplashActivity");
        usb.await(FeaturesActivity.class);
        // code1051 may come at any position in what the unit received.
        assertTrue(usb.unit.received.contains((int) code1051));
    }

    @Test
    public void locationOff_theSplashWaitsForTheUserWithoutTimingOut() throws Exception {
        Host host = new Host("Radio");
        AppUtils.savePolicyState(1, host.app);
        // The GPS provider is off before launch.
        shadowOf(host.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.launch("SplashActivity");
        host.run(6500); // longer than the scan checks take to give up
        assertTrue(host.top() instanceof SplashActivity);
        // Other dialogs may be shown; only an alert carrying the timeout message fails the test.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof AlertDialog && host.app.getString(R.string.str_connection_timeout)
                    .equals(shadowOf((AlertDialog) d).getMessage()));
        }
    }

    @Test
    public void sourceWheelScrollsOpensAndPowersOff() throws Exception {
        Host host = started("Radio");
        // A mode change made on the unit alone must bring up the source wheel.
        host.unit.setMode("USB");
        FeaturesActivity features = host.await(FeaturesActivity.class);
        View wheel = features.findViewById(R.id.lvFeatureList);
        host.unit.functions &= ~HeadUnit.DISC; // the disc is out; the app's list still has it
        // A short wait before the first drag.
        host.run(500);
        drag(host, wheel, 1); // USB -> Media DISC
        tap(host, wheel);
        // Tapping a source the unit lacks shows the insert-disc toast and leaves the unit in USB.
        assertTrue(host.runUntil(() -> features.getString(R.string.str_insert_disc).equals(ShadowToast.getTextOfLatestToast()), 2000));
        assertEquals(HeadUnit.USB, host.unit.mode);

        drag(host, wheel, 2); // Media DISC -> Radio
        tap(host, wheel);
        host.await(RadioActivity.class);
        assertEquals(HeadUnit.RADIO, host.unit.mode);

        // Back from the radio screen returns to the wheel.
        host.top().onBackPressed();
        host.await(FeaturesActivity.class).findViewById(R.id.btnPower).performClick();
        host.await(PowerActivity.class);
        assertFalse(host.unit.power);
    }

    @Test
    public void standbyFromAnyScreenAndBack() throws Exception {
        Host host = started("Radio");
        // Standby started by the unit must bring up the power screen.
        host.unit.powerOff();
        // Tapping the power control turns the unit on and opens the wheel.
        host.await(PowerActivity.class).findViewById(R.id.imgPwrCtl).performClick();
        host.await(FeaturesActivity.class);
        assertTrue(host.unit.power);

        host.unit.powerOff();
        host.await(PowerActivity.class);
        host.unit.powerOn();
        host.await(FeaturesActivity.class).onBackPressed(); // standby has ended under the wheel
        host.await(RadioActivity.class);

        Host off = new Host("POW"); // standby at launch: Back leaves the app
        // The Host is started directly on the power screen.
        off.start(PowerActivity.class).onBackPressed();
        assertTrue(off.runUntil(() -> off.top() == null, 3000));
        off.unit.powerOn(); // the unit comes on after the app has ended: nothing opens
        off.run(1000);
        assertNull(off.top());
    }

    @Test
    public void mapListChoosesTheAppThatMapOpens() throws Exception {
        Host host = started("Radio");
        host.unit.setMode("USB");
        View wheel = host.await(FeaturesActivity.class).findViewById(R.id.lvFeatureList);
        host.run(500);
        drag(host, wheel, -6); // USB -> MAP, the last
        // With the wheel on MAP, the add-map button is shown.
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.btnAddMap).getVisibility());
        tap(host, wheel);
        ListView list = host.await(MapListActivity.class).findViewById(R.id.lvMapList);
        host.run(200);
        // With no map app installed there is a single row, greyed and not marked current.
        assertEquals(1, list.getChildCount());
        assertEquals(Color.GRAY, ((TextView) list.getChildAt(0).findViewById(R.id.tvMap)).getCurrentTextColor());
        assertFalse(list.getChildAt(0).findViewById(R.id.imgCurrent).isSelected());
        host.top().onBackPressed();

        // Both packages are installed while the map list is still closing, before the wheel is
        // back.
        install(host, MapListActivity.GOOGLE_MAPS_PKG);
        install(host, MapListActivity.YANDEX_MAP_PKG);
        host.await(FeaturesActivity.class);
        host.run(500);
        drag(host, wheel, -6); // the wheel is back on the unit's mode after a tap
        // The add-map button opens the list without tapping the wheel.
        host.top().findViewById(R.id.btnAddMap).performClick();
        ListView maps = host.await(MapListActivity.class).findViewById(R.id.lvMapList);
        host.run(200);
        assertEquals(2, maps.getChildCount());
        // With two apps the first row starts as current.
        assertTrue(maps.getChildAt(0).findViewById(R.id.imgCurrent).isSelected());
        // Choosing the second row moves the mark and saves its package.
        maps.performItemClick(maps.getChildAt(1), 1, 0);
        host.run(200);
        assertFalse(maps.getChildAt(0).findViewById(R.id.imgCurrent).isSelected());
        assertTrue(maps.getChildAt(1).findViewById(R.id.imgCurrent).isSelected());
        assertEquals(MapListActivity.YANDEX_MAP_PKG, AppUtils.getPackage(host.app));

        host.top().onBackPressed();
        host.await(FeaturesActivity.class);
        host.run(500);
        tap(host, wheel);
        // host.external collects intents that leave the app; the first must target the chosen
        // package.
        assertTrue(host.runUntil(() -> !host.external.isEmpty(), 2000));
        assertEquals(MapListActivity.YANDEX_MAP_PKG, host.external.get(0).getComponent().getPackageName());
    }

    /** Mode names match on a Turkish phone too, where "i" upper-cases to a dotted capital I. */
    @Test
    public void modesMatchOnATurkishPhone() throws Exception {
        // The finally block puts back en-rUS whether the test passes or fails.
        try {
            RuntimeEnvironment.setQualifiers("tr-rTR");
            Host host = new Host("USB");
            AppUtils.savePolicyState(1, host.app);
            // With USB cleared the switch fails and the wheel opens, as in the splash test.
            host.unit.functions &= ~HeadUnit.USB;
            host.launch("SplashActivity");
            View wheel = host.await(FeaturesActivity.class).findViewById(R.id.lvFeatureList);
            host.run(500);
            // A tap at the wheel's centre picks the source there; here that is Radio.
            tap(host, wheel); // Radio, the first source
            host.await(RadioActivity.class);
            assertEquals(HeadUnit.RADIO, host.unit.mode);

            RuntimeEnvironment.setQualifiers("tr-rTR"); // RadioActivity set Locale.US
            Host next = new Host("Radio");
            next.launch("SplashActivity");
            next.await(RadioActivity.class);
        } finally {
            RuntimeEnvironment.setQualifiers("en-rUS");
        }
    }

    /** The app started from its icon, connected and showing the screen of the unit's mode. */
    private static Host started(String mode) throws Exception {
        // The Host starts RadioActivity directly, skipping the splash; half a second lets it
        // connect.
        Host host = new Host(mode);
        host.start(RadioActivity.class);
        host.run(500);
        return host;
    }

    /** A finger drags the wheel down by n items (up for n < 0) and stops before lifting. */
    private static void drag(Host host, View wheel, int n) throws Exception {
        // Each item is a fifth of the wheel's height: for a 500-pixel wheel and n = 2 the finger
        // moves 200 pixels.
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f, dy = n * wheel.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twenty moves 10 ms apart reach the full distance at t + 200.
        for (int i = 1; i <= 20; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 20, 0));
        }
        // The lift comes 300 ms after the last move at the same spot, so it adds no motion.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y + dy, 0));
        // 600 ms lets the list settle before the next step.
        host.run(600);
    }

    private static void tap(Host host, View wheel) throws Exception {
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 80 ms apart at one point, shorter than the platform's long-press timeout, so
        // it reads as a click.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        host.run(100);
    }

    /** A map app on the phone, with its launcher activity. */
    private static void install(Host host, String pkg) throws Exception {
        // The package needs only its name to count as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(host.app.getPackageManager()).installPackage(info);
        // The launcher activity is named after the package plus ".Main".
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(main);
        // A MAIN/LAUNCHER filter lets launch-intent lookups find the activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }
}
