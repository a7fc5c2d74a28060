package com.talsarex.ble.mesh.base.entity

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * One mesh scheduler entry, as a Scheduler Action Set of the Mesh Model specification carries it.
 */
class Scheduler(
    val index: Int,
    val year: Int,
    val month: Int,
    val day: Int,
    val hour: Int,
    val minute: Int,
    val second: Int,
    val dayOfWeek: Int,
    val action: Int,
    val transitionTime: Int,
    val sceneNumber: Int
) {
    /**
     * Index (4 bits), then the 76-bit register entry, packed from the lowest bit, little-endian:
     * year 7, month 12, day 5, hour 5, minute 6, second 6, day of week 7, action 4,
     * transition time 8, scene number 16.
     */
    fun toBytes(): ByteArray {
        var bits = 0L
        var shift = 0
        listOf(
            index to 4, year to 7, month to 12, day to 5, hour to 5, minute to 6, second to 6,
            dayOfWeek to 7, action to 4, transitionTime to 8
        ).forEach { (value, width) ->
            bits = bits or ((value.toLong() and ((1L shl width) - 1)) shl shift)
            shift += width
        }
        return ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(bits)
            .putShort(sceneNumber.toShort())
            .array()
    }
}
