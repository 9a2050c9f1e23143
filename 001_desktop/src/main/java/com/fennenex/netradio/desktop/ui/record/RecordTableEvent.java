/*
 * Defines a JavaFX event that carries the table rows it concerns. Its three types, SELECTED,
 * REMOVES and EDIT, share the parent ANY, which sits under CustomEvent.ANY, so a handler for ANY
 * receives all three. getEventType narrows the type, so handlers can compare it without casting.
 */
package com.fennenex.netradio.desktop.ui.record;

import com.fennenex.netradio.desktop.model.CustomEvent;
import com.fennenex.netradio.desktop.store.record.RecordRowModel;

import java.util.List;

import javafx.event.EventType;

import lombok.Getter;
import lombok.NonNull;

/**
 * 録音/予約テーブルのイベントを定義したクラス。<br>
 * 同時に、選択された{@link Record}のリストも保持する。
 *
 */
public class RecordTableEvent extends CustomEvent {

	/** このクラスのイベントの上位のイベントタイプ */
	public static final EventType<RecordTableEvent> ANY = new EventType<RecordTableEvent>(CustomEvent.ANY, "RECORD_TABLE_ANY");

	/** 録音・予約テーブルの項目が選択された場合に発生するイベント */
	public static final EventType<RecordTableEvent> SELECTED = new EventType<RecordTableEvent>(ANY, "RECORD_TABLE_SELECTED");

	/** 録音・予約テーブルに存在する項目が削除（キャンセル）された場合に発生するイベント */
	public static final EventType<RecordTableEvent> REMOVES = new EventType<RecordTableEvent>(ANY, "RECORD_TABLE_REMOVES");

	/** 録音・予約テーブルのアイテムを録音・予約編集ダイアログで編集する場合に発生するイベント */
	public static final EventType<RecordTableEvent> EDIT = new EventType<RecordTableEvent>(ANY, "RECORD_TABLE_EDIT");

	/** 選択された録音情報のリスト。選択されなかった場合はこのフィールドはゼロ要素となる（しかし、nullにはならない）。 */
	@Getter
	private List<RecordRowModel> recordRowModelList;

	/**
	 * 録音テーブルのイベントを作成する。
	 *
	 * @param recordRowModelList 選択された{@link Record}のリスト（ゼロ要素にはなり得るが、nullにはなり得ない）。
	 * @param eventType イベントの種類
	 */
	public RecordTableEvent(@NonNull List<RecordRowModel> recordRowModelList, @NonNull EventType<RecordTableEvent> eventType) {
		// Lombok's @NonNull makes a null list or event type throw NullPointerException.
		super(eventType);
		// The list is kept by reference, not copied.
		this.recordRowModelList = recordRowModelList;
	}

	/** このイベントのイベントタイプを返す。 */
	@SuppressWarnings("unchecked")
	@Override
	public EventType<RecordTableEvent> getEventType() {
		// The unchecked cast holds because the constructor only accepts
		// EventType<RecordTableEvent>.
		return (EventType<RecordTableEvent>) super.getEventType();
	}

}
