/*
 * Runs a firmware upgrade over one directly connected BLE device by sending framed packets one at
 * a time and waiting for the device to acknowledge each. startOTA looks up the connected product,
 * splits the firmware with OtaFirmParser, registers a GATT listener, sends the start frame and
 * arms a four-minute timer. Each notification goes through parseOtaData. It answers the start
 * reply with packet 0, each packet reply with the next packet, and the reply to the last packet
 * with the end frame. Success, failure, disconnect and timeout all end in cancelTimer or timeout,
 * which stop the timer and remove the listener.
 */
package com.talsarex.ble.protocol.maiyuan

import android.bluetooth.BluetoothDevice
import android.content.Context

import com.talsarex.ble.gatt.BleGattListener
import com.talsarex.ble.gatt.manager.BleMultipleManager
import com.talsarex.ble.mesh.base.core.MeshUtils
import com.talsarex.ble.mesh.base.util.Arrays
import com.talsarex.ble.mode.ProductDevice
import com.talsarex.ble.utils.MeshLogger

import java.nio.ByteOrder
import java.util.Timer
import java.util.TimerTask

/**
 * OTA over a direct BLE connection to a single device
 */
class MYOtaManager : BaseOTA() {
    /**
     * Connected product looked up in startOTA; every write, and the listener's MAC and device-id
     * checks, go through it.
     */
    private var product: ProductDevice? = null
    private var timer: Timer? = null
    private val  otaFirmParser = OtaFirmParser()


    /**
     * Returns silently when isSingleBle is false; a null firmware, or a product that is missing or
     * not connected, reports failure at once.
     */
    override fun startOTA(adr: String, isSingleBle: Boolean, mContext: Context, firmBytes: ByteArray?) {
        if (!isSingleBle) return
        if (firmBytes == null) {
            MeshLogger.e("fileStream is null")
            otaComplete(false)
            return
        }
        product = BleMultipleManager.getInstance()
                .getConnectedProductByMacDeviceId(adr)
        if (product == null || product != null && product!!.bleManager != null && !product!!.bleManager.isConnected) { //非直接ota单灯 或未连接成功
            MeshLogger.e("ble  is not connect")
            otaComplete(false)
            return
        }
        if (product != null && product!!.bleManager != null) {
            // 180 is passed as the MTU, so each packet carries 173 firmware bytes; this must run
            // before initBleListener, which reads the firmware back from the parser to build the
            // start frame.
            otaFirmParser.set(firmBytes, 180)
        }
        initBleListener()
        // The timer covers the whole run and is not reset by progress, so an upgrade still going
        // after four minutes fails.
        startTimer()
    }

    /**
     * Only stops the timer and removes the listener; nothing is sent to the device, unlike
     * exitOTA, which sends the exit frame but leaves the timer running.
     */
    override fun stopOTA() {
        cancelTimer()
    }

    /**
     * 退出ota
     */
    override fun exitOTA() {
        sendData(LightPdu().exitOTA())
    }


    private fun initBleListener() { //连接成功，设置监听
        product?.let {
            product!!.macAddress?.let {
                BleMultipleManager.getInstance()
                        .addSingleGattListener(product!!.macAddress, object : BleGattListener {
                            override fun onDeviceReady(device: ProductDevice?) {}
                            override fun writeCallBack(product: ProductDevice?, isSuccess: Boolean) {}
                            override fun onDeviceDisconnected(device: BluetoothDevice?, isActive: Boolean) { //断开
                                // A disconnect of this device fails the run and releases the timer
                                // and this listener.
                                if (product?.macAddress.equals(device?.address, true)) {
                                    otaComplete(false)
                                    cancelTimer()
                                }
                            }

                            override fun notifyBleData(device: ProductDevice?, data: ByteArray?) { //收到数据
                                // Replies are matched by device id ignoring case, while
                                // disconnects are matched by MAC address.
                                if (product?.deviceId.equals(device?.deviceId, true)) {
                                    parseOtaData(data)
                                }
                            }

                            override fun onDeviceFailedToConnect(device: BluetoothDevice?, reason: Int, event: Int) {}

                            override fun deviceConnectTimeout(device: BluetoothDevice?) {}
                        })
                val firmBytes = otaFirmParser.getFirmBytes()
                if (firmBytes != null) {
                    sendData(LightPdu().startOTA(firmBytes))
                }
            }
        }
    }


