package com.evratia.headunit;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in (test code): the radio side of the head unit in Robolectric's Bluetooth shadows. It
 * advertises as a BLE device, serves the 0000aa81 service and characteristic (write, notify, CCCD)
 * to each connectGatt, reports the connection a moment later, sees every value the app writes (a
 * forwarding callback put in front of the app's), reassembles the 0xA5 frames in them and sends the
 * unit's 0x5A frames back as 20-byte notifications through the app's own callback.
 */
final class GattLink {
	static final UUID AA81 = UUID.fromString("0000aa81-0000-1000-8000-00805f9b34fb");
	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final int PART = 20;

	private final HeadUnit unit;
	private final BluetoothAdapter adapter;
	final BluetoothDevice device;
	private volatile Connection current;

	GattLink(HeadUnit unit, Context context, String name, String address) {
		this.unit = unit;
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_DUAL);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
		// Flags, complete local name, 16-bit service UUID 0xAA81.
		byte[] n = name.getBytes(StandardCharsets.US_ASCII);
		ByteArrayOutputStream adv = new ByteArrayOutputStream();
		adv.write(new byte[] {2, 0x01, 0x06, (byte) (n.length + 1), 0x09}, 0, 5);
		adv.write(n, 0, n.length);
		adv.write(new byte[] {3, 0x03, (byte) 0x81, (byte) 0xAA}, 0, 4);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
				ScanRecord.parseFromBytes(adv.toByteArray()), -55, SystemClock.elapsedRealtimeNanos()));
		shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, new Phone(BluetoothProfile.A2DP));
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, new Phone(BluetoothProfile.HEADSET));
	}

	/** The phone's A2DP link to the unit (classic Bluetooth, the source of Bluetooth music). */
	void phoneConnected(boolean on) {
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP,
				on ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
	}

	boolean isConnected() {
		Connection c = current;
		return c != null && c.up;
	}

	private void accept(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(AA81, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(AA81,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
						| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(ch);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(ch);
		Connection c = new Connection(gatt, shadow.getGattCallback(), ch);
		shadow.setGattCallback(c);
		current = c;
		unit.later(30, () -> {
			if (!shadow.isClosed()) {
				shadow.notifyConnection(device.getAddress());
			}
		});
	}

	/** Runs on the unit's thread: one frame, in parts of 20 bytes, as notifications. */
	void send(byte[] frame) {
		Connection c = current;
		if (c == null || !c.up) {
			return;
		}
		if (!c.notifying) {
			System.out.println("head unit: notifications are off, frame dropped");
			return;
		}
		for (int at = 0; at < frame.length; at += PART) {
			byte[] part = Arrays.copyOfRange(frame, at, Math.min(frame.length, at + PART));
			// The value goes as API 33 passes it; the shared characteristic object is left alone.
			try {
				c.app.onCharacteristicChanged(c.gatt, c.ch, part);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/** Length of a whole 0xA5 frame with a good check at b[at]; 0 if unfinished; -1 if none. */
	static int frameAt(byte[] b, int at) {
		int left = b.length - at;
		if ((b[at] & 0xFF) != 0xA5) {
			return -1;
		}
		if (left < 5 || left < 5 + (b[at + 3] & 0xFF)) {
			return 0;
		}
		int n = b[at + 3] & 0xFF, sum = 0;
		for (int i = at + 1; i < at + 4 + n; i++) {
			sum += b[i] & 0xFF;
		}
		return (sum & 0xFF) == (b[at + 4 + n] & 0xFF) ? 5 + n : -1;
	}

	/** The app's callback behind one that sees what the app writes and how the link goes. */
	private final class Connection extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final BluetoothGattCallback app;
		final BluetoothGattCharacteristic ch;
		volatile boolean up, notifying;
		private final ByteArrayOutputStream rx = new ByteArrayOutputStream();

		Connection(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic ch) {
			this.gatt = gatt;
			this.app = app;
			this.ch = ch;
		}

		// Gathers the written bytes; each whole frame becomes a request (resync past garbage, and a
		// frame that ends the buffer wins over an unfinished head before it).
		private void received(byte[] value) {
			List<byte[]> frames = new ArrayList<>();
			synchronized (rx) {
				rx.write(value, 0, value.length);
				byte[] b = rx.toByteArray();
				int at = 0;
				while (at < b.length) {
					int len = frameAt(b, at);
					if (len > 0) {
						frames.add(Arrays.copyOfRange(b, at + 1, at + len - 1));
						at += len;
					} else if (len < 0) {
						at++;
					} else {
						int k = at + 1;
						while (k < b.length && frameAt(b, k) != b.length - k) {
							k++;
						}
						if (k == b.length) {
							break;
						}
						at = k;
					}
				}
				rx.reset();
				rx.write(b, at, b.length - at);
			}
			for (byte[] f : frames) {
				unit.received((f[0] & 0xFF) << 8 | f[1] & 0xFF, Arrays.copyOfRange(f, 3, f.length));
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			up = newState == BluetoothProfile.STATE_CONNECTED;
			if (!up) {
				notifying = false;
				synchronized (rx) {
					rx.reset();
				}
			}
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] value = c.getValue();
			if (c.getUuid().equals(AA81) && value != null) {
				received(value);
			}
			app.onCharacteristicWrite(g, c, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			byte[] v = d.getValue();
			if (d.getUuid().equals(CCCD) && d.getCharacteristic() == ch) {
				notifying = v != null && v.length > 0 && (v[0] & 0x01) != 0;
			}
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) {
			app.onCharacteristicRead(g, c, v, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			app.onCharacteristicRead(g, c, status);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] v) {
			app.onDescriptorRead(g, d, status, v);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			app.onDescriptorRead(g, d, status);
		}

		@Override
		public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
			app.onMtuChanged(g, mtu, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			app.onReadRemoteRssi(g, rssi, status);
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt g, int status) {
			app.onReliableWriteCompleted(g, status);
		}

		@Override
		public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int status) {
			app.onPhyUpdate(g, tx, rx, status);
		}

		@Override
		public void onPhyRead(BluetoothGatt g, int tx, int rx, int status) {
			app.onPhyRead(g, tx, rx, status);
		}
	}

	/** A proxy the phone's adapter hands out (A2DP, headset): lists the unit while the phone is connected through it. */
	private final class Phone implements BluetoothProfile {
		private final int profile;

		Phone(int profile) {
			this.profile = profile;
		}

		@Override
		public List<BluetoothDevice> getConnectedDevices() {
			return getConnectionState(device) == STATE_CONNECTED ? Collections.singletonList(device)
					: Collections.<BluetoothDevice>emptyList();
		}

		@Override
		public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
			for (int s : states) {
				if (s == getConnectionState(device)) {
					return Collections.singletonList(device);
				}
			}
			return Collections.emptyList();
		}

		@Override
		public int getConnectionState(BluetoothDevice d) {
			return d.equals(device) ? adapter.getProfileConnectionState(profile) : STATE_DISCONNECTED;
		}

		@Override
		public void onServiceConnected(IBinder service) {
		}

		@Override
		public void onServiceDisconnected() {
		}

		@Override
		public BluetoothAdapter getAdapter() {
			return adapter;
		}
	}
}
