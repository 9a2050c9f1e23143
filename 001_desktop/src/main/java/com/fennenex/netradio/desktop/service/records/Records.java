/*
 * Keeps an observable JavaFX list of Record objects in step with the H2 record table and tells
 * listeners about each change. init replaces the whole list from the database in the background
 * and clears the updating flag on the FX thread. add, removes, update and updateState are
 * synchronized, and each writes the database first, then the list, then fires one RecordsEvent.
 * reservedList is a filtered view over the same list.
 */
package com.fennenex.netradio.desktop.service.records;

import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordState;
import com.fennenex.netradio.desktop.service.h2db.H2DB;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Records extends RecordsEventSpeaker {

	private final H2DB db;

	/**
	 * Its content is swapped whole by init, and the filtered list wraps the property itself, so it
	 * follows each swap.
	 */
	protected final ListProperty<Record> list = new SimpleListProperty<>();

	public ReadOnlyListProperty<Record> listProperty() {
		return list;
	}

	public List<Record> getList() {
		return list.get();
	}

	private final FilteredList<Record> reservedList = new FilteredList<>(list);

	// 予約録音のみのリスト
	public FilteredList<Record> reservedListProperty() {
		return reservedList;
	}

	/**
	 * Builds a new filtered view on each call, apart from reservedList.
	 */
	public List<Record> getReservedList() {
		return list.filtered(r -> r.getType().isReserved());
	}

	/**
	 * Starts as true and stays true until the first load posts its list.
	 */
	protected final BooleanProperty updating = new SimpleBooleanProperty(true);

	public ReadOnlyBooleanProperty updatingProperty() {
		return updating;
	}

	public Boolean isUpdating() {
		return updating.get();
	}

	private CompletableFuture<Void> task = null;

	public Records(final @NonNull H2DB db) {
		this.db = db;
		list.set(FXCollections.observableArrayList(new ArrayList<>()));

		reservedList.setPredicate(r -> r.getType().isReserved());
	}

	/**
	 * Cancels the chain from any earlier call. A database error results in an empty list rather
	 * than leaving updating set.
	 */
	public void init() {
		log.trace("start updateList in Records");

		if (Objects.nonNull(task)) {
			task.cancel(true);
		}

		updating.set(true);

		task = CompletableFuture
				.supplyAsync(() -> db.getRecordTable().getAll().orElse(new ArrayList<>()))
				.exceptionally(e -> {
					log.error(e.getMessage(), e);
					return new ArrayList<>();
				})
				.thenAccept(recordBases -> {
					List<Record> records = recordBases.stream().map(r -> new Record(r)).collect(Collectors.toList());
					// The list is replaced whole on the FX thread, together with the updating flag.
					Platform.runLater(() -> {
						list.setValue(FXCollections.observableArrayList(records));
						updating.set(false);
					});
					task = null;
					log.trace("finish updateList in Records");
				});
	}

	/**
	 * Ids are compared without regard to case, so a duplicate id throws before the database is
	 * touched.
	 */
	public synchronized void add(final @NonNull Record record) {

		final String id = record.getId();
		final var found = list.stream()
				.filter(r -> r.getId().equalsIgnoreCase(id))
				.findFirst();

		if (found.isPresent()) {
			throw new IllegalArgumentException("この録音情報はすでに登録されています");
		}

		db.getRecordTable().insert(record);
		list.add(record);
		fireEvent(new RecordsEvent.Add(record));
	}

	/**
	 * Deletes each id from the database, removes the matching list entries by equality, and then
	 * fires a single event for the whole batch.
	 */
	public synchronized void removes(final @NonNull List<Record> records) {

		records.stream().forEach(record -> db.getRecordTable().remove(record.getId()));
		list.removeAll(records);
		fireEvent(new RecordsEvent.Removes(records));
	}

	/**
	 * Matches ids exactly, and an unknown record is added instead. The old item is read from the
	 * database before the write. If the update returns nothing, the list stays as it was and no
	 * event fires.
	 */
	public synchronized void update(final @NonNull Record record) {

		// 更新対象の取得
		Record found = null;
		int index;
		for (index = 0; index < list.size(); index++) {
			final var item = list.get(index);
			if (item.getId().equals(record.getId())) {
				found = item;
				break;
			}
		}

		if (Objects.isNull(found)) {
			add(record);
			return;
		}

		final var oldItem = new Record(db.getRecordTable()
				.getByPrimaryKey(found.getPrimaryKey())
				.orElseThrow(() -> new IllegalStateException("DB から更新対象のレコードを取得できません")));

		final var result = db.getRecordTable().update(record);

		if (result.isPresent()) {
			final var newItem = new Record(result.get());
			list.set(index, newItem);
			fireEvent(new RecordsEvent.Update(oldItem, newItem));
		}

	}

	/**
	 * If no id matches, the loop ends with index equal to the size and nothing happens. The
	 * event's old item is the argument that was passed in, not the entry that was in the list.
	 */
	public synchronized void updateState(final @NonNull Record record, final @NonNull RecordState newState) {
		final var id = record.getId();
		int index;
		for (index = 0; index < list.size(); index++) {
			final var item = list.get(index);
			if (item.getId().equalsIgnoreCase(id)) {
				break;
			}
		}

		if (index >= list.size()) {
			return;
		}

		final var result = db.getRecordTable().updateState(record.getPrimaryKey(), newState);

		if (result.isPresent()) {
			final var newItem = new Record(result.get());
			list.set(index, newItem);
			fireEvent(new RecordsEvent.Update(record, newItem));
		}
	}

	/**
	 * Matches ids exactly, unlike add and updateState.
	 */
	public Optional<Record> getById(String id) {
		return list.stream().filter(r -> r.getId().equals(id)).findFirst();
	}
}
