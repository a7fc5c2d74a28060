/*
 * Turns command maps for radar and alert mesh devices into vendor mesh messages and sends them
 * through BleMeshModelController. It also writes the requested values into the node's cached
 * state, and for power changes into the device database. controlDev records the node and device,
 * then picks the radar or alert path by meshType. Each path acts only on the first matching key in
 * command["data"] and then returns. The singleton registers a listener when it is created, so
 * ZDKVendorStatusMessage events from the most recently controlled node are decoded into that
 * node's radarParam.
 */
package com.lanmenex.smartlife.blemesh

import android.os.Handler
import android.os.Looper
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.talsarex.ble.mesh.base.core.message.MeshMessage
import com.talsarex.ble.mesh.base.core.message.NotificationMessage
import com.talsarex.ble.mesh.base.core.message.vendor.light.SceneVendorModeSet
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.ZDKVendorStatusMessage
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.alert.AlertVendorCommand
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.other.OtherCommand
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.radar.RadarParam
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.radar.RadarVendorCommand
import com.talsarex.ble.mesh.base.entity.DeviceParam
import com.talsarex.ble.mesh.base.foundation.Event
import com.talsarex.ble.mesh.base.foundation.EventListener
import com.talsarex.ble.mesh.base.foundation.event.StatusNotificationEvent
import com.lanmenex.smartlife.blemesh.model.NodeInfo
import com.lanmenex.smartlife.blemesh.model.PidConfig
import com.lanmenex.smartlife.blemesh.model.device.GroupSetting
import com.lanmenex.smartlife.data.database.AppDatabase
import com.lanmenex.smartlife.data.database.entity.DeviceDetail
import java.util.concurrent.ConcurrentLinkedDeque
import kotlin.math.ceil

/**
 * 蓝牙mesh自定义业务
 */
class BleMeshZdkVendor private constructor() {
    /**
     * Last node passed to controlDev. parseSceneData matches incoming status sources against its
     * meshAddress, so status parsing always follows whichever node was controlled most recently.
     */
    private var tempNodeInfo: NodeInfo? = null
    private val handler = Handler(Looper.getMainLooper())
    private var mDevice: DeviceDetail? = null

    companion object {
        val instance: BleMeshZdkVendor
            get() = BleMeshZdkVendorHolder.instance
    }
    /**
     * The holder is initialized on first access to instance, so the constructor and its listener
     * registration run once, when the singleton is first requested.
     */
    private object BleMeshZdkVendorHolder {
        val instance = BleMeshZdkVendor()
    }

    /**
     * node and device are stored before the try, so they are recorded even if the command then
     * fails. Device types other than radar or alert do nothing. Any exception from a branch is
     * caught and only logged, and the command is dropped without rethrowing; examples are a failed
     * cast of command["data"] or a non-numeric value given to parseInt.
     */
    fun controlDev(device: DeviceDetail, node: NodeInfo?, isGroup: Boolean = false, command: Map<String, Any>) {
        tempNodeInfo = node
        mDevice = device
        try {
            when(device.meshType) {
                //雷达
                PidConfig.MESH_ZDK_RADAR.devPid -> {
                    controlRadar(device, node, isGroup, command)
                }
                //报警
                PidConfig.MESH_ZDK_ALERT.devPid -> {
                    controlAlert(device, node, isGroup, command)
                }

            }
        }catch (e: Exception) {
            LogUtils.e("数据解析出错...:${e.message}")
        }
    }

