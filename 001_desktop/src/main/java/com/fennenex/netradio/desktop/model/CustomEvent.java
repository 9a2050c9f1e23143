/*
 * Base class for the application's own JavaFX events. It gives them a shared root event type, so a
 * handler can listen for all of them at once.
 */
package com.fennenex.netradio.desktop.model;

import javafx.event.Event;
import javafx.event.EventTarget;
import javafx.event.EventType;

import lombok.NonNull;
import lombok.ToString;

@ToString
public abstract class CustomEvent extends Event {

    /**
     * Parent of the subclass event types, registered under Event.ANY with the name CUSTOM_ANY.
     */
    public static final EventType<CustomEvent> ANY = new EventType<>(Event.ANY, "CUSTOM_ANY");

    public CustomEvent(@NonNull EventType<? extends CustomEvent> eventType) {
        super(eventType);
    }

    public CustomEvent(Object source, EventTarget target,
                       EventType<? extends CustomEvent> eventType) {
        super(source, target, eventType);
    }

    @Override
    public EventType<? extends CustomEvent> getEventType() {
        // The cast holds because both constructors accept only event types of CustomEvent or its
        // subtypes.
        return ((EventType<? extends CustomEvent>) super.getEventType());
    }

}
