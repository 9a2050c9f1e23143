/*
 * Wraps one OnDemandEpisode as a row of the episode table, exposing its on-air time and title as
 * JavaFX properties that columns can read by name. Both values are copied from the episode once,
 * in the constructor, and nothing sets them again, so later changes to the episode object are not
 * shown. The original episode stays reachable through getModel, which the detail view uses when
 * firing episode events.
 */
package com.fennenex.netradio.desktop.ui.program.radiru2ondemand.detail;

import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemandEpisode;

import java.time.LocalDateTime;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OnDemandEpisodeProperty {

	/**********************************************************************************************
	 * member
	 **********************************************************************************************/

	/******************************
	 * model
	 ******************************/

	@Getter
	private final OnDemandEpisode model;

	/******************************
	 * property
	 ******************************/

	private final ObjectProperty<LocalDateTime> onAirDate = new SimpleObjectProperty<>();

	/**
	 * Read-only views keep table code from changing the copied values.
	 */
	public ReadOnlyObjectProperty<LocalDateTime> onAirDateProperty() {
		return this.onAirDate;
	}

	public LocalDateTime getOnAirDate() {
		return this.onAirDate.get();
	}

	private final StringProperty title = new SimpleStringProperty();

	public ReadOnlyStringProperty titleProperty() {
		return this.title;
	}

	public String getTitle() {
		return this.title.get();
	}

	/******************************
	 * constructor
	 ******************************/

	public OnDemandEpisodeProperty(
			@NonNull final OnDemandEpisode model) {
		super();

		this.model = model;

		this.onAirDate.set(model.getOnAirLocalDateTime());
		// The row title is the episode's program subtitle, not the series title, so rows within
		// one series differ by episode.
		this.title.set(model.getProgramSubTitle());
	}

}