    /**
     * Handles one setting per call, checked in the order power_switch, mode, common_mode,
     * rotation_groups. The first non-null key wins, and later keys in the same command are
     * ignored. A null node makes the call a no-op.
     */
    private fun controlAlert(device: DeviceDetail, node: NodeInfo?, isGroup: Boolean, command: Map<String, Any>) {
        node?.apply {
            // command must hold a map under "data". If it is missing or of another type, the cast
            // throws and controlDev logs the error.
            val data = command["data"] as Map<*, *>
            val power = data["power_switch"]
            val mode = data["mode"]
            val commonMode = data["common_mode"]
            val groupScene = data["rotation_groups"]
            if (power != null) {
                // 开关灯
                LogUtils.e("deviceId:$macAddress")
                // The node's onOff is updated first, because device.switchStatus is copied from it
                // before the database write. The generic on/off set is then sent to meshAddress.
                setOnOff(Integer.parseInt(power.toString()))
                device.switchStatus = onOff
                AppDatabase.getInstance(Utils.getApp()).deviceDao().updateDevice(device)
                BleMeshModelController.instance.sendOnOffSetMessage(meshAddress, Integer.parseInt(power.toString()))
                return
            }
            if (mode != null) {
                // The message is built first; then both the node's mode and alertData.mode are
                // cached, and the message is sent.
                val message = AlertVendorCommand.setMode(meshType, meshAddress, Integer.parseInt(mode.toString()), false)
                this.mode = Integer.parseInt(mode.toString())
                this.alertData.mode = Integer.parseInt(mode.toString())
                sendMessage(message)
                return
            }
            if (commonMode != null) {
                // 只取前三个模式，不足的补 0
                val commonModes = intArrayOf(0, 0, 0)
                // The string form of common_mode must parse as a JSON array of integers. For
                // example, [5,2] becomes [5,2,0], and [1,2,3,4] becomes [1,2,3].
                JsonParser.parseString(commonMode.toString()).asJsonArray.forEachIndexed { index, element ->
                    if (index < 3) {
                        commonModes[index] = element.asInt
                    }
                }
                this.alertData.commonModes = commonModes
                val commonModeMessage = AlertVendorCommand.setCommonModel(meshType, meshAddress, commonModes, false)
                sendMessage(commonModeMessage)
                return
            }
            if (groupScene != null) {
                // The rotation_groups value is turned back into a string and parsed into
                // GroupSetting. The message is addressed with 0xffff instead of this node's
                // meshAddress.
                val groupSetting = Gson().fromJson(groupScene.toString(), GroupSetting::class.java)
                val sceneChangeMsg = AlertVendorCommand.setGroupScene(meshType, groupSetting.rotation_groups, groupSetting.rotation_switch, groupSetting.work_mode, groupSetting.time_interval, 0xffff, false)
                // The message is marked immediate only when the builder returned one; a null
                // message is then dropped by sendMessage.
                sceneChangeMsg?.apply {
                    setImmediate(true)
                }
                sendMessage(sceneChangeMsg)
                return
            }
        }
    }

