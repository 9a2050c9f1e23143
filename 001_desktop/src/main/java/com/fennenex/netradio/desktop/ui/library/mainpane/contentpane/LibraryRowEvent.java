/*
 * Carries a single library item for one row action. PLAY, STOP and EDIT all share an ANY type,
 * which itself sits under CustomEvent.ANY. Handlers can therefore register for one action, for all
 * row actions, or for every custom event.
 */
package com.fennenex.netradio.desktop.ui.library.mainpane.contentpane;

import com.fennenex.netradio.desktop.model.CustomEvent;
import com.fennenex.netradio.desktop.model.Library;

import javafx.event.EventType;

import lombok.Getter;
import lombok.NonNull;

public class LibraryRowEvent extends CustomEvent {

    public final static EventType<LibraryRowEvent> ANY = new EventType<>(CustomEvent.ANY, "LIBRARY_ROW_ANY");
    public final static EventType<LibraryRowEvent> PLAY = new EventType<>(ANY, "LIBRARY_ROW_PLAY");
    public final static EventType<LibraryRowEvent> STOP = new EventType<>(ANY, "LIBRARY_ROW_STOP");
    public final static EventType<LibraryRowEvent> EDIT = new EventType<>(ANY, "LIBRARY_ROW_EDIT");

    @Getter
    private final Library library;

    public LibraryRowEvent(Library library, @NonNull EventType<LibraryRowEvent> eventType) {
        super(eventType);
        this.library = library;
    }

    @Override
    public EventType<LibraryRowEvent> getEventType() {
        // This unchecked cast holds because the constructor accepts only event types of
        // LibraryRowEvent.
        return (EventType<LibraryRowEvent>) super.getEventType();
    }
}
