package com.evratia.headunit;

import android.app.Activity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test; its name matches no surefire include): the host's part in running the app,
 * through Host. It puts the head unit in range (-Dmode=USB etc., Radio by default; -Dphone=false: no
 * phone on the unit's Bluetooth), taps the launcher icon (-Dactivity=SplashActivity) and runs the app
 * until it shows the screen of the unit's mode (then -Dsettle=5 s more; -Dseconds=40 at most), printing
 * each screen it reaches and saving a PNG of each in <build dir>/screens/. On the privacy screen it
 * presses Continue for the user (-Dagree=false: it does not).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private static final List<String> WAITING = Arrays.asList("SplashActivity", "PrivacyPolicyActivity");

	@Test
	public void start() throws Exception {
		Host host = new Host(System.getProperty("mode", "Radio"));
		host.unit.setPhoneConnected(!"false".equals(System.getProperty("phone")));
		host.shots = new File(System.getProperty("build.dir", "target"), "screens");
		host.shots.mkdirs();
		for (File old : host.shots.listFiles((d, n) -> n.endsWith(".png"))) {
			old.delete();
		}
		System.out.println("== head unit \"" + HeadUnit.NAME + "\" in range, mode " + host.unit.modeName());
		host.launch(System.getProperty("activity", "SplashActivity"));
		long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 40);
		long settle = 1000 * Long.getLong("settle", 5), shown = 0;
		while (System.currentTimeMillis() < end && (shown == 0 || System.currentTimeMillis() < shown + settle)) {
			host.step();
			Activity top = host.top();
			if (top == null) {
				System.out.println("== the app has ended");
				return;
			}
			String name = top.getClass().getSimpleName();
			if (name.equals("PrivacyPolicyActivity") && !"false".equals(System.getProperty("agree"))) {
				System.out.println("== pressing Continue");
				top.findViewById(host.app.getResources().getIdentifier("btnContinue", "id", host.app.getPackageName())).performClick();
			}
			shown = WAITING.contains(name) ? 0 : shown == 0 ? System.currentTimeMillis() : shown;
		}
		if (host.top() != null) {
			host.shot(host.top());
		}
		System.out.println(shown == 0 ? "== no screen for the mode within the time" : "== done");
	}
}
