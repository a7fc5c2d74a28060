/*
 * Builds vendor mesh messages that sync group membership, sync a timer or control several devices
 * at once. Each method fills a little-endian buffer and wraps it in a CommonVendorScene with cmdId
 * 0, then passes it to ZDKVendorModeSet.createInstance. The two sync messages share cmdType -126
 * and are told apart by a leading sub-command byte (1 for groups, 2 for timers). Multi-device
 * control uses cmdType -127. No state is kept between calls.
 */
package com.talsarex.ble.mesh.base.core.message.vendor.zdk.other

import com.talsarex.ble.mesh.base.core.message.MeshMessage
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.CommonVendorScene
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.ZDKVendorModeSet
import com.talsarex.ble.mesh.base.entity.DeviceParam
import com.talsarex.ble.mesh.base.entity.Scheduler
import java.nio.ByteBuffer
import java.nio.ByteOrder

object OtherCommand {

    fun syncDevGroup(
        pid: String,
        groups: List<Int>,
        desAddress: Int,
        isAck: Boolean
    ): MeshMessage {
        val subCmdId = 1
        // The payload is one sub-command byte followed by each group address as a two-byte
        // little-endian short. For example, groups [0xC000, 0xC001] give 01 00 C0 01 C0, and
        // values above 0xFFFF are truncated.
        val buffer = ByteBuffer.allocate(1 + 2 * groups.size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(subCmdId.toByte())
        repeat(groups.size) {
            buffer.putShort(groups[it].toShort())
        }

        return ZDKVendorModeSet.createInstance(
            CommonVendorScene(
                cmdId = 0,
                pid = pid,
                desAddress = desAddress,
                isAck = isAck,
                cmdType = -126,
                payload = buffer.array()
            )
        )
    }

    fun syncDevTimer(
        pid: String,
        scheduler: Scheduler,
        desAddress: Int,
        isAck: Boolean
    ): MeshMessage {
        val subCmdId = 2
        // The payload has room for the sub-command byte plus exactly 10 scheduler bytes. If
        // toBytes returns more, put throws BufferOverflowException; if it returns fewer, the
        // remaining bytes stay zero.
        val buffer = ByteBuffer.allocate(1 + 10).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(subCmdId.toByte())
        buffer.put(scheduler.toBytes())

        return ZDKVendorModeSet.createInstance(
            CommonVendorScene(
                cmdId = 0,
                pid = pid,
                desAddress = desAddress,
                isAck = isAck,
                cmdType = -126,
                payload = buffer.array()
            )
        )
    }

    fun multiDevControl(
        pid: String,
        deviceParams: List< DeviceParam>,
        desAddress: Int,
        isAck: Boolean
    ): MeshMessage {
        // The first pass adds up the byte size of every DeviceParam, starting at 1 for the count
        // byte. The second pass writes those bytes, so toParamBytes must return the same length on
        // both calls.
        var length = 1
        repeat(deviceParams.size) {
            length += deviceParams[it].toParamBytes().size
        }
        val buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN)
        // The device count takes one byte, so lists longer than 255 are sent modulo 256.
        buffer.put(deviceParams.size.toByte())
        repeat(deviceParams.size) {
            buffer.put(deviceParams[it].toParamBytes())
        }
        return ZDKVendorModeSet.createInstance(
            CommonVendorScene(
                cmdId = 0,
                pid = pid,
                desAddress = desAddress,
                isAck = isAck,
                cmdType = -127,
                payload = buffer.array()
            )
        )
    }
}
