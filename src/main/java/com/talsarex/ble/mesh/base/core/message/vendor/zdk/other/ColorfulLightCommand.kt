/*
 * Builds vendor mesh messages for a colourful light. Each public method packs its arguments into a
 * little-endian payload and passes it, with a command id, to buildMessage. buildMessage wraps the
 * payload in a CommonVendorScene with command type 0x00 and hands it to
 * ZDKVendorModeSet.createInstance. Colours are sent as HSL rather than RGB, converted with
 * ColorUtils. The object holds no state, so the methods can be called in any order.
 */
package com.talsarex.ble.mesh.base.core.message.vendor.zdk.other

import androidx.core.graphics.ColorUtils
import com.talsarex.ble.mesh.base.core.message.MeshMessage
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.CommonVendorScene
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.ZDKVendorModeSet
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * @description: 彩灯
 */
object ColorfulLightCommand {
    /**
     * Every message built here carries command type 0x00, so only the command id below tells them
     * apart.
     */
    private const val commonCmdType: Byte = 0x00
    private const val onOffCmdId: Byte = 0x00
    private const val sceneSetCmdId: Byte = 0x01
    private const val musicCmdId: Byte = 0x02
    private const val sportCmdId: Byte = 0x03
    private const val modelCmdId: Byte = 0x04
    private const val paramCmdId: Byte = 0x0A

    /**
     * isOnOff is cut to its low byte, and that single byte is the whole payload.
     */
    fun onOff(pid: String, isOnOff: Int, desAddress: Int, isAck: Boolean = false): MeshMessage {
        val buffer =
            ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(isOnOff.toByte())
        return buildMessage(pid, buffer.array(), desAddress, isAck, commonCmdType, onOffCmdId)
    }


    fun setScene(
        pid: String,
        sceneId: Byte,
        sceneCmd: Byte,
        sceneName: Byte,
        sceneSpeed: Byte,
        sceneDirect: Byte,
        sceneLightLength: Int,
        sceneColors: MutableList<Int> = mutableListOf(),
        desAddress: Int,
        isAck: Boolean = false
    ): MeshMessage {
        // The header takes 8 bytes (sceneLightLength as a little-endian short after sceneDirect)
        // and each colour takes 4. For example, 3 colours give a 20-byte payload.
        val buffer =
            ByteBuffer.allocate(8 + 4 * sceneColors.size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(sceneId)
        buffer.put(sceneCmd)
        buffer.put(sceneName)
        buffer.put(sceneSpeed)
        buffer.put(sceneDirect)
        // sceneLightLength is cut to 16 bits, so only values up to 0xFFFF survive unchanged.
        buffer.putShort(sceneLightLength.toShort())
        // The colour count takes one byte and sits just before the colour entries, so it is sent
        // modulo 256.
        buffer.put(sceneColors.size.toByte())
        for (color in sceneColors) {
            // 转换为HSL：色相占两字节，饱和度和亮度按百分比各占一字节
            val hslData = FloatArray(3)
            // colorToHSL gives hue in degrees (0 to 360) and saturation and lightness in 0 to 1.
            // For example, opaque pure red gives H=0, S=1 and L=0.5, which is written as the bytes
            // 00 00 64 32.
            ColorUtils.colorToHSL(color, hslData)
            // Hue is truncated to whole degrees before it is written as a two-byte little-endian
            // short.
            buffer.putShort(hslData[0].toInt().toShort())
            buffer.put((hslData[1] * 100).toInt().toByte())
            buffer.put((hslData[2] * 100).toInt().toByte())
        }
        return buildMessage(pid, buffer.array(), desAddress, isAck, commonCmdType, sceneSetCmdId)
    }

    fun setMusic(
        pid: String,
        musicMode: Byte,
        musicValue: Byte,
        desAddress: Int,
        isAck: Boolean = false
    ): MeshMessage {
        val buffer =
            ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(musicMode)
        buffer.put(musicValue)
        return buildMessage(pid, buffer.array(), desAddress, isAck, commonCmdType, musicCmdId)
    }

    fun setSport(
        pid: String,
        sportMode: Byte,
        sportValue: Short,
        sportColorValue: Int,
        desAddress: Int,
        isAck: Boolean = false
    ): MeshMessage {
        // The seven bytes are sportMode (1), sportValue as a little-endian short (2) and one
        // colour in the same 4-byte HSL layout that setScene uses.
        val buffer =
            ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(sportMode)
        buffer.putShort(sportValue)
        val hslData = FloatArray(3)
        ColorUtils.colorToHSL(sportColorValue, hslData)
        buffer.putShort(hslData[0].toInt().toShort())
        buffer.put((hslData[1] * 100).toInt().toByte())
        buffer.put((hslData[2] * 100).toInt().toByte())
        return buildMessage(pid, buffer.array(), desAddress, isAck, commonCmdType, sportCmdId)
    }

    /**
     * The single mode byte is sent under command id 0x04.
     */
    fun setModeSelect(
        pid: String,
        sportMode: Byte,
        desAddress: Int,
        isAck: Boolean = false
    ): MeshMessage {
        val buffer =
            ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(sportMode)
        return buildMessage(pid, buffer.array(), desAddress, isAck, commonCmdType, modelCmdId)
    }

    fun setParam(
        pid: String,
        paramMode: Byte,
        paramValue: Byte,
        desAddress: Int,
        isAck: Boolean = false
    ): MeshMessage {
        val buffer =
            ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(paramMode)
        buffer.put(paramValue)
        return buildMessage(pid, buffer.array(), desAddress, isAck, commonCmdType, paramCmdId)
    }

    /**
     * Sends the caller's payload unchanged under any command id, still with command type 0x00.
     */
    fun commonCmd(
        pid: String,
        desAddress: Int,
        isAck: Boolean = false,
        payload: ByteArray,
        cmdId: Byte
    ): MeshMessage {
        return buildMessage(pid, payload, desAddress, isAck, commonCmdType, cmdId)
    }

    /**
     * The commonCmdType parameter shadows the constant of the same name, and every caller passes
     * that constant.
     */
    private fun buildMessage(
        pid: String, payload: ByteArray,
        desAddress: Int, isAck: Boolean, commonCmdType: Byte, cmdId: Byte
    ): MeshMessage {
        val command = CommonVendorScene(
            pid = pid,
            cmdType = commonCmdType,
            cmdId = cmdId,
            payload = payload,
            desAddress = desAddress,
            isAck = isAck
        )
        return ZDKVendorModeSet.createInstance(command)
    }
}
