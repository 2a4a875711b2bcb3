/*
 * Tests BleManager against Robolectric's Bluetooth shadows, with the test standing in for the head
 * unit. Before each test the fake device is scanned and connected; when the app opens GATT, an
 * interceptor swaps in Forward, which records each value the app writes and passes every callback
 * on. Outgoing frames are read back in order with sent, which counts how many writes are already
 * checked, and answers are pushed in as notifications split into parts of a given size. Results
 * from request callbacks and the response listener land in one queue, so their order shows which
 * answer reached which callback.
 */
package com.evratia.blebase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.evratia.headunit.Host;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives libBleBase through BleManager; the test plays the head unit on the GATT shadows. */
@RunWith(RobolectricTestRunner.class)
public class BleBaseLibTest {
	/**
	 * One UUID serves as both the service and its characteristic.
	 */
	private static final UUID AA81 = UUID.fromString("0000aa81-0000-1000-8000-00805f9b34fb");
	/**
	 * Appended by Forward as GATT callbacks arrive, while the test reads it.
	 */
	private final List<byte[]> writes = new CopyOnWriteArrayList<>();
	private final List<Integer> states = new CopyOnWriteArrayList<>();
	private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
	/**
	 * LinkedBlockingQueue refuses null, so a null result is queued as the string "null".
	 */
	private final BleManager.RequestCallback callback = (ok, obj) -> results.add(obj == null ? "null" : obj);
	private BleManager ble;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic chr;
	/**
	 * How many entries of writes sent has already handed out; each test's expectations start after
	 * these.
	 */
	private int checked;

