package com.talsarex.ble.mesh.base.entity

/**
 * Which device a GATT operation is for. Type 1: the target is a MAC.
 */
class ConnectionFilter(val type: Int, val target: String)
