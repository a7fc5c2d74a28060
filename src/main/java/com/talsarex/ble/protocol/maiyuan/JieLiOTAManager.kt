/*
 * Adapts the JieLi OTA base class to one ProductDevice: setConfigure stores the product and image,
 * and the base class's connected-device and send calls go to that product.
 */
package com.talsarex.ble.protocol.maiyuan

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.jieli.jl_bt_ota.BaseOtaManager
import com.talsarex.ble.mode.ProductDevice

/**
 * The app's JieLi OTA manager: its transport is the product's GATT link.
 */
class JieLiOTAManager(context: Context) : BaseOtaManager(context) {
    private var product: ProductDevice? = null

    fun setConfigure(product: ProductDevice?, firmware: ByteArray) {
        this.product = product
        this.firmware = firmware
    }

    override fun getConnectedDevice(): BluetoothDevice? = product?.bluetoothDevice

    /**
     * Gives false when no product or manager is set, or when the write itself fails.
     */
    override fun sendDataToDevice(device: BluetoothDevice?, data: ByteArray): Boolean =
        product?.bleManager?.writeData(data) == true
}
