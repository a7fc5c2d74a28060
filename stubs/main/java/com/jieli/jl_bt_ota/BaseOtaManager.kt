// Stand-in for the JieLi OTA library (com.jieli.jl_bt_ota), which no registry serves: the base of
// an app's OTA manager. The app supplies the transport (sendDataToDevice, getConnectedDevice).
// It certifies the connected device, sends the image in blocks ('J', sequence, data), each
// answered by the device ('J', sequence, status 0), and asks once midway for a reconnect.
package com.jieli.jl_bt_ota

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.jieli.jl_bt_ota.interfaces.BtEventCallback
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.base.BaseError
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.min

abstract class BaseOtaManager(protected val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private val btCallbacks = CopyOnWriteArrayList<BtEventCallback>()
    private var certified: String? = null
    private var upgradeCallback: IUpgradeCallback? = null
    private var offset = 0
    private var sequence = 0
    private var reconnectAsked = false
    private var waitingReconnect = false

    /** The image to send, set by the app's manager. */
    protected var firmware: ByteArray? = null

    abstract fun getConnectedDevice(): BluetoothDevice?

    abstract fun sendDataToDevice(device: BluetoothDevice?, data: ByteArray): Boolean

    fun checkDeviceIsCertify(device: BluetoothDevice?) = device != null && device.address == certified

    fun registerBluetoothCallback(callback: BtEventCallback) {
        btCallbacks.add(callback)
        val device = getConnectedDevice() ?: return
        handler.post {
            certified = device.address
            btCallbacks.forEach { it.onConnection(device, 1) }
        }
    }

    fun unregisterBluetoothCallback(callback: BtEventCallback) {
        btCallbacks.remove(callback)
    }

    fun startOTA(callback: IUpgradeCallback) {
        if (firmware?.isNotEmpty() != true) {
            callback.onError(BaseError("empty firmware"))
            return
        }
        upgradeCallback = callback
        offset = 0
        sequence = 0
        reconnectAsked = false
        callback.onStartOTA()
        sendBlock()
    }

    fun onBtDeviceConnection(device: BluetoothDevice?, status: Int) {
        if (status == 1 && waitingReconnect) {
            waitingReconnect = false
            sendBlock()
        }
    }

    fun onReceiveDeviceData(device: BluetoothDevice?, data: ByteArray?) {
        val callback = upgradeCallback ?: return
        val size = firmware!!.size
        if (data == null || data.size < 3 || data[0] != BLOCK_TAG || data[1] != sequence.toByte() || data[2] != 0.toByte()) {
            upgradeCallback = null
            callback.onError(BaseError("device refused block $sequence"))
            return
        }
        offset = min(offset + BLOCK_SIZE, size)
        sequence++
        callback.onProgress(1, offset * 100f / size)
        sendBlock()
    }

    fun release() {
        upgradeCallback = null
        waitingReconnect = false
    }

    private fun sendBlock() {
        val callback = upgradeCallback ?: return
        val image = firmware!!
        if (offset >= image.size) {
            upgradeCallback = null
            callback.onStopOTA()
            return
        }
        if (!reconnectAsked && offset >= image.size / 2) {
            reconnectAsked = true
            waitingReconnect = true
            callback.onNeedReconnect(getConnectedDevice()?.address)
            return
        }
        val block = byteArrayOf(BLOCK_TAG, sequence.toByte()) + image.copyOfRange(offset, min(offset + BLOCK_SIZE, image.size))
        sendDataToDevice(getConnectedDevice(), block)
    }

    companion object {
        const val BLOCK_TAG: Byte = 0x4A
        const val BLOCK_SIZE = 128
    }
}
