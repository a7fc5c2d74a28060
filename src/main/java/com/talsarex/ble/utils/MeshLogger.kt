/*
 * Logs error-level lines under the tag MeshLogger, which OtaTest reads back.
 */
package com.talsarex.ble.utils

import android.util.Log

object MeshLogger {
    private const val TAG = "MeshLogger"

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
