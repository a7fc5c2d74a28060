/*
 * Keeps the app's mesh description in meshInfo and republishes mesh notifications as typed events.
 * Creating the single instance registers onNotification with MeshService, so this class forwards
 * nothing until instance is first read. Listeners then subscribe through addEventListener under
 * the event's type string.
 */
package com.lanmenex.smartlife.blemesh

import com.lanmenex.smartlife.blemesh.model.MeshInfo
import com.talsarex.ble.mesh.MeshService
import com.talsarex.ble.mesh.base.core.message.NotificationMessage
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.ZDKVendorStatusMessage
import com.talsarex.ble.mesh.base.foundation.EventBus
import com.talsarex.ble.mesh.base.foundation.EventListener
import com.talsarex.ble.mesh.base.foundation.event.StatusNotificationEvent

/**
 * The app's mesh: its nodes, and the statuses that they send, dispatched by type.
 */
class BleMeshManager private constructor() {
    var meshInfo: MeshInfo? = null
    private val eventBus = EventBus<String>()

    companion object {
        val instance: BleMeshManager
            get() = BleMeshManagerHolder.instance
    }
    private object BleMeshManagerHolder {
        val instance = BleMeshManager()
    }

    init {
        MeshService.getInstance().setNotificationHandler { onNotification(it) }
    }

    fun addEventListener(type: String, listener: EventListener<String>) {
        eventBus.addEventListener(type, listener)
    }

    private fun onNotification(message: NotificationMessage) {
        // Only the ZDK vendor status opcode is forwarded, and every other notification is dropped.
        // The event's type is the status class's full name, so a listener must be added under
        // ZDKVendorStatusMessage::class.java.name to receive it.
        if (message.opcode == ZDKVendorStatusMessage.OPCODE) {
            eventBus.dispatchEvent(StatusNotificationEvent(ZDKVendorStatusMessage::class.java.name, message))
        }
    }
}
