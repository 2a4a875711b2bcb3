package com.evratia.headunit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (not a test; its name matches no surefire include): the host's part in running the app.
 * It switches Bluetooth and location on, grants the permissions the app asks for, puts the head unit
 * in range (-Dmode=USB etc., Radio by default; -Dphone=false: no phone on the unit's Bluetooth),
 * launches the launcher activity (-Dactivity=SplashActivity) and then does what the system does for activities: starts those
 * the app starts, ends those it finishes and hands back results. It runs the main looper with real
 * time until the app shows the screen of the unit's mode (then -Dsettle=3 s more; -Dseconds=40 at
 * most), prints each screen it reaches and saves a PNG of each in <build dir>/screens/. On the
 * privacy screen it presses Continue for the user (-Dagree=false: it does not).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private static final List<String> WAITING = Arrays.asList("SplashActivity", "PrivacyPolicyActivity");
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final File dir = new File(System.getProperty("build.dir", "target"), "screens");
	private int shots;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		HeadUnit unit = HeadUnit.install(app);
		unit.setPhoneConnected(!"false".equals(System.getProperty("phone")));
		unit.setMode(System.getProperty("mode", "Radio"));
		dir.mkdirs();
		for (File old : dir.listFiles((d, n) -> n.endsWith(".png"))) {
			old.delete();
		}
		System.out.println("== head unit \"" + HeadUnit.NAME + "\" in range, mode " + unit.modeName());

		// The manifest has two launcher entries (Splash, and Main "BLE Car panel"): the app's icon, as
		// -Dactivity names it, is tapped.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		String icon = "." + System.getProperty("activity", "SplashActivity");
		for (ResolveInfo r : app.getPackageManager().queryIntentActivities(main, 0)) {
			if (r.activityInfo.name.endsWith(icon)) {
				main.setClassName(r.activityInfo.packageName, r.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}
		open(main.getComponent() != null ? main : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 40);
		long settle = 1000 * Long.getLong("settle", 3), shown = 0;
		while (System.currentTimeMillis() < end && (shown == 0 || System.currentTimeMillis() < shown + settle)) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
				open(next);
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().isFinishing()) {
					close(i);
				}
			}
			Activity top = stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
			if (top == null) {
				System.out.println("== the app has ended");
				return;
			}
			String name = top.getClass().getSimpleName();
			if (name.equals("PrivacyPolicyActivity") && !"false".equals(System.getProperty("agree"))) {
				System.out.println("== pressing Continue");
				top.findViewById(app.getResources().getIdentifier("btnContinue", "id", app.getPackageName())).performClick();
			}
			shown = WAITING.contains(name) ? 0 : shown == 0 ? System.currentTimeMillis() : shown;
		}
		if (!stack.isEmpty()) {
			shot(stack.get(stack.size() - 1).get());
		}
		System.out.println(shown == 0 ? "== no screen for the mode within the time" : "== done");
	}

	/** Starts an activity as the system would, on top of the current one (CLEAR_TOP: brings it back). */
	@SuppressWarnings("unchecked")
	private void open(Intent intent) throws Exception {
		String cls = intent.getComponent().getClassName();
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			while (!stack.isEmpty()) {
				close(stack.size() - 1);
			}
		}
		for (int i = 0; i < stack.size() && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0; i++) {
			if (stack.get(i).get().getClass().getName().equals(cls)) {
				while (stack.size() > i + 1) {
					close(stack.size() - 1);
				}
				stack.get(i).newIntent(intent);
				return;
			}
		}
		if (!stack.isEmpty()) {
			shot(stack.get(stack.size() - 1).get());
			stack.get(stack.size() - 1).pause().stop();
		}
		System.out.println("== screen: " + cls.substring(cls.lastIndexOf('.') + 1)
				+ (intent.getAction() == null ? "" : " (" + intent.getAction() + ")"));
		stack.add(Robolectric.buildActivity((Class<Activity>) Class.forName(cls), intent).setup());
	}

	/** Ends the activity at i; the one below gets its result and, if it is now on top, comes back. */
	private void close(int i) {
		ActivityController<? extends Activity> c = stack.remove(i);
		Activity a = c.get();
		boolean top = i == stack.size();
		if (top) {
			shot(a);
			c.pause().stop();
		}
		c.destroy();
		if (i > 0 && a.isFinishing()) {
			try {
				shadowOf(stack.get(i - 1).get()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(),
						shadowOf(a).getResultIntent());
			} catch (RuntimeException notForResult) {
				// started without a request code
			}
		}
		if (top && !stack.isEmpty() && !stack.get(stack.size() - 1).get().isFinishing()) {
			stack.get(stack.size() - 1).restart().resume();
		}
	}

	private void shot(Activity a) {
		View v = a.getWindow().getDecorView();
		if (v.getWidth() == 0 || v.getHeight() == 0) {
			return;
		}
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		File f = new File(dir, String.format("%02d-%s.png", ++shots, a.getClass().getSimpleName()));
		try (OutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			System.out.println("   saved " + f);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