    /**
     * Uses the same first-match rule as controlAlert over more keys: power first, then a full
     * settings write, then single radar fields in a fixed order, and brightness or colour
     * temperature last. Each radar branch also copies its value into the node's radarParam, so the
     * cache holds what was sent.
     */
    private fun controlRadar(device: DeviceDetail, node: NodeInfo?, isGroup: Boolean, command: Map<String, Any>) {
        node?.apply {
            val data = command["data"] as Map<*, *>
            val power = data["power_switch"]
            val mode = data["mode"]
            val colortemp = data["colortemp"]
            // brightness takes priority; bright is read only when brightness is absent.
            val lum = if (data["brightness"] == null) data["bright"] else data["brightness"]
            val radarSwitch = data["radar_switch"]
            val sensingGear =  data["sensing_gear"]
            val timePeriod = data["time_period"]
            val highlightTime = data["highlight_time"]
            val lowlightSwitch = data["lowlight_switch"]
            val lowlightTime = data["lowlight_time"]
            val lowlightBrightness = data["lowlight_brightness"]
            val lowlightKeepSwitch = data["keep_switch"]
            val highlightTemp = data["highlight_colortemp"]
            val highlightBrightness = data["highlight_brightness"]
            if (power != null) {
                // 开关灯
                setOnOff(Integer.parseInt(power.toString()))
                device.switchStatus = onOff
                AppDatabase.getInstance(Utils.getApp()).deviceDao().updateDevice(device)
                BleMeshModelController.instance.sendOnOffSetMessage(meshAddress, Integer.parseInt(power.toString()))
                return
            //一次性全部字段
            } else if (lowlightTime != null && highlightTemp != null && radarSwitch != null && sensingGear != null) {
                // linkedMapOf keeps insertion order, so setRadarAllSetting receives the keys in
                // the order they are written below.
                var meshMap = linkedMapOf<String, Any>()
                meshMap["modeOnOff"] = Integer.parseInt(radarSwitch.toString())
                radarParam.inductionOnOff = Integer.parseInt(radarSwitch.toString())
                meshMap["strengthLevel"] = Integer.parseInt(sensingGear.toString())
                radarParam.strengthValue = Integer.parseInt(sensingGear.toString())
                meshMap["timePeriod"] = Integer.parseInt(timePeriod.toString())
                radarParam.lightLevel = Integer.parseInt(timePeriod.toString())
                meshMap["lowLightSwitch"] = Integer.parseInt(lowlightSwitch.toString())
                radarParam.lightModel = Integer.parseInt(lowlightSwitch.toString())
                meshMap["highLightTime"] = Integer.parseInt(highlightTime.toString())
                radarParam.lightTime = Integer.parseInt(highlightTime.toString())
                meshMap["lowLightTime"] = Integer.parseInt(lowlightTime.toString())
                radarParam.smallLightTime = Integer.parseInt(lowlightTime.toString())
                meshMap["lowLightBrightness"] = Integer.parseInt(lowlightBrightness.toString())
                radarParam.smallLightLevel = Integer.parseInt(lowlightBrightness.toString())
                meshMap["lowLightKeepSwitch"] = Integer.parseInt(lowlightKeepSwitch.toString())
                radarParam.lightModelOnOff = Integer.parseInt(lowlightKeepSwitch.toString())
                meshMap["highTemp"] = Integer.parseInt(highlightTemp.toString())
                radarParam.lightModelTemp = Integer.parseInt(highlightTemp.toString())
                meshMap["highLight"] = Integer.parseInt(highlightBrightness.toString())
                radarParam.allLightBright = Integer.parseInt(highlightBrightness.toString())
                sendMessage(RadarVendorCommand.setRadarAllSetting(meshType, meshAddress, meshMap, false))
                return
            }
            if (mode != null) {
                val message = RadarVendorCommand.setRadarMode(
                    meshType,
                    meshAddress,
                    Integer.parseInt(mode.toString()),
                    false
                )
                this.mode = Integer.parseInt(mode.toString())
                radarParam.mode = Integer.parseInt(mode.toString())
                sendMessage(message)
                return
            }
            if (radarSwitch != null) {
                val message = RadarVendorCommand.setRadarInductionOnOff(
                    meshType,
                    meshAddress,
                    Integer.parseInt(radarSwitch.toString()),
                    false
                )
                radarParam.inductionOnOff = Integer.parseInt(radarSwitch.toString())
                sendMessage(message)
                return
            }
            if (highlightTemp != null) {
                val message = RadarVendorCommand.setRadarInductionTemp(
                    meshType,
                    meshAddress,
                    Integer.parseInt(highlightTemp.toString()),
                    false
                )
                radarParam.lightModelTemp = Integer.parseInt(highlightTemp.toString())
                sendMessage(message)
                return
            }
            if (highlightBrightness != null) {
                val message = RadarVendorCommand.setRadarLightBright(
                    meshType,
                    meshAddress,
                    Integer.parseInt(highlightBrightness.toString()),
                    false
                )
                radarParam.allLightBright = Integer.parseInt(highlightBrightness.toString())
                sendMessage(message)
                return
            }
            if (sensingGear != null) {
                val message = RadarVendorCommand.setRadarStrengthLevel(
                    meshType,
                    meshAddress,
                    Integer.parseInt(sensingGear.toString()),
                    false
                )
                radarParam.strengthValue = Integer.parseInt(sensingGear.toString())
                sendMessage(message)
                return
            }
            if (timePeriod != null) {
                val message = RadarVendorCommand.setRadarLightLevel(
                    meshType,
                    meshAddress,
                    Integer.parseInt(timePeriod.toString()),
                    false
                )
                radarParam.lightLevel = Integer.parseInt(timePeriod.toString())
                sendMessage(message)
                return
            }
            if (highlightTime != null) {
                // The same builder is called with 0 here for the highlight time and with 1 further
                // down for the lowlight time.
                val message = RadarVendorCommand.setRadarLightModelAndTime(
                    meshType,
                    meshAddress,
                    0,
                    Integer.parseInt(highlightTime.toString()),
                    false
                )
                radarParam.lightTime = Integer.parseInt(highlightTime.toString())
                sendMessage(message)
                return
            }
            if (lowlightSwitch != null) {
                val message = RadarVendorCommand.setRadarLightModel(
                    meshType,
                    meshAddress,
                    Integer.parseInt(lowlightSwitch.toString()),
                    false
                )
                radarParam.lightModel = Integer.parseInt(lowlightSwitch.toString())
                sendMessage(message)
                return
            }
            if (lowlightTime != null) {
                val message = RadarVendorCommand.setRadarLightModelAndTime(
                    meshType,
                    meshAddress,
                    1,
                    Integer.parseInt(lowlightTime.toString()),
                    false
                )
                radarParam.smallLightTime = Integer.parseInt(lowlightTime.toString())
                sendMessage(message)
                return
            }
            if (lowlightBrightness != null) {
                val message = RadarVendorCommand.setRadarSmallLightLevel(
                    meshType,
                    meshAddress,
                    Integer.parseInt(lowlightBrightness.toString()),
                    false
                )
                radarParam.smallLightLevel = Integer.parseInt(lowlightBrightness.toString())
                sendMessage(message)
                return
            }
            if (lowlightKeepSwitch != null) {
                val message = RadarVendorCommand.setRadarLightOnOff(
                    meshType,
                    meshAddress,
                    Integer.parseInt(lowlightKeepSwitch.toString()),
                    false
                )
                radarParam.lightModelOnOff = Integer.parseInt(lowlightKeepSwitch.toString())
                sendMessage(message)
                return
            }
            // Reached only when no earlier key matched. When both values are present they go out
            // in one call, whatever isGroup is. A single value uses the group message when isGroup
            // is true and the element-level call otherwise. Unlike the radar branches, nothing is
            // cached in radarParam here.
            if (lum != null && colortemp != null) {
                BleMeshModelController.instance.sendLumAndTemp(this, Integer.parseInt(lum.toString()), Integer.parseInt(colortemp.toString()))
            } else if (lum != null) {
                if (isGroup) {
                    BleMeshModelController.instance.sendGroupLightnessSetMessage(this, Integer.parseInt(lum.toString()))
                } else {
                    BleMeshModelController.instance.sendLumEle(this, Integer.parseInt(lum.toString()))
                }
            } else if (colortemp != null) {
                if (isGroup) {
                    BleMeshModelController.instance.sendGroupTempSetMessage(this, Integer.parseInt(colortemp.toString()))
                } else {
                    BleMeshModelController.instance.sendColorTempEle(this, Integer.parseInt(colortemp.toString()))
                }
            }
        }
    }

