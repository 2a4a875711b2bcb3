/*
 * Wraps one GATT link at a time, and initialize must succeed before connect does anything. Each
 * connect closes the previous link and creates a fresh GattCallback. Once close marks the old
 * callback closed, events from the older link are dropped. When the link comes up, the callback
 * reports onConnect and starts service discovery. Completed discovery, writes, reads and
 * notifications then reach the listeners only for the current link, and all except notifications
 * only on GATT_SUCCESS. The gatt field, the connected flag and the descriptor queue are shared
 * between caller threads and the stack's callbacks, and are changed under the instance lock.
 */
package com.evratia.blebase;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * One GATT connection for BleManager: connects, discovers the services once connected, enables
 * notifications (CCCD writes queued, one at a time) and hands incoming data to the listeners.
 * Notifications and reads go to onCharacteristicRead, write completions to onCharacteristicWrite.
 */
public class BluetoothLeClass {
    private static final String TAG = "BluetoothLeClass";
    /**
     * The Client Characteristic Configuration descriptor defined by the Bluetooth specification;
     * writing it switches a characteristic's notifications on or off at the peer.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public interface OnConnectListener {
        void onConnect(BluetoothGatt gatt);
    }

    public interface OnDisconnectListener {
        void onDisconnect(BluetoothGatt gatt);
    }

    public interface OnServiceDiscoverListener {
        void onServiceDiscover(BluetoothGatt gatt);
    }

    public interface OnMtuChangedListener {
        void onMtuChanged(BluetoothGatt gatt, int status, int mtu);
    }

    public interface OnCharacteristicListener {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    private final Context context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Volatile because getSupportedGattServices and the read and write methods read it without the
     * lock, while connect, close and the callback's current check replace it.
     */
    volatile BluetoothGatt bluetoothGatt;
    private GattCallback gattCallback;
    /**
     * Becomes true only on a STATE_CONNECTED event; disconnect uses it to decide whether there is
     * a live link to drop.
     */
    private volatile boolean connected;
    /**
     * Pending CCCD writes in request order; the head is the write the stack is working on.
     */
    private final LinkedList<BluetoothGattDescriptor> descriptorQueue = new LinkedList<>();

    private OnConnectListener onConnectListener;
    private OnDisconnectListener onDisconnectListener;
    private OnServiceDiscoverListener onServiceDiscoverListener;
    private OnMtuChangedListener onMtuChangedListener;
    private OnCharacteristicListener onCharacteristicListener;

    public BluetoothLeClass(Context context) {
        this.context = context;
    }

    public void setOnConnectListener(OnConnectListener l) {
        onConnectListener = l;
    }

    public void setOnDisconnectListener(OnDisconnectListener l) {
        onDisconnectListener = l;
    }

