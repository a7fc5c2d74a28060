package com.talsarex.ble.mesh.base.entity

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * One device's part of a multi-device control.
 */
class DeviceParam(val meshAddress: Int, val onOff: Int, val lum: Int, val temp: Int) {

    /** Mesh address (2 bytes, little-endian), on/off, lightness, colour temperature. */
    fun toParamBytes(): ByteArray = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
        .putShort(meshAddress.toShort())
        .put(onOff.toByte())
        .put(lum.toByte())
        .put(temp.toByte())
        .array()
}
