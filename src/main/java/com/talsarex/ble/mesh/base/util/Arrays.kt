/*
 * Hex without separators, uppercase, two digits per byte: 0x0A, 0xFF give 0AFF.
 */
package com.talsarex.ble.mesh.base.util

object Arrays {

    fun bytesToHexString(bytes: ByteArray?): String =
        bytes?.joinToString("") { "%02X".format(it) } ?: ""
}
