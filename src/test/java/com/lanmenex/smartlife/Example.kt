/*
 * Runs every job once through the app's entry points and prints what happens instead of asserting.
 * Three nodes go into BleMeshManager's mesh info; colourful light, radar and alert commands then
 * go through the controller and vendor singletons, node statuses enter through
 * MeshService.onNodeNotification, and the ota helper runs each OTA manager against LampStandIn
 * lamps. Order matters: nodes are set before any command, and the listener before the status meant
 * for it.
 */
package com.lanmenex.smartlife

import android.graphics.Color
import android.os.Looper
import com.lanmenex.smartlife.blemesh.BleMeshManager
import com.lanmenex.smartlife.blemesh.BleMeshModelController
import com.lanmenex.smartlife.blemesh.BleMeshZdkVendor
import com.lanmenex.smartlife.blemesh.NodeParse
import com.lanmenex.smartlife.blemesh.model.MeshInfo
import com.lanmenex.smartlife.blemesh.model.NodeInfo
import com.lanmenex.smartlife.blemesh.model.PidConfig
import com.lanmenex.smartlife.data.database.AppDatabase
import com.lanmenex.smartlife.data.database.entity.DeviceDetail
import com.talsarex.ble.gatt.LampStandIn
import com.talsarex.ble.mesh.MeshService
import com.talsarex.ble.mesh.OtaCallBack
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.ZDKVendorStatusMessage
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.other.ColorfulLightCommand
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.other.OtherCommand
import com.talsarex.ble.mesh.base.entity.DeviceParam
import com.talsarex.ble.mesh.base.entity.Scheduler
import com.talsarex.ble.mesh.base.foundation.event.StatusNotificationEvent
import com.talsarex.ble.mesh.base.util.Arrays.bytesToHexString
import com.talsarex.ble.protocol.maiyuan.BaseOTA
import com.talsarex.ble.protocol.maiyuan.MYJLOtaManager
import com.talsarex.ble.protocol.maiyuan.MYOtaManager
import com.talsarex.ble.protocol.maiyuan.MeshOtaManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * One short run of every job, as a caller runs it (mvn -B test -Dtest=Example). The mesh messages
 * show in the log lines of the mesh stand-in ("mesh message -> dst, opcode, params").
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Gives each node a MAC ending in its address, so address 2 becomes AA:00:00:00:00:02; this
     * holds only for single-digit addresses.
     */
    private fun node(address: Int, pid: String) = NodeInfo().apply {
        meshAddress = address
        macAddress = "AA:00:00:00:00:0$address"
        meshType = pid
    }

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val radar = node(2, PidConfig.MESH_ZDK_RADAR.devPid)
        val alert = node(3, PidConfig.MESH_ZDK_ALERT.devPid)
        val colour = node(4, "0000")
        // Replaces the shared mesh info, so node lookups in later steps, such as syncGroup's by
        // MAC, see only these three nodes.
        BleMeshManager.instance.meshInfo = MeshInfo().apply { nodes.addAll(listOf(radar, alert, colour)) }
        val controller = BleMeshModelController.instance
        val vendor = BleMeshZdkVendor.instance
        val mesh = MeshService.getInstance()

        println("== colourful light: scene (red, blue; light length 120), on, lightness 80 with temperature 30")
        // Two colours, red and blue; MeshMessageTest shows each colour is sent as hue, saturation
        // and lightness, red as 00 00 64 32.
        controller.sendMessage(ColorfulLightCommand.setScene(colour.meshType, 1, 0, 2, 50, 0, 120,
            mutableListOf(Color.RED, Color.BLUE), colour.meshAddress))
        controller.sendMessage(ColorfulLightCommand.onOff(colour.meshType, 1, colour.meshAddress))
        controller.sendLumAndTemp(colour, 80, 30)
        // Registered before the status below, since EventBus hands an event only to listeners
        // already added under its type, here the status class's name.
        BleMeshManager.instance.addEventListener(ZDKVendorStatusMessage::class.java.name) {
            val status = (it as StatusNotificationEvent).notificationMessage
            println("listener: status from ${status.src}, params ${bytesToHexString(status.params)}")
        }
        mesh.onNodeNotification(colour.meshAddress, ZDKVendorStatusMessage.OPCODE, byteArrayOf(0, 0, 0, 0, 1))

        println("== radar lamp: power, all settings, sensing gear, brightness with colour temperature")
        val radarDevice = DeviceDetail(radar.macAddress, radar.meshType)
        fun radar(vararg data: Pair<String, Any>) =
            vendor.controlDev(radarDevice, radar, command = mapOf("data" to mapOf(*data)))
        radar("power_switch" to 1)
        // All settings in one message; ZdkVendorTest shows the two-byte values go little-endian,
        // highlight_time 300 as 2C01 and colour temperature 4000 as A00F.
        radar("radar_switch" to 1, "sensing_gear" to 2, "time_period" to 3, "lowlight_switch" to 1,
            "highlight_time" to 300, "lowlight_time" to 600, "lowlight_brightness" to 20, "keep_switch" to 1,
            "highlight_colortemp" to 4000, "highlight_brightness" to 90)
        radar("sensing_gear" to 3)
        radar("brightness" to 80, "colortemp" to 40)
        // the lamp's light state: brightness 80, temperature 4000
        val lightState = byteArrayOf(0x0A, 0x01, 0x01, 0x00, 80, 0xA0.toByte(), 0x0F)
        // Sent from the radar's own address after it was controlled; ZdkVendorTest shows the same
        // status from address 9 leaves radarParam unchanged.
        mesh.onNodeNotification(radar.meshAddress, ZDKVendorStatusMessage.OPCODE, lightState)
        println("radarParam: brightness ${radar.radarParam.brightness}, temp ${radar.radarParam.temp}, " +
            "strength ${radar.radarParam.strengthValue}, light time ${radar.radarParam.lightTime}")
        NodeParse.zdkData(radar, lightState)
        println("radar node after NodeParse: lum ${radar.lum}, temp ${radar.temp}")
        println("database: ${AppDatabase.getInstance(app).deviceDao().getDevice(radar.macAddress)}")

        println("== alert lamp: power, mode, common modes, group rotation")
        val alertDevice = DeviceDetail(alert.macAddress, alert.meshType)
        fun alert(vararg data: Pair<String, Any>) =
            vendor.controlDev(alertDevice, alert, command = mapOf("data" to mapOf(*data)))
        alert("power_switch" to 1)
        alert("mode" to 2)
        // Four modes given; ZdkVendorTest shows only the first three, 5, 6 and 7, are sent and
        // kept.
        alert("common_mode" to listOf(5, 6, 7, 8))
        // The rotation settings travel as a JSON string; ZdkVendorTest shows they go to address
        // 0xFFFF, with group 49152 written little-endian as 00C0.
        alert("rotation_groups" to """{"rotation_groups":[49152,49153],"rotation_switch":1,"work_mode":2,"time_interval":30}""")
        // The first status carries 01 then 6, the layout controlDev uses for mode; the second
        // carries 00 then 0, which ZdkVendorTest shows sets on/off and leaves mode alone.
        NodeParse.zdkData(alert, byteArrayOf(0x0A, 0x02, 0x02, 0x01, 0x06))
        NodeParse.zdkData(alert, byteArrayOf(0x0A, 0x02, 0x02, 0x00, 0x00))
        println("alert after its statuses: mode ${alert.mode}, on/off ${alert.getOnOff()}")

        println("== group sync, timer, control of 10 devices")
        // syncGroup finds the node by the MAC given as device id; GroupSyncTest shows an unknown
        // MAC sends nothing.
        vendor.syncGroup(DeviceDetail(colour.macAddress), listOf(0xC000, 0xC001))
        controller.sendMessage(OtherCommand.syncDevTimer(colour.meshType,
            Scheduler(1, 24, 1, 15, 8, 30, 0, 0x7F, 1, 0, 0), colour.meshAddress, false))
        // GroupSyncTest shows multiDevControl puts at most eight devices in one message, so these
        // ten go as 8 then 2.
        vendor.multiDevControl(List(10) { DeviceParam(0x10 + it, 1, 60, 40) })
        looper.idleFor(Duration.ofSeconds(2))

        println("== firmware upgrades of a stand-in lamp")
        val lamp = LampStandIn("AA:00:00:00:00:10")
        // The lamp is connected first; OtaTest shows a MAC never connected fails at once, as in
        // the last run here.
        lamp.connect()
        ota("single device, 1000 bytes", MYOtaManager(), lamp, ByteArray(1000) { it.toByte() })
        ota("single device, 100 bytes", MYOtaManager(), lamp, ByteArray(100) { it.toByte() })
        ota("JieLi, 1000 bytes", MYJLOtaManager(), lamp, ByteArray(1000) { (it * 7).toByte() })
        ota("mesh, 300 bytes", MeshOtaManager(), lamp, ByteArray(300) { (it * 3).toByte() }, false)
        ota("single device, null firmware", MYOtaManager(), lamp, null)
        ota("mesh, a MAC that is not connected", MeshOtaManager(), LampStandIn("AA:00:00:00:00:99"), ByteArray(10), false)
    }

    /**
     * Runs one upgrade, printing the progress values collected and the result, then whether the
     * lamp kept exactly the image sent.
     */
    private fun ota(title: String, manager: BaseOTA, lamp: LampStandIn, firmware: ByteArray?, isSingleBle: Boolean = true) {
        println("-- $title")
        val steps = mutableListOf<Int>()
        // Set before startOTA, because BaseOTA drops results and progress while otaCallBack is
        // null.
        manager.otaCallBack = object : OtaCallBack {
            override fun otaResult(isSuccess: Boolean) =
                println("progress $steps; result ${if (isSuccess) "success" else "failure"}")

            override fun otaMeshProgress(type: Int, progress: Int) {
                steps += progress
            }
        }
        manager.startOTA(lamp.mac, isSingleBle, app, firmware)
        looper.idle()
        if (firmware != null) println("lamp kept ${lamp.image.size()} bytes, the image sent: ${lamp.image.toByteArray().contentEquals(firmware)}")
        manager.stopOTA()
    }
}
