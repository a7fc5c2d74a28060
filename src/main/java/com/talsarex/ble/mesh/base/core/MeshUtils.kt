package com.talsarex.ble.mesh.base.core

import java.nio.ByteOrder

object MeshUtils {

    /** length bytes from offset, read as an unsigned number in the given order. */
    fun bytes2Integer(bytes: ByteArray, offset: Int, length: Int, order: ByteOrder): Int {
        var value = 0
        for (i in 0 until length) {
            val b = bytes[if (order == ByteOrder.LITTLE_ENDIAN) offset + length - 1 - i else offset + i]
            value = (value shl 8) or (b.toInt() and 0xff)
        }
        return value
    }
}
