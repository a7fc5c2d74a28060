/*
 * Checks multiDevControl's batching, syncGroup's lookup and bytes, and Scheduler packing through
 * the messages MeshService records. JUnit builds one instance per test and each clears that shared
 * list, so a test sees only its own messages.
 */
package com.lanmenex.smartlife.blemesh

import android.os.Looper
import com.lanmenex.smartlife.blemesh.model.MeshInfo
import com.lanmenex.smartlife.blemesh.model.NodeInfo
import com.lanmenex.smartlife.data.database.entity.DeviceDetail
import com.talsarex.ble.mesh.MeshService
import com.talsarex.ble.mesh.base.entity.DeviceParam
import com.talsarex.ble.mesh.base.entity.Scheduler
import com.talsarex.ble.mesh.base.util.Arrays.bytesToHexString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GroupSyncTest {
    private val sent = MeshService.getInstance().sentMessages.apply { clear() }

    @Test
    fun multiDevControlSendsBatchesOfEightInOrder() {
        BleMeshZdkVendor.instance.multiDevControl(List(19) { DeviceParam(it + 1, 1, 50, 50) })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Byte 4 of each message is its device count and byte 5 the first address: 19 devices go
        // as 8, 8, 3 from addresses 1, 9 and 17.
        assertEquals(listOf(8, 8, 3), sent.map { it.params[4].toInt() })
        assertEquals(listOf(1, 9, 17), sent.map { it.params[5].toInt() })
        // Four leading bytes, the count, then one 5-byte entry per device: 20 bytes for three
        // devices.
        assertEquals(4 + 1 + 3 * 5, sent.last().params.size)
    }

    @Test
    fun syncGroupFindsTheNodeByDeviceId() {
        BleMeshManager.instance.meshInfo = MeshInfo().apply {
            nodes.add(NodeInfo().apply { meshAddress = 7; macAddress = "AA:00:00:00:00:20"; meshType = "0000" })
        }
        BleMeshZdkVendor.instance.syncGroup(DeviceDetail("AA:00:00:00:00:21"), listOf(0xC000))
        assertTrue(sent.isEmpty())
        BleMeshZdkVendor.instance.syncGroup(DeviceDetail("AA:00:00:00:00:20"), listOf(0xC000, 0xC001))
        assertEquals(7, sent.single().destinationAddress)
        // pid 0000 and 820001, then each group little-endian: 0xC000 as 00C0, 0xC001 as 01C0.
        assertEquals("0000820001" + "00C001C0", bytesToHexString(sent.single().params))
    }

    @Test
    fun schedulerPacksAsTheSpecification() {
        // index 1, 2024, January, 15th, 08:30:00, every day, turn on, no transition, no scene:
        // 1 | 24 << 4 | 1 << 11 | 15 << 23 | 8 << 28 | 30 << 33 | 0x7F << 45 | 1 << 52
        val entry = Scheduler(1, 24, 1, 15, 8, 30, 0, 0x7F, 1, 0, 0)
        // 1 | 24 << 4 is 0x181 and 1 << 11 is 0x800, so the first two bytes are 81 09.
        assertEquals("810980873CE01F000000", bytesToHexString(entry.toBytes()))
    }
}
