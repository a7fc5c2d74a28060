/*
 * The target device's connection filter together with the firmware image meant for it.
 */
package com.talsarex.ble.mesh.base.foundation.parameter

import com.talsarex.ble.mesh.base.entity.ConnectionFilter

class GattOtaParameters(val filter: ConnectionFilter, val firmware: ByteArray)
