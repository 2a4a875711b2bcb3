/*
 * Copies a scanned device's address and name, plus the signal strength and advertisement bytes
 * that came with it, into a plain record.
 */
package com.evratia.blebase;

import android.bluetooth.BluetoothDevice;

/**
 * Builds the device records that BleManager hands to its listeners.
 */
public class BleDeviceUtil {

    public static class BleDeviceInfo {
        public String address;
        public String name;
        public int rssi;
        /**
         * Holds the array as passed to createDeviceInfo, not a copy.
         */
        public byte[] scanRecord;
    }

    public static BleDeviceInfo createDeviceInfo(BluetoothDevice device, int rssi, byte[] scanRecord) {
        BleDeviceInfo info = new BleDeviceInfo();
        info.address = device.getAddress();
        info.name = device.getName();
        info.rssi = rssi;
        info.scanRecord = scanRecord;
        return info;
    }
}