    public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) {
        onServiceDiscoverListener = l;
    }

    public void setOnMtuChangedListener(OnMtuChangedListener l) {
        onMtuChangedListener = l;
    }

    public void setOnCharacteristicListener(OnCharacteristicListener l) {
        onCharacteristicListener = l;
    }

    /**
     * Returns false when the system offers no Bluetooth service or no adapter; connect then keeps
     * returning false.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        return bluetoothAdapter != null;
    }

    /** Starts an LE connection; the previous one, if any, is closed first. */
    public synchronized boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        // Closing first marks the old callback closed, so late events of the previous link can no
        // longer replace bluetoothGatt or reach the listeners.
        close();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        gattCallback = new GattCallback();
        // autoConnect is false, so this is a direct connection attempt; from API 23 the LE
        // transport is requested explicitly.
        BluetoothGatt gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                : device.connectGatt(context, false, gattCallback);
        Log.i(TAG, "[connect]" + address + " gatt=" + gatt);
        if (gatt != null && !gattCallback.closed) {
            bluetoothGatt = gatt;
        }
        // True only means the attempt started; the outcome arrives later in
        // onConnectionStateChange.
        return gatt != null;
    }

    /**
     * Returns true if there was a connection to drop. The link going down then is not reported to
     * OnDisconnectListener: BleManager, which asked for it, moves on by itself.
     */
    public synchronized boolean disconnect() {
        // There is nothing to drop before STATE_CONNECTED has arrived or after the link has gone
        // down.
        if (bluetoothGatt == null || !connected) {
            return false;
        }
        connected = false;
        // The flag lives on this link's callback, and the next connect replaces that callback, so
        // the next link starts unflagged.
        gattCallback.asked = true;
        bluetoothGatt.disconnect();
        return true;
    }

    /**
     * Can be called with no link held. The callback is marked closed before the GATT is released,
     * so any event still arriving for it is ignored by current().
     */
    public synchronized void close() {
        if (gattCallback != null) {
            gattCallback.closed = true;
        }
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        bluetoothGatt = null;
        connected = false;
        // Pending CCCD writes belonged to the released GATT and are discarded.
        descriptorQueue.clear();
    }

    /**
     * Releases the link the same way close does, without a prior disconnect request.
     */
    public void finishConnect() {
        close();
    }

    /**
     * Null when no GATT is held; the services are filled in by discovery, so callers wait for
     * OnServiceDiscoverListener.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        BluetoothGatt gatt = bluetoothGatt;
        return gatt == null ? null : gatt.getServices();
    }

    /** Enables the notification locally and writes the characteristic's CCCD. */
    public synchronized boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Returns false with no link, or when the stack refuses the local registration; in either
        // case nothing is queued.
        if (bluetoothGatt == null || !bluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        // A characteristic without a CCCD gets only the local registration, and the method still
        // returns true.
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            descriptorQueue.add(descriptor);
            // A write starts here only when the queue was empty; otherwise onDescriptorWrite
            // reaches this one later. Example: enabling three characteristics in a row writes the
            // first at once and the other two one after another as each completes.
            if (descriptorQueue.size() == 1) {
                writeNextDescriptor();
            }
        }
        return true;
    }

    // The head of the queue is the write in flight; onDescriptorWrite removes it.
    private synchronized void writeNextDescriptor() {
        // A write the stack refuses is removed and the next one tried, so one rejected descriptor
        // does not stall those behind it.
        while (!descriptorQueue.isEmpty() && bluetoothGatt != null) {
            if (bluetoothGatt.writeDescriptor(descriptorQueue.peek())) {
                return;
            }
            descriptorQueue.poll();
        }
    }

    /**
     * The completion arrives as OnCharacteristicListener.onCharacteristicWrite, and only on
     * GATT_SUCCESS.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * The value arrives through onCharacteristicRead, the same listener method that notifications
     * use.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return bluetoothGatt.readCharacteristic(characteristic);
    }

    // One per connection: a closed one ignores what its old GATT still reports.
    private class GattCallback extends BluetoothGattCallback {
        /**
         * closed is set by close and asked by disconnect; both start false for every new connect.
         */
        volatile boolean closed, asked;

        /**
         * Runs first in each event: under the instance lock it makes the reporting GATT the
         * current one while this callback is open, and tells whether the event may be acted on.
         */
        private boolean current(BluetoothGatt gatt) {
            synchronized (BluetoothLeClass.this) {
                if (!closed) {
                    bluetoothGatt = gatt;
                }
                return !closed;
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "[onConnectionStateChange]status=" + status + " newState=" + newState);
            if (!current(gatt)) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                if (onConnectListener != null) {
                    onConnectListener.onConnect(gatt);
                }
                // Discovery starts after the connect listener returns; its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                // connected is cleared in both cases; only a drop that disconnect did not request
                // reaches the listener.
                if (!asked && onDisconnectListener != null) {
                    onDisconnectListener.onDisconnect(gatt);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery calls no listener and is not retried here.
            if (current(gatt) && status == BluetoothGatt.GATT_SUCCESS && onServiceDiscoverListener != null) {
                onServiceDiscoverListener.onServiceDiscover(gatt);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (current(gatt)) {
                // The finished head is removed whatever the status, then the next write starts.
                // Holding the lock keeps setCharacteristicNotification from starting a second
                // write in between.
                synchronized (BluetoothLeClass.this) {
                    descriptorQueue.poll();
                    writeNextDescriptor();
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reads with a failure status are dropped without a listener call.
            if (current(gatt) && status == BluetoothGatt.GATT_SUCCESS && onCharacteristicListener != null) {
                onCharacteristicListener.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (current(gatt) && status == BluetoothGatt.GATT_SUCCESS && onCharacteristicListener != null) {
                onCharacteristicListener.onCharacteristicWrite(gatt, characteristic);
            }
        }

        // Before API 33 the stack has put the value into the characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (current(gatt) && onCharacteristicListener != null) {
                // Notifications are passed on as reads with GATT_SUCCESS, so a listener cannot
                // tell the two apart.
                onCharacteristicListener.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            }
        }

        // From API 33 the value comes apart; a detached copy carries it, so a write that sets the
        // same characteristic's value meanwhile cannot change what is handed on.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(characteristic.getUuid(),
                    characteristic.getProperties(), characteristic.getPermissions());
            copy.setValue(value);
            onCharacteristicChanged(gatt, copy);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // The listener takes status before mtu, the reverse of the stack callback's order.
            if (current(gatt) && onMtuChangedListener != null) {
                onMtuChangedListener.onMtuChanged(gatt, status, mtu);
            }
        }
    }
}
