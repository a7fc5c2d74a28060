/*
 * Keeps one BleManager per product and routes each link's events to the listener registered for
 * that product's MAC. Both maps are keyed by the MAC upper-cased with Locale.ROOT, so registration
 * and lookup match whatever case a MAC comes in. forcedConnectDevice starts a link; BleManager
 * then calls onDeviceReady, which lists the product, or onDeviceFailedToConnect, and later
 * onDeviceDisconnected, which unlists it. Events for a MAC without a listener still update
 * connectedProducts but go nowhere else.
 */
package com.talsarex.ble.gatt.manager;

import android.bluetooth.BluetoothAdapter;

import com.blankj.utilcode.util.Utils;
import com.talsarex.ble.gatt.BleGattListener;
import com.talsarex.ble.gatt.BleManager;
import com.talsarex.ble.mode.ProductDevice;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connected products, and the GATT listener of each MAC.
 */
public class BleMultipleManager {
    private static final BleMultipleManager INSTANCE = new BleMultipleManager();
    /**
     * Concurrent maps, because GATT callbacks write them while callers read and register from
     * other threads.
     */
    private final Map<String, ProductDevice> connectedProducts = new ConcurrentHashMap<>();
    private final Map<String, BleGattListener> gattListeners = new ConcurrentHashMap<>();

    public static BleMultipleManager getInstance() {
        return INSTANCE;
    }

    /** The connected product whose MAC or device id this is, ignoring case; null if none. */
    public ProductDevice getConnectedProductByMacDeviceId(String macOrDeviceId) {
        // Linear scan matching either the MAC or the device id. macOrDeviceId must not be null,
        // since it is the receiver of equalsIgnoreCase; a product whose MAC or id is null just
        // fails that comparison.
        for (ProductDevice product : connectedProducts.values()) {
            if (macOrDeviceId.equalsIgnoreCase(product.getMacAddress())
                    || macOrDeviceId.equalsIgnoreCase(product.getDeviceId())) {
                return product;
            }
        }
        return null;
    }

    public void addSingleGattListener(String mac, BleGattListener listener) {
        // Replaces any listener already set for the MAC, so each MAC has one listener.
        gattListeners.put(key(mac), listener);
    }

    public void removeSingleGattListener(String mac) {
        gattListeners.remove(key(mac));
    }

    /**
     * (Re)connects the product; force drops the link that it has. Once ready, it is listed as
     * connected and its listener gets onDeviceReady.
     */
    public void forcedConnectDevice(ProductDevice product, boolean force) {
        BleManager old = product.getBleManager();
        if (old != null) {
            // Without force, a ready link is kept as it is. A manager that is still connecting or
            // retrying is dropped and restarted.
            if (!force && old.isConnected()) {
                return;
            }
            // Sets the old manager's closing flag, so a late state change from the old link is not
            // retried.
            old.disconnect();
        }
        if (product.getBluetoothDevice() == null) {
            // Built from the MAC through the default adapter; getRemoteDevice throws on a
            // malformed address.
            product.setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(product.getMacAddress()));
        }
        BleManager manager = new BleManager(Utils.getApp(), product);
        product.setBleManager(manager);
        manager.connect();
    }

    public void onDeviceReady(ProductDevice product) {
        // Listed before the listener runs, so the listener already finds the product through
        // getConnectedProductByMacDeviceId.
        connectedProducts.put(key(product.getMacAddress()), product);
        BleGattListener listener = listener(product);
        if (listener != null) {
            listener.onDeviceReady(product);
        }
    }

    public void onDeviceDisconnected(ProductDevice product, boolean isActive) {
        // Removed even when no listener is registered.
        connectedProducts.remove(key(product.getMacAddress()));
        BleGattListener listener = listener(product);
        if (listener != null) {
            listener.onDeviceDisconnected(product.getBluetoothDevice(), isActive);
        }
    }

    /**
     * The product was never listed, since listing happens only on readiness, so there is nothing
     * to remove.
     */
    public void onDeviceFailedToConnect(ProductDevice product, int reason, int event) {
        BleGattListener listener = listener(product);
        if (listener != null) {
            listener.onDeviceFailedToConnect(product.getBluetoothDevice(), reason, event);
        }
    }

    public void notifyBleData(ProductDevice product, byte[] data) {
        BleGattListener listener = listener(product);
        if (listener != null) {
            listener.notifyBleData(product, data);
        }
    }

    public void writeCallBack(ProductDevice product, boolean isSuccess) {
        BleGattListener listener = listener(product);
        if (listener != null) {
            listener.writeCallBack(product, isSuccess);
        }
    }

    private BleGattListener listener(ProductDevice product) {
        return gattListeners.get(key(product.getMacAddress()));
    }

    private static String key(String mac) {
        // Locale.ROOT makes the key independent of the device's locale, so "aa:bb…" and "AA:BB…"
        // share one key. A null MAC throws here.
        return mac.toUpperCase(Locale.ROOT);
    }
}
