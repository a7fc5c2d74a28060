package com.lanmenex.smartlife.blemesh.model

/**
 * The ZDK products; devPid is what a node's meshType holds.
 */
enum class PidConfig(val devPid: String) {
    MESH_ZDK_RADAR("0A01"),
    MESH_ZDK_ALERT("0A02")
}
