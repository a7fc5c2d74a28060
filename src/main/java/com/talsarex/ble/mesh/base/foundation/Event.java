/*
 * A value-typed event; EventBus picks its listeners by getType.
 */
package com.talsarex.ble.mesh.base.foundation;

public class Event<T> {
    private final T type;

    public Event(T type) {
        this.type = type;
    }

    public T getType() {
        return type;
    }
}
