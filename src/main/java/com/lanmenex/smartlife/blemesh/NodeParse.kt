/*
 * Copies a vendor status payload into a node's cached state. The bytes are decoded into the node's
 * radarParam or alertData according to meshType. Decoded non-null values are then mirrored onto
 * the node's own mode, lum, temp or on/off fields.
 */
package com.lanmenex.smartlife.blemesh

import com.talsarex.ble.mesh.base.core.message.vendor.zdk.alert.DataParse
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.radar.RadarParam
import com.lanmenex.smartlife.blemesh.model.NodeInfo
import com.lanmenex.smartlife.blemesh.model.PidConfig

object NodeParse {
    /**
     * Nodes of any other meshType are left unchanged. Mirroring skips null decoded values, so a
     * field that is null after decoding keeps the node's previous value.
     */
    fun zdkData(statusNode: NodeInfo, params: ByteArray) {
        val meshType = statusNode.meshType
        if (meshType == PidConfig.MESH_ZDK_RADAR.devPid) {
            RadarParam.parserParams(statusNode.radarParam, params)
            if (statusNode.radarParam.mode != null) {
                statusNode.mode = statusNode.radarParam.mode
            }
            if (statusNode.radarParam.brightness != null) {
                statusNode.lum = statusNode.radarParam.brightness
            }
            if (statusNode.radarParam.temp != null) {
                statusNode.temp = statusNode.radarParam.temp
            }
        }else if (meshType == PidConfig.MESH_ZDK_ALERT.devPid) {
            DataParse.parserParams(statusNode.alertData, params)
            if (statusNode.alertData.mode != null) {
                statusNode.mode = statusNode.alertData.mode
            }
            if (statusNode.alertData.onoff != null) {
                statusNode.setOnOff(statusNode.alertData.onoff)
            }
        }
    }
}