    /**
     * 处理ota
     */
    private fun parseOtaData(data: ByteArray?) {
        if (data == null) return
        var checkSumResult = false
        if (data.size >= 5) {
            // Adding two bytes gives an Int; the check passes when the complements of bytes 0 and
            // 1, read as signed bytes, sum to zero, for example 0x01 and 0xFD give -2 + 2.
            val complementSum = (0xff xor data[0].toInt()).toByte() + (0xff xor data[1].toInt()).toByte()
            checkSumResult = complementSum == 0x00
        }
        if (!checkSumResult) return
        // Byte 4 is the reply type: 0x01 answers start, 0x02 answers a packet, 0x03 answers end. A
        // zero status byte means accepted; anything else exits OTA, fails the run and releases the
        // timer and listener. A reply shorter than 5 bytes is ignored.
        when (data[4]) {
            0x01.toByte() -> if (data.size >= 6 && data[5] == 0x00.toByte()) {
                sendFirstOTA()
            } else {
                sendData(LightPdu().exitOTA())
                otaComplete(false)
                cancelTimer()
            }
            0x02.toByte() -> if (data.size >= 8 && data[7] == 0x00.toByte()) {
                // Bytes 5 and 6 carry the acknowledged packet index, low byte first, and byte 7
                // carries its status.
                val index = MeshUtils.bytes2Integer(data, 5, 2, ByteOrder.LITTLE_ENDIAN)
                val nextIndex = index + 1
                val total: Float = otaFirmParser.getTotal().toFloat()
                // With 6 packets, the reply for index 5 gives nextIndex 6 and sends the end frame;
                // the device's 0x03 reply then completes the run.
                if (nextIndex == otaFirmParser.getTotal()) {
                    sendData(LightPdu().endOTA())
                } else {
                    // Progress is the share of acknowledged packets, so with total 6 an ack for
                    // index 3 reports 50; this branch never reaches 100, and only the 0x03 reply
                    // reports completion.
                    val p = (index / total * 100).toInt()
                    MeshLogger.e("mProgress: $p")
                    otaProgress(1, p)
                    sendData(otaFirmParser.getPacket(nextIndex))
                }
            } else {
                sendData(LightPdu().exitOTA())
                otaComplete(false)
                cancelTimer()
            }
            0x03.toByte() -> if (data.size >= 6 && data[5] == 0x00.toByte()) {
                otaComplete(true)
                cancelTimer()
            } else {
                sendData(LightPdu().exitOTA())
                otaComplete(false)
                cancelTimer()
            }
            else -> {}
        }
    }



    private fun sendFirstOTA() {
        sendData(otaFirmParser.getPacket(0))
    }


    /**
     * Logs every frame as hex, then writes it; with no product or BLE manager the frame is dropped
     * without error.
     */
    fun sendData(data: ByteArray?) {
        MeshLogger.e("data:" + Arrays.bytesToHexString(data))
        if (product != null && product!!.bleManager != null) {
            product!!.bleManager.writeData(data)
        }
    }

    /**
     * 启动定时器
     */
    private fun startTimer() {
        timer = Timer()
        // TimerTask runs on the Timer's own background thread, so timeout and its otaComplete call
        // arrive off the caller's thread.
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                timeout()
            }
        }, 4 * 60 * 1000L)
    }

    /**
     * 取消定时器
     */
    fun cancelTimer() {
        // Also removes the GATT listener through clear, so no further replies or disconnects are
        // handled after it.
        if (timer != null) {
            timer!!.cancel()
        }
        clear()
    }


    /**
     * 定时器超时；ota失败
     */
    private fun timeout() {
        if (timer != null) {
            timer!!.cancel()
        }
        otaComplete(false)
        clear()
    }

    fun clear() {
        // The listener is keyed by MAC address, so removal is skipped when there is no product or
        // address.
        if (product != null && product!!.macAddress != null) {
            BleMultipleManager.getInstance().removeSingleGattListener(product!!.macAddress)
        }
    }

}
