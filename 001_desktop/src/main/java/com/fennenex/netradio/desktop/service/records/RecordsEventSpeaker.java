/*
 * Base class that sends each records event to its registered listeners.
 */
package com.fennenex.netradio.desktop.service.records;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;

@Getter
public abstract class RecordsEventSpeaker {

	/**
	 * Listeners are registered by adding to the list returned from the generated getter.
	 */
	private final List<RecordsEventListener> eventListeners = new ArrayList<>();

	/**
	 * Runs synchronously on the caller's thread, calling listeners in the order they were added.
	 */
	protected void fireEvent(final @NonNull RecordsEvent event) {
		eventListeners.stream().forEach(l -> l.recordsEventHandler(event));
	}

}
