/*
 * Receives an OTA's final result and its progress updates, each update tagged with an int type.
 */
package com.talsarex.ble.mesh

interface OtaCallBack {
    fun otaResult(isSuccess: Boolean)

    fun otaMeshProgress(type: Int, progress: Int)
}