	@Before
	public void connect() throws Exception {
		Host.newProcess();
		Application context = RuntimeEnvironment.getApplication();
		shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("SMARTBT");
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -40, 0));
		BluetoothGattService service = new BluetoothGattService(AA81, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		// The characteristic can be written and can notify, matching how the app sends requests
		// and receives answers.
		chr = new BluetoothGattCharacteristic(AA81, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
		// The standard client characteristic configuration descriptor, which a client writes to
		// turn notifications on.
		chr.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(chr);
		// Runs when the app opens GATT: it keeps the connection and the app's own callback, offers
		// the service, allows notifications on the characteristic, and puts Forward in the app's
		// place.
		shadowOf(device).setGattConnectionInterceptor(g -> {
			gatt = g;
			app = shadowOf(g).getGattCallback();
			shadowOf(g).addDiscoverableService(service);
			shadowOf(g).allowCharacteristicNotification(chr);
			shadowOf(g).setGattCallback(new Forward());
		});
		ble = BleManager.getInstance(context);
		ble.setStateListener((state, info) -> states.add(state));
		assertEquals(0, ble.initialize());
		ble.setScanning(true);
		ble.connectDevices();
		// Advances the main looper clock so delayed work posted during scanning runs before the
		// connection is simulated.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		// Setup fails here with "timed out" if the connection does not come up within five
		// seconds.
		waitFor(() -> ble.isConnected());
		assertTrue(states.contains(BleManager.STATE_CONNECTED));
	}

	@Test
	public void requestsGoOutAsFramesIn20ByteWrites() {
		ble.getFwVersion(callback);
		// A request with no payload is five bytes: head, two code bytes, a zero length and the
		// check byte, here 0x01 + 0x05 + 0 = 6.
		assertArrayEquals(bytes(0xA5, 0x01, 0x05, 0x00, 0x06), sent(1));
		ble.sysSound(callback, (byte) 3, (byte) -2);
		// The code is sent high byte first and the signed -2 goes out as 0xFE; the check byte is
		// 0x0B + 0x17 + 2 + 3 + 0xFE = 293, kept as its low byte.
		assertArrayEquals(frame(0xA5, 2839, 3, 0xFE), sent(1));
		byte[] eq = new byte[25];
		for (int i = 0; i < eq.length; i++) {
			eq[i] = (byte) (i + 1);
		}
		ble.eq10Band(callback, "eq20_vol", eq[0], eq[1], eq[2], eq[3], eq[4], eq[5], eq[6], eq[7], eq[8], eq[9],
				eq[10], eq[11], eq[12], eq[13], eq[14], eq[15], eq[16], eq[17], eq[18], eq[19], eq[20], eq[21],
				eq[22], eq[23], eq[24]);
		int[] payload = new int[25];
		Arrays.setAll(payload, i -> i + 1);
		// A 25-byte payload makes a 30-byte frame, which leaves the app as two writes.
		assertArrayEquals(frame(0xA5, 2835, payload), sent(2));
		// sent has already advanced checked by 2, so this is the first of those two writes and
		// must be full 20 bytes.
		assertEquals(20, writes.get(checked - 2).length);
	}

	@Test
	public void splitAnswersReachTheirCallbacks() throws Exception {
		ble.getFwVersion(callback);
		sent(1);
		byte[] version = frame(0x5A, 262, '1', '.', '0', '.', '7');
		// Only the first 3 of the answer's 10 bytes arrive before the next request is sent.
		notify(Arrays.copyOf(version, 3), 3);
		ble.sysSoundInfo(callback);
		// Consumes the write of the second request so the write count stays in step.
		sent(1); // its echo came back between the parts of the answer
		notify(Arrays.copyOfRange(version, 3, version.length), 3);
		// The first queued result is the version text, so the reassembled answer reached the first
		// request's callback.
		assertEquals("1.0.7", next());
		notify(frame(0x5A, 2838, 7, 12), 4);
		Map<?, ?> map = (Map<?, ?>) next();
		assertEquals(7, map.get("balance"));
		assertEquals(12, map.get("fader"));
	}

	@Test
	public void badCheckEchoAndGarbageAreDropped() throws Exception {
		ble.sysSoundInfo(callback);
		sent(1);
		// Same frame with its last byte raised by one, so the check byte no longer matches.
		byte[] bad = frame(0x5A, 2838, 1, 1);
		bad[bad.length - 1]++;
		notify(bad, 20);
		// A frame with the outgoing head byte, as the app's own request would look if echoed back.
		notify(frame(0xA5, 2838, 2, 2), 20);
		// Bytes that do not start a valid frame.
		notify(bytes(0x00, 0x13, 0x5A), 20);
		notify(frame(0x5A, 2838, 3, 4), 5);
		// If any dropped input had produced a result it would be polled first and the values would
		// differ.
		Map<?, ?> map = (Map<?, ?>) next();
		assertEquals(3, map.get("balance"));
		assertEquals(4, map.get("fader"));
	}

	@Test
	public void deviceInitResetsTheCodec() throws Exception {
		byte[] old = frame(0x5A, 262, 'O', 'L', 'D');
		// Leaves 5 of the 8 bytes of an answer pending before the device is closed.
		notify(Arrays.copyOf(old, 5), 5);
		ble.closeDevice();
		assertTrue(ble.initDevice());
		ble.setResponseListener((code, ok, obj) -> results.add(obj));
		// The remaining 3 bytes of the old answer arrive after initDevice; if they were joined
		// with the stale part, "OLD" would come out first.
		notify(Arrays.copyOfRange(old, 5, old.length), 20);
		notify(frame(0x5A, 262, 'N', 'E', 'W'), 20);
		assertEquals("NEW", next());
	}

	/**
	 * Pumps the main looper every 10 ms until the condition holds or five seconds pass, then fails
	 * with "timed out".
	 */
	private void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Waits for count more writes than were checked, and joins them. */
	private byte[] sent(int count) {
		waitFor(() -> writes.size() >= checked + count);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The start index is read before checked += count runs, so the sublist is exactly the new
		// writes.
		for (byte[] write : writes.subList(checked, checked += count)) {
			out.write(write, 0, write.length);
		}
		return out.toByteArray();
	}

	/** The head unit's side: the frame goes to the app as notifications of at most part bytes. */
	private void notify(byte[] frame, int part) {
		for (int i = 0; i < frame.length; i += part) {
			byte[] value = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + part));
			// Calls the app's callback directly, as the stack would when the characteristic
			// changes.
			app.onCharacteristicChanged(gatt, chr, value);
		}
	}

	private Object next() throws InterruptedException {
		return results.poll(5, TimeUnit.SECONDS);
	}

	private static byte[] bytes(int... values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			out[i] = (byte) values[i];
		}
		return out;
	}

	/**
	 * Builds a frame the way the assertions expect: head, code high byte, code low byte, payload
	 * length, payload, then the low byte of the sum of every byte after the head.
	 */
	private static byte[] frame(int head, int code, int... payload) {
		byte[] out = new byte[5 + payload.length];
		out[0] = (byte) head;
		out[1] = (byte) (code >> 8);
		out[2] = (byte) code;
		out[3] = (byte) payload.length;
		int sum = (code >> 8) + (code & 0xFF) + payload.length;
		for (int i = 0; i < payload.length; i++) {
			out[4 + i] = (byte) payload[i];
			sum += payload[i] & 0xFF;
		}
		out[4 + payload.length] = (byte) sum;
		return out;
	}

	/** Sees every value the app writes, and passes every callback on to the app's own. */
	private class Forward extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
			app.onConnectionStateChange(g, status, state);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			// Copied before the app's callback runs, so nothing the app does with the
			// characteristic there can alter the recorded bytes.
			byte[] value = c.getValue().clone();
			app.onCharacteristicWrite(g, c, status);
			writes.add(value);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
			app.onMtuChanged(g, mtu, status);
		}
	}
}
