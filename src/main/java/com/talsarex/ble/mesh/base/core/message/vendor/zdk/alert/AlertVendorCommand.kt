/*
 * Builds ZDK vendor messages for alert lamps. Each method packs its payload, then build() wraps it
 * in a CommonVendorScene with alertCmdType and the method's cmdId and frames it through
 * ZDKVendorModeSet. isAck chooses the acknowledged or unacknowledged opcode. pid must be hex,
 * since ZDKVendorModeSet parses it in base 16.
 */
package com.talsarex.ble.mesh.base.core.message.vendor.zdk.alert

import com.talsarex.ble.mesh.base.core.message.MeshMessage
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.CommonVendorScene
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.ZDKVendorModeSet
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * @description: 报警灯
 */
object AlertVendorCommand {
    const val alertCmdType: Byte = 0x02
    /** Sent by the lamp only: its on/off state. */
    const val onOffCmdId: Byte = 0x00
    const val modeCmdId: Byte = 0x01
    const val commonModeCmdId: Byte = 0x02
    const val groupSceneCmdId: Byte = 0x03

    /**
     * Only mode's low byte is sent.
     */
    fun setMode(pid: String, address: Int, mode: Int, isAck: Boolean) =
        build(pid, address, modeCmdId, byteArrayOf(mode.toByte()), isAck)

    /** A byte a mode. */
    fun setCommonModel(pid: String, address: Int, modes: IntArray, isAck: Boolean) =
        build(pid, address, commonModeCmdId, ByteArray(modes.size) { modes[it].toByte() }, isAck)

    /**
     * The groups' count, each group as two little-endian bytes, the rotation switch, the work mode
     * and the time interval (two little-endian bytes).
     */
    fun setGroupScene(
        pid: String,
        groups: List<Int>,
        rotationSwitch: Int,
        workMode: Int,
        timeInterval: Int,
        address: Int,
        isAck: Boolean
    ): MeshMessage {
        // Count byte, 2 bytes per group, switch, mode and a 2-byte interval. Groups [1, 2] with
        // switch 1, mode 0 and interval 30 give 02 01 00 02 00 01 00 1E 00, which is 5 + 4 bytes.
        val buffer = ByteBuffer.allocate(5 + 2 * groups.size).order(ByteOrder.LITTLE_ENDIAN)
        // The count is stored as a single byte, while every group is still written.
        buffer.put(groups.size.toByte())
        groups.forEach { buffer.putShort(it.toShort()) }
        buffer.put(rotationSwitch.toByte())
        buffer.put(workMode.toByte())
        buffer.putShort(timeInterval.toShort())
        return build(pid, address, groupSceneCmdId, buffer.array(), isAck)
    }

    private fun build(pid: String, address: Int, cmdId: Byte, payload: ByteArray, isAck: Boolean): MeshMessage =
        ZDKVendorModeSet.createInstance(
            CommonVendorScene(
                pid = pid,
                cmdType = alertCmdType,
                cmdId = cmdId,
                payload = payload,
                desAddress = address,
                isAck = isAck
            )
        )
}
