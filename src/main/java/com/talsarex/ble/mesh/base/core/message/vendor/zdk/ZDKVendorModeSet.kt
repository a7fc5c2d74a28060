package com.talsarex.ble.mesh.base.core.message.vendor.zdk

import com.talsarex.ble.mesh.base.core.message.MeshMessage
import java.nio.ByteBuffer

/**
 * The ZDK lamps' vendor message. Params: pid (2 bytes, its hex digits in order), cmdType, cmdId,
 * payload.
 */
class ZDKVendorModeSet private constructor(scene: CommonVendorScene) : MeshMessage() {
    init {
        opcode = vendorOpcode(if (scene.isAck) OPCODE_SET else OPCODE_SET_UNACK)
        params = ByteBuffer.allocate(4 + scene.payload.size)
            .putShort(scene.pid.toInt(16).toShort())
            .put(scene.cmdType)
            .put(scene.cmdId)
            .put(scene.payload)
            .array()
        destinationAddress = scene.desAddress
    }

    companion object {
        const val COMPANY_ID = 0x0211
        const val OPCODE_SET = 0xC1
        const val OPCODE_SET_UNACK = 0xC2
        const val OPCODE_STATUS = 0xC3

        /** The 3-byte vendor opcode: the opcode byte, then the company id little-endian. */
        @JvmStatic
        fun vendorOpcode(op: Int) = (op shl 16) or ((COMPANY_ID and 0xff) shl 8) or (COMPANY_ID shr 8)

        @JvmStatic
        fun createInstance(scene: CommonVendorScene): MeshMessage = ZDKVendorModeSet(scene)
    }
}
