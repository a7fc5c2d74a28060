/*
 * EventBus calls performed for each event of the type this listener was added under.
 */
package com.talsarex.ble.mesh.base.foundation;

public interface EventListener<T> {
    void performed(Event<T> event);
}
