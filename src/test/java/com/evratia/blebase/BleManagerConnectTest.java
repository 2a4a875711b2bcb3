/*
 * Checks under Robolectric that BleManager tries each scanned device in turn and moves on when one
 * drops, and that a device whose services lack 0000aa81 gets address type 2 saved for it. Three
 * fake devices are placed in range, each with a GATT interceptor that appends its address to tried
 * when a connection is attempted. The state listener calls connectNext on every
 * STATE_DISCONNECTED, and that is what walks the chain. The test then idles the main looper in
 * steps and checks how far the chain has got after each step.
 */
package com.evratia.blebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.evratia.util.AppUtils;

import com.evratia.headunit.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BleManager as SplashActivity drives it: initialize, scan, connectDevices, connectNext on a drop. */
@RunWith(RobolectricTestRunner.class)
public class BleManagerConnectTest {
	/**
	 * NAMED answers with a battery service only, UNKNOWN never answers, and FAILED has address
	 * type 2 saved before the scan.
	 */
	private static final String NAMED = "00:00:00:00:00:0A", UNKNOWN = "00:00:00:00:00:0B", FAILED = "00:00:00:00:00:0C";
	/**
	 * Addresses in the order their GATT connections were attempted, filled by the interceptors set
	 * in device.
	 */
	private final List<String> tried = new ArrayList<>();
	/**
	 * Every state the listener receives; by the end only STATE_SEARCH_FINISHED may appear, so no
	 * connection may be reported as made.
	 */
	private final List<Integer> states = new ArrayList<>();

	@Test
	public void devicesAreTriedInOrderAndOneWithoutAa81IsSavedAsFailed() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		Host.newProcess();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		// In range: a device named as the head unit whose services lack 0000aa81, an unknown
		// device that never answers, and one that failed before.
		device(adapter, NAMED, "SMARTBT");
		device(adapter, UNKNOWN, "Speaker");
		device(adapter, FAILED, "Watch");
		// Even with type 2 saved beforehand, FAILED is still scanned, sorted last and tried.
		AppUtils.saveAddressType(context, FAILED, 2);

		BleManager ble = BleManager.getInstance(context);
		assertEquals(0, ble.initialize());
		// Without this connectNext call, a drop would end the walk after the first device.
		ble.setStateListener((state, info) -> {
			states.add(state);
			if (state == BleManager.STATE_DISCONNECTED) {
				ble.connectNext();
			}
		});
		ble.clearScannedDevices();
		assertTrue(ble.setScanning(true));
		// All three shadow scan results must reach scannedDevices, whatever their names.
		assertEquals(new HashSet<>(Arrays.asList(NAMED, UNKNOWN, FAILED)), ble.scannedDevices.keySet());

		ble.connectDevices();
		// The device named as the head unit sorts first and the one saved as failed sorts last.
		assertEquals(Arrays.asList(NAMED, UNKNOWN, FAILED), ble.sortedAddresses);
		// Within one second only NAMED has been tried, because its posted connection lets service
		// discovery finish and the missing 0000aa81 leads to type 2 being saved.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList(NAMED), tried);
		assertEquals(2, AppUtils.getAddressType(context, NAMED));
		// UNKNOWN never posts a connection, so the step on to FAILED happens only after eight more
		// seconds of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Arrays.asList(NAMED, UNKNOWN), tried);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals(Arrays.asList(NAMED, UNKNOWN, FAILED), tried);
		assertEquals(Arrays.asList(BleManager.STATE_SEARCH_FINISHED), states);
	}

	private void device(BluetoothAdapter adapter, String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// The interceptor runs on each connection attempt, before any callback reaches BleManager.
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			tried.add(address);
			// Only NAMED connects, offering the standard battery service 180f with its
			// battery-level characteristic 2a19 and nothing else.
			if (address.equals(NAMED)) {
				BluetoothGattService battery = new BluetoothGattService(
						UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
				battery.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"),
						BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
				shadowOf(gatt).addDiscoverableService(battery);
				// Posting the connection, rather than notifying inline, lets the connect call
				// return before the callback arrives.
				new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
			}
		});
		// Each device gives one scan result with RSSI -50 and no scan record.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
	}
}
