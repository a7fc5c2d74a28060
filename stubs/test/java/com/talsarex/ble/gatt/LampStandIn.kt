// Stand-in for a ZDK lamp's GATT side, for the tests and the example: it plays the device at mac
// through Robolectric's Bluetooth shadows, answers the single-device OTA (start, each packet by its
// index, end), the JieLi OTA blocks and the mesh OTA packets, and keeps the image that it received.
package com.talsarex.ble.gatt

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.os.Handler
import android.os.Looper
import com.jieli.jl_bt_ota.BaseOtaManager
import com.talsarex.ble.gatt.manager.BleMultipleManager
import com.talsarex.ble.mesh.MeshService
import com.talsarex.ble.mode.ProductDevice
import com.talsarex.ble.protocol.maiyuan.LightConstant
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import java.io.ByteArrayOutputStream

class LampStandIn(val mac: String) {
    val image = ByteArrayOutputStream()
    /** The status of its OTA replies; 0 accepts. */
    var status: Byte = 0
    private val main = Handler(Looper.getMainLooper())
    private val notifyChar = BluetoothGattCharacteristic(
        BleManager.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
    private val service = BluetoothGattService(BleManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(BleManager.WRITE_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        addCharacteristic(notifyChar)
    }

    /** Switches the adapter on, plays the lamp at mac, and connects it as the app does. */
    fun connect(): ProductDevice {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter.getRemoteDevice(mac)).setGattConnectionInterceptor { gatt ->
            val shadowGatt = Shadow.extract<ShadowBluetoothGatt>(gatt)
            shadowGatt.addDiscoverableService(service)
            shadowGatt.allowCharacteristicNotification(notifyChar)
            shadowGatt.setGattCallback(Relay(shadowGatt.gattCallback))
            main.post { shadowGatt.notifyConnection(mac) }
        }
        val product = ProductDevice().apply { macAddress = mac; deviceId = mac }
        BleMultipleManager.getInstance().forcedConnectDevice(product, true)
        shadowOf(Looper.getMainLooper()).idle()
        return product
    }

    private fun respond(data: ByteArray): ByteArray? = when (data[0]) {
        LightConstant.MY_OTA_HEADER[0] -> {
            val reply = when (data[4].toInt()) {
                1 -> byteArrayOf(1, status).also { image.reset() }
                2 -> byteArrayOf(2, data[5], data[6], status).also { image.write(data, 7, data.size - 7) }
                3 -> byteArrayOf(3, status)
                else -> null
            }
            reply?.let { LightConstant.MY_OTA_HEADER + byteArrayOf(it.size.toByte(), 0) + it }
        }
        BaseOtaManager.BLOCK_TAG -> {
            if (data[1].toInt() == 0) image.reset()
            image.write(data, 2, data.size - 2)
            byteArrayOf(BaseOtaManager.BLOCK_TAG, data[1], status)
        }
        MeshService.OTA_TAG -> {
            if (data[1].toInt() == 0 && data[2].toInt() == 0) image.reset()
            image.write(data, 3, data.size - 3)
            null
        }
        else -> null
    }

    private inner class Relay(val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, s: Int, n: Int) {
            main.post { app.onConnectionStateChange(g, s, n) }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, s: Int) {
            main.post { app.onServicesDiscovered(g, s) }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, s: Int) {
            main.post { app.onMtuChanged(g, mtu, s) }
        }

        @Deprecated("the shadow calls this one")
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, s: Int) {
            val reply = respond(c.value.copyOf()) ?: return
            main.post { app.onCharacteristicChanged(g, notifyChar, reply) }
        }
    }
}
