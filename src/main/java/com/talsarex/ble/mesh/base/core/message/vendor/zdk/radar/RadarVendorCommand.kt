/*
 * Builds ZDK vendor messages for radar lamps. Each setter packs its values into a payload, and
 * build() frames it with radarCmdType and the setter's cmdId through ZDKVendorModeSet. The cmdIds
 * are the ones RadarParam.parserParams reads back from status messages. isAck chooses the
 * acknowledged or unacknowledged opcode.
 */
package com.talsarex.ble.mesh.base.core.message.vendor.zdk.radar

import com.talsarex.ble.mesh.base.core.message.MeshMessage
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.CommonVendorScene
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.ZDKVendorModeSet
import java.io.ByteArrayOutputStream

/**
 * @description: 雷达灯. A byte a value; times and temperatures take two little-endian bytes.
 */
object RadarVendorCommand {
    const val radarCmdType: Byte = 0x01
    /** Sent by the lamp only: its brightness and colour temperature. */
    const val stateCmdId: Byte = 0x00
    const val allSettingCmdId: Byte = 0x01
    const val modeCmdId: Byte = 0x02
    const val inductionOnOffCmdId: Byte = 0x03
    const val inductionTempCmdId: Byte = 0x04
    const val lightBrightCmdId: Byte = 0x05
    const val strengthLevelCmdId: Byte = 0x06
    const val lightLevelCmdId: Byte = 0x07
    const val lightModelAndTimeCmdId: Byte = 0x08
    const val lightModelCmdId: Byte = 0x09
    const val smallLightLevelCmdId: Byte = 0x0A
    const val lightOnOffCmdId: Byte = 0x0B

    /**
     * The map's values in its order; a key ending in Time or Temp takes two bytes.
     */
    fun setRadarAllSetting(pid: String, address: Int, map: Map<String, Any>, isAck: Boolean): MeshMessage {
        // The map's iteration order is the byte order, so the map must iterate in the order the
        // lamp expects the fields.
        val buffer = ByteArrayOutputStream()
        map.forEach { (key, value) ->
            val v = value as Int
            // A value that is not an Int throws ClassCastException. write() keeps only the low 8
            // bits.
            buffer.write(v)
            // The key's suffix decides the width. "lightTime" 300 gives 2C 01, while
            // "smallLightLevel" 5 gives just 05.
            if (key.endsWith("Time") || key.endsWith("Temp")) buffer.write(v shr 8)
        }
        return build(pid, address, allSettingCmdId, buffer.toByteArray(), isAck)
    }

    fun setRadarMode(pid: String, address: Int, mode: Int, isAck: Boolean) =
        build(pid, address, modeCmdId, byteArrayOf(mode.toByte()), isAck)

    fun setRadarInductionOnOff(pid: String, address: Int, onOff: Int, isAck: Boolean) =
        build(pid, address, inductionOnOffCmdId, byteArrayOf(onOff.toByte()), isAck)

    /**
     * Two bytes, low byte first.
     */
    fun setRadarInductionTemp(pid: String, address: Int, temp: Int, isAck: Boolean) =
        build(pid, address, inductionTempCmdId, short(temp), isAck)

    fun setRadarLightBright(pid: String, address: Int, bright: Int, isAck: Boolean) =
        build(pid, address, lightBrightCmdId, byteArrayOf(bright.toByte()), isAck)

    fun setRadarStrengthLevel(pid: String, address: Int, level: Int, isAck: Boolean) =
        build(pid, address, strengthLevelCmdId, byteArrayOf(level.toByte()), isAck)

    fun setRadarLightLevel(pid: String, address: Int, level: Int, isAck: Boolean) =
        build(pid, address, lightLevelCmdId, byteArrayOf(level.toByte()), isAck)

    /** model 0 sets the bright light's time, model 1 the small light's. */
    fun setRadarLightModelAndTime(pid: String, address: Int, model: Int, time: Int, isAck: Boolean) =
        build(pid, address, lightModelAndTimeCmdId, byteArrayOf(model.toByte()) + short(time), isAck)

    fun setRadarLightModel(pid: String, address: Int, model: Int, isAck: Boolean) =
        build(pid, address, lightModelCmdId, byteArrayOf(model.toByte()), isAck)

    fun setRadarSmallLightLevel(pid: String, address: Int, level: Int, isAck: Boolean) =
        build(pid, address, smallLightLevelCmdId, byteArrayOf(level.toByte()), isAck)

    fun setRadarLightOnOff(pid: String, address: Int, onOff: Int, isAck: Boolean) =
        build(pid, address, lightOnOffCmdId, byteArrayOf(onOff.toByte()), isAck)

    /**
     * Low byte, then high byte; 20000 gives 20 4E.
     */
    private fun short(value: Int) = byteArrayOf(value.toByte(), (value shr 8).toByte())

    /**
     * Shared framing for every setter, differing only in cmdId and payload.
     */
    private fun build(pid: String, address: Int, cmdId: Byte, payload: ByteArray, isAck: Boolean): MeshMessage =
        ZDKVendorModeSet.createInstance(
            CommonVendorScene(
                pid = pid,
                cmdType = radarCmdType,
                cmdId = cmdId,
                payload = payload,
                desAddress = address,
                isAck = isAck
            )
        )
}
