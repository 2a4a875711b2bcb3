/*
 * Connects the real BleManager to a simulated HeadUnit installed into the application, then reads
 * the main volume through mainVolInfo and checks the map it returns. The listener and the callback
 * store their results in atomic references, and run polls those until they are set.
 */
package com.evratia.blebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.evratia.headunit.HeadUnit;
import com.evratia.headunit.Host;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The real BleManager, libBleBase and BluetoothLeClass, connected to the head unit as SplashActivity does it. */
@RunWith(RobolectricTestRunner.class)
public class HeadUnitLinkTest {
	@Test
	public void mainVolInfoComesFromTheHeadUnit() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		Host.newProcess();
		HeadUnit unit = HeadUnit.install(context);
		// Only the volume is set here; maxVol 40 and mute off come from the unit as installed.
		unit.volume = 17;
		BleManager ble = BleManager.getInstance(context);
		assertEquals(0, ble.initialize());
		AtomicReference<Integer> state = new AtomicReference<>();
		ble.setStateListener((s, info) -> state.set(s));
		assertTrue(ble.setScanning(true));
		// The scan must have found the installed unit before connectDevices is called.
		assertTrue(ble.hasConnectableDevice());
		ble.connectDevices();
		run(() -> Integer.valueOf(BleManager.STATE_CONNECTED).equals(state.get()));

		AtomicReference<Object> answer = new AtomicReference<>();
		ble.mainVolInfo((ok, value) -> answer.set(value));
		run(() -> answer.get() != null);
		// The answer is a map keyed mute, mainVol and maxVol, with the volumes as bytes, so the
		// asserts compare boxed Byte values.
		Map<?, ?> map = (Map<?, ?>) answer.get();
		assertEquals("off", map.get("mute"));
		assertEquals((byte) 17, map.get("mainVol"));
		assertEquals((byte) 40, map.get("maxVol"));
	}

	/** The main looper and real time together, until done or 5 s. */
	private static void run(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Each round sleeps 10 ms of real time and idles 10 ms of looper time; 500 rounds give
		// about 5 s of each, stopping early once done holds.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// Checked again so that running out of rounds fails the test.
		assertTrue(done.getAsBoolean());
	}
}
