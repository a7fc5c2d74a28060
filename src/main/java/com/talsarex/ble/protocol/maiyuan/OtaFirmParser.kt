/*
 * Splits a firmware image into numbered packets and frames each one for the direct BLE upgrade;
 * set must run first, since getPacket builds a frame from the stored image, payload size and
 * packet count.
 */
package com.talsarex.ble.protocol.maiyuan

import com.talsarex.ble.utils.MeshLogger

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays

class OtaFirmParser {

    private var progress = 0 //进度
    private var data: ByteArray? = null
    private var packageSize = 0
    private var total = 0
    private var index = -1

    fun getFirmBytes(): ByteArray? { //获取固件流
        return this.data
    }

    fun getTotal() : Int{ //获取固件总包数
        return  total
    }

    fun set(data: ByteArray?, mtuSize: Int) {
        clear()
        this.data = data
        // Seven bytes per packet go to framing, so an MTU of 180 leaves 173 payload bytes; a
        // 1000-byte image then needs 6 packets, since 1000 / 173 is 5 with 135 left over.
        this.packageSize = mtuSize - 7
        val size = this.data!!.size
        total = if (size % packageSize == 0) size / packageSize else size / packageSize + 1
    }

    fun clear() {
        progress = 0
        packageSize = 0
        total = 0
        index = -1
        data = null
    }

    fun getPacket(index: Int): ByteArray? {
        if (data == null) throw NullPointerException()
        val length = data!!.size
        var size: Int = packageSize //当前包的长度
        // Only the last index gets a shorter payload, 135 bytes in that example; an image no
        // larger than one payload is sent whole.
        if (length > size) {
            if (index + 1 == total) size = length - index * size
        } else {
            size = length
        }
        val pduSize = size + 7 //当前抽象pdu的长度
        if (index * packageSize > length) {
            MeshLogger.e("get pdu error")
            return null
        }
        val basePacket = Arrays.copyOfRange(data, index * packageSize, index * packageSize + size)
        // The frame is the header, then a little-endian length of pduSize minus 4, type byte 0x02,
        // the 16-bit index and the payload.
        val buffer = ByteBuffer.allocate(pduSize).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(LightConstant.MY_OTA_HEADER)
        buffer.putShort((pduSize - 4).toShort())
        buffer.put(0x02.toByte())
        buffer.putShort(index.toShort())
        buffer.put(basePacket)
        MeshLogger.e("ota packet ---> index : $index total : $total")
        return buffer.array()
    }
}
