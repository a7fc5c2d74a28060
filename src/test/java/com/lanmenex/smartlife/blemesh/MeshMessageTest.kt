/*
 * Checks the params and opcodes ColorfulLightCommand builds, as MeshService records them, and that
 * a listener keyed by ZDKVendorStatusMessage's class name gets only that opcode's statuses. Each
 * test instance clears the shared record first.
 */
package com.lanmenex.smartlife.blemesh

import android.graphics.Color
import com.talsarex.ble.mesh.MeshService
import com.talsarex.ble.mesh.base.core.message.NotificationMessage
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.ZDKVendorStatusMessage
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.other.ColorfulLightCommand
import com.talsarex.ble.mesh.base.foundation.event.StatusNotificationEvent
import com.talsarex.ble.mesh.base.util.Arrays.bytesToHexString
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeshMessageTest {
    private val sent = MeshService.getInstance().sentMessages.apply { clear() }

    @Test
    fun colourfulSceneReachesTheMesh() {
        val scene = ColorfulLightCommand.setScene("0000", 1, 2, 3, 4, 5, 300, mutableListOf(Color.RED), desAddress = 2)
        BleMeshModelController.instance.sendMessage(scene)
        val message = sent.single()
        assertEquals(2, message.destinationAddress)
        assertEquals(0xC21102, message.opcode)
        // pid, type 0, id 1, scene id..direct, light length 300, 1 colour: hue 0, 100 %, 50 %
        assertEquals("0000" + "0001" + "0102030405" + "2C01" + "01" + "00006432", bytesToHexString(message.params))
    }

    @Test
    fun zdkParamsAndOpcodes() {
        val ack = ColorfulLightCommand.onOff("1A2B", 1, 5, isAck = true)
        // isAck true gives 0xC11102; without it, as for commonCmd below, the opcode is 0xC21102.
        assertEquals(0xC11102, ack.opcode)
        // The pid's bytes come first, then 0000 and the on value 01.
        assertEquals("1A2B000001", bytesToHexString(ack.params))
        val custom = ColorfulLightCommand.commonCmd("00FF", 5, false, byteArrayOf(9, 8), 0x0B)
        assertEquals(0xC21102, custom.opcode)
        // The command code 0x0B follows the pid as 000B, then the data bytes unchanged.
        assertEquals("00FF000B0908", bytesToHexString(custom.params))
    }

    @Test
    fun onlyZdkStatusesAreDispatched() {
        val got = mutableListOf<NotificationMessage>()
        BleMeshManager.instance.addEventListener(ZDKVendorStatusMessage::class.java.name) {
            got += (it as StatusNotificationEvent).notificationMessage
        }
        // Opcode 0x8204 is not the vendor status opcode, so this notification never reaches the
        // listener.
        MeshService.getInstance().onNodeNotification(2, 0x8204, byteArrayOf(1))
        MeshService.getInstance().onNodeNotification(2, ZDKVendorStatusMessage.OPCODE, byteArrayOf(0, 0, 0, 0, 1))
        assertEquals(listOf(ZDKVendorStatusMessage.OPCODE), got.map { it.opcode })
    }
}
