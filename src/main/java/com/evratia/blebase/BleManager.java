/*
 * Scans for BLE devices, tries the scanned addresses in ranked order until one exposes the
 * expected write characteristic, and exchanges command frames with that device through the
 * BleBaseLib native library. The instance, the GATT wrapper and the characteristics are static, so
 * the static send and receive paths reach them. Connect attempts and their timeouts run as
 * messages on a main-looper Handler. Once connected, initDevice loads the library and starts a
 * polling thread. Each request queues a command and registers a callback under its response code,
 * and processResponses parses each response and hands it to that callback or to the
 * ResponseListener.
 */
package com.evratia.blebase;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.evratia.blebase.BleDeviceUtil.BleDeviceInfo;
import com.evratia.util.AppUtils;
import com.evratia.util.CommandExecutor;
import com.evratia.util.LoopThread;
import com.getkeepsafe.relinker.ReLinker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class BleManager
{
	private static final String TAG = "BluetoothManager";

	/**
	 * These are public and not final, so other code can reassign them. STATE_CONNECTED and
	 * STATE_ENABLED share the value 1, and STATE_IDLE and STATE_UNUSED share 0, so a listener
	 * comparing values cannot tell those pairs apart.
	 */
	public static int STATE_CONNECTED = 1;
	public static int STATE_DISCONNECTED = 2;
	public static int STATE_IDLE = 0;
	public static int STATE_NONE = -1;
	public static int STATE_CONNECTING = 4;
	public static int STATE_DISCOVERING = 3;
	public static int STATE_SEARCH_FINISHED = 5;
	public static int STATE_ENABLED = 1;
	public static int STATE_UNUSED = 0;

	/**
	 * These are full 128-bit UUID strings compared against characteristic.getUuid().toString(),
	 * which produces lower-case hex, so they must stay lower case to match. writeUuid, serviceUuid
	 * and notifyUuid hold the same string. As a result one characteristic fills both
	 * writeCharacteristic and notifyCharacteristic in displayGattServices, and writeData looks up
	 * a service under that same UUID.
	 */
	private static String deviceNameUuid = "00002a00-0000-1000-8000-00805f9b34fb";
	private static String writeUuid = "0000aa81-0000-1000-8000-00805f9b34fb";
	private static String serviceChangedUuid = "00002a05-0000-1000-8000-00805f9b34fb";
	private static String heartRateUuid = "00002a37-0000-1000-8000-00805f9b34fb";
	private static String serialUuid = "0000ffe1-0000-1000-8000-00805f9b34fb";
	private static String batteryLevelUuid = "00002a19-0000-1000-8000-00805f9b34fb";
	private static String serviceUuid = "0000aa81-0000-1000-8000-00805f9b34fb";
	private static String  notifyUuid = "0000aa81-0000-1000-8000-00805f9b34fb";

	/**
	 * 2,592,000 ms is about 43 minutes; the runnable that setScanning posts stops the scan after
	 * this delay.
	 */
	private static final long SCAN_TIMEOUT_MS = 2592000L;

	/**
	 * displayGattServices fills these when discovery finds the matching UUID, and writeData
	 * fetches writeCharacteristic again from the GATT service on every call. They are static so
	 * the static writeData and readData reach them without the instance.
	 */
	static BluetoothGattCharacteristic notifyCharacteristic;
	static BluetoothGattCharacteristic deviceNameCharacteristic;
	static BluetoothGattCharacteristic writeCharacteristic;
	static BluetoothGattCharacteristic heartRateCharacteristic;
	static BluetoothGattCharacteristic serialCharacteristic;
	static BluetoothGattCharacteristic batteryCharacteristic;

	static BluetoothGattCharacteristic secondaryCharacteristic;

	private static byte lastByte;

	private static String uuidFff1 = "0000fff1-0000-1000-8000-00805f9b34fb";
	private static String uuidFff2 = "0000fff2-0000-1000-8000-00805f9b34fb";
	private static String uuidFff3 = "0000fff3-0000-1000-8000-00805f9b34fb";
	private static String uuidFff4 = "0000fff4-0000-1000-8000-00805f9b34fb";

	/**
	 * These are the what codes for StateHandler. MSG_NONE is ignored, and a code with no branch in
	 * handleMessage, such as MSG_RESERVED, does nothing.
	 */
	private static final int MSG_NONE = 0x00;
	private static final int MSG_DISCONNECT = 0x06;
	private static final int MSG_REQUEST_TIMEOUT = 0x0A;

	private static final int MSG_INIT_DEVICE = 0x14;
	private static final int MSG_RESERVED = 0x15;
	private static final int MSG_DISPLAY_GATT = 0x16;
	private static final int MSG_CONNECT_NEXT = 0x17;

	private static final int MSG_CONNECT_TIMEOUT = 0x18;
	private static final int MSG_CONNECT = 0x19;
	private static final int MSG_SEND_TIMEOUT = 0x1A;

	/**
	 * Holds the target of the latest connect or connectDevice call; it is set even when that call
	 * then returns false.
	 */
	public String address = "";
	/**
	 * Volatile because the polling thread reads it in the loop test of processResponses without
	 * taking the instance lock that closeDevice and initDevice hold.
	 */
	private volatile boolean deviceClosed = false;
	/**
	 * Holds the last state passed to setBleState; isConnected and handleRequestError read it.
	 */
	private int bleState = STATE_NONE;
	private ScanReceiver scanReceiver = new ScanReceiver();
	/**
	 * Scan results are keyed by address, so a device seen again replaces its earlier entry. The LE
	 * callbacks and ScanReceiver both add to it, and connectDevices ranks its keys.
	 */
	public Map<String, BluetoothDevice> scannedDevices = new HashMap<String, BluetoothDevice>();
	/**
	 * A ranked copy of the scanned addresses. sortDevices rebuilds it, and connectExecute walks it
	 * by connectIndex.
	 */
	public List<String> sortedAddresses = new ArrayList<String>();

	/**
	 * Built once by initialize. Every GATT connect, discovery, notification, read and write in
	 * this class goes through it.
	 */
	private static BluetoothLeClass bleClass;
	private BleBaseLib bleBaseLib = null;
	/**
	 * Position in sortedAddresses of the address being tried. connectDevices resets it to 0, and
	 * so does connectExecute once the list is used up.
	 */
	private int connectIndex = 0;

	/**
	 * The polling loop sets these on the ready and Bluetooth-state responses; nothing in this
	 * class sets them back to false.
	 */
	private boolean sysReady = false;
	private boolean powerOn = false;

	/**
	 * Set by initialize. setScanning, startScan and stopScan use it, so initialize must run before
	 * any scan call.
	 */
	private BluetoothAdapter bluetoothAdapter;

	/**
	 * startScan replaces this on each start, and stopScan passes the current one to the LE
	 * scanner.
	 */
	@TargetApi(21)
	private ScanCallback scanCallback;

	/**
	 * Scan callback for systems below API 21, where startScan uses the adapter's startLeScan. It
	 * only records the device in scannedDevices and, unlike ScanReceiver, does not notify
	 * deviceFoundListener.
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback =
			new BluetoothAdapter.LeScanCallback()
			{
				@Override
				public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
				{
					Log.i(TAG, "[onLeScan]address:" + device.getAddress() + " name:" + device.getName());
					scannedDevices.put(device.getAddress(), device);
				}
			};

	/**
	 * Read and write completions both pass the characteristic's value to handleReceivedData, which
	 * acts only on the write UUID. A completed write on the write characteristic therefore also
	 * clears the send timeout and hands the written bytes to the library. readData's read on
	 * notifyCharacteristic, which has the same UUID, does the same with the value it reads.
	 */
	private BluetoothLeClass.OnCharacteristicListener charCallback = new BluetoothLeClass.OnCharacteristicListener() {
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.e("DeviceDataTest", "onCharRead " + gatt.getDevice().getName()
					+ " read " + characteristic.getUuid().toString() + " -> " + AppUtils.bytesToHex(characteristic.getValue()));
			BleManager.handleReceivedData(null, characteristic.getValue(), characteristic.getUuid().toString());

		}
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.e("DeviceDataTest", "onCharWrite " + gatt.getDevice().getName()
					+ " write " + characteristic.getUuid().toString() + " -> " + AppUtils.bytesToHex(characteristic.getValue()));
			BleManager.handleReceivedData(null, characteristic.getValue(), characteristic.getUuid().toString());

		}
	};

	/**
	 * ScanReceiver calls this on a new thread for each found device, so the listener must not
	 * assume it runs on the main thread.
	 */
	private DeviceFoundListener deviceFoundListener = null;
	public void setDeviceFoundListener(DeviceFoundListener deviceFoundListener)
	{
		this.deviceFoundListener = deviceFoundListener;
	}

	/**
	 * Receives each setBleState call, with a BleDeviceInfo built from the device or null when none
	 * is given. handleRequestError also sends it the unchanged state when it refuses a request.
	 */
	private StateListener stateListener = null;
	public void setStateListener(StateListener stateListener)
	{
		this.stateListener = stateListener;
	}

	private BluetoothLeClass.OnServiceDiscoverListener serviceDiscoverListener = new BluetoothLeClass.OnServiceDiscoverListener()
	{
		@Override
		public void onServiceDiscover(BluetoothGatt gatt)
		{
			Log.i(TAG, "[onServiceDiscover]");
			// Runs after GATT service discovery. This path, not onConnect, decides through
			// displayGattServices whether the device counts as connected.
			displayGattServices(bleClass.getSupportedGattServices(), gatt.getDevice());
		}
	};

	/**
	 * Only logs. The link is reported connected after discovery finds the write characteristic or
	 * after an MTU change, never on the raw connect.
	 */
	private BluetoothLeClass.OnConnectListener connectListener = new BluetoothLeClass.OnConnectListener()
	{
		@Override
		public void onConnect(BluetoothGatt gatt)
		{
			Log.i(TAG, "[BluetoothLeClass.OnConnect]");
		}
	};

	private BluetoothLeClass.OnDisconnectListener disconnectListener = new BluetoothLeClass.OnDisconnectListener()
	{
		@Override
		public void onDisconnect(BluetoothGatt gatt)
		{
			// Cancels a pending connect timeout; otherwise it could fire for a link that has
			// already dropped, disconnect again and move on to the next address.
			mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
			setBleState(STATE_DISCONNECTED, gatt.getDevice());
		}
	};

	private BluetoothLeClass.OnMtuChangedListener onMtuChangedListener = new BluetoothLeClass.OnMtuChangedListener()
	{
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int status, int mtu)
		{
			Log.i(TAG, "onMtuChanged mtu:" + mtu);
			// Reports connected for connectedDevice, which displayGattServices sets, rather than
			// for gatt's device. Reaching connected again only reruns initDevice, which returns
			// early while the device is open, but the state listener hears it again.
			setBleState(STATE_CONNECTED, connectedDevice);
		}
	};

	// Picks the known characteristics from the discovered services and enables their notifications
	private void displayGattServices(List<BluetoothGattService> gattServices, BluetoothDevice device)
	{
		Log.i(TAG, "[displayGattServices]gattServices=" + gattServices);
		// Cleared first so that a device lacking the write characteristic is not judged by one
		// found on an earlier device; the decision after the loop depends only on this field.
		writeCharacteristic = null;
		// A null or empty service list skips the loop, leaves writeCharacteristic null and so ends
		// in the failure branch below.
		if (gattServices != null && 0 < gattServices.size())
		{
			for (BluetoothGattService gattService : gattServices)
			{
				Log.i(TAG, "[displayGattServices]gattService=" + gattService);
				Log.i(TAG, "[displayGattServices]type=" + gattService.getType());
				for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics())
				{
					int permissions = characteristic.getPermissions();
					int property = characteristic.getProperties();
					Log.i(TAG, "[displayGattServices]uuid=" + characteristic.getUuid().toString() + " permission=" + permissions + " property=" + property);

					// The checks are separate ifs, not else-ifs, so one characteristic can match
					// several UUIDs. Because the UUID strings are shared, the write characteristic
					// is also stored as notifyCharacteristic.
					if (characteristic.getUuid().toString().equals(deviceNameUuid))
					{
						deviceNameCharacteristic = characteristic;
					}

					if (characteristic.getUuid().toString().equals(writeUuid))
					{
						writeCharacteristic = characteristic;
						// Notifications are turned on for the write, service-changed, heart-rate,
						// serial and battery UUIDs. The device-name and notify matches are only
						// stored.
						bleClass.setCharacteristicNotification(characteristic, true);
					}

					if (characteristic.getUuid().toString().equals(serviceChangedUuid))
					{
						bleClass.setCharacteristicNotification(characteristic, true);
					}

					if (characteristic.getUuid().toString().equals(heartRateUuid))
					{
						heartRateCharacteristic = characteristic;
						bleClass.setCharacteristicNotification(characteristic, true);
					}

					if (characteristic.getUuid().toString().equals(serialUuid))
					{
						serialCharacteristic = characteristic;
						bleClass.setCharacteristicNotification(characteristic, true);
					}

					if (characteristic.getUuid().toString().equals(batteryLevelUuid))
					{
						batteryCharacteristic = characteristic;
						bleClass.setCharacteristicNotification(characteristic, true);
					}

					if (characteristic.getUuid().toString().equals(notifyUuid))
					{
						notifyCharacteristic = characteristic;
					}

					List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
					for (BluetoothGattDescriptor descriptor : descriptors)
					{
						Log.i(TAG, "uuid:" + descriptor.getUuid().toString());
					}
				}
			}
		}

		// The connect timeout is removed on both paths. On success it must not fire; on failure it
		// is sent again at once, so the handler disconnects and moves to the next address without
		// waiting the 2.5 s.
		mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
		if (writeCharacteristic != null)
		{
			// Stores type 1 for this address. sortDevices ranks type 1 first on later searches,
			// and hasConnectableDevice counts it as connectable.
			AppUtils.saveAddressType(context, device.getAddress(), 1);
			connectedDevice = device;
			setBleState(STATE_CONNECTED, device);
		}
		else
		{
			// Type 2 puts this address in the last group of the next sortDevices ranking.
			AppUtils.saveAddressType(context, device.getAddress(), 2);
			mHandler.sendEmptyMessage(MSG_CONNECT_TIMEOUT);
		}
	}

	/**
	 * Static. displayGattServices sets it on success, and the MTU listener and the
	 * MSG_DISPLAY_GATT branch read it.
	 */
	private static BluetoothDevice connectedDevice;

	private void setBleState(int state, BluetoothDevice device)
	{
		Log.i(TAG, "[setBleState state:" + state);
		// The state is stored before reinitDevice runs, because initDevice returns false unless
		// isConnected already sees STATE_CONNECTED.
		bleState = state;

		if (state == STATE_CONNECTED)
		{
			reinitDevice();
		}

		if (state == STATE_DISCONNECTED)
		{
			// On disconnect, the device and the GATT link are closed before the listener hears of
			// it, so pendingCallbacks is already empty when the listener reacts.
			disconnect();
		}

		if (stateListener != null)
		{
			BleDeviceInfo deviceInfo = null;
			if (device != null)
			{
				// The info is built with 0 and null for the other two arguments; a null device
				// gives the listener null info.
				deviceInfo = BleDeviceUtil.createDeviceInfo(device, 0, null);
			}
			stateListener.onStateChanged(state, deviceInfo);
		}
	}

	public boolean isConnected()
	{
		return bleState == STATE_CONNECTED;
	}

	private static final int MSG_RESEND_COUNT = 5;
	private static final int MSG_SEND_PART_LEN = 20;
	// Sends the data in 20-byte parts, retrying a failed part up to 5 times
	public static void sendData(byte[] data){
		// ntry counts failed writes of the current part and goes back to 0 whenever cur_pos
		// advances.
		int ntry = 0;
		int cur_pos = 0;
		int total_len = data.length;
		while (cur_pos < total_len){
			Log.e(TAG,"Send cur_try: " + ntry + " cur_pos: " + cur_pos + " total_len: " + total_len);
			// Worked example: 45 bytes go out as parts of 20, 20 and 5 bytes, starting at offsets
			// 0, 20 and 40.
			int cur_len = total_len - cur_pos;
			if (cur_len > MSG_SEND_PART_LEN) {
				cur_len = MSG_SEND_PART_LEN;
			}
			byte[] cur_data = new byte[cur_len];
			boolean bRet = false;

			for(int i=0; i < cur_len; i++) {
				cur_data[i] = data[cur_pos + i];
			}

			bRet = writeData(cur_data);
			Log.e(TAG,"Send " + AppUtils.bytesToHex(cur_data) + " result:" + bRet);
			// A failed part is written again while ntry is below 5, so one part is tried at most 6
			// times. After the sixth failure, cur_pos advances anyway and that part is not sent.
			// writeData returns true when the service or characteristic is absent, so those cases
			// advance at once.
			if ((!bRet) && (ntry < MSG_RESEND_COUNT)) {
				ntry++;
			} else {
				cur_pos += cur_len;
				ntry = 0;
			}

			try {
				// The 200 ms pause follows every write, including the last, so the 45-byte example
				// takes at least 600 ms. The calling thread is blocked throughout, and on the main
				// thread this would hold up StateHandler's messages.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// One write at a time: each sending thread sets the shared characteristic's value and writes it
	// before another may set its own, so no frame is lost or sent twice.
	public static synchronized boolean writeData(byte[] data)
	{
		Log.i(TAG, "gattCharacteristic_char6 = " + writeCharacteristic);

		// The characteristic is looked up again from the GATT service on each write, replacing
		// what displayGattServices stored. bleClass, its bluetoothGatt and instance must all be
		// non-null here.
		BluetoothGattService mService = bleClass.bluetoothGatt.getService(UUID.fromString(serviceUuid));
		Log.i(TAG, "[gattCharacteristic_char6]mService="+mService);
		if(mService!=null){
			writeCharacteristic = mService.getCharacteristic(UUID.fromString(writeUuid));
			Log.i(TAG, "[gattCharacteristic_char6]characteristic="+writeCharacteristic);
			if(writeCharacteristic!=null){
				Log.i(TAG,"write type = " + writeCharacteristic.getWriteType());
				// setValue is called inside this log line, so removing the log would also drop the
				// data from the write.
				Log.i(TAG,"bRet = " + writeCharacteristic.setValue(data));
				boolean bRet = bleClass.writeCharacteristic(writeCharacteristic);
				// Each write restarts the 6 s send timeout. handleReceivedData removes it when
				// bytes arrive on the write UUID; if none arrive in time, the handler reports the
				// link disconnected.
				instance.mHandler.removeMessages(MSG_SEND_TIMEOUT);
				instance.mHandler.sendEmptyMessageDelayed(MSG_SEND_TIMEOUT, 6000);
				return bRet;
			}
			else {
				// When the characteristic or the service is absent, the link is reported
				// disconnected and the method still returns true.
				instance.setBleState(STATE_DISCONNECTED, null);
			}
		} else {
			instance.setBleState(STATE_DISCONNECTED, null);
		}

		return true;
	}

	public static void readData()
	{
		Log.i(TAG, "readCharacteristic = ");

		// Reads only after discovery has stored notifyCharacteristic. The value comes back through
		// charCallback.onCharacteristicRead.
		if (notifyCharacteristic != null)
		{
			bleClass.readCharacteristic(notifyCharacteristic);
		}
	}

	public void release()
	{
		setScanning(false);
		try
		{
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, for example when initialize never built the BLE class, so the exception
			// is caught and ignored.
			context.unregisterReceiver(scanReceiver);
		}
		catch (Exception e)
		{

		}

		bleClass.disconnect();

		// Pending connection and send-timeout messages are removed so that no attempt, step or
		// timeout fires after the release.
		mHandler.removeMessages(MSG_DISPLAY_GATT);
		mHandler.removeMessages(MSG_CONNECT_NEXT);
		mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
		mHandler.removeMessages(MSG_CONNECT);
		mHandler.removeMessages(MSG_SEND_TIMEOUT);
	}

	private static BleManager instance;
	/**
	 * Kept from the first getInstance call. It is used for the Bluetooth system service, the
	 * receiver, AppUtils and loading the native library.
	 */
	private Context context;

	public static BleManager getInstance(Context context)
	{
		// Lazily creates the single instance with the first context given; later contexts are
		// ignored. The null check is unsynchronized, so the first call should come from one
		// thread.
		if (instance == null)
		{
			instance = new BleManager(context);
		}
		return instance;
	}

	public static BleManager getInstance()
	{
		// Returns null until getInstance(Context) has run once. The static writeData and
		// handleReceivedData use the instance field directly and need it set.
		return instance;
	}

	private BleManager(Context context)
	{
		this.context = context;
	}

	private boolean scanning;
	/**
	 * The latest timeout runnable, kept so the next start can remove it.
	 */
	private Runnable scanTimeout;

	public boolean setScanning(boolean scanning)
	{
		// Returns startScan's result when starting and always true when stopping.
		if (scanning)
		{
			// A new start replaces the timeout of an earlier one, so that it cannot stop this scan.
			mHandler.removeCallbacks(scanTimeout);
			scanTimeout = new Runnable()
			{
				@Override
				public void run()
				{
					// Clears the flag and stops the scan SCAN_TIMEOUT_MS after the latest start.
					BleManager.this.scanning = false;
					stopScan();
				}
			};
			mHandler.postDelayed(scanTimeout, SCAN_TIMEOUT_MS);

			this.scanning = true;
			// The old scan is stopped before startScan builds a new scanCallback; once the field
			// is replaced, the old callback's scan could no longer be stopped.
			stopScan();
			return startScan();
		}

		// Stopping does not remove the timeout runnable. When it fires later, it only stops a scan
		// that is already stopped.
		this.scanning = false;
		stopScan();
		return true;
	}

	private void stopScan()
	{
		// On API 21 and up, the stop is skipped unless the adapter is enabled and in STATE_ON,
		// because the LE scanner refuses calls while the adapter is off.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
			if (bluetoothLeScanner != null && bluetoothAdapter.isEnabled() && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
			{
				bluetoothLeScanner.stopScan(scanCallback);
			}
		}
		else
		{
			bluetoothAdapter.stopLeScan(leScanCallback);
		}

	}

	private boolean startScan()
	{
		// Returns true once a scan request is handed over. On API 21 and up, it is false when the
		// adapter is off or has no LE scanner. Below API 21, it is startLeScan's own result.
		boolean scanSuccess = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// A new callback object is created on each start, and stopScan must get this same
			// object to stop the scan. The field is replaced even when the adapter checks below
			// then fail.
			scanCallback = new ScanCallback()
			{
				@Override
				public void onScanResult(int callbackType, ScanResult result)
				{
					super.onScanResult(callbackType, result);
					BluetoothDevice device = result.getDevice();
					scannedDevices.put(device.getAddress(), device);
					Log.i(TAG, "[mScanCallback][onScanResult]name:" + device.getName() + " address:" + device.getAddress());
				}

				@Override
				public void onBatchScanResults(List<ScanResult> results)
				{
					super.onBatchScanResults(results);
					Log.i(TAG, "[mScanCallback][onBatchScanResults]");
				}

				@Override
				public void onScanFailed(int errorCode)
				{
					super.onScanFailed(errorCode);
					Log.i(TAG, "[mScanCallback][onScanFailed]errorCode:" + errorCode);
				}
			};

			if (bluetoothAdapter.isEnabled() && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
			{
				BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
				if (bluetoothLeScanner == null)
				{
					return scanSuccess;
				}
				else
				{
					// Low-latency mode trades power for faster results. On API 23 and up, every
					// matching advertisement is reported, with sticky match mode.
					ScanSettings.Builder settingBuilder = (new ScanSettings.Builder()).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						settingBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
						settingBuilder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
					}

					if (bluetoothAdapter.isOffloadedScanBatchingSupported())
					{
						// A report delay of 0 delivers each result through onScanResult at once
						// rather than in batches through onBatchScanResults.
						settingBuilder.setReportDelay(0L);
					}

					// A null filter list reports every advertising device, so only the names and
					// stored types used in sortDevices narrow the candidates.
					bluetoothLeScanner.startScan(null, settingBuilder.build(), scanCallback);
					scanSuccess = true;
				}
			}

		}
		else
		{
			scanSuccess = bluetoothAdapter.startLeScan(leScanCallback);
		}

		return scanSuccess;
	}

	// Returns 0 on success, 1 without BLE support, 2 without adapter, 3 if the BLE class fails to initialize
	public int initialize()
	{
		int state = 0;
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			state = 1;
		}
		else
		{
			Log.i(TAG,"initialize Bluetooth, has BLE system");
			BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			// getAdapter returns null on a device without Bluetooth, which gives result code 2.
			bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter == null)
			{
				state = 2;
			}
			else
			{
				Log.i(TAG,"mBluetoothAdapter = " + bluetoothAdapter);
				// enable only requests power-on and returns before the adapter is on, so the scan
				// methods check the adapter state themselves.
				bluetoothAdapter.enable();
				Log.i(TAG,"mBluetoothAdapter.enable");
				// bleClass is static and built once it initializes. Later calls skip listener and
				// receiver registration and return 0; after a failed one, the next call tries again.
				if(bleClass == null) {
					bleClass = new BluetoothLeClass(context);
					if (bleClass.initialize())
					{
						Log.i(TAG,"mBLE = e" + bleClass);
						bleClass.setOnServiceDiscoverListener(serviceDiscoverListener);
						bleClass.setOnCharacteristicListener(charCallback);
						bleClass.setOnConnectListener(connectListener);
						bleClass.setOnDisconnectListener(disconnectListener);

						bleClass.setOnMtuChangedListener(onMtuChangedListener);

						// ACTION_FOUND is broadcast by classic discovery, not by the LE scan
						// started in startScan.
						IntentFilter filter = new IntentFilter();
						filter.addAction(BluetoothDevice.ACTION_FOUND);
						context.registerReceiver(scanReceiver, filter);
					}
					else
					{
						state = 3;
						bleClass = null;
						Log.e(TAG, "Unable to initialize Bluetooth");
					}
				}
			}
		}

		return state;
	}

	private class ScanReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Log.e(TAG, "action1=" + action);
			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if (BluetoothDevice.ACTION_FOUND.equals(action))
			{
				Log.e(TAG, "\u53d1\u73b0\u8bbe\u5907:[" + device.getName() + "]:" + device.getAddress());

				// The info is built on the receiver's thread, and the listener then runs on a new
				// thread per device, so two finds can reach the listener at the same time.
				final BleDeviceInfo deviceInfo = BleDeviceUtil.createDeviceInfo(device, 0, null);
				scannedDevices.put(device.getAddress(), device);

				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						if (deviceFoundListener != null)
						{
							deviceFoundListener.onDeviceFound(deviceInfo);
						}
					}
				}).start();
			}
		}
	}

	public interface DeviceFoundListener
	{
		public void onDeviceFound(BleDeviceInfo device);
	}

	public interface StateListener
	{
		public void onStateChanged(int newState, BleDeviceInfo deviceInfo);
	}

	/**
	 * Callbacks for requests waiting on a response, keyed by response code, so at most one waits
	 * per code. It is concurrent because request methods write it from the caller's thread while
	 * the polling thread removes entries.
	 */
	private final Map<Integer, RequestCallback> pendingCallbacks = new ConcurrentHashMap<>();
	/**
	 * Receives each result for which no callback waits, including responses that no request in
	 * this class registers.
	 */
	private ResponseListener responseListener;
	private LoopThread idleTask = null;
	/**
	 * Set by initDevice and closed by closeDevice. processResponses captures it once when it
	 * starts.
	 */
	private LoopThread responseThread = null;
	/**
	 * Code of the latest request registered with a non-null callback. onRequestTimeout reports a
	 * failure for it, and closeDevice resets it to 0.
	 */
	private int currentCmd = 0x00;
	/**
	 * Bound to the main looper, so every message handled below runs on the main thread, whichever
	 * thread posts it.
	 */
	private StateHandler mHandler = new StateHandler(Looper.getMainLooper());

	private class StateHandler extends Handler
	{
		private StateHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message message)
		{
			if (message.what != MSG_NONE)
			{
				if (message.what == MSG_DISCONNECT)
				{
					// Closes only the native side and its polling loop; the GATT link stays up.
					closeDevice();
				}
				else if (message.what == MSG_REQUEST_TIMEOUT)
				{
					onRequestTimeout();
				}
				else if (message.what == MSG_INIT_DEVICE)
				{
					initDevice();
				}
				else if (message.what == MSG_DISPLAY_GATT)
				{
					Log.i(TAG, "[HANDLE_MSG_STATE_DISPLAY_GATT]");
					displayGattServices(bleClass.getSupportedGattServices(), connectedDevice);
				}
				else if (message.what == MSG_CONNECT_NEXT)
				{
					Log.i(TAG, "HANDLE_MSG_STATE_CONNECT_NEXT");
					// Closes the previous attempt through bleClass before connectNext advances
					// connectIndex and schedules the next address.
					bleClass.close();
					connectNext();
				}
				else if (message.what == MSG_CONNECT_TIMEOUT)
				{
					Log.i(TAG, "[HANDLE_MSG_STATE_CONNECT_TIMEOUT]");
					// The wait before the next address depends on what bleClass.disconnect
					// returned: 3000 ms when true, 1000 ms when false. Any already queued step to
					// the next address is removed first, so only one stays queued.
					final boolean wasConnected = disconnect();
					mHandler.removeMessages(MSG_CONNECT_NEXT);
					if (wasConnected)
					{
						mHandler.sendEmptyMessageDelayed(MSG_CONNECT_NEXT, 3000);
					}
					else
					{
						mHandler.sendEmptyMessageDelayed(MSG_CONNECT_NEXT, 1000);
					}
				}
				else if (message.what == MSG_CONNECT)
				{
					// Runs 500 ms after connect posted it, on the main thread.
					connectCurrent();
				}
				else if (message.what == MSG_SEND_TIMEOUT)
				{
					mHandler.removeMessages(MSG_SEND_TIMEOUT);
					// Fires when 6 s pass after the last writeData without bytes arriving on the
					// write UUID.
					instance.setBleState(STATE_DISCONNECTED ,null);
				}
			}
		}
	}

	// Passes data received on the write characteristic to the native library
	public static synchronized void handleReceivedData(String address, byte[] data, String characteristicUuid)
	{
		synchronized (BleManager.class)
		{
			// The method lock and this block use the same BleManager.class monitor that writeData
			// holds, so received data is not handed on while a write is in progress. Values from
			// any UUID other than the write UUID are dropped; characteristicUuid must be non-null.
			if (characteristicUuid.equals(writeUuid))
			{
				try {
					Log.e(TAG,"Recieve "+ AppUtils.bytesToHex(data));
					// Incoming bytes remove the send timeout before the library parses them.
					// instance must already exist.
					instance.mHandler.removeMessages(MSG_SEND_TIMEOUT);
					BleBaseLib.getInstance().Recieve(data,data.length);
				} catch (Exception e) {
				}
			}
		}

	}

	public void setResponseListener(ResponseListener responseListener)
	{
		this.responseListener = responseListener;
	}

	private void registerCallback(int cmd, RequestCallback requestCallback)
	{
		// A null callback leaves currentCmd and pendingCallbacks unchanged, so the response goes
		// to responseListener. A second registration under the same code replaces the first
		// callback, which is then never called.
		if (requestCallback != null)
		{
			currentCmd = cmd;

			if (pendingCallbacks != null)
			{
				pendingCallbacks.put(cmd, requestCallback);
			}
		}
	}

	private void dispatchResult(int cmd, boolean success)
	{
		Log.d(TAG, "PutBack cmd "+ String.format("%2x", cmd) +" succeed: " + success);
		// A registered callback is removed and then called once, so one that it registers again for
		// the same command stays. Without one, responseListener gets the result.
		RequestCallback callback = pendingCallbacks.remove(cmd);
		if (callback != null)
		{
			callback.onResult(success, null);
		}
		else
		{
			if (responseListener != null)
			{
				responseListener.onResponse(cmd, success, null);
			}
		}
	}

	private void dispatchResult(int cmd, boolean success, Object object)
	{
		// Most parsed responses reach this overload: the payload, whether a String, Map, boxed
		// Byte, Integer or list, travels as the object argument.
		Log.i(TAG, "PutBack cmd " + String.format("%2x", cmd) + " object: " + object);
		RequestCallback callback = pendingCallbacks.remove(cmd);
		if (callback != null)
		{
			callback.onResult(success, object);
		}
		else
		{
			if (responseListener != null)
			{
				responseListener.onResponse(cmd, success, object);
			}
		}
	}

	private void dispatchResult(int cmd, JSONObject object)
	{
		// object must be non-null, because its toString runs in the log line. Success is always
		// reported as true.
		Log.d(TAG, "PutBack cmd " +cmd+ " succeed :"+true+" jsion"+object.toString());
		RequestCallback callback = pendingCallbacks.remove(cmd);
		if (callback != null)
		{
			callback.onResult(true, object);
		}
		else
		{
			if (responseListener != null)
			{
				responseListener.onResponse(cmd, true, object);
			}
		}
	}

	private void dispatchResult(int cmd, boolean success, JSONObject object)
	{
		// The log line runs outside the try, so a null object throws here. Exceptions thrown by
		// the callback or the listener are caught and printed.
		Log.d(TAG, "PutBack cmd " + String.format("%2x", cmd) + " succeed :" + success + " json" + object.toString());
		try
		{
			Log.i(TAG, "[PutBack]keys:" + pendingCallbacks.keySet().toString());
			RequestCallback callback = pendingCallbacks.remove(cmd);
			if (callback != null)
			{
				callback.onResult(success, object);
			}
			else
			{
				if (responseListener != null)
				{
					responseListener.onResponse(cmd, success, object);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void onRequestTimeout()
	{
		// The literal 1 is boxed to Integer, so this call reaches the Object overload, and the
		// waiting callback gets false with 1. Right after closeDevice, currentCmd is 0 and
		// pendingCallbacks is empty, so the failure goes to responseListener as command 0.
		Log.e(TAG, "requestTimeOut error:" + String.format("0x%x", currentCmd));
		dispatchResult(currentCmd, false, 1);
	}

	// Reports an error to the callback when the device could not be initialized; returns true in that case
	private boolean handleRequestError(boolean deviceReady, RequestCallback requestCallback)
	{
		if (deviceReady)
		{
			return false;
		}
		else
		{
			JSONObject jsonObject = new JSONObject();
			try
			{
				// This branch is reached only with deviceReady false, so the error value put is 2.
				if (deviceReady)
				{
					jsonObject.put("error", 1);
				}
				else
				{
					jsonObject.put("error", 2);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			Log.e(TAG, "isHasRequest error:" + jsonObject.toString() + " " + currentCmd);
			if (requestCallback != null)
			{
				requestCallback.onResult(false, jsonObject);
			}

			// The state listener then gets the unchanged bleState with null info. Callers skip the
			// native command whenever this method returns true.
			if (stateListener != null)
			{
				stateListener.onStateChanged(bleState, null);
			}

			return true;
		}
	}

	public interface ResponseListener
	{
		public void onResponse(int cmd, boolean success, Object object);
	}

	public interface RequestCallback
	{
		public void onResult(boolean success, Object object);
	}

	public boolean connectDevice(final BleDeviceInfo deviceInfo)
	{
		// A direct connect that skips ranking and the MSG_CONNECT delay. The address must already
		// be in scannedDevices, bleClass.connect runs at once, and no 2.5 s connect timeout is
		// armed.
		setScanning(false);
		address = deviceInfo.address;
		BluetoothDevice device = scannedDevices.get(deviceInfo.address);
		if (device == null)
		{
			return false;
		}

		return bleClass.connect(address);
	}

	// Schedules a connection attempt to the given address
	private boolean connect(String address)
	{
		setScanning(false);
		Log.i(TAG, "[connect]address=" + address);
		this.address = address;
		// An empty address returns false at once, and connectExecute then sends a connect timeout
		// so the sequence moves to the next address.
		if (this.address.isEmpty())
		{
			Log.i(TAG, "[connect]empty");
			return false;
		}
		else
		{
			// MSG_CONNECT runs connectCurrent on the main thread after 500 ms.
			mHandler.sendEmptyMessageDelayed(MSG_CONNECT, 500);
		}
		return true;
	}

	private boolean connectCurrent()
	{
		boolean result;
		result = bleClass.connect(address);
		if (result)
		{
			// The 2.5 s timeout is armed only when bleClass accepts the request, and any earlier
			// pending timeout is removed so only this one counts. displayGattServices removes it
			// when discovery completes in time.
			mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
			mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 2500);
		}
		return result;
	}

	public boolean isScannedEmpty()
	{
		return scannedDevices.size() <= 0;
	}

	public boolean hasConnectableDevice()
	{
		// Returns true as soon as any scanned address has a matching name or stored type 1; an
		// empty map gives false.
		Set<String> addressSet = scannedDevices.keySet();
		for (String address : addressSet)
		{
			if (isCustomDevice(address))
			{
				return true;
			}
			else
			{
				int type = AppUtils.getAddressType(context, address);
				if (type == 1)
				{
					return true;
				}
			}
		}

		return false;
	}

	public void clearScannedDevices()
	{
		scannedDevices.clear();
	}

	public void connectDevices()
	{
		// The keys are copied into a list for sortDevices. Within each rank, the order follows the
		// HashMap's iteration order, which is unspecified.
		connectIndex = 0;

		List<String> addresses = new ArrayList<String>();
		Set<String> addressSet = scannedDevices.keySet();
		for (String address : addressSet)
		{
			addresses.add(address);
		}

		sortDevices(addresses);

		Log.i(TAG, "[connectFirst]list=" + sortedAddresses.toString());

		// With nothing scanned, connectExecute finishes at once with STATE_SEARCH_FINISHED.
		connectExecute();
	}

	private boolean isCustomDevice(String address)
	{
		// The advertised name is upper-cased before the check, so either marker matches in any
		// letter case. A device absent from the map or without a name never matches.
		final BluetoothDevice device = scannedDevices.get(address);
		if (device != null && device.getName() != null)
		{
			String name = device.getName().toUpperCase();
			Log.i(TAG, "[isCustomDevice]name=" + name);
			if (name.contains("ZENTRIX") || name.contains("SMARTBT"))
			{
				Log.i(TAG, "[isCustomDevice]address=" + address);
				return true;
			}
		}

		return false;
	}

	// Orders the addresses: own or previously connected devices first, then unknown ones, then failed ones
	private void sortDevices(List<String> addresses)
	{
		sortedAddresses.clear();

		List<String> preferredAddresses = new ArrayList<String>();
		List<String> unconnectAddresses = new ArrayList<String>();
		List<String> errorAddresses = new ArrayList<String>();

		for (int i = 0; i < addresses.size(); i++)
		{
			String curAddress = addresses.get(i);
			int type = AppUtils.getAddressType(context, addresses.get(i));

			// The name check comes first, so a matching device stored as type 2 still ranks first.
			// Example: A has a marker and type 2, B type 0, C type 1 and D type 2; they sort as A,
			// C, B, D.
			if (isCustomDevice(curAddress))
			{
				preferredAddresses.add(curAddress);
			}
			else if (type == 0)
			{
				unconnectAddresses.add(curAddress);
			}
			else if (type == 1)
			{
				preferredAddresses.add(curAddress);
			}
			else if (type == 2)
			{
				// Addresses with any other stored type fit no group and are left out of
				// sortedAddresses, so they are never tried.
				errorAddresses.add(curAddress);
			}
		}

		sortedAddresses.addAll(preferredAddresses);
		sortedAddresses.addAll(unconnectAddresses);
		sortedAddresses.addAll(errorAddresses);
	}

	public void connectNext()
	{
		// The handler calls this after a connect timeout, stepping past the address just tried.
		connectIndex++;
		connectExecute();
	}

	private void connectExecute()
	{
		Log.i(TAG, "[connectExecute]size:" + sortedAddresses.size() + " index:" + connectIndex);
		if (connectIndex < sortedAddresses.size())
		{
			String address = sortedAddresses.get(connectIndex);
			Log.i(TAG, "[connectExecute]address=" + address);
			if (!connect(address))
			{
				// connect refuses only an empty address. A connect timeout is then sent at once,
				// so the handler disconnects and steps on.
				mHandler.sendEmptyMessage(MSG_CONNECT_TIMEOUT);
			}
		}
		else
		{
			// Past the end of the list, the index resets, bleClass.finishConnect runs, pending
			// timeout and next-step messages are dropped, and the state listener hears
			// STATE_SEARCH_FINISHED with no device.
			connectIndex = 0;
			bleClass.finishConnect();
			mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
			mHandler.removeMessages(MSG_CONNECT_NEXT);
			setBleState(STATE_SEARCH_FINISHED, null);
		}
	}

	public boolean disconnect()
	{
		Log.i(TAG, "disConnect");
		// closeDevice runs first, so the polling loop stops and waiting callbacks are dropped
		// before the GATT link goes down. The returned value is bleClass.disconnect's result.
		closeDevice();
		return bleClass.disconnect();
	}

	public synchronized void closeDevice()
	{
		// Repeated calls return at once until initDevice clears the flag. The method is
		// synchronized on the instance, like initDevice, so opening and closing cannot interleave.
		if (deviceClosed)
		{
			return;
		}
		deviceClosed = true;
		// Closing responseThread also ends processResponses through its isClosed check.
		if (responseThread != null)
			responseThread.close();
		// deviceClosed makes the next initDevice load the library and run DeviceInit again.
		// bleBaseLib stays set, so a request already past initDevice on another thread still finds it.
		pendingCallbacks.clear();
		currentCmd = 0x00;
		Log.e(TAG,"DeviceClose\uff1a");
	}

	// Loads the native library and starts the thread that polls for responses
	public synchronized boolean initDevice()
	{
		Log.i(TAG, "[DeviceInit]--1");

		// Each request runs this first. Without the connected state it returns false, and
		// handleRequestError then reports the refusal.
		if (!isConnected())
		{
			return false;
		}

		Log.i(TAG, "[DeviceInit]--2");

		// A request after closeDevice reopens the device.
		if (bleBaseLib != null && !deviceClosed)
		{
			return true;
		}
		deviceClosed = false;
		Log.i(TAG, "[DeviceInit]--3");
		// The library is loaded and DeviceInit runs only on first use or after closeDevice.
		ReLinker.loadLibrary(context, "BleBase");
		bleBaseLib = BleBaseLib.getInstance();
		bleBaseLib.DeviceInit();
		// pendingCallbacks is emptied here and in closeDevice. Callbacks registered before a close
		// are dropped without being called.
		pendingCallbacks.clear();
		// processResponses runs inside doWork, whose catch prints any exception thrown while
		// parsing.
		responseThread = new LoopThread("ThreadStak") {
			@Override
			public void doWork() {
				try {
					processResponses();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		// The LoopThread is handed to a new Thread and started there, so polling runs off the
		// caller's thread.
		new Thread(responseThread).start();

		Log.i(TAG, "[DeviceInit]--4");
		Log.e(TAG,"DeviceINIT\uff1a");
		return true;
	}

	public void reinitDevice()
	{
		// setBleState calls this on every transition to connected. It returns nothing, so a false
		// result from initDevice is not seen there.
		initDevice();
	}

	public void startUp(RequestCallback requestCallback)
	{
		Log.i(TAG, "[startUp]--1");
		// The request methods below share this order. initDevice opens the device if needed,
		// handleRequestError refuses with a failure callback when that fails, the library queues
		// the command, and the callback is registered under the response code the polling loop
		// will see.
		if (!handleRequestError(initDevice(), requestCallback))
		{
			Log.i(TAG, "[startUp]--2");
			bleBaseLib.StartUp();
			Log.i(TAG, "[startUp]--3");
			registerCallback(BleBaseLib.code258, requestCallback);
		}
	}

	public void getFwVersion(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.GetFwVersion();
			// Most requests also hand their method name, and any argument bytes, to
			// CommandExecutor; startUp does not.
			CommandExecutor.INSTANCE.setMethodName("GetFwVersion");
			registerCallback(BleBaseLib.code262, requestCallback);
		}
	}

	public void getHwVersion(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.GetHwVersion();
			CommandExecutor.INSTANCE.setMethodName("GetHwVersion");
			registerCallback(BleBaseLib.code264, requestCallback);
		}
	}

	public void getModelNum(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.GetModelNum();
			CommandExecutor.INSTANCE.setMethodName("GetModelNum");
			registerCallback(BleBaseLib.code266, requestCallback);
		}
	}

	public void getMarker(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.GetMarker();
			CommandExecutor.INSTANCE.setMethodName("GetMarker");
			registerCallback(BleBaseLib.code268, requestCallback);
		}
	}

	public void getFuncList(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.GetFuncList();
			CommandExecutor.INSTANCE.setMethodName("GetFuncList");
			registerCallback(BleBaseLib.code270, requestCallback);
		}
	}

	public void getMachineName(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.GetMachineName();
			CommandExecutor.INSTANCE.setMethodName("GetMachineName");
			registerCallback(BleBaseLib.code272, requestCallback);
		}
	}

	public void radioBandChange(RequestCallback requestCallback, byte band)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// One-byte payload; the length passed to the library, 1, matches the array size.
			byte[] data = {band};
			bleBaseLib.RadioBandChange(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("RadioBandChange", data, data.length);
			registerCallback(BleBaseLib.code514, requestCallback);
		}
	}

	public void radioPsInfo(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.RadioPsInfo();
			CommandExecutor.INSTANCE.setMethodName("RadioPsInfo");
			registerCallback(BleBaseLib.code516, requestCallback);
		}
	}

	public void radioTunePs(RequestCallback requestCallback, byte band, byte preset)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// Two bytes, band then preset.
			byte[] data = {band, preset};
			bleBaseLib.RadioTunePs(data, 2);
			CommandExecutor.INSTANCE.setMethodAndData("RadioTunePs", data, data.length);
			registerCallback(BleBaseLib.code518, requestCallback);
		}
	}

	public void radioTuneDown(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.RadioTuneDown();
			CommandExecutor.INSTANCE.setMethodName("RadioTuneDown");
			registerCallback(BleBaseLib.code520, requestCallback);
		}
	}

	public void radioTuneUp(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.RadioTuneUp();
			CommandExecutor.INSTANCE.setMethodName("RadioTuneUp");
			registerCallback(BleBaseLib.code522, requestCallback);
		}
	}

	public void radioFreqDrag(RequestCallback requestCallback, byte band, byte preset, int frequency)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// The frequency goes out big-endian in two bytes taken from its low 16 bits. 10270
			// (0x281E) gives 0x28, 0x1E, while 70000 (0x11170) gives 0x11, 0x70 and loses the top
			// bit.
			byte[] data = {band, preset, (byte) ((0xff00 & frequency) >> 8), (byte) (frequency & 0xff)};
			bleBaseLib.RadioFreqDrag(data, 4);
			CommandExecutor.INSTANCE.setMethodAndData("RadioFreqDrag", data, data.length);
			registerCallback(BleBaseLib.code524, requestCallback);
		}
	}

	public void radioSeekDown(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.RadioSeekDown();
			CommandExecutor.INSTANCE.setMethodName("RadioSeekDown");
			registerCallback(BleBaseLib.code530, requestCallback);
		}
	}

	public void radioSeekUp(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.RadioSeekUp();
			CommandExecutor.INSTANCE.setMethodName("RadioSeekUp");
			registerCallback(BleBaseLib.code532, requestCallback);
		}
	}

	public void radioAutoStore(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.RadioAutoStore();
			CommandExecutor.INSTANCE.setMethodName("RadioAutoStore");
			registerCallback(BleBaseLib.code534, requestCallback);
		}
	}

	public void radioPresetScan(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.RadioPresetScan();
			CommandExecutor.INSTANCE.setMethodName("RadioPresetScan");
			registerCallback(BleBaseLib.code536, requestCallback);
		}
	}

	public void radioFreqInfo(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.RadioFreqInfo();
			CommandExecutor.INSTANCE.setMethodName("RadioFreqInfo");
			registerCallback(BleBaseLib.code539, requestCallback);
		}
	}

	public void radioTotalFreqInfo(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.RadioTotalFreqInfo();
			CommandExecutor.INSTANCE.setMethodName("RadioTotalFreqInfo");
			registerCallback(BleBaseLib.code546, requestCallback);
		}
	}

	public void radioPsSave(RequestCallback requestCallback, byte preset)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {preset};
			bleBaseLib.RadioPsSave(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("RadioPsSave", data, data.length);
			registerCallback(BleBaseLib.code548, requestCallback);
		}
	}

	public void radioCurFunc(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.RadioCurFunc();
			CommandExecutor.INSTANCE.setMethodName("RadioCurFunc");
			registerCallback(BleBaseLib.code550, requestCallback);
		}
	}

	public void radioArea(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.RadioArea();
			CommandExecutor.INSTANCE.setMethodName("RadioArea");
			registerCallback(BleBaseLib.code552, requestCallback);
		}
	}

	public void radioStInfo(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.RadioStInfo();
			CommandExecutor.INSTANCE.setMethodName("RadioStInfo");
			registerCallback(BleBaseLib.code562, requestCallback);
		}
	}

	public void radioLocInfo(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.RadioLocInfo();
			CommandExecutor.INSTANCE.setMethodName("RadioLocInfo");
			registerCallback(BleBaseLib.code564, requestCallback);
		}
	}

	public void mediaDirInfo(RequestCallback requestCallback, byte type, int startIndex, int count)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// Five bytes: type, then startIndex and count, each big-endian in two bytes.
			// startIndex 300 and count 20 give type, 0x01, 0x2C, 0x00, 0x14.
			byte[] data = {type, (byte) ((startIndex & 0xff00) >> 8), (byte) (startIndex & 0xff), (byte) ((0xff00 & count) >> 8),
					(byte) (count & 0xff)};
			bleBaseLib.MediaDirInfo(data, 5);
			CommandExecutor.INSTANCE.setMethodAndData("MediaDirInfo", data, data.length);
			registerCallback(BleBaseLib.code770, requestCallback);
		}
	}

	public void mediaPlay(RequestCallback requestCallback, byte type, int index)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// Three bytes: index 258 (0x0102) goes out as type, 0x01, 0x02.
			byte[] data = {type, (byte) ((0xff00 & index) >> 8), (byte) (index & 0xff)};
			bleBaseLib.MediaPlay(data, 3);
			CommandExecutor.INSTANCE.setMethodAndData("MediaPlay", data, data.length);
			registerCallback(BleBaseLib.code772, requestCallback);
		}
	}

	public void mediaTitle(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.MediaTitle();
			CommandExecutor.INSTANCE.setMethodName("MediaTitle");
			registerCallback(BleBaseLib.code774, requestCallback);
		}
	}

	public void mediaArtist(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.MediaArtist();
			CommandExecutor.INSTANCE.setMethodName("MediaArtist");
			registerCallback(BleBaseLib.code776, requestCallback);
		}
	}

	public void mediaAlbum(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.MediaAlbum();
			CommandExecutor.INSTANCE.setMethodName("MediaAlbum");
			registerCallback(BleBaseLib.code778, requestCallback);
		}
	}

	public void btId3Title(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.BtId3Title();
			CommandExecutor.INSTANCE.setMethodName("BtId3Title");
			registerCallback(BleBaseLib.code1554, requestCallback);
		}
	}

	public void btId3Artist(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.BtId3Artist();
			CommandExecutor.INSTANCE.setMethodName("BtId3Artist");
			registerCallback(BleBaseLib.code1556, requestCallback);
		}
	}

	public void btId3Album(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.BtId3Album();
			CommandExecutor.INSTANCE.setMethodName("BtId3Album");
			registerCallback(BleBaseLib.code1558, requestCallback);
		}
	}

	public void mediaPlayTime(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.MediaPlayTime();
			CommandExecutor.INSTANCE.setMethodName("MediaPlayTime");
			registerCallback(BleBaseLib.code780, requestCallback);
		}
	}

	public void mediaCurDirInfo(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.MediaCurDirInfo();
			CommandExecutor.INSTANCE.setMethodName("MediaCurDirInfo");
			registerCallback(BleBaseLib.code782, requestCallback);
		}
	}

	public void mediaScrollUp(RequestCallback requestCallback, short index)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// index is a short. The shift keeps its sign and the mask cuts each part to one byte,
			// so -1 gives 0xFF, 0xFF and 513 gives 0x02, 0x01.
			byte[] data = {(byte) (index >> 8 & 0xff), (byte) (index & 0xff)};
			bleBaseLib.MediaScrollUp(data, 2);
			CommandExecutor.INSTANCE.setMethodAndData("MediaScrollUp", data, data.length);
			registerCallback(BleBaseLib.code786, requestCallback);
		}
	}

	public void mediaScrollDown(RequestCallback requestCallback, short index)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {(byte) (index >> 8 & 0xff), (byte) (index & 0xff)};
			bleBaseLib.MediaScrollDown(data, 2);
			CommandExecutor.INSTANCE.setMethodAndData("MediaScrollDown", data, data.length);
			registerCallback(BleBaseLib.code788, requestCallback);
		}
	}

	public void mediaStartInfo(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.MediaStartInfo();
			CommandExecutor.INSTANCE.setMethodName("MediaStartInfo");
			registerCallback(BleBaseLib.code790, requestCallback);
		}
	}

	public void mediaTextInfo(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.MediaTextInfo();
			CommandExecutor.INSTANCE.setMethodName("MediaTextInfo");
			registerCallback(BleBaseLib.code792, requestCallback);
		}
	}

	public void mediaPlayTotalInfo(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.MediaPlayTotalInfo();
			CommandExecutor.INSTANCE.setMethodName("MediaPlayTotalInfo");
			registerCallback(BleBaseLib.code794, requestCallback);
		}
	}

	public void mediaFixPlayInfo(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.MediaFixPlayInfo();
			CommandExecutor.INSTANCE.setMethodName("MediaFixPlayInfo");
			registerCallback(BleBaseLib.code796, requestCallback);
		}
	}

	public void radioMode(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// Answered through the shared case in processResponses that turns the first byte into
			// an on or off string, as are the other one-byte mode requests down to dabMode except
			// weatherMode.
			byte[] data = {state};
			bleBaseLib.RadioMode(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("RadioMode", data, data.length);
			registerCallback(BleBaseLib.code1042, requestCallback);
		}
	}

	public void mediaDiscMode(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {state};
			bleBaseLib.MediaDiscMode(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("MediaDiscMode", data, data.length);
			registerCallback(BleBaseLib.code1044, requestCallback);
		}
	}

	public void mediaUsbMode(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {state};
			bleBaseLib.MediaUsbMode(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("MediaUsbMode", data, data.length);
			registerCallback(BleBaseLib.code1046, requestCallback);
		}
	}

	public void mediaUsb2Mode(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {state};
			bleBaseLib.MediaUsb2Mode(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("MediaUsb2Mode", data, data.length);
			registerCallback(BleBaseLib.code1048, requestCallback);
		}
	}

	public void mediaSdMode(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {state};
			bleBaseLib.MediaSdMode(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("MediaSdMode", data, data.length);
			registerCallback(BleBaseLib.code1050, requestCallback);
		}
	}

	public void usbMode(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {state};
			bleBaseLib.UsbMode(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("UsbMode", data, data.length);
			registerCallback(BleBaseLib.code1052, requestCallback);
		}
	}

	public void sdMode(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {state};
			bleBaseLib.SdMode(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("SdMode", data, data.length);
			registerCallback(BleBaseLib.code1054, requestCallback);
		}
	}

	public void bluetoothMode(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {state};
			bleBaseLib.BluetoothMode(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("BluetoothMode", data, data.length);
			registerCallback(BleBaseLib.code1058, requestCallback);
		}
	}

	public void ipodMode(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {state};
			bleBaseLib.IpodMode(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("IpodMode", data, data.length);
			registerCallback(BleBaseLib.code1060, requestCallback);
		}
	}

	public void pandoraMode(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {state};
			bleBaseLib.PandoraMode(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("PandoraMode", data, data.length);
			registerCallback(BleBaseLib.code1062, requestCallback);
		}
	}

	public void auxinMode(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {state};
			bleBaseLib.AuxinMode(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("AuxinMode", data, data.length);
			registerCallback(BleBaseLib.code1064, requestCallback);
		}
	}

	public void frontAuxinMode(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {state};
			bleBaseLib.FrontAuxinMode(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("FrontAuxinMode", data, data.length);
			registerCallback(BleBaseLib.code1066, requestCallback);
		}
	}

	public void rearVideoinMode(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {state};
			bleBaseLib.RearVideoinMode(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("RearVideoinMode", data, data.length);
			registerCallback(BleBaseLib.code1068, requestCallback);
		}
	}

	public void frontVideoinMode(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {state};
			bleBaseLib.FrontVideoinMode(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("FrontVideoinMode", data, data.length);
			registerCallback(BleBaseLib.code1070, requestCallback);
		}
	}

	public void rearAuxinMode(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {state};
			bleBaseLib.RearAuxinMode(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("RearAuxinMode", data, data.length);
			registerCallback(BleBaseLib.code1074, requestCallback);
		}
	}

	public void siriusxmMode(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {state};
			bleBaseLib.SiriusxmMode(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("SiriusxmMode", data, data.length);
			registerCallback(BleBaseLib.code1076, requestCallback);
		}
	}

	public void weatherMode(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {state};
			// Its response carries no payload; the polling loop reports code1078 with success
			// only.
			bleBaseLib.WeatherMode(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("WeatherMode", data, data.length);
			registerCallback(BleBaseLib.code1078, requestCallback);
		}
	}

	public void currentMode(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// The response packs the source into three bytes, which are read as a 24-bit value.
			bleBaseLib.CurrentMode();
			CommandExecutor.INSTANCE.setMethodName("CurrentMode");
			registerCallback(BleBaseLib.code1080, requestCallback);
		}
	}

	public void atvMode(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {state};
			bleBaseLib.AtvMode(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("AtvMode", data, data.length);
			registerCallback(BleBaseLib.code1090, requestCallback);
		}
	}

	public void dtvMode(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {state};
			bleBaseLib.DtvMode(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("DtvMode", data, data.length);
			registerCallback(BleBaseLib.code1092, requestCallback);
		}
	}

	public void mobileMode(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {state};
			bleBaseLib.MobileMode(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("MobileMode", data, data.length);
			registerCallback(BleBaseLib.code1094, requestCallback);
		}
	}

	public void gpsMode(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {state};
			bleBaseLib.GpsMode(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("GpsMode", data, data.length);
			registerCallback(BleBaseLib.code1096, requestCallback);
		}
	}

	public void dabMode(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {state};
			bleBaseLib.DabMode(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("DabMode", data, data.length);
			registerCallback(BleBaseLib.code1098, requestCallback);
		}
	}

	public void discType(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.DiscType();
			CommandExecutor.INSTANCE.setMethodName("DiscType");
			registerCallback(BleBaseLib.code1282, requestCallback);
		}
	}

	public void discPlayingInfo(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.DiscPlayingInfo();
			CommandExecutor.INSTANCE.setMethodName("DiscPlayingInfo");
			registerCallback(BleBaseLib.code1284, requestCallback);
		}
	}

	public void discPmodeIntro(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// The response comes back as the on or off string from the shared mode case.
			bleBaseLib.DiscPmodeIntro();
			CommandExecutor.INSTANCE.setMethodName("DiscPmodeIntro");
			registerCallback(BleBaseLib.code1298, requestCallback);
		}
	}

	public void discPmodeRandom(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.DiscPmodeRandom();
			CommandExecutor.INSTANCE.setMethodName("DiscPmodeRandom");
			registerCallback(BleBaseLib.code1300, requestCallback);
		}
	}

	public void discPmodeRpt(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// The response hands back its first byte, boxed as a signed Byte.
			bleBaseLib.DiscPmodeRpt();
			CommandExecutor.INSTANCE.setMethodName("DiscPmodeRpt");
			registerCallback(BleBaseLib.code1302, requestCallback);
		}
	}

	public void discRemotePlay(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.DiscRemotePlay();
			CommandExecutor.INSTANCE.setMethodName("DiscRemotePlay");
			registerCallback(BleBaseLib.code1308, requestCallback);
		}
	}

	public void sysAck(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.SysAck();
			CommandExecutor.INSTANCE.setMethodName("SysAck");
			registerCallback(BleBaseLib.code2592, requestCallback);
		}
	}

	public void sysPower(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.SysPower();
			CommandExecutor.INSTANCE.setMethodName("SysPower");
			registerCallback(BleBaseLib.code2594, requestCallback);
		}
	}

	public void sysVolUp(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.SysVolUp();
			CommandExecutor.INSTANCE.setMethodName("SysVolUp");
			registerCallback(BleBaseLib.code2820, requestCallback);
		}
	}

	public void sysVolDown(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.SysVolDown();
			CommandExecutor.INSTANCE.setMethodName("SysVolDown");
			// sysVolUp, sysVolDown and volInfo all register under code2820, so each response is
			// parsed as the mute and level map. A later one of these requests replaces the earlier
			// callback that is still waiting.
			registerCallback(BleBaseLib.code2820, requestCallback);
		}
	}

	public void sysMute(RequestCallback requestCallback, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {state};
			bleBaseLib.SysMute(data, 1);
			CommandExecutor.INSTANCE.setMethodAndData("SysMute", data, data.length);
			registerCallback(BleBaseLib.code2600, requestCallback);
		}
	}

	public void sysCdEject(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.SysCdEject();
			CommandExecutor.INSTANCE.setMethodName("SysCdEject");
			registerCallback(BleBaseLib.code2601, requestCallback);
		}
	}

	public void sysSetVol(RequestCallback requestCallback, byte zone, byte level)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// Two bytes, zone then level; the response carries no payload.
			byte[] data = {zone, level};
			bleBaseLib.SysSetVol(data, 2);
			CommandExecutor.INSTANCE.setMethodAndData("SysSetVol", data, data.length);
			registerCallback(BleBaseLib.code2604, requestCallback);
		}
	}

	public void sys3BandEq(RequestCallback requestCallback, byte eq, byte bass, byte middle, byte treble)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// The code2606 response is read back as four raw bytes in the same order: eq, bass,
			// middle, treble.
			byte[] data = {eq, bass, middle, treble};
			bleBaseLib.Sys3BandEq(data, 4);
			CommandExecutor.INSTANCE.setMethodAndData("Sys3BandEq", data, data.length);
			registerCallback(BleBaseLib.code2606, requestCallback);
		}
	}

	public void sysUserEq(RequestCallback requestCallback, byte eq, byte bass, byte middle, byte treble)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {eq, bass, middle, treble};
			bleBaseLib.SysUserEq(data, 4);
			CommandExecutor.INSTANCE.setMethodAndData("SysUserEq", data, data.length);
			registerCallback(BleBaseLib.code2610, requestCallback);
		}
	}

	public void sysToneFunc(RequestCallback requestCallback, byte loudness, byte beep, byte balance, byte fader)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// The code2612 response maps the same four positions to loudness, beep, balance and
			// fader.
			byte[] data = {loudness, beep, balance, fader};
			bleBaseLib.SysToneFunc(data, 4);
			CommandExecutor.INSTANCE.setMethodAndData("SysToneFunc", data, data.length);
			registerCallback(BleBaseLib.code2612, requestCallback);
		}
	}

	public void sysZoneSel(RequestCallback requestCallback, byte front, byte zone1, byte zone2, byte zone3)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {front, zone1, zone2, zone3};
			bleBaseLib.SysZoneSel(data, 4);
			CommandExecutor.INSTANCE.setMethodAndData("SysZoneSel", data, data.length);
			registerCallback(BleBaseLib.code2614, requestCallback);
		}
	}

	public void sysPlay(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.SysPlay();
			CommandExecutor.INSTANCE.setMethodName("SysPlay");
			registerCallback(BleBaseLib.code2626, requestCallback);
		}
	}

	public void sysPause(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.SysPause();
			CommandExecutor.INSTANCE.setMethodName("SysPause");
			registerCallback(BleBaseLib.code2628, requestCallback);
		}
	}

	public void sysPrev(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.SysPrev();
			CommandExecutor.INSTANCE.setMethodName("SysPrev");
			registerCallback(BleBaseLib.code2630, requestCallback);
		}
	}

	public void sysNext(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.SysNext();
			CommandExecutor.INSTANCE.setMethodName("SysNext");
			registerCallback(BleBaseLib.code2632, requestCallback);
		}
	}

	public void sysFF(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.SysFF();
			CommandExecutor.INSTANCE.setMethodName("SysFF");
			registerCallback(BleBaseLib.code2634, requestCallback);
		}
	}

	public void sysRew(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.SysRew();
			CommandExecutor.INSTANCE.setMethodName("SysRew");
			registerCallback(BleBaseLib.code2636, requestCallback);
		}
	}

	public void sysFastEnd(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.SysFastEnd();
			CommandExecutor.INSTANCE.setMethodName("SysFastEnd");
			registerCallback(BleBaseLib.code2638, requestCallback);
		}
	}

	public void sysPmodeMediaOption(RequestCallback requestCallback, byte type, byte state)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {type, state};
			bleBaseLib.SysPmodeMediaOption(data, 2);
			CommandExecutor.INSTANCE.setMethodAndData("SysPmodeMediaOption", data, data.length);
			registerCallback(BleBaseLib.code2642, requestCallback);
		}
	}

	public void sysControlStatus(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.SysControlStatus();
			CommandExecutor.INSTANCE.setMethodName("SysControlStatus");
			registerCallback(BleBaseLib.code2644, requestCallback);
		}
	}

	public void sysNbandEq(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// The response gives a count at byte 0, eq and level at bytes 1 and 2, and one
			// unsigned byte per band from byte 3 on.
			bleBaseLib.SysNbandEq();
			CommandExecutor.INSTANCE.setMethodName("SysNbandEq");
			registerCallback(BleBaseLib.code2646, requestCallback);
		}
	}

	public void sysOpenCameraView(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.SysOpenCameraView();
			CommandExecutor.INSTANCE.setMethodName("SysOpenCameraView");
			registerCallback(BleBaseLib.code2648, requestCallback);
		}
	}

	public void volInfo(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.VolInfo();
			CommandExecutor.INSTANCE.setMethodName("VolInfo");
			registerCallback(BleBaseLib.code2820, requestCallback);
		}
	}

	public void eqInfo(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.EqInfo();
			CommandExecutor.INSTANCE.setMethodName("EqInfo");
			registerCallback(BleBaseLib.code2822, requestCallback);
		}
	}

	public void zoneInfo(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.ZoneInfo();
			CommandExecutor.INSTANCE.setMethodName("ZoneInfo");
			registerCallback(BleBaseLib.code2824, requestCallback);
		}
	}

	public void mainVolInfo(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.MainVolInfo();
			CommandExecutor.INSTANCE.setMethodName("MainVolInfo");
			registerCallback(BleBaseLib.code2826, requestCallback);
		}
	}

	public void eq10BandInfo(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.Eq10BandInfo();
			CommandExecutor.INSTANCE.setMethodName("Eq10BandInfo");
			registerCallback(BleBaseLib.code2834, requestCallback);
		}
	}

	public void eqCurTuningInfo(RequestCallback requestCallback, byte type, byte value)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// Two bytes, type then value; the response carries no payload.
			byte[] data = {type, value};
			bleBaseLib.EqCurTuningInfo(data, 2);
			CommandExecutor.INSTANCE.setMethodName("EqCurTuningInfo");
			registerCallback(BleBaseLib.code2842, requestCallback);
		}
	}

	public void toneCurTuningInfo(RequestCallback requestCallback, byte type, byte value)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {type, value};
			bleBaseLib.ToneCurTuningInfo(data, 2);
			CommandExecutor.INSTANCE.setMethodName("ToneCurTuningInfo");
			registerCallback(BleBaseLib.code2844, requestCallback);
		}
	}

	// Sends the equalizer values; the layout of the data depends on the eq type
	public void eq10Band(RequestCallback requestCallback, String type, byte eq, byte bass, byte treble, byte loud, byte band1,
			byte band2, byte band3, byte band4, byte band5, byte band6, byte band7, byte band8, byte band9, byte band10,
			byte band11, byte band12, byte band13, byte band14, byte band15, byte band16, byte band17, byte band18,
			byte band19, byte band20, byte bandAdjust)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// Byte counts per type are 12 for eq7 and eq9, 18 for eq15, 20 for eq15_vol, 23 for
			// eq20 and 25 for eq20_vol. The code2834 response case uses these lengths to pick a
			// layout. Only eq7 and the _vol types carry bass and treble. Any other type string
			// sends nothing and registers no callback.
			if (type.equals("eq7"))
			{
				byte[] data = {eq, bass, treble, loud, band1, band2, band3, band4, band5, band6, band7, bandAdjust};
				bleBaseLib.Eq10Band(data, 12);
				CommandExecutor.INSTANCE.setMethodAndData("Eq10Band", data, data.length);
				registerCallback(BleBaseLib.code2836, requestCallback);
			}
			else if (type.equals("eq9"))
			{
				byte[] data = {eq, loud, band1, band2, band3, band4, band5, band6, band7, band8, band9, bandAdjust};
				bleBaseLib.Eq10Band(data, 12);
				CommandExecutor.INSTANCE.setMethodAndData("Eq10Band", data, data.length);
				registerCallback(BleBaseLib.code2836, requestCallback);
			}
			else if (type.equals("eq15"))
			{
				byte[] data = {eq, loud, band1, band2, band3, band4, band5, band6, band7, band8, band9, band10, band11,
						band12, band13, band14, band15, bandAdjust};
				bleBaseLib.Eq10Band(data, 18);
				CommandExecutor.INSTANCE.setMethodAndData("Eq10Band", data, data.length);
				registerCallback(BleBaseLib.code2836, requestCallback);
			}
			else if (type.equals("eq15_vol"))
			{
				byte[] data = {eq, bass, treble, loud, band1, band2, band3, band4, band5, band6, band7, band8, band9,
						band10, band11, band12, band13, band14, band15, bandAdjust};
				bleBaseLib.Eq10Band(data, 20);
				CommandExecutor.INSTANCE.setMethodAndData("Eq10Band", data, data.length);
				registerCallback(BleBaseLib.code2836, requestCallback);
			}
			else if (type.equals("eq20"))
			{
				byte[] data = {eq, loud, band1, band2, band3, band4, band5, band6, band7, band8, band9, band10, band11,
						band12, band13, band14, band15, band16, band17, band18, band19, band20, bandAdjust};
				bleBaseLib.Eq10Band(data, 23);
				CommandExecutor.INSTANCE.setMethodAndData("Eq10Band", data, data.length);
				registerCallback(BleBaseLib.code2836, requestCallback);
			}
			else if (type.equals("eq20_vol"))
			{
				byte[] data = {eq, bass, treble, loud, band1, band2, band3, band4, band5, band6, band7, band8, band9,
						band10, band11, band12, band13, band14, band15, band16, band17, band18, band19, band20, bandAdjust};
				bleBaseLib.Eq10Band(data, 25);
				CommandExecutor.INSTANCE.setMethodAndData("Eq10Band", data, data.length);
				registerCallback(BleBaseLib.code2836, requestCallback);
			}
		}
	}

	public void sysSound(RequestCallback requestCallback, byte balance, byte fader)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// Balance then fader. sysSoundInfo's code2838 response reads them back unsigned in the
			// same order.
			byte[] data = {balance, fader};
			bleBaseLib.SysSound(data, 2);
			CommandExecutor.INSTANCE.setMethodAndData("SysSound", data, data.length);
			registerCallback(BleBaseLib.code2840, requestCallback);
		}
	}

	public void sysSoundInfo(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.SysSoundInfo();
			CommandExecutor.INSTANCE.setMethodName("SysSoundInfo");
			registerCallback(BleBaseLib.code2838, requestCallback);
		}
	}

	public void sysIRInfo(RequestCallback requestCallback, byte type, byte code)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {type, code};
			bleBaseLib.SysIRInfo(data, 2);
			CommandExecutor.INSTANCE.setMethodAndData("SysIRInfo", data, data.length);
			registerCallback(BleBaseLib.code2722, requestCallback);
		}
	}

	public void sysKeyBoardInfo(RequestCallback requestCallback, int key)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// key goes out big-endian from its low 16 bits: 0x1234 gives 0x12, 0x34.
			byte[] data = {(byte) ((0xff00 & key) >> 8), (byte) (key & 0xff)};
			bleBaseLib.SysKeyBoardInfo(data, 2);
			CommandExecutor.INSTANCE.setMethodAndData("SysKeyBoardInfo", data, data.length);
			registerCallback(BleBaseLib.code2658, requestCallback);
		}
	}

	public void dateTimeInfo(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.DateTimeInfo();
			CommandExecutor.INSTANCE.setMethodName("DateTimeInfo");
			registerCallback(BleBaseLib.code2852, requestCallback);
		}
	}

	public void dateTimeTuning(RequestCallback requestCallback, byte format, int year, byte month, byte day, byte hour,
			byte min, byte sec)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// Eight bytes: format, the year big-endian in two bytes, then month, day, hour, minute
			// and second. dateTimeInfo's code2852 response reads the same layout back. A year
			// value of 300 gives 0x01, 0x2C.
			byte[] data = {format, (byte) ((0xff00 & year) >> 8), (byte) (year & 0xff), month, day, hour, min, sec};
			bleBaseLib.DateTimeTuning(data, 8);
			CommandExecutor.INSTANCE.setMethodAndData("DateTimeTuning", data, data.length);
			registerCallback(BleBaseLib.code2854, requestCallback);
		}
	}

	public void setupFuncList(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.SetupFuncList();
			CommandExecutor.INSTANCE.setMethodName("SetupFuncList");
			registerCallback(BleBaseLib.code2850, requestCallback);
		}
	}

	public void rgbInfo(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.RGBInfo();
			CommandExecutor.INSTANCE.setMethodName("RGBInfo");
			registerCallback(BleBaseLib.code2856, requestCallback);
		}
	}

	public void rgbTuning(RequestCallback requestCallback, byte option, byte brightness)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// Option then brightness. The rgbInfo response maps byte 0 through colorName and
			// returns byte 1 as an unsigned color value.
			byte[] data = {option, brightness};
			bleBaseLib.RGBTuning(data, 2);
			CommandExecutor.INSTANCE.setMethodAndData("RGBTuning", data, data.length);
			registerCallback(BleBaseLib.code2858, requestCallback);
		}
	}

	public void rdsInfo(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.RDSInfo();
			CommandExecutor.INSTANCE.setMethodName("RDSInfo");
			registerCallback(BleBaseLib.code2860, requestCallback);
		}
	}

	public void rdsTuning(RequestCallback requestCallback, byte ta, byte af, byte rdsType, byte pty)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// The order is ta, af, rdsType, pty, the same order rdsInfo's response reads back,
			// with ta and af shown as on or off.
			byte[] data = {ta, af, rdsType, pty};
			bleBaseLib.RDSTuning(data, 4);
			CommandExecutor.INSTANCE.setMethodAndData("RDSTuning", data, data.length);
			registerCallback(BleBaseLib.code2862, requestCallback);
		}
	}

	public void langSet(RequestCallback requestCallback, byte language)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			byte[] data = {language};
			bleBaseLib.LangSet(data, 1);
			CommandExecutor.INSTANCE.setMethodName("LangSet");
			registerCallback(BleBaseLib.code2674, requestCallback);
		}
	}

	public void langSta(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.LangSta();
			CommandExecutor.INSTANCE.setMethodName("LangSta");
			registerCallback(BleBaseLib.code2676, requestCallback);
		}
	}

	public void dabWorkState(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.DabWorkState();
			CommandExecutor.INSTANCE.setMethodName("DabWorkState");
			registerCallback(BleBaseLib.code2882, requestCallback);
		}
	}

	public void dabDlsInfo(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.DabDlsInfo();
			CommandExecutor.INSTANCE.setMethodName("DabDlsInfo");
			registerCallback(BleBaseLib.code2884, requestCallback);
		}
	}

	public void dabEpgName(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.DabEpgName();
			CommandExecutor.INSTANCE.setMethodName("DabEpgName");
			registerCallback(BleBaseLib.code2886, requestCallback);
		}
	}

	public void dabEpgFreq(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.DabEpgFreq();
			CommandExecutor.INSTANCE.setMethodName("DabEpgFreq");
			registerCallback(BleBaseLib.code2888, requestCallback);
		}
	}

	public void dabPtyType(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.DabPtyType();
			CommandExecutor.INSTANCE.setMethodName("DabPtyType");
			registerCallback(BleBaseLib.code2890, requestCallback);
		}
	}

	public void dabSignal(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.DabSignal();
			CommandExecutor.INSTANCE.setMethodName("DabSignal");
			registerCallback(BleBaseLib.code2892, requestCallback);
		}
	}

	public void dabSeekPace(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.DabSeekPace();
			CommandExecutor.INSTANCE.setMethodName("DabSeekPace");
			registerCallback(BleBaseLib.code2894, requestCallback);
		}
	}

	public void manualType(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.ManualType();
			CommandExecutor.INSTANCE.setMethodName("ManualType");
			registerCallback(BleBaseLib.code2868, requestCallback);
		}
	}

	public void steerLearnInfo(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// The response is sixteen key flag bits, which keyFlagsToNames expands into a list.
			bleBaseLib.SteerLearnInfo();
			CommandExecutor.INSTANCE.setMethodName("SteerLearnInfo");
			registerCallback(BleBaseLib.code2914, requestCallback);
		}
	}

	public void steerLearnSet(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.SteerLearnSet();
			CommandExecutor.INSTANCE.setMethodName("SteerLearnSet");
			registerCallback(BleBaseLib.code2916, requestCallback);
		}
	}

	public void steerLearnSave(RequestCallback requestCallback, int key)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			// Same two-byte big-endian key layout as sysKeyBoardInfo.
			byte[] data = {(byte) ((0xff00 & key) >> 8), (byte) (key & 0xff)};
			bleBaseLib.SteerLearnSave(data, 2);
			CommandExecutor.INSTANCE.setMethodName("SteerLearnSave");
			registerCallback(BleBaseLib.code2918, requestCallback);
		}
	}

	public void steerLearnClear(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.SteerLearnClear();
			CommandExecutor.INSTANCE.setMethodName("SteerLearnClear");
			registerCallback(BleBaseLib.code2920, requestCallback);
		}
	}

	public void steerLearnExit(RequestCallback requestCallback)
	{
		if (!handleRequestError(initDevice(), requestCallback))
		{
			bleBaseLib.SteerLearnExit();
			CommandExecutor.INSTANCE.setMethodName("SteerLearnExit");
			registerCallback(BleBaseLib.code2922, requestCallback);
		}
	}

	// Limits an entry count taken from a response to the entries that fit in the buffer after the offset
	private static int countInBuffer(int count, int offset, int width, int bufferLength)
	{
		// Example: count 200, offset 2, width 2 and length 256 give max (256 - 2) / 2 = 127, so
		// 127. A count of 5 stays 5, and an offset past the buffer or a negative count gives 0.
		int max = Math.max(0, (bufferLength - offset) / width);
		return Math.max(0, Math.min(count, max));
	}

	// Polls the native library for responses until the device is closed and dispatches them
	public int processResponses()
	{
		// One 256-byte buffer and a one-element length array are reused on every poll and never
		// cleared here, so a fixed-offset read past the reported length sees bytes left from an
		// earlier response.
		byte[] bResult = new byte[256];
		short[] bLen = new short[1];
		short sCmd = 0;

		// The loop runs until closeDevice sets deviceClosed or closes this loop's thread, which a
		// later initDevice replaces. The 10 ms sleep gives about 100 polls a second. A command of
		// 0, or one without a case, falls to default and is ignored.
		LoopThread self = responseThread;
		while (!deviceClosed && !self.isClosed())
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			sCmd = 0;
			if ((bleBaseLib != null))
			{
				// The library fills bResult and bLen[0] and returns the response code, which
				// selects the case below.
				sCmd = bleBaseLib.RequstBackTask(bResult, bLen);
			}

			if (sCmd > 0)
			{
				Log.d(TAG, "RequestBackTask cmd:" + String.format("%02x", sCmd));
			}

			switch (sCmd)
			{
				//Start Up
				case BleBaseLib.code258:
				{
					// No payload; the startUp callback gets true and null.
					dispatchResult(sCmd, true);
					break;
				}
				//Firmware Version
				case BleBaseLib.code262:
				{
					// Builds the text from the reported length with the platform default charset.
					String info = new String(bResult, 0, bLen[0]);
					dispatchResult(sCmd, true, info);
					break;
				}
				//Hardware Version
				case BleBaseLib.code264:
				{
					// Each byte prints as a signed decimal. Bytes 1, 2, 3 give "1.2.3", and a byte
					// of 0xC8 would print -56.
					String info = bResult[0] + "." + bResult[1] + "." + bResult[2];
					dispatchResult(sCmd, true, info);
					break;
				}
				//Model Number
				case BleBaseLib.code266:
				{
					String info = new String(bResult, 0, bLen[0]);
					dispatchResult(sCmd, true, info);
					break;
				}
				//Marker
				case BleBaseLib.code268:
				{
					String info = new String(bResult, 0, bLen[0]);
					dispatchResult(sCmd, true, info);
					break;
				}
				//Function List
				case BleBaseLib.code270:
				{
					int info = 0;
					// Three bytes form a 24-bit value, high byte first. 0x01, 0x02, 0x03 give
					// 0x010203, which is 66051, and sourceFlagsToNames turns that value into the
					// payload.
					info |= ByteConverter.toUnsigned(bResult[0]) << 16 & 0xFF0000;
					info |= ByteConverter.toUnsigned(bResult[1]) << 8 & 0xFF00;
					info |= ByteConverter.toUnsigned(bResult[2]) & 0xFF;
					dispatchResult(sCmd, true, ByteConverter.sourceFlagsToNames(info));
					break;
				}
				//Machine Name
				case BleBaseLib.code272:
				{
					String info = new String(bResult, 0, bLen[0]);
					dispatchResult(sCmd, true, info);
					break;
				}
				//Radio Band Change
				case BleBaseLib.code514:
				{
					dispatchResult(sCmd, true);
					break;
				}

				//Radio PS Info
				case BleBaseLib.code516:
				{
					Map<String, Object> map = new HashMap<>();
					String band = ByteConverter.toBand(bResult[0]);
					// Byte 1 counts the frequencies that follow as big-endian pairs from byte 2,
					// capped at 127 by countInBuffer. Example: count 2 with 0x28 0x1E 0x22 0x60
					// gives [10270, 8800].
					int len = countInBuffer(ByteConverter.toUnsigned(bResult[1]), 2, 2, bResult.length);
					int[] frequency = new int[len];

					for (int i = 0; i < len; i++)
					{
						frequency[i] = ByteConverter.toUnsigned(bResult[2 + 2 * i]) << 8 | ByteConverter.toUnsigned(bResult[3 + 2 * i]);
					}

					map.put("band", band);
					map.put("list", frequency);
					dispatchResult(sCmd, true, map);
					break;
				}

				//Radio Tune PS
				case BleBaseLib.code518:
				{
					dispatchResult(sCmd, true);
					break;
				}

				//Radio Tune Down
				case BleBaseLib.code520:
				{
					Map<String, Object> map = new HashMap<>();
					// Tune and seek, up and down, share this layout: band at byte 0, preset at
					// byte 1, and the frequency big-endian in bytes 2 and 3.
					String band = ByteConverter.toBand(bResult[0]);
					int preset = ByteConverter.toUnsigned(bResult[1]);
					int frequency = ByteConverter.toUnsigned(bResult[2]) << 8 | ByteConverter.toUnsigned(bResult[3]);

					map.put("band", band);
					map.put("preset", preset);
					map.put("frequency", frequency);
					dispatchResult(sCmd, true, map);
					break;
				}

				//Radio Tune Up
				case BleBaseLib.code522:
				{
					Map<String, Object> map = new HashMap<>();
					String band = ByteConverter.toBand(bResult[0]);
					int preset = ByteConverter.toUnsigned(bResult[1]);
					int frequency = ByteConverter.toUnsigned(bResult[2]) << 8 | ByteConverter.toUnsigned(bResult[3]);

					map.put("band", band);
					map.put("preset", preset);
					map.put("frequency", frequency);
					dispatchResult(sCmd, true, map);
					break;
				}

				//Radio Frequency Drag
				case BleBaseLib.code524:
				{
					dispatchResult(sCmd, true);
					break;
				}

				//Radio Seek Down
				case BleBaseLib.code530:
				{
					Map<String, Object> map = new HashMap<>();
					String band = ByteConverter.toBand(bResult[0]);
					int preset = ByteConverter.toUnsigned(bResult[1]);
					int frequency = ByteConverter.toUnsigned(bResult[2]) << 8 | ByteConverter.toUnsigned(bResult[3]);

					map.put("band", band);
					map.put("preset", preset);
					map.put("frequency", frequency);
					dispatchResult(sCmd, true, map);
					break;
				}

				//Radio Seek Up
				case BleBaseLib.code532:
				{
					Map<String, Object> map = new HashMap<>();
					String band = ByteConverter.toBand(bResult[0]);
					int preset = ByteConverter.toUnsigned(bResult[1]);
					int frequency = ByteConverter.toUnsigned(bResult[2]) << 8 | ByteConverter.toUnsigned(bResult[3]);

					map.put("band", band);
					map.put("preset", preset);
					map.put("frequency", frequency);
					dispatchResult(sCmd, true, map);
					break;
				}

				//Radio Auto Store
				case BleBaseLib.code534:
				{
					// The first byte goes back boxed as a signed Byte.
					dispatchResult(sCmd, true, bResult[0]);
					break;
				}

				//Radio Preset Scan
				case BleBaseLib.code536:
				{
					dispatchResult(sCmd, true, bResult[0]);
					break;
				}

				//Radio Frequency Info
				case BleBaseLib.code539:
				{
					Map<String, Object> map = new HashMap<>();
					// Band at byte 0, status at byte 1, the frequency big-endian in bytes 2 and 3,
					// and the preset at byte 4.
					String band = ByteConverter.toBand(bResult[0]);
					int state = ByteConverter.toUnsigned(bResult[1]);
					int frequency = ByteConverter.toUnsigned(bResult[2]) << 8 | ByteConverter.toUnsigned(bResult[3]);
					Integer preset = ByteConverter.toUnsigned(bResult[4]);

					map.put("band", band);
					map.put("status", state);
					map.put("frequency", frequency);
					map.put("preset", preset);

					dispatchResult(sCmd, true, map);
					break;
				}

				//Radio Total Frequency Info
				case BleBaseLib.code546:
				{
					Map<String, Object> map = new HashMap<>();
					String band = ByteConverter.toBand(bResult[0]);
					int state = ByteConverter.toUnsigned(bResult[1]);
					int frequency = ByteConverter.toUnsigned(bResult[2]) << 8 | ByteConverter.toUnsigned(bResult[3]);
					Integer preset = ByteConverter.toUnsigned(bResult[4]);
					// Same first five bytes as code539, then a count at byte 5 and frequency pairs
					// from byte 6, capped at 125 by countInBuffer.
					int len = countInBuffer(ByteConverter.toUnsigned(bResult[5]), 6, 2, bResult.length);

					int[] frequencys = new int[len];
					for (int i = 0; i < len; i++)
					{
						frequencys[i] = ByteConverter.toUnsigned(bResult[6 + i * 2]) << 8 | ByteConverter.toUnsigned(bResult[7 + i * 2]);
					}

					map.put("band", band);
					map.put("status", state);
					map.put("frequency", frequency);
					map.put("preset", preset);
					map.put("list", frequencys);
					dispatchResult(sCmd, true, map);
					break;
				}

				//Radio PS Save
				case BleBaseLib.code548:
				{
					dispatchResult(sCmd, true);
					break;
				}

				//Radio Current Function
				case BleBaseLib.code550:
				{
					Map<String, Object> map = new HashMap<>();
					// The three flags go into the map as raw signed bytes, boxed as Byte.
					map.put("autostore", bResult[0]);
					map.put("presetscan", bResult[1]);
					map.put("pty", bResult[2]);
					dispatchResult(sCmd, true, map);
					break;
				}

				//Radio Area
				case BleBaseLib.code552:
				{
					Map<String, Object> map = new HashMap<>();
					// Region at byte 0, minimum and maximum frequency big-endian in bytes 1-2 and
					// 3-4, the step at byte 5 and the band at byte 6.
					String area = ByteConverter.regionName(bResult[0]);
					int minFreq = ByteConverter.toUnsigned(bResult[1]) << 8 | ByteConverter.toUnsigned(bResult[2]);
					int maxFreq = ByteConverter.toUnsigned(bResult[3]) << 8 | ByteConverter.toUnsigned(bResult[4]);
					int freqStep = ByteConverter.toUnsigned(bResult[5]);
					String band = ByteConverter.toBand(bResult[6]);

					map.put("area", area);
					map.put("minFreq", minFreq);
					map.put("maxFreq", maxFreq);
					map.put("freqStep", freqStep);
					map.put("band", band);
					dispatchResult(sCmd, true, map);
					break;
				}

				//Radio ST Info
				case BleBaseLib.code562:
				{
					Map<String, Object> map = new HashMap<>();
					// Stereo and local state each come from byte 0 as an on or off string.
					String status = ByteConverter.toOnOff(bResult[0]);
					map.put("status", status);
					dispatchResult(sCmd, true, map);
					break;
				}

				//Radio LOC Info
				case BleBaseLib.code564:
				{
					Map<String, Object> map = new HashMap<>();
					String status = ByteConverter.toOnOff(bResult[0]);
					map.put("status", status);
					dispatchResult(sCmd, true, map);
					break;
				}

				//Media Dir Info
				case BleBaseLib.code770:
				{
					Map<String, Object> map = new HashMap<>();
					byte type = bResult[0];
					int index = ByteConverter.toUnsigned(bResult[1]) << 8 | ByteConverter.toUnsigned(bResult[2]);
					// Type at byte 0, index big-endian in bytes 1 and 2, and title text from byte
					// 3 for bLen[0] - 3 bytes through toText.
					String title = ByteConverter.toText(bResult, 3, bLen[0] - 3);
					map.put("type", type);
					map.put("index", index);
					map.put("title", title);
					dispatchResult(sCmd, true, map);
					break;
				}

				//Media Play
				case BleBaseLib.code772:
				{
					dispatchResult(sCmd, true);
					break;
				}

				//Media Title, Artist, Album
				case BleBaseLib.code774:
				case BleBaseLib.code776:
				case BleBaseLib.code778:
				{
					// One case serves title, artist and album: the whole reported length is text.
					String title = ByteConverter.toText(bResult, 0, bLen[0]);
					dispatchResult(sCmd, true, title);
					break;
				}

				//Media Play Time
				case BleBaseLib.code780:
				{
					Map<String, Object> map = new HashMap<>();
					// Nine bytes become three hh:mm:ss strings, each part zero-padded to two
					// digits. Bytes 1, 5, 9 give "01:05:09".
					String totalTime = String.format("%02d", ByteConverter.toUnsigned(bResult[0])) + ":" + String.format("%02d", ByteConverter.toUnsigned(bResult[1])) + ":" + String.format("%02d", ByteConverter.toUnsigned(bResult[2]));
					String currTime = String.format("%02d", ByteConverter.toUnsigned(bResult[3])) + ":" + String.format("%02d", ByteConverter.toUnsigned(bResult[4])) + ":" + String.format("%02d", ByteConverter.toUnsigned(bResult[5]));
					String remainTime = String.format("%02d", ByteConverter.toUnsigned(bResult[6])) + ":" + String.format("%02d", ByteConverter.toUnsigned(bResult[7])) + ":" + String.format("%02d", ByteConverter.toUnsigned(bResult[8]));

					map.put("total", totalTime);
					map.put("current", currTime);
					map.put("remain", remainTime);
					dispatchResult(sCmd, true, map);
					break;
				}

				//Media Cur Dir Info
				case BleBaseLib.code782:
				{
					Map<String, Object> map = new HashMap<>();
					// Six big-endian 16-bit counters fill bytes 0 to 11.
					int currIndex = ByteConverter.toUnsigned(bResult[0]) << 8 | ByteConverter.toUnsigned(bResult[1]);
					int playIndex = ByteConverter.toUnsigned(bResult[2]) << 8 | ByteConverter.toUnsigned(bResult[3]);
					int nItems = ByteConverter.toUnsigned(bResult[4]) << 8 | ByteConverter.toUnsigned(bResult[5]);
					int nSubFolders = ByteConverter.toUnsigned(bResult[6]) << 8 | ByteConverter.toUnsigned(bResult[7]);
					int nMediaFiles = ByteConverter.toUnsigned(bResult[8]) << 8 | ByteConverter.toUnsigned(bResult[9]);
					int folderPlayIndex = ByteConverter.toUnsigned(bResult[10]) << 8 | ByteConverter.toUnsigned(bResult[11]);

					map.put("currIndex", currIndex);
					map.put("playIndex", playIndex);
					map.put("nItems", nItems);
					map.put("nSubFolders", nSubFolders);
					map.put("nMediaFiles", nMediaFiles);
					map.put("folderPlayIndex", folderPlayIndex);

					dispatchResult(sCmd, true, map);
					break;
				}

				//Media Scroll Up
				case BleBaseLib.code786:
				{
					dispatchResult(sCmd, true);
					break;
				}

				//Media Scroll Down
				case BleBaseLib.code788:
				{
					dispatchResult(sCmd, true);
					break;
				}

				//Media Start Info
				case BleBaseLib.code790:
				{
					Map<String, Object> map = new HashMap<>();
					// The total is big-endian in bytes 0 and 1, followed by status, repeat, random
					// and intro as one unsigned byte each.
					int total = ByteConverter.toUnsigned(bResult[0]) << 8 | ByteConverter.toUnsigned(bResult[1]);
					Integer status = ByteConverter.toUnsigned(bResult[2]);
					Integer repeat = ByteConverter.toUnsigned(bResult[3]);
					Integer random = ByteConverter.toUnsigned(bResult[4]);
					Integer intro = ByteConverter.toUnsigned(bResult[5]);

					map.put("total", total);
					map.put("status", status);
					map.put("repeat", repeat);
					map.put("random", random);
					map.put("intro", intro);
					dispatchResult(sCmd, true, map);
					break;
				}

				//Media Text Info
				case BleBaseLib.code792:
				{
					Map<String, Object> map = new HashMap<>();
					// Three fixed 32-byte slots at offsets 0, 32 and 64 are read regardless of
					// bLen[0] and decoded with the default charset; every byte in a slot, padding
					// included, ends up in the string.
					String title = new String(bResult, 0, 32);
					String artist = new String(bResult, 32, 32);
					String album = new String(bResult, 64, 32);

					map.put("title", title);
					map.put("artist", artist);
					map.put("album", album);
					dispatchResult(sCmd, true, map);
					break;
				}

				//Media Play Total Info
				case BleBaseLib.code794:
				{
					Map<String, Object> map = new HashMap<>();
					// Twenty-two bytes: two time strings in bytes 0-5, six 16-bit counters in
					// bytes 6-17, and four status bytes in bytes 18-21, laid out much as codes
					// 780, 782 and 790 lay them out.
					String totalTime = String.format("%02d", ByteConverter.toUnsigned(bResult[0])) + ":" + String.format("%02d", ByteConverter.toUnsigned(bResult[1])) + ":" + String.format("%02d", ByteConverter.toUnsigned(bResult[2]));
					String currTime = String.format("%02d", ByteConverter.toUnsigned(bResult[3])) + ":" + String.format("%02d", ByteConverter.toUnsigned(bResult[4])) + ":" + String.format("%02d", ByteConverter.toUnsigned(bResult[5]));
					int curIndex = ByteConverter.toUnsigned(bResult[6]) << 8 | ByteConverter.toUnsigned(bResult[7]);
					int playIndex = ByteConverter.toUnsigned(bResult[8]) << 8 | ByteConverter.toUnsigned(bResult[9]);
					int nItems = ByteConverter.toUnsigned(bResult[10]) << 8 | ByteConverter.toUnsigned(bResult[11]);
					int nSubFolders = ByteConverter.toUnsigned(bResult[12]) << 8 | ByteConverter.toUnsigned(bResult[13]);
					int nMediaFiles = ByteConverter.toUnsigned(bResult[14]) << 8 | ByteConverter.toUnsigned(bResult[15]);
					int folderPlayIndex = ByteConverter.toUnsigned(bResult[16]) << 8 | ByteConverter.toUnsigned(bResult[17]);

					Integer status = ByteConverter.toUnsigned(bResult[18]);
					Integer repeat = ByteConverter.toUnsigned(bResult[19]);
					Integer random = ByteConverter.toUnsigned(bResult[20]);
					Integer intro = ByteConverter.toUnsigned(bResult[21]);

					map.put("totalTime", totalTime);
					map.put("currTime", currTime);
					map.put("curIndex", curIndex);
					map.put("playIndex", playIndex);
					map.put("nItems", nItems);
					map.put("nSubFolders", nSubFolders);
					map.put("nMediaFiles", nMediaFiles);
					map.put("folderPlayIndex", folderPlayIndex);
					map.put("status", status);
					map.put("repeat", repeat);
					map.put("random", random);
					map.put("intro", intro);
					dispatchResult(sCmd, true, map);
					break;
				}

				//Media Fix Play Info
				case BleBaseLib.code796:
				{
					Map<String, Object> map = new HashMap<>();
					byte type = bResult[0];
					int index = ByteConverter.toUnsigned(bResult[1]) << 8 | ByteConverter.toUnsigned(bResult[2]);
					// Same layout as code770, but the title is decoded with new String instead of
					// toText.
					String title = new String(bResult, 3, bLen[0] - 3);

					map.put("type", type);
					map.put("index", index);
					map.put("title", title);
					dispatchResult(sCmd, true, map);
					break;
				}

				//Mode switches, disc play modes, power and mute
				case BleBaseLib.code1042:
				case BleBaseLib.code1044:
				case BleBaseLib.code1046:
				case BleBaseLib.code1048:
				case BleBaseLib.code1050:
				case BleBaseLib.code1052:
				case BleBaseLib.code1054:
				case BleBaseLib.code1058:
				case BleBaseLib.code1060:
				case BleBaseLib.code1062:
				case BleBaseLib.code1064:
				case BleBaseLib.code1066:
				case BleBaseLib.code1068:
				case BleBaseLib.code1070:
				case BleBaseLib.code1074:
				case BleBaseLib.code1076:
				case BleBaseLib.code1090:
				case BleBaseLib.code1092:
				case BleBaseLib.code1094:
				case BleBaseLib.code1096:
				case BleBaseLib.code1098:
				case BleBaseLib.code1298:
				case BleBaseLib.code1300:
				case BleBaseLib.code2594:
				case BleBaseLib.code2600:
				{
					// The single status byte goes through toOnOff, and the resulting string is the
					// payload for every code listed above.
					String status = ByteConverter.toOnOff(bResult[0]);
					dispatchResult(sCmd, true, status);
					break;
				}

				//Weather Mode
				case BleBaseLib.code1078:
				{
					dispatchResult(sCmd, true);
					break;
				}

				//Current Mode
				case BleBaseLib.code1080:
				{
					// Same 24-bit assembly as the function list, but sourceFlagsToName returns a
					// single name.
					int type = ByteConverter.toUnsigned(bResult[0]) << 16 & 0xFF0000 | ByteConverter.toUnsigned(bResult[1]) << 8 & 0xFF00 | ByteConverter.toUnsigned(bResult[2]) & 0xFF;
					String mode = ByteConverter.sourceFlagsToName(type);
					dispatchResult(sCmd, true, mode);
					break;
				}

				//Disc Type
				case BleBaseLib.code1282:
				{
					String info = ByteConverter.discTypeName(bResult[0]);
					dispatchResult(sCmd, true, info);
					break;
				}

				//Disc Playing Info
				case BleBaseLib.code1284:
				{
					Map<String, Object> map = new HashMap<>();

					// The three values go into the map as raw signed bytes, boxed as Byte.
					map.put("tracknumber",bResult[0]);
					map.put("repeat",bResult[1]);
					map.put("playorder",bResult[2]);
					dispatchResult(sCmd, true, map);
					break;
				}

				//Disc Pmode Repeat
				case BleBaseLib.code1302:
				{
					dispatchResult(sCmd, true, bResult[0]);
					break;
				}

				// For these codes nothing in the response is read; the waiting callback gets true
				// and null.
				case BleBaseLib.code1308:
				case BleBaseLib.code2592:
				case BleBaseLib.code2604:
				case BleBaseLib.code2610:
				case BleBaseLib.code2626:
				case BleBaseLib.code2628:
				case BleBaseLib.code2630:
				case BleBaseLib.code2632:
				case BleBaseLib.code2634:
				case BleBaseLib.code2636:
				case BleBaseLib.code2638:
				case BleBaseLib.code2648:
				case BleBaseLib.code2658:
				case BleBaseLib.code2722:
				case BleBaseLib.code2854:
				case BleBaseLib.code2858:
				case BleBaseLib.code2862:
				{
					dispatchResult(sCmd, true);
					break;
				}

				//Bluetooth state notify
				case BleBaseLib.code1552:
				{
					// No request in this class registers code1552, so the result reaches
					// responseListener. An "on" first byte sets powerOn; any other value leaves it
					// unchanged.
					if ("on".equals(ByteConverter.toOnOff(bResult[0])))
					{
						powerOn = true;
					}
					dispatchResult(sCmd,true);
					break;
				}

				//BT ID3 Title, Artist, Album
				case BleBaseLib.code1554:
				case BleBaseLib.code1556:
				case BleBaseLib.code1558:
				{
					// The text spans the reported length; a length of 0 gives an empty title.
					String title = new String(bResult, 0, bLen[0]);
					title = bLen[0] != 0 ? title:"";
					dispatchResult(sCmd, true, title);
					break;
				}

				//3 Band EQ
				case BleBaseLib.code2606:
				{
					Map<String, Object> map = new HashMap<>();
					// Raw signed bytes, in the order sys3BandEq sends them.
					map.put("eq", bResult[0]);
					map.put("baseBand", bResult[1]);
					map.put("middleBand", bResult[2]);
					map.put("trebleBand", bResult[3]);

					dispatchResult(sCmd, true, map);
					break;
				}

				//Tone Function
				case BleBaseLib.code2612:
				{
					Map<String, Object> map = new HashMap<>();
					map.put("loudness", bResult[0]);
					map.put("beep", bResult[1]);
					map.put("balance", bResult[2]);
					map.put("fader", bResult[3]);
					dispatchResult(sCmd, true, map);
					break;
				}

				//Zone Select
				case BleBaseLib.code2614:
				{
					Map<String, Object> map = new HashMap<>();
					map.put("front", bResult[0]);
					map.put("zone1", bResult[1]);
					map.put("zone2", bResult[2]);
					map.put("zone3", bResult[3]);

					dispatchResult(sCmd, true, map);
					break;
				}

				//Pmode Media Option
				case BleBaseLib.code2642:
				{
					Map<String, Object> map = new HashMap<>();
					map.put("type", bResult[0]);
					map.put("state", bResult[1]);
					dispatchResult(sCmd, true, map);
					break;
				}

				//Control Status
				case BleBaseLib.code2644:
				{
					Integer state = ByteConverter.toUnsigned(bResult[0]);
					dispatchResult(sCmd, true, state);
					break;
				}

				//nBand EQ
				case BleBaseLib.code2646:
				{
					Map<String, Object> map = new HashMap<>();
					// The count at byte 0 is capped at 253 by countInBuffer, and the band values
					// start at byte 3.
					int nband = countInBuffer(ByteConverter.toUnsigned(bResult[0]), 3, 1, bResult.length);
					map.put("nBands", nband);
					map.put("eq", bResult[1]);
					map.put("level", bResult[2]);
					int[] values = new int[nband];
					for (int i = 0; i < nband; i++)
					{
						values[i] = ByteConverter.toUnsigned(bResult[3 + i]);
					}

					map.put("list",values);
					dispatchResult(sCmd,true,map);
					break;
				}

				//Ready Info
				case BleBaseLib.code2672:
				{
					// No request in this class registers code2672, so after sysReady is set for
					// isSysReady, the result goes to responseListener.
					sysReady = true;
					dispatchResult(sCmd, true);
					break;
				}

				//Language Set
				case BleBaseLib.code2674:
				{
					dispatchResult(sCmd, true);
					break;
				}

				//Language State
				case BleBaseLib.code2676:
				{
					String info = ByteConverter.languageName(bResult[0]);
					dispatchResult(sCmd, true, info);
					break;
				}

				//Volume Info
				case BleBaseLib.code2820:
				{
					Map<String, Object> map = new HashMap<>();

					// Shared by sysVolUp, sysVolDown and volInfo through code2820: mute as on or
					// off from byte 0, and the level unsigned from byte 1.
					map.put("mute", ByteConverter.toOnOff(bResult[0]));
					map.put("level", ByteConverter.toUnsigned(bResult[1]));

					dispatchResult(sCmd, true, map);
					break;
				}

				//EQ Info, Zone Info
				case BleBaseLib.code2822:
				case BleBaseLib.code2824:
				{
					Map<String, Object> map = new HashMap<>();
					// EQ info and zone info share this layout: front at byte 0, then a state and
					// level pair for each of three zones in bytes 1 to 6.
					map.put("front", bResult[0]);
					map.put("zone1state", ByteConverter.toOnOff(bResult[1]));
					map.put("zone1level", bResult[2]);
					map.put("zone2state", ByteConverter.toOnOff(bResult[3]));
					map.put("zone2level", bResult[4]);
					map.put("zone3state", ByteConverter.toOnOff(bResult[5]));
					map.put("zone3level", bResult[6]);

					dispatchResult(sCmd, true, map);
					break;
				}

				//Main Volume Info
				case BleBaseLib.code2826:
				{
					Map<String, Object> map = new HashMap<>();
					map.put("mute", ByteConverter.toOnOff(bResult[0]));
					// Everything after the mute byte goes in as raw signed bytes.
					map.put("mainVol", bResult[1]);
					map.put("maxVol", bResult[2]);
					map.put("maxEqBass", bResult[3]);
					map.put("maxSpeaker", bResult[4]);
					map.put("maxEqBand", bResult[5]);

					dispatchResult(sCmd, true, map);
					break;
				}

				//EQ band type
				case BleBaseLib.code2832:
				{
					Map<String, Object> map = new HashMap<>();
					// No request in this class registers code2832. The name is saved through
					// AppUtils.saveEqType before responseListener receives it.
					String eqBandType = ByteConverter.equalizerName(bResult[0]);
					map.put("eqBandType", eqBandType);
					AppUtils.saveEqType(eqBandType, context);
					Log.i(TAG, "eqType:" + eqBandType);
					dispatchResult(sCmd, true, map);
					break;
				}

				//EQ 10 Band Info, layout depends on the eq type and the length
				case BleBaseLib.code2834:
				{
					Map<String, Object> map = new HashMap<>();
					Integer eq = ByteConverter.toUnsigned(bResult[0]);

					map.put("eq", eq);
					// eq from byte 0 picks the layout through equalizerModeName. eq7 and eq9 read
					// fixed offsets, eq15 needs length 18 or 20, and any other mode is chosen by
					// length alone, 23 or 25, matching the sizes eq10Band sends.
					String type = ByteConverter.equalizerModeName(eq);

					int len = bLen[0];

					Log.i(TAG, "[B12]type:" + type + " len:" + len);
					if (type.equals("eq7"))
					{
						// For eq7, bass, treble and loud sit at bytes 1-3, bands 1-7 at bytes
						// 4-10, and the adjust flag at byte 11.
						map.put("bass",ByteConverter.toUnsigned(bResult[1]));
						map.put("treble",ByteConverter.toUnsigned(bResult[2]));
						map.put("loud",ByteConverter.toUnsigned(bResult[3]));

						for (int i = 1;i < 8;i++)
						{
							map.put("band"+i,ByteConverter.toUnsigned(bResult[i+3]));
						}

						map.put("isBandAdjust",ByteConverter.toUnsigned(bResult[11]));
						dispatchResult(sCmd, true, map);
					}
					else if(type.equals("eq9"))
					{
						map.put("loud",ByteConverter.toUnsigned(bResult[1]));

						for (int i = 1;i < 10;i++)
						{
							map.put("band"+i,ByteConverter.toUnsigned(bResult[i+1]));
						}

						map.put("isBandAdjust",ByteConverter.toUnsigned(bResult[11]));
						dispatchResult(sCmd, true, map);
					}
					else if (type.equals("eq15"))
					{
						// Length 18 has no bass or treble, so bands 1-15 sit at bytes 2-16. Length
						// 20 adds bass and treble and shifts the bands to bytes 4-18.
						if (len == 18)
						{
							map.put("loud",ByteConverter.toUnsigned(bResult[1]));

							for (int i = 1;i < 16;i++)
							{
								map.put("band"+i,ByteConverter.toUnsigned(bResult[i+1]));
							}

							map.put("isBandAdjust",ByteConverter.toUnsigned(bResult[17]));
							dispatchResult(sCmd, true, map);
						}
						else if (len == 20)
						{
							map.put("bass",ByteConverter.toUnsigned(bResult[1]));
							map.put("treble",ByteConverter.toUnsigned(bResult[2]));
							map.put("loud",ByteConverter.toUnsigned(bResult[3]));

							for (int i = 1;i < 16;i++)
							{
								map.put("band"+i,ByteConverter.toUnsigned(bResult[i+3]));
							}

							map.put("isBandAdjust",ByteConverter.toUnsigned(bResult[19]));
							dispatchResult(sCmd, true, map);
						}
					}
					else if (len == 23)
					{
						// Reached for modes other than eq7, eq9 and eq15. Any other length here,
						// or an eq15 length other than 18 or 20, dispatches nothing, and a waiting
						// callback stays registered.
						map.put("loud",ByteConverter.toUnsigned(bResult[1]));

						for (int i = 1;i < 21;i++)
						{
							map.put("band"+i,ByteConverter.toUnsigned(bResult[i+1]));
						}

						map.put("isBandAdjust",ByteConverter.toUnsigned(bResult[22]));
						dispatchResult(sCmd, true, map);
					}
					else if (len == 25)
					{
						map.put("bass",ByteConverter.toUnsigned(bResult[1]));
						map.put("treble",ByteConverter.toUnsigned(bResult[2]));
						map.put("loud",ByteConverter.toUnsigned(bResult[3]));

						for (int i = 1;i < 21;i++)
						{
							map.put("band"+i,ByteConverter.toUnsigned(bResult[i+3]));
						}

						map.put("isBandAdjust",ByteConverter.toUnsigned(bResult[24]));
						dispatchResult(sCmd, true, map);
					}
					break;
				}

				//EQ 10 Band, EQ and Tone current tuning
				case BleBaseLib.code2836:
				case BleBaseLib.code2842:
				case BleBaseLib.code2844:
				{
					// Writes of EQ bands and of the current EQ and tone tuning return success
					// only.
					dispatchResult(sCmd, true);
					break;
				}

				//System Sound Info
				case BleBaseLib.code2838:
				{
					Map<String, Object> map = new HashMap<>();
					// Balance and fader come back unsigned, in the order sysSound sends them.
					map.put("balance", ByteConverter.toUnsigned(bResult[0]));
					map.put("fader", ByteConverter.toUnsigned(bResult[1]));

					dispatchResult(sCmd, true, map);
					break;
				}

				//System Sound
				case BleBaseLib.code2840:
				{
					dispatchResult(sCmd, true);
					break;
				}

				//System Setup Function List
				case BleBaseLib.code2850:
				{
					// Two bytes form a 16-bit flag value, high byte first. 0x01, 0x80 give 0x0180,
					// which is 384.
					int funcType = (ByteConverter.toUnsigned(bResult[0]) << 8 & 0XFF00) | (ByteConverter.toUnsigned(bResult[1]) & 0XFF);
					ArrayList<String> info = ByteConverter.settingFlagsToNames(funcType);
					dispatchResult(sCmd, true, info);
					break;
				}

				//System DateTime Info
				case BleBaseLib.code2852:
				{
					Map<String, Object> map = new HashMap<>();

					// Same eight-byte layout that dateTimeTuning sends. Year bytes 0x01, 0x2C read
					// back as 300.
					map.put("format",ByteConverter.toUnsigned(bResult[0]));
					map.put("year",ByteConverter.toUnsigned(bResult[1]) << 8 | ByteConverter.toUnsigned(bResult[2]));
					map.put("month",ByteConverter.toUnsigned(bResult[3]));
					map.put("day",ByteConverter.toUnsigned(bResult[4]));
					map.put("hour",ByteConverter.toUnsigned(bResult[5]));
					map.put("min",ByteConverter.toUnsigned(bResult[6]));
					map.put("sec",ByteConverter.toUnsigned(bResult[7]));

					dispatchResult(sCmd, true, map);
					break;
				}

				//System RGB Info
				case BleBaseLib.code2856:
				{
					Map<String, Object> map = new HashMap<>();

					// The option goes through colorName, and the color is returned as an unsigned
					// value from 0 to 255.
					map.put("option",ByteConverter.colorName(bResult[0]));
					map.put("color",ByteConverter.toUnsigned(bResult[1]));

					dispatchResult(sCmd, true, map);
					break;
				}

				//System RDS Info
				case BleBaseLib.code2860:
				{
					Map<String, Object> map = new HashMap<>();

					// ta and af come back as on or off strings, and rdsType and pty as unsigned
					// bytes.
					map.put("ta",ByteConverter.toOnOff(bResult[0]));
					map.put("af",ByteConverter.toOnOff(bResult[1]));
					map.put("rdsType",ByteConverter.toUnsigned(bResult[2]));
					map.put("pty",ByteConverter.toUnsigned(bResult[3]));

					dispatchResult(sCmd, true, map);
					break;
				}

				//Manual Type
				case BleBaseLib.code2868:
				{
					// The single byte is mapped to a name by mediaSourceName.
					String info = ByteConverter.mediaSourceName(bResult[0]);
					dispatchResult(sCmd, true, info);
					break;
				}

				//DAB Work State
				case BleBaseLib.code2882:
				{
					String info = ByteConverter.searchStateName(bResult[0]);
					dispatchResult(sCmd, true, info);
					break;
				}

				//DAB Dls Info, DAB Epg Name
				case BleBaseLib.code2884:
				case BleBaseLib.code2886:
				{
					// DLS and EPG name text both span the whole reported length.
					String info = ByteConverter.toText(bResult, 0, bLen[0]);
					dispatchResult(sCmd, true, info);
					break;
				}

				//DAB Pty Type
				case BleBaseLib.code2890:
				{
					String info = ByteConverter.programTypeName(bResult[0]);
					dispatchResult(sCmd, true, info);
					break;
				}

				//DAB Signal, DAB Seek Pace
				case BleBaseLib.code2892:
				case BleBaseLib.code2894:
				{
					// Signal and seek pace each come back as one unsigned byte from 0 to 255.
					Integer info = ByteConverter.toUnsigned(bResult[0]);
					dispatchResult(sCmd, true, info);
					break;
				}

				//Steer Learn Info
				case BleBaseLib.code2914:
				{
					// Sixteen key flag bits, high byte first, are expanded into names by
					// keyFlagsToNames.
					int keyFlags = ByteConverter.toUnsigned(bResult[0]) << 8 & 0xFF00 | ByteConverter.toUnsigned(bResult[1]) & 0xFF;
					ArrayList<String> info = ByteConverter.keyFlagsToNames(keyFlags);
					dispatchResult(sCmd, true, info);
					break;
				}

				//Steer Learn Set
				case BleBaseLib.code2916:
				{
					// The current learning step comes back as one unsigned byte.
					Integer nStep = ByteConverter.toUnsigned(bResult[0]);
					dispatchResult(sCmd, true, nStep);
					break;
				}

				//Steer Learn Save
				case BleBaseLib.code2918:
                //Steer Learn clear
				case BleBaseLib.code2920:
                //Steer Learn exit
				case BleBaseLib.code2922:
				{
					dispatchResult(sCmd, true);
					break;
				}
				default:
					break;
			}
		}

		// Reached only after the loop ends; the value returned is always 0.
		return 0;
	}

	/**
	 * 检查手机蓝牙是否连接
	 *
	 * @param context
	 * @param connectStateCallback
	 */
	public static void checkBluetoothState(Context context, final ConnectStateCallback connectStateCallback)
	{
		// Works out through the callback whether a classic profile link exists. A2DP is checked
		// first, then headset, then health, and the first one found connected is used.
		BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();
		int a2dpState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
		int headsetState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
		int healthState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);

		Log.i(TAG, "[checkBluetoothState]a2dp:" + a2dpState + " headset:" + headsetState + " health:" + healthState);

		int flag = -1;
		if (a2dpState == BluetoothProfile.STATE_CONNECTED)
		{
			flag = BluetoothProfile.A2DP;
		}
		else if (headsetState == BluetoothProfile.STATE_CONNECTED)
		{
			flag = BluetoothProfile.HEADSET;
		}
		else if (healthState == BluetoothProfile.STATE_CONNECTED)
		{
			flag = BluetoothProfile.HEALTH;
		}

		Log.i(TAG, "[checkBluetoothState]flag:" + flag);

		// With a profile chosen, the answer comes later, when the proxy's service connects, and is
		// true when the proxy lists any connected device. Otherwise the callback gets false before
		// this method returns.
		if (flag != -1)
		{
			bluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener()
			{
				@Override
				public void onServiceConnected(int profile, BluetoothProfile proxy)
				{
					List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
					boolean connect = false;
					if (mDevices != null && mDevices.size() > 0)
					{
						connect = true;
					}
					if (connectStateCallback != null)
					{
						connectStateCallback.onConnectChecked(connect);
					}
				}

				@Override
				public void onServiceDisconnected(int profile)
				{
				}
			}, flag);
		}
		else
		{
			if (connectStateCallback != null)
			{
				connectStateCallback.onConnectChecked(false);
			}
		}
	}

	/**
	 * Both flags start false and turn true only when the polling loop sees the ready or
	 * Bluetooth-on response.
	 */
	public	boolean  isSysReady(){
		return sysReady;
	}
	public	boolean  isPowerOn(){
		return powerOn;
	}

	public interface ConnectStateCallback
	{
		public void onConnectChecked(boolean isConnected);
	}
}
