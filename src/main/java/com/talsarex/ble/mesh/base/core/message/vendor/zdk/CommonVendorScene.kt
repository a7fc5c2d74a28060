package com.talsarex.ble.mesh.base.core.message.vendor.zdk

/**
 * One ZDK vendor command before it is framed: product id (4 hex digits), command type and id,
 * payload, destination and whether the node acknowledges it.
 */
class CommonVendorScene(
    val pid: String,
    val cmdType: Byte,
    val cmdId: Byte,
    val payload: ByteArray,
    val desAddress: Int,
    val isAck: Boolean
)
