/*
 * Runs a firmware upgrade over BLE through the JieLi OTA library, for a device that
 * BleMultipleManager already holds as connected. startOTA checks the firmware bytes and the
 * connection, then configures a JieLiOTAManager. It registers a GATT listener that feeds device
 * data and link changes into the library, and either starts the upgrade at once or waits for the
 * library's connection event. A four-minute timer reports failure if the upgrade does not end. A
 * reconnect requested mid-upgrade is flagged so that the next ready event is passed back to the
 * library. After onStopOTA the device is reconnected and marked as successful. clear drops the
 * listener and releases the library, and is reached through cancelTimer or the timeout.
 */
package com.talsarex.ble.protocol.maiyuan

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.jieli.jl_bt_ota.interfaces.BtEventCallback
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.base.BaseError
import com.talsarex.ble.gatt.BleGattListener
import com.talsarex.ble.gatt.manager.BleMultipleManager
import com.talsarex.ble.mode.ProductDevice
import com.talsarex.ble.utils.MeshLogger
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

/**
 * @description: 杰理ota升级
 */
class MYJLOtaManager : BaseOTA() {

    // OTA升级
    private var jieLiOTAManager: JieLiOTAManager? = null

    private val otaFirmParser = OtaFirmParser()
    private var product: ProductDevice? = null

    /**
     * reconnectBoolean is set when the library asks for a reconnect and is consumed by
     * onDeviceReady. otaSuccessBoolean is set once the upgrade stops, so later reconnect requests
     * are ignored.
     */
    private val reconnectBoolean = AtomicBoolean(false)
    private val otaSuccessBoolean = AtomicBoolean(false)

    /**
     * This callback is registered only when the library reports the device as not yet certified.
     * Its status 1 event starts the upgrade.
     */
    private val mOTABtEventCallback: BtEventCallback = object : BtEventCallback() {
        override fun onConnection(device: BluetoothDevice?, status: Int) {
            // 1 表示已连接
            if (status == 1) {
                MeshLogger.e("${device?.address}status $status")
                jieLiOTAManager?.startOTA(mOTAManagerCallback)
            }
        }
    }

    private var timer: Timer? = null

    private val mOTAManagerCallback: IUpgradeCallback = object : IUpgradeCallback {
        override fun onStartOTA() {
            MeshLogger.e("ble  progress: onStartOTA")
        }


        // Progress is truncated to an int before it is reported.
        override fun onProgress(type: Int, progress: Float) {
            otaProgress(type, progress.toInt())
            MeshLogger.e("type:$type" + "---" + "ble  " + "progress:" + progress)
        }


        // Stopping is reported as success. cancelTimer also calls clear, which removes the
        // listener and releases the library before the reconnect. The reconnect runs with
        // reconnectBoolean false, so its ready event is not forwarded.
        override fun onStopOTA() {
            MeshLogger.e("onStopOTA")

            otaComplete(true)

            cancelTimer()
            otaSuccessBoolean.set(true)
            reconnectBoolean.set(false)
            connectWithMac()
        }


        override fun onCancelOTA() {
            MeshLogger.e("ble  progress: onCancelOTA")
        }


        // A null error reports nothing and leaves the timer running.
        override fun onError(error: BaseError?) {
            if (error != null) {
                MeshLogger.e("onError:${error.message}")
                otaComplete(false)
                cancelTimer()
            }
        }


        // Only before success, the flag is set ahead of the forced reconnect, so the resulting
        // onDeviceReady passes status 1 to the library.
        override fun onNeedReconnect(devAddr: String?) {
            MeshLogger.e("onNeedReconnect:$devAddr")
            if (!otaSuccessBoolean.get()) {
                reconnectBoolean.set(true)
                connectWithMac()
            }
        }
    }

