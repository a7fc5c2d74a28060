package com.talsarex.ble.protocol.maiyuan

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The OTA commands, framed as OtaFirmParser frames a packet: header, length (size - 4),
 * opcode, payload.
 */
class LightPdu {

    /** Opcode 0x01 with the image's size. */
    fun startOTA(firmware: ByteArray): ByteArray =
        pdu(0x01, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(firmware.size).array())

    fun endOTA(): ByteArray = pdu(0x03, ByteArray(0))

    fun exitOTA(): ByteArray = pdu(0x04, ByteArray(0))

    private fun pdu(opcode: Int, payload: ByteArray): ByteArray {
        val size = 5 + payload.size
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
            .put(LightConstant.MY_OTA_HEADER)
            .putShort((size - 4).toShort())
            .put(opcode.toByte())
            .put(payload)
            .array()
    }
}
