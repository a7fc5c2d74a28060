/*
 * Drives one product's link through the GATT callbacks and reports each outcome to
 * BleMultipleManager. connected turns true only after the MTU exchange completes, so writeData
 * refuses data until then. A link that fails before it is ready is retried with a fresh
 * connectGatt until attempts reaches the product's retry count. A link that drops after readiness
 * is reported as disconnected, with closing telling whether disconnect() caused it.
 */
package com.talsarex.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;

import com.talsarex.ble.gatt.manager.BleMultipleManager;
import com.talsarex.ble.mode.ProductDevice;

import java.util.UUID;

/**
 * One device's GATT link: connect, discover the service, enable notifications on its notify
 * characteristic, request the MTU, then ready. Its events go to BleMultipleManager.
 */
public class BleManager extends BluetoothGattCallback {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    private static final int REQUEST_MTU = 247;

    private final Context context;
    private final ProductDevice product;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Written from the GATT callbacks and read by callers of isConnected and writeData, hence
     * volatile.
     */
    private volatile boolean connected;
    /**
     * Set by disconnect(). onConnectionStateChange then neither retries nor reports a failure, and
     * passes the flag on as isActive when a ready link drops.
     */
    private boolean closing;
    /**
     * 23 is the default ATT MTU. It changes only when onMtuChanged reports success.
     */
    private int mtu = 23;
    private int attempts;

    public BleManager(Context context, ProductDevice product) {
        this.context = context;
        this.product = product;
    }

    public void connect() {
        // Counts every connect, including the first. With retryTimes "3" and every attempt
        // failing, attempts go 1, 2, 3 and the third failure is reported.
        attempts++;
        // autoConnect false makes a direct attempt, and TRANSPORT_LE keeps it on LE. Each call
        // replaces gatt; the retry path closes the old one first.
        gatt = product.getBluetoothDevice().connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
    }

    public void disconnect() {
        // Set before the calls so that any state change still arriving is treated as requested.
        closing = true;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public int getMtu() {
        return mtu;
    }

    public boolean writeData(byte[] data) {
        // Refuses before onMtuChanged has set connected, and refuses null data. The result says
        // whether the stack accepted the write, not whether the device received it.
        if (!connected || data == null) {
            return false;
        }
        return gatt.writeCharacteristic(writeCharacteristic, data,
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) == BluetoothStatusCodes.SUCCESS;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        BleMultipleManager manager = BleMultipleManager.getInstance();
        // A successful connection only starts discovery; readiness waits for onMtuChanged.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            g.discoverServices();
        } else if (connected) {
            connected = false;
            manager.onDeviceDisconnected(product, closing);
        } else if (!closing && attempts < Integer.parseInt(product.getRetryTimes())) {
            g.close();
            connect();
        } else if (!closing) {
            manager.onDeviceFailedToConnect(product, status, newState);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        BluetoothGattService service = g.getService(SERVICE_UUID);
        // Discovery failed or the service is missing. The failure is reported with STATE_CONNECTED
        // as the event, and the disconnect's own state change then goes through
        // onConnectionStateChange like any drop before readiness, retrying while attempts remain.
        if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
            BleMultipleManager.getInstance().onDeviceFailedToConnect(product, status, BluetoothProfile.STATE_CONNECTED);
            g.disconnect();
            return;
        }
        writeCharacteristic = service.getCharacteristic(WRITE_UUID);
        g.setCharacteristicNotification(service.getCharacteristic(NOTIFY_UUID), true);
        g.requestMtu(REQUEST_MTU);
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        // A failed MTU exchange still makes the link ready, keeping the current mtu.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.mtu = mtu;
        }
        connected = true;
        BleMultipleManager.getInstance().onDeviceReady(product);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
        BleMultipleManager.getInstance().notifyBleData(product, value);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        // isSuccess is true only for GATT_SUCCESS.
        BleMultipleManager.getInstance().writeCallBack(product, status == BluetoothGatt.GATT_SUCCESS);
    }
}