    /**
     * When isSingleBle is false, nothing happens: no completion is reported and no timer starts.
     */
    override fun startOTA(adr: String, isSingleBle: Boolean, mContext: Context, firmBytes: ByteArray?) {
        if (isSingleBle) {
            if (firmBytes == null) {
                MeshLogger.e("fileStream is null")
                otaComplete(false)
                return
            }
            product = BleMultipleManager.getInstance().getConnectedProductByMacDeviceId(adr)
            // Fails when no connected product matches adr, or when its bleManager reports
            // disconnected. A null bleManager passes this check.
            if (product == null || product?.bleManager?.isConnected == false) {
                MeshLogger.e("ble  is not connect")
                otaComplete(false)
                return
            }
            jieLiOTAManager = JieLiOTAManager(mContext)
            jieLiOTAManager?.setConfigure(product, firmBytes)
            // The listener is registered before the upgrade starts, so device notifications during
            // the exchange reach the library.
            initBleListener()
            // If the library does not see the device as certified, the upgrade waits for
            // mOTABtEventCallback's connection event; otherwise it starts at once.
            if (jieLiOTAManager == null || !jieLiOTAManager!!.checkDeviceIsCertify(product?.bluetoothDevice)) {
                jieLiOTAManager?.registerBluetoothCallback(mOTABtEventCallback)
            } else {
                jieLiOTAManager?.startOTA(mOTAManagerCallback)
            }
            // The timer starts in both branches.
            startTimer()
        }
    }

    override fun stopOTA() {
        cancelTimer()
    }

    override fun exitOTA() {
    }

    /**
     * Sets retryTimes to "3" on the stored product and forces a connection. Nothing happens if
     * startOTA never found a product.
     */
    fun connectWithMac() {
        product?.apply {
            retryTimes = "3"
            BleMultipleManager.getInstance().forcedConnectDevice(this, true)
        }
    }

    private fun initBleListener() {
        BleMultipleManager.getInstance().addSingleGattListener(product?.macAddress, object : BleGattListener {
            override fun onDeviceFailedToConnect(device: BluetoothDevice?, errCode: Int, bleStatus: Int) {

            }

            override fun onDeviceReady(device: ProductDevice?) {
                // compareAndSet forwards only a reconnect that the library requested, and only
                // once per request.
                if (reconnectBoolean.compareAndSet(true, false)) {
                    jieLiOTAManager?.onBtDeviceConnection(device?.bluetoothDevice, 1)
                }
            }

            override fun deviceConnectTimeout(device: BluetoothDevice?) {
            }

            override fun onDeviceDisconnected(device: BluetoothDevice?, fromUser: Boolean) {
                // Passes status 0 for disconnection, the counterpart of the 1 sent from
                // onDeviceReady.
                jieLiOTAManager?.onBtDeviceConnection(device, 0)
            }

            override fun notifyBleData(device: ProductDevice?, data: ByteArray?) {
                // Device ids are compared ignoring case before the data is handed to the library.
                if ((product?.deviceId.equals(device?.deviceId, true))) {
                    jieLiOTAManager?.onReceiveDeviceData(device?.bluetoothDevice, data)
                }
            }

            override fun writeCallBack(device: ProductDevice?, isWriteSuccess: Boolean) {
            }

        })
    }

    private fun startTimer() {
        timer = Timer()
        // Fires once after 240000 ms (4 × 60 × 1000).
        this.timer!!.schedule(object : TimerTask() {
            override fun run() {
                this@MYJLOtaManager.timeout()
            }
        }, 4 * 60 * 1000)
    }

    /**
     * Always calls clear, so stopOTA, onStopOTA and onError also release the library and listener.
     */
    fun cancelTimer() {
        if (this.timer != null) {
            this.timer!!.cancel()
        }
        clear()
    }

    /**
     * Cancels the timer, reports failure, and releases the listener and library.
     */
    private fun timeout() {
        if (this.timer != null) {
            this.timer!!.cancel()
        }
        // This runs on the Timer's own thread, so the failure is reported from that thread.
        otaComplete(false)
        clear()
    }

    /**
     * Does nothing if no product was stored. The library is released before the Bluetooth callback
     * is unregistered.
     */
    fun clear() {
        // 关闭升级
        product?.apply {
            BleMultipleManager.getInstance().removeSingleGattListener(macAddress)
            jieLiOTAManager?.release()

            jieLiOTAManager?.unregisterBluetoothCallback(mOTABtEventCallback)
        }
    }
}
