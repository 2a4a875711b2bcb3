package com.evratia.headunit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.evratia.blebase.BleManager;
import com.evratia.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in (test code) for the host's part in running the app under Robolectric: Bluetooth and location
 * on, the permissions granted, the head unit in range; it taps the app's icon and then does what the
 * system does for activities: starts those the app starts, ends those it finishes and hands back results,
 * while the main looper runs with real time. Start and the screen tests drive the app through it.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public final HeadUnit unit;
	/** Intents the app started for other apps (ACTION_VIEW to the browser, ...), in order. */
	public final List<Intent> external = new ArrayList<>();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Where the screens are saved as PNGs, or null; set by Start, which also prints each screen. */
	File shots;
	private int shot;
	private static Host current;

	public Host(String mode) throws Exception {
		if (current != null && current.app == app) {
			while (!current.stack.isEmpty()) { // a second Host in one test: the first one's app ends with its process
				current.close(current.stack.size() - 1);
			}
		}
		current = this;
		newProcess();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		unit = mode == null ? null : HeadUnit.install(app); // null: no head unit in range
		if (unit == null) {
			shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		} else {
			unit.setMode(mode);
		}
	}

	/**
	 * As if the app ran in a new process: the BleManager singleton of an earlier test, bound to its
	 * application, goes, and first its poll thread, which would take the answers meant for the new one
	 * from the codec's one queue. The old app's threads outlive it here, so it also loses its state
	 * listener and its timers and link: else a late request of its own would reconnect through the
	 * shared BLE class and run a second start-up chain in the new app.
	 */
	public static void newProcess() throws Exception {
		BleManager old = BleManager.getInstance();
		if (old != null) {
			old.setStateListener(null);
			old.release();
			old.closeDevice();
			// and stays closed: a late request from the old app's threads would start its poll thread again
			Field state = BleManager.class.getDeclaredField("bleState");
			state.setAccessible(true);
			state.setInt(old, BleManager.STATE_DISCONNECTED);
			// Its poll thread checks for the close only between turns; a turn already past the check
			// would still take one answer from the queue, so wait until the thread has ended.
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement frame : thread.getValue()) {
					if (frame.getClassName().equals(BleManager.class.getName()) && frame.getMethodName().equals("processResponses")) {
						thread.getKey().join(2000);
						break;
					}
				}
			}
		}
		for (String name : new String[] {"instance", "bleClass"}) {
			Field field = BleManager.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Taps the launcher icon of the named activity (the manifest has two: Splash and Main). */
	public void launch(String activity) throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo r : app.getPackageManager().queryIntentActivities(main, 0)) {
			if (r.activityInfo.name.endsWith("." + activity)) {
				main.setClassName(r.activityInfo.packageName, r.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}
		open(main);
	}

	/** After the user agreed to the privacy policy on an earlier launch: taps the app's icon and runs until the screen is on top. */
	public <T extends Activity> T start(Class<T> screen) throws Exception {
		AppUtils.savePolicyState(1, app);
		launch("SplashActivity");
		return await(screen);
	}

	/** The activity on top, or null when the app has ended. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** 10 ms of real time and of the main looper; then starts and ends what the app asked for. */
	public void step() throws Exception {
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		List<Intent> started = new ArrayList<>();
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
			started.add(0, next); // the shadow hands back the last started first
		}
		for (Intent next : started) {
			if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
				external.add(next); // for another app, such as the browser
			} else {
				open(next);
			}
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				close(i);
			}
		}
	}

	/** Runs until done, for ms at most; returns done. */
	public boolean runUntil(BooleanSupplier done, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			step();
		}
		return done.getAsBoolean();
	}

	public void run(long ms) throws Exception {
		runUntil(() -> false, ms);
	}

	/** Runs until an activity of the class is on top (30 s at most) and returns it. */
	public <T extends Activity> T await(Class<T> screen) throws Exception {
		assertTrue("expected " + screen.getSimpleName() + " on top, not " + top(),
				runUntil(() -> screen.isInstance(top()), 30000));
		return screen.cast(top());
	}

	/** Starts an activity as the system would, on top of the current one (CLEAR_TOP: brings it back). */
	@SuppressWarnings("unchecked")
	public void open(Intent intent) throws Exception {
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
			shot(top());
			stack.get(stack.size() - 1).pause().stop();
		}
		if (shots != null) {
			System.out.println("== screen: " + cls.substring(cls.lastIndexOf('.') + 1)
					+ (intent.getAction() == null ? "" : " (" + intent.getAction() + ")"));
		}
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
		if (top && !stack.isEmpty() && !top().isFinishing()) {
			stack.get(stack.size() - 1).restart().resume();
		}
	}

	/** Saves the activity's window as a PNG in shots, when set. */
	void shot(Activity a) {
		View v = a.getWindow().getDecorView();
		if (shots == null || v.getWidth() == 0 || v.getHeight() == 0) {
			return;
		}
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		File f = new File(shots, String.format("%02d-%s.png", ++shot, a.getClass().getSimpleName()));
		try (OutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			System.out.println("   saved " + f);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