     /**
      * Looks up the node using device.deviceId as its MAC address. If there is no mesh info or no
      * matching node, nothing is sent.
      */
     fun syncGroup(device: DeviceDetail, groups:List<Int>) {
        //node信息，包含 meshAddress，meshType
        val node = BleMeshManager.instance.meshInfo?.getDeviceByMacAddress(device.deviceId)
        node?.apply {
            val syncMessage = OtherCommand.syncDevGroup(node.meshType, groups, node.meshAddress, false)
            sendMessage(syncMessage)
        }
    }

    /**
     * The command builders return nullable messages, and a null one is dropped here without
     * logging.
     */
    private fun sendMessage(msg: MeshMessage?) {
        msg?.apply {
            BleMeshModelController.instance.sendMessage(msg)
        }
    }

    /**
     * Splits params into batches of at most eight. For example, 19 params give ceil(19/8) = 3
     * batches: indices 0–7, 8–15 and 16–18. Each batch becomes one command, built with "0000" and
     * 0xffff; null commands are skipped, and all commands are handed to BleOrderWorker together.
     * An empty list gives zero batches and queues an empty list.
     */
    fun multiDevControl(params: List<DeviceParam>) {
        var paramsList = mutableListOf<MeshMessage>()
        val total = params.size
        val times = ceil(total.toFloat()/8).toInt()
        for (i in 1..times) {
            var endIndex = i * 8
            if (endIndex > total) endIndex = total
            // subList returns a view backed by params, not a copy.
            val batch = params.subList((i-1) * 8, endIndex)
            val cmd = OtherCommand.multiDevControl("0000", batch, 0xffff, false)
            cmd?.apply { paramsList.add(this) }
        }
        BleOrderWorker.instance.queuingMessages(paramsList)
    }

    var sceneData: ArrayList<String>? = null
    private var sceneVendorModeSet = ConcurrentLinkedDeque<SceneVendorModeSet>()
    var dataMsgId: String? = null
    private var sceneSendFlag = true

    /**
     * Returns true whenever the status came from the last controlled node's address, even when its
     * meshType is null or not radar and nothing is decoded. Returns false otherwise, including
     * before any node has been controlled. The cast throws ClassCastException for any event that
     * is not a StatusNotificationEvent.
     */
    fun parseSceneData(event: Event<String>): Boolean {
        // 解析蓝牙mesh 状态数据
        val statusNotificationEvent = event as StatusNotificationEvent
        val notificationMessage: NotificationMessage = statusNotificationEvent.notificationMessage
        if (tempNodeInfo != null && notificationMessage.src == tempNodeInfo?.meshAddress) {
            if (tempNodeInfo?.meshType == null) {
                LogUtils.e("node meshType 为空")
            }else {
                if (PidConfig.MESH_ZDK_RADAR.devPid == tempNodeInfo?.meshType) {
                    // Decodes the payload straight into the cached node's radarParam. Unlike
                    // NodeParse.zdkData, it does not copy mode, lum or temp onto the node.
                    RadarParam.parserParams(tempNodeInfo?.radarParam, notificationMessage.params)
                }else {
                    LogUtils.e("node meshType 还未适配")
                }
            }
            return true
        }
        return false
    }


    //RN使用
    fun parseDataForRN() {

    }

    //监听节点返回信息
    private val sceneListener = EventListener<String> { event ->
        when (event.type) {
            // Only this event type is parsed, and parseSceneData's boolean result is discarded.
            ZDKVendorStatusMessage::class.java.name -> {
                parseSceneData(event)
            }
            else -> {}
        }
    }

    /**
     * Property initializers and init blocks run in declaration order, so sceneListener is already
     * assigned when it is registered here. Moving this block above it would register null.
     */
    init {
        BleMeshManager.instance.addEventListener(ZDKVendorStatusMessage::class.java.name, sceneListener)
    }
}
