/*
 * Defines the JavaFX event types for changes to the Records list, each a child of ANY, and one
 * event subclass per change that carries the affected records.
 */
package com.fennenex.netradio.desktop.service.records;

import com.fennenex.netradio.desktop.model.record.Record;

import java.util.List;

import javafx.event.Event;
import javafx.event.EventType;

import lombok.Getter;
import lombok.NonNull;

public abstract class RecordsEvent extends Event {

	/**
	 * Parent type, so that a handler for ANY matches all three kinds.
	 */
	public static final EventType<RecordsEvent> ANY = new EventType<>("RECORDS_EVENT");
	public static final EventType<RecordsEvent> ADD = new EventType<>(ANY, "RECORDS_EVENT_ADD");
	public static final EventType<RecordsEvent> REMOVES = new EventType<>(ANY, "RECORDS_EVENT_REMOVES");
	public static final EventType<RecordsEvent> UPDATE = new EventType<>(ANY, "RECORDS_EVENT_UPDATE");

	public RecordsEvent(final @NonNull EventType<RecordsEvent> eventType) {
		super(eventType);
	}

	@Override
	public EventType<RecordsEvent> getEventType() {
		// The cast holds because the constructor only accepts EventType<RecordsEvent>.
		return (EventType<RecordsEvent>) super.getEventType();
	}

	@Getter
	public static class Add extends RecordsEvent {

		private final Record item;

		public Add(final @NonNull Record item) {
			super(ADD);
			this.item = item;
		}

	}

	@Getter
	public static class Removes extends RecordsEvent {

		/**
		 * The same list that was passed to Records.removes.
		 */
		private final List<Record> removeItems;

		public Removes(final @NonNull List<Record> removeItems) {
			super(REMOVES);
			this.removeItems = removeItems;
		}

	}

	@Getter
	public static class Update extends RecordsEvent {

		/**
		 * For updateState this is the record the caller passed in; for update it is the stored row
		 * read before the write.
		 */
		private final Record oldItem;
		private final Record newItem;

		public Update(final @NonNull Record oldItem, final @NonNull Record newItem) {
			super(UPDATE);
			this.oldItem = oldItem;
			this.newItem = newItem;
		}

	}
}
