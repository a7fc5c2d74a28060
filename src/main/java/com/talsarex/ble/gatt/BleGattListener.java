/*
 * Receives one device's GATT events, which BleMultipleManager forwards to the listener registered
 * for the device's MAC. Ready, write and data events carry the ProductDevice; the others carry the
 * BluetoothDevice.
 */
package com.talsarex.ble.gatt;

import android.bluetooth.BluetoothDevice;

import com.talsarex.ble.mode.ProductDevice;

/**
 * The GATT events of one device.
 */
public interface BleGattListener {
    void onDeviceReady(ProductDevice device);

    void writeCallBack(ProductDevice device, boolean isSuccess);

    void onDeviceDisconnected(BluetoothDevice device, boolean isActive);

    void notifyBleData(ProductDevice device, byte[] data);

    void onDeviceFailedToConnect(BluetoothDevice device, int reason, int event);

    void deviceConnectTimeout(BluetoothDevice device);
}
