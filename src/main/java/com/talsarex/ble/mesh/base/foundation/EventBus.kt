package com.talsarex.ble.mesh.base.foundation

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands each event to the listeners added for its type.
 */
class EventBus<T> {
    private val listeners = HashMap<T, MutableList<EventListener<T>>>()

    @Synchronized
    fun addEventListener(type: T, listener: EventListener<T>) {
        listeners.getOrPut(type) { CopyOnWriteArrayList() }.add(listener)
    }

    fun dispatchEvent(event: Event<T>) {
        synchronized(this) { listeners[event.type] }?.forEach { it.performed(event) }
    }
}
