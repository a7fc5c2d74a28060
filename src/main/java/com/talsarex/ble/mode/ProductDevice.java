/*
 * Mutable holder of one product's link: its MAC, device id, Android BluetoothDevice and the
 * BleManager used to write to it, plus a retry count kept as a string, "1" by default.
 * JieLiOTAManager reads the device and the manager from it at each call.
 */
package com.talsarex.ble.mode;

import android.bluetooth.BluetoothDevice;

import com.talsarex.ble.gatt.BleManager;

public class ProductDevice {
    private String macAddress;
    private String deviceId;
    private BluetoothDevice bluetoothDevice;
    /**
     * OtaTest shows an upgrade can replace this manager by reconnecting; JieLiOTAManager reads it
     * afresh for every write instead of keeping it.
     */
    private BleManager bleManager;
    /** How many times a connection is tried before it fails. */
    private String retryTimes = "1";

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public BleManager getBleManager() {
        return bleManager;
    }

    public void setBleManager(BleManager bleManager) {
        this.bleManager = bleManager;
    }

    public String getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(String retryTimes) {
        this.retryTimes = retryTimes;
    }
}
