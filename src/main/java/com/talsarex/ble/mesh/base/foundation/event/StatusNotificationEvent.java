package com.talsarex.ble.mesh.base.foundation.event;

import com.talsarex.ble.mesh.base.core.message.NotificationMessage;
import com.talsarex.ble.mesh.base.foundation.Event;

/**
 * A status that a node sent, typed with the name of its status message class.
 */
public class StatusNotificationEvent extends Event<String> {
    private final NotificationMessage notificationMessage;

    public StatusNotificationEvent(String type, NotificationMessage notificationMessage) {
        super(type);
        this.notificationMessage = notificationMessage;
    }

    public NotificationMessage getNotificationMessage() {
        return notificationMessage;
    }
}
