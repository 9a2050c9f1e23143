/*
 * A JavaFX event about one episode of an on-demand program, fired from the detail view. The four
 * concrete types (selected, play, stop, record) all descend from this class's ANY, so a handler
 * for ANY sees every episode action. The episode may be null: selection events use null to mean
 * nothing is selected.
 */
package com.fennenex.netradio.desktop.ui.program.radiru2ondemand.detail;

import com.fennenex.netradio.desktop.model.CustomEvent;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemandEpisode;

import javafx.event.EventType;

import lombok.Getter;
import lombok.NonNull;

public class OnDemandEpisodeEvent extends CustomEvent {

	/**********************************************************************************************
	 * static
	 **********************************************************************************************/

	public static final EventType<OnDemandEpisodeEvent> ANY
			= new EventType<>(CustomEvent.ANY, "ONDEMAND_DETAIL_ANY");

	/**
	 * Fired with null when the detail view is disposed while a row is selected, and with the
	 * current row or null when the program-table tab is re-selected.
	 */
	public static final EventType<OnDemandEpisodeEvent> SELECTED
			= new EventType<>(ANY, "ONDEMAND_DETAIL_SELECTED");

	public static final EventType<OnDemandEpisodeEvent> PLAY
			= new EventType<>(ANY, "ONDEMAND_DETAIL_PLAY");

	public static final EventType<OnDemandEpisodeEvent> STOP
			= new EventType<>(ANY, "ONDEMAND_DETAIL_STOP");

	public static final EventType<OnDemandEpisodeEvent> RECORD
			= new EventType<>(ANY, "ONDEMAND_DETAIL_RECORD");

	/******************************
	 * member
	 ******************************/

	@Getter
	private final OnDemandEpisode onDemandEpisode;

	/******************************
	 * constructor
	 ******************************/

	public OnDemandEpisodeEvent(
			final OnDemandEpisode onDemandEpisode,
			@NonNull final EventType<OnDemandEpisodeEvent> eventType) {
		super(eventType);

		// Kept as given, null included; handlers must check before using it.
		this.onDemandEpisode = onDemandEpisode;
	}

	@Override
	@SuppressWarnings("unchecked")
	public EventType<OnDemandEpisodeEvent> getEventType() {
		// The cast always holds because the constructor accepts only
		// EventType<OnDemandEpisodeEvent>, and it lets handlers compare types without casting.
		return (EventType<OnDemandEpisodeEvent>) super.getEventType();
	}

}
