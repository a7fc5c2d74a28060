/*
 * Runs MYOtaManager, MYJLOtaManager and MeshOtaManager against LampStandIn lamps and checks the
 * image each lamp kept, the results and progress given to the callback, and which replies an
 * upgrade ignores. The run helper sets the callback before startOTA, then idles the main looper so
 * the upgrade's queued steps finish before the assertions.
 */
package com.talsarex.ble.protocol.maiyuan

import android.os.Looper
import com.talsarex.ble.gatt.LampStandIn
import com.talsarex.ble.gatt.manager.BleMultipleManager
import com.talsarex.ble.mesh.OtaCallBack
import com.talsarex.ble.mesh.base.util.Arrays.bytesToHexString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OtaTest {
    private val results = mutableListOf<Boolean>()
    private val progress = mutableListOf<Int>()
    private val callBack = object : OtaCallBack {
        override fun otaResult(isSuccess: Boolean) { results += isSuccess }
        override fun otaMeshProgress(type: Int, progress: Int) { this@OtaTest.progress += progress }
    }
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Bytes 0 to 255 repeating, so a chunk sent to the wrong offset changes the kept image.
     */
    private val image = ByteArray(1000) { it.toByte() }

    private fun run(manager: BaseOTA, mac: String, isSingleBle: Boolean, firmware: ByteArray? = image) {
        manager.otaCallBack = callBack
        manager.startOTA(mac, isSingleBle, context, firmware)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun singleDeviceUpgradeSendsTheWholeImage() {
        val lamp = LampStandIn("AA:00:00:00:00:01")
        lamp.connect()
        run(MYOtaManager(), "AA:00:00:00:00:01", true)
        assertArrayEquals(image, lamp.image.toByteArray())
        assertEquals(listOf(true), results)
        // Progress never falls between reports, and at least four reports were made.
        assertEquals(progress.sorted(), progress)
        assertTrue(progress.size >= 4)
    }

    @Test
    fun refusedStartFailsAndExits() {
        val lamp = LampStandIn("AA:00:00:00:00:02")
        // With status 1 the start is refused: one false result and an empty image.
        lamp.status = 1
        val product = lamp.connect()
        val manager = MYOtaManager()
        run(manager, "AA:00:00:00:00:02", true)
        assertEquals(listOf(false), results)
        assertEquals(0, lamp.image.size())
        // The last log line is the exit command: header FE00, length 1 as 0100, opcode 04, so
        // data:FE00010004.
        assertEquals("data:" + bytesToHexString(LightPdu().exitOTA()), ShadowLog.getLogsForTag("MeshLogger").last().msg)
        // the failed run no longer listens: a late accepted end reply reports nothing
        BleMultipleManager.getInstance().notifyBleData(product, LightConstant.MY_OTA_HEADER + byteArrayOf(2, 0, 3, 0))
        assertEquals(listOf(false), results)
    }

    @Test
    fun replyWithAWrongHeaderOrTooShortIsIgnored() {
        val product = LampStandIn("AA:00:00:00:00:03").connect()
        val manager = MYOtaManager()
        manager.otaCallBack = callBack
        manager.startOTA("AA:00:00:00:00:03", true, context, image)
        // an end reply that would pass, but for its header
        BleMultipleManager.getInstance().notifyBleData(product, byteArrayOf(0x12, 0x34, 2, 0, 3, 0))
        // a reply with the right header but too short to hold its type
        BleMultipleManager.getInstance().notifyBleData(product, LightConstant.MY_OTA_HEADER + byteArrayOf(2))
        // No result yet before idling, and the upgrade still succeeds afterwards, so neither bad
        // reply ended it.
        assertEquals(emptyList<Boolean>(), results)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true), results)
    }

    @Test
    fun deviceNotConnectedFailsAtOnce() {
        for (manager in listOf(MYOtaManager(), MYJLOtaManager())) {
            run(manager, "AA:00:00:00:00:99", true)
        }
        run(MeshOtaManager(), "AA:00:00:00:00:99", false)
        // Null firmware counts as a failure too; the four runs report four falses.
        run(MYOtaManager(), "AA:00:00:00:00:99", true, null)
        assertEquals(listOf(false, false, false, false), results)
    }

    @Test
    fun lastPacketCarriesTheRemainder() {
        val parser = OtaFirmParser()
        // With 180-byte packets, 7 bytes are header and 173 image: 1000 bytes need 6 packets, the
        // last carrying 1000 - 5 × 173 = 135.
        parser.set(image, 180)
        assertEquals(6, parser.getTotal())
        val last = parser.getPacket(5)!!
        assertEquals(7 + 135, last.size)
        assertArrayEquals(image.copyOfRange(865, 1000), last.copyOfRange(7, last.size))
    }

    @Test
    fun jieLiUpgradeReconnectsMidwayAndSucceeds() {
        val lamp = LampStandIn("AA:00:00:00:00:04")
        val product = lamp.connect()
        // Kept to show the upgrade reconnected and left a different BleManager in the product.
        val before = product.bleManager
        run(MYJLOtaManager(), "AA:00:00:00:00:04", true)
        assertArrayEquals(image, lamp.image.toByteArray())
        assertTrue(before !== product.bleManager)
        assertEquals(listOf(true), results)
        assertEquals(100, progress.last())
    }

    @Test
    fun meshUpgradeSucceedsAndReconnects() {
        val lamp = LampStandIn("AA:00:00:00:00:05")
        val product = lamp.connect()
        val before = product.bleManager
        // isSingleBle false takes the mesh path, which must also leave a new, connected
        // BleManager.
        run(MeshOtaManager(), "AA:00:00:00:00:05", false)
        assertArrayEquals(image, lamp.image.toByteArray())
        assertEquals(listOf(true), results)
        assertTrue(before !== product.bleManager && product.bleManager.isConnected)
    }
}
