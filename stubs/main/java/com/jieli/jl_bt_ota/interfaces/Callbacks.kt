// Stand-in for the JieLi OTA library's callbacks (com.jieli.jl_bt_ota), which no registry serves.
package com.jieli.jl_bt_ota.interfaces

import android.bluetooth.BluetoothDevice
import com.jieli.jl_bt_ota.model.base.BaseError

abstract class BtEventCallback {
    /** status 1: the device is connected and certified. */
    open fun onConnection(device: BluetoothDevice?, status: Int) {}
}

interface IUpgradeCallback {
    fun onStartOTA()

    fun onProgress(type: Int, progress: Float)

    fun onStopOTA()

    fun onCancelOTA()

    fun onError(error: BaseError?)

    fun onNeedReconnect(devAddr: String?)
}
