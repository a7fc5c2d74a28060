/*
 * Checks how BleMeshZdkVendor.controlDev turns a data map into messages for radar and alert nodes,
 * what it keeps on the node and in the database, and how statuses update the node. Each instance
 * clears the shared record and builds nodes at addresses 3 and 4.
 */
package com.lanmenex.smartlife.blemesh

import com.lanmenex.smartlife.blemesh.model.NodeInfo
import com.lanmenex.smartlife.blemesh.model.PidConfig
import com.lanmenex.smartlife.data.database.AppDatabase
import com.lanmenex.smartlife.data.database.entity.DeviceDetail
import com.talsarex.ble.mesh.MeshService
import com.talsarex.ble.mesh.base.core.message.MeshMessage
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.ZDKVendorStatusMessage
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.radar.RadarParam
import com.talsarex.ble.mesh.base.util.Arrays.bytesToHexString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ZdkVendorTest {
    private val sent = MeshService.getInstance().sentMessages.apply { clear() }
    private val radar = node(3, PidConfig.MESH_ZDK_RADAR.devPid)
    private val alert = node(4, PidConfig.MESH_ZDK_ALERT.devPid)

    private fun node(address: Int, pid: String) = NodeInfo().apply {
        meshAddress = address
        macAddress = "AA:00:00:00:00:0$address"
        meshType = pid
    }

    /**
     * Returns sent.last(), which throws when the control recorded no message.
     */
    private fun control(node: NodeInfo, vararg data: Pair<String, Any>, isGroup: Boolean = false): MeshMessage {
        BleMeshZdkVendor.instance.controlDev(DeviceDetail(node.macAddress, node.meshType), node, isGroup, mapOf("data" to mapOf(*data)))
        return sent.last()
    }

    @Test
    fun radarPowerIsStoredThenSent() {
        val message = control(radar, "power_switch" to 1)
        // The row under the radar's MAC now has switchStatus 1, and a Generic OnOff Set carrying 1
        // went to address 3.
        val row = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).deviceDao().getDevice(radar.macAddress)
        assertEquals(1, row!!.switchStatus)
        assertEquals(BleMeshModelController.GENERIC_ON_OFF_SET, message.opcode)
        assertEquals(3, message.destinationAddress)
        assertEquals(1, message.params[0].toInt())
    }

    @Test
    fun radarAllSettingsWinKeepTheirOrderAndReadBack() {
        // mode comes first, yet the message holds every radar setting, so the settings win over
        // mode.
        val message = control(radar, "mode" to 2, "radar_switch" to 1, "sensing_gear" to 2, "time_period" to 3,
            "lowlight_switch" to 1, "highlight_time" to 300, "lowlight_time" to 600, "lowlight_brightness" to 20,
            "keep_switch" to 1, "highlight_colortemp" to 4000, "highlight_brightness" to 90)
        // After 0A01 0101 the settings follow in the order given, two-byte values little-endian:
        // 300 as 2C01, 600 as 5802, 4000 as A00F.
        assertEquals("0A01" + "0101" + "010203012C0158021401A00F5A", bytesToHexString(message.params))
        val back = RadarParam()
        // The 10-byte copy still holds 2C01, yet lightTime stays null, so a status this short
        // fills no light time.
        RadarParam.parserParams(back, message.params.copyOf(10))
        assertNull(back.lightTime)
        RadarParam.parserParams(back, message.params)
        assertEquals(listOf(1, 2, 3, 1, 300, 600, 20, 1, 4000, 90), with(back) {
            listOf(inductionOnOff, strengthValue, lightLevel, lightModel, lightTime, smallLightTime,
                smallLightLevel, lightModelOnOff, lightModelTemp, allLightBright)
        })
    }

    @Test
    fun radarBrightnessAndTemperatureRules() {
        // brightness wins over bright: 50 becomes lightness 0x7FFF, sent as FF7F in a Light
        // Lightness Set.
        val lum = control(radar, "brightness" to 50, "bright" to 10)
        assertEquals(BleMeshModelController.LIGHT_LIGHTNESS_SET, lum.opcode)
        assertEquals("FF7F", bytesToHexString(lum.params.copyOf(2)))
        // Brightness with colortemp is one Light CTL Set: lightness FFFF for 100, temperature
        // 0x0320 (800) for colortemp 0, then delta UV 0.
        val ctl = control(radar, "brightness" to 100, "colortemp" to 0)
        assertEquals(BleMeshModelController.LIGHT_CTL_SET, ctl.opcode)
        assertEquals("FFFF20030000", bytesToHexString(ctl.params.copyOf(6)))
        // isGroup switches to the unacknowledged opcode.
        assertEquals(BleMeshModelController.LIGHT_LIGHTNESS_SET_UNACK, control(radar, "bright" to 10, isGroup = true).opcode)
        val temp = control(radar, "colortemp" to 100)
        assertEquals(BleMeshModelController.LIGHT_CTL_TEMPERATURE_SET, temp.opcode)
        // The temperature goes to address 4, one past the radar's 3.
        assertEquals(4, temp.destinationAddress)
        assertEquals(BleMeshModelController.LIGHT_CTL_TEMPERATURE_SET_UNACK, control(radar, "colortemp" to 100, isGroup = true).opcode)
    }

    @Test
    fun radarStatusIsReadFromTheLastControlledNodeOnly() {
        control(radar, "mode" to 1)
        val status = byteArrayOf(0x0A, 0x01, 0x01, 0x02, 0x05)
        // A status from address 9 is ignored; mode stays at 1.
        MeshService.getInstance().onNodeNotification(9, ZDKVendorStatusMessage.OPCODE, status)
        assertEquals(1, radar.radarParam.mode)
        MeshService.getInstance().onNodeNotification(3, ZDKVendorStatusMessage.OPCODE, status)
        // The same status from address 3, the node controlled last, sets mode 5.
        assertEquals(5, radar.radarParam.mode)
    }

    @Test
    fun alertCommonModesKeepTheFirstThree() {
        val message = control(alert, "common_mode" to listOf(5, 6, 7, 8))
        // The fourth mode is dropped from both the message and alertData.
        assertEquals("0A02" + "0202" + "050607", bytesToHexString(message.params))
        assertArrayEquals(intArrayOf(5, 6, 7), alert.alertData.commonModes)
    }

    @Test
    fun alertHandlesTheFirstKeyOnlyAndPadsModes() {
        // Only mode is sent, 03 after 0A020201; common_mode is ignored and one message is
        // recorded.
        assertEquals("0A02020103", bytesToHexString(control(alert, "mode" to 3, "common_mode" to listOf(1)).params))
        assertEquals(1, sent.size)
        // One common mode is padded with zeros to three.
        assertEquals("0A020202040000", bytesToHexString(control(alert, "common_mode" to listOf(4)).params))
    }

    @Test
    fun alertGroupRotationGoesToAllNodes() {
        val message = control(alert, "rotation_groups" to
            """{"rotation_groups":[49152,49153],"rotation_switch":1,"work_mode":2,"time_interval":30}""")
        assertEquals(0xFFFF, message.destinationAddress)
        assertTrue(message.isImmediate)
        // time_interval 30 ends the params as 1E00, after the switch and work mode bytes.
        assertEquals("0A020203" + "02" + "00C001C0" + "01" + "02" + "1E00", bytesToHexString(message.params))
    }

    @Test
    fun nodeParseKeepsWhatAStatusLacks() {
        // mode is preset to 4 to show that a status about on/off leaves it alone.
        alert.mode = 4
        NodeParse.zdkData(alert, byteArrayOf(0x0A, 0x02, 0x02, 0x00, 0x01))
        assertEquals(1, alert.getOnOff())
        assertEquals(4, alert.mode)
    }
}
