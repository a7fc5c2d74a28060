package com.talsarex.ble.protocol.maiyuan

object LightConstant {
    /** Starts every OTA packet and every reply; the complements of its bytes add up to 0. */
    val MY_OTA_HEADER = byteArrayOf(0xFE.toByte(), 0x00)
}
