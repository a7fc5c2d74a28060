package com.talsarex.ble.protocol.maiyuan

import android.content.Context
import com.talsarex.ble.mesh.OtaCallBack

/**
 * The base of the OTA managers: progress and the result go to the caller's otaCallBack.
 */
abstract class BaseOTA {
    protected var mFirmware: ByteArray? = null
    var otaCallBack: OtaCallBack? = null

    abstract fun startOTA(adr: String, isSingleBle: Boolean, mContext: Context, firmBytes: ByteArray?)

    abstract fun stopOTA()

    abstract fun exitOTA()

    protected fun otaComplete(isSuccess: Boolean) {
        otaCallBack?.otaResult(isSuccess)
    }

    protected fun otaProgress(type: Int, progress: Int) {
        otaCallBack?.otaMeshProgress(type, progress)
    }
}
