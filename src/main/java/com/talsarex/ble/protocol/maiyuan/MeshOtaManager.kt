/*
 * Runs a firmware upgrade through the mesh service's GATT OTA rather than through direct writes.
 * startOTA registers this object as the service's OTA callback, keeps the firmware in the
 * inherited mFirmware and starts the upgrade with a filter built from the address. The service
 * then reports progress through otaMeshProgress and the outcome through otaResult. A successful
 * result forces a reconnect to the upgraded device.
 */
package com.talsarex.ble.protocol.maiyuan

import android.content.Context

import com.talsarex.ble.gatt.manager.BleMultipleManager
import com.talsarex.ble.mesh.MeshService
import com.talsarex.ble.mesh.OtaCallBack
import com.talsarex.ble.mesh.base.entity.ConnectionFilter
import com.talsarex.ble.mesh.base.foundation.Event
import com.talsarex.ble.mesh.base.foundation.EventBus
import com.talsarex.ble.mesh.base.foundation.EventListener
import com.talsarex.ble.mesh.base.foundation.parameter.GattOtaParameters
import com.talsarex.ble.utils.MeshLogger

class MeshOtaManager : BaseOTA(), OtaCallBack {
    private var mAddress: String? = null

    private val mEventBus: EventBus<String>
            by lazy { EventBus<String>() }

    /**
     * Returns silently for single-device requests; the address is stored before the null check, so
     * a later reconnect can find the device.
     */
    override fun startOTA(adr: String, isSingleBle: Boolean, mContext: Context, firmBytes: ByteArray?) {
        if (isSingleBle) return
        mAddress = adr
        if (firmBytes == null) {
            MeshLogger.e("fileStream is null")
            otaComplete(false)
            return
        }
        MeshService.getInstance().setOtaCallBack(this)
        readFirmware(firmBytes)
        val filter = ConnectionFilter(1, adr)
        val parameters = GattOtaParameters(filter, firmBytes)
        MeshService.getInstance().startGattOta(parameters)
    }

    fun init() {}

    /**
     * Asks the mesh service to stop the GATT upgrade, while exitOTA sends nothing at all.
     */
    override fun stopOTA() {
        MeshService.getInstance().stopGattOta()
    }
    override fun exitOTA() {}//无效果


    /**
     * 读取升级文件
     */
    private fun readFirmware(stream: ByteArray) {
        // Keeps the stream in mFirmware and logs its length; any exception clears mFirmware again.
        try {
            mFirmware = stream
            MeshLogger.e("固件流长度：" + mFirmware!!.size)
            if (mFirmware!!.size > 4) {
                val firmwareVersion = ByteArray(2)
                val newFirmwareVersion = ByteArray(2)
                System.arraycopy(mFirmware, 2, firmwareVersion, 0, 2)
                System.arraycopy(mFirmware, 4, newFirmwareVersion, 0, 2)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            mFirmware = null
        }
    }

    override fun otaResult(isSuccess: Boolean) {
        otaComplete(isSuccess)
        if (isSuccess){
            connect()
        }
    }

    override fun otaMeshProgress(type: Int, progress: Int) {
        // The service's type is dropped and progress is always reported as type 1, the same type
        // the direct BLE path uses.
        otaProgress(1,progress)
    }

    private fun connect(){
        // Reconnects the upgraded device, as MYJLOtaManager.connectWithMac does.
        BleMultipleManager.getInstance().getConnectedProductByMacDeviceId(mAddress ?: return)?.apply {
            retryTimes = "3"
            BleMultipleManager.getInstance().forcedConnectDevice(this, true)
        }
    }

    private val  otaListener  = object : EventListener<String> {
        // Event types are compared as plain strings; a failure only reports the result, a success
        // also reconnects, and progress events are ignored.
        override fun performed(event: Event<String>) {
            when (event.type) {
                "com.telink.sig.mesh.OTA_PROGRESS" -> { //进度提示
                }
                "com.telink.sig.mesh.OTA_FAIL" -> { //ota失败
                    otaComplete(false)
                }
                "com.telink.sig.mesh.OTA_SUCCESS" ->{ //ota成功
                    otaComplete(true)
                    connect()
                }
            }
        }
    }

}
