/*
 * Turns app values into SIG model set messages and hands them to MeshService. Each send method
 * picks an opcode and an address, converts lum or temp to the 16-bit mesh scale, and packs the
 * fields with params(), which appends the shared transaction id. Every message goes out through
 * sendMessage, which BleOrderWorker also calls for messages built elsewhere.
 */
package com.lanmenex.smartlife.blemesh

import com.lanmenex.smartlife.blemesh.model.NodeInfo
import com.talsarex.ble.mesh.MeshService
import com.talsarex.ble.mesh.base.core.message.MeshMessage
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Sends the SIG model messages (Mesh Model specification) and the vendor messages to the mesh.
 * lum and temp are the app's 0-100 values.
 */
class BleMeshModelController private constructor() {
    /**
     * Transaction id shared by every message this instance builds, incremented once per message.
     * Only its low byte is sent, so it cycles through 0..255.
     */
    private var tid = 0

    companion object {
        const val GENERIC_ON_OFF_SET = 0x8202
        const val LIGHT_LIGHTNESS_SET = 0x824C
        const val LIGHT_LIGHTNESS_SET_UNACK = 0x824D
        const val LIGHT_CTL_SET = 0x825E
        const val LIGHT_CTL_TEMPERATURE_SET = 0x8264
        const val LIGHT_CTL_TEMPERATURE_SET_UNACK = 0x8265
        /**
         * Ends of the CTL temperature scale, 800 and 20000, which temperature() maps the app
         * values 0 and 100 to.
         */
        private const val TEMPERATURE_MIN = 0x0320
        private const val TEMPERATURE_MAX = 0x4E20

        val instance: BleMeshModelController
            get() = BleMeshModelControllerHolder.instance
    }
    private object BleMeshModelControllerHolder {
        val instance = BleMeshModelController()
    }

    /**
     * Fills MeshMessage's protected fields directly, because MeshMessage has no setters for them;
     * immediate is the only field with a setter.
     */
    private class SigMessage(address: Int, opcode: Int, params: ByteArray) : MeshMessage() {
        init {
            this.destinationAddress = address
            this.opcode = opcode
            this.params = params
        }
    }

    fun sendMessage(message: MeshMessage) {
        MeshService.getInstance().sendMeshMessage(message)
    }

    fun sendOnOffSetMessage(address: Int, onOff: Int) {
        // Two bytes: onOff's low byte, then the transaction id.
        send(address, GENERIC_ON_OFF_SET, params(1, onOff))
    }

    fun sendLumEle(node: NodeInfo, lum: Int) {
        send(node.meshAddress, LIGHT_LIGHTNESS_SET, params(2, lightness(lum)))
    }

    fun sendGroupLightnessSetMessage(node: NodeInfo, lum: Int) {
        send(node.meshAddress, LIGHT_LIGHTNESS_SET_UNACK, params(2, lightness(lum)))
    }

    /** To the node's second element, which holds its CTL Temperature server. */
    fun sendColorTempEle(node: NodeInfo, temp: Int) {
        // Five bytes: the temperature, a delta UV of 0, then the transaction id.
        send(node.meshAddress + 1, LIGHT_CTL_TEMPERATURE_SET, params(2, temperature(temp), 2, 0))
    }

    fun sendGroupTempSetMessage(node: NodeInfo, temp: Int) {
        // Same five bytes as sendColorTempEle, but unacknowledged and sent to meshAddress itself
        // rather than the next element.
        send(node.meshAddress, LIGHT_CTL_TEMPERATURE_SET_UNACK, params(2, temperature(temp), 2, 0))
    }

    fun sendLumAndTemp(node: NodeInfo, lum: Int, temp: Int) {
        // Seven bytes: lightness, temperature, delta UV 0 and the transaction id. For example, lum
        // 100 and temp 0 give FF FF 20 03 00 00, followed by the id.
        send(node.meshAddress, LIGHT_CTL_SET, params(2, lightness(lum), 2, temperature(temp), 2, 0))
    }

    /**
     * Scales 0..100 to 0..65535 with integer division. Lum 50 gives 3276750 / 100 = 32767, and lum
     * 100 gives 65535.
     */
    private fun lightness(lum: Int) = lum * 0xFFFF / 100

    /**
     * Linear from 800 to 20000. Temp 50 gives 800 + 50 * 19200 / 100 = 10400.
     */
    private fun temperature(temp: Int) = TEMPERATURE_MIN + temp * (TEMPERATURE_MAX - TEMPERATURE_MIN) / 100

    /** Pairs of (width in bytes, value), little-endian, then the transaction id. */
    private fun params(vararg fields: Int): ByteArray {
        // Size is the sum of the widths at the even indices plus one byte for the transaction id.
        // sendLumAndTemp's three widths of 2 give 7.
        val buffer = ByteBuffer.allocate(fields.filterIndexed { i, _ -> i % 2 == 0 }.sum() + 1)
            .order(ByteOrder.LITTLE_ENDIAN)
        for (i in fields.indices step 2) {
            // Width 1 writes one byte and any other width writes a short, so widths must be 1 or 2
            // for the writes to match the allocated size.
            if (fields[i] == 1) buffer.put(fields[i + 1].toByte()) else buffer.putShort(fields[i + 1].toShort())
        }
        // Post-increment: this message carries the current id, and the next message gets id + 1.
        buffer.put((tid++).toByte())
        return buffer.array()
    }

    private fun send(address: Int, opcode: Int, params: ByteArray) {
        sendMessage(SigMessage(address, opcode, params))
    }
}
