/*
 * A JavaFX event carrying a list of Library items, with a selection type, two export types and a
 * removal type, all under one ANY type beneath CustomEvent.ANY. A handler registered for ANY
 * receives every kind.
 */
package com.fennenex.netradio.desktop.ui.library.mainpane.contentpane;

import com.fennenex.netradio.desktop.model.CustomEvent;
import com.fennenex.netradio.desktop.model.Library;

import java.util.List;

import javafx.event.EventType;

import lombok.Getter;
import lombok.NonNull;

public class LibraryTableEvent extends CustomEvent {
    /**
     * The names must stay distinct under the same parent, since JavaFX rejects a duplicate event
     * type name.
     */
    public static final EventType<LibraryTableEvent> ANY = new EventType<>(CustomEvent.ANY, "LIBRARY_TABLE_ANY");
    public static final EventType<LibraryTableEvent> SELECTED = new EventType<>(ANY, "LIBRARY_TABLE_SELECTED");
    public static final EventType<LibraryTableEvent> EXPORT_TO_ITUNES = new EventType<>(ANY, "LIBRARY_ROW_EXPORT_TO_ITUNES");
    public static final EventType<LibraryTableEvent> EXPORT_TO_FILE = new EventType<>(ANY, "LIBRARY_ROW_EXPORT_TO_FILE");
    public static final EventType<LibraryTableEvent> REMOVE = new EventType<>(ANY, "LIBRARY_REMOVE");

    @Getter
    private final List<Library> libraryList;

    /**
     * Only the type is null-checked through Lombok's NonNull. The list is stored as given and may
     * be the table's live selection.
     */
    public LibraryTableEvent(List<Library> libraryList, @NonNull EventType<LibraryTableEvent> eventType) {
        super(eventType);
        this.libraryList = libraryList;
    }

    @Override
    public EventType<LibraryTableEvent> getEventType() {
        // The cast holds because the constructor only accepts LibraryTableEvent types.
        return (EventType<LibraryTableEvent>) super.getEventType();
    }
}
