/*
 * A JavaFX event that carries one on-demand program up the scene graph. The table fires it with
 * the SELECTED type when a row is chosen, and the pane controller listens for that type on its
 * root pane to rebuild the detail view.
 */
package com.fennenex.netradio.desktop.ui.program.radiru2ondemand;

import com.fennenex.netradio.desktop.model.CustomEvent;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemand;

import javafx.event.EventType;

import lombok.Getter;
import lombok.NonNull;

public class OnDemandEvent extends CustomEvent {

	/**********************************************************************************************
	 * static
	 **********************************************************************************************/

	public static final EventType<OnDemandEvent> ANY = new EventType<>(CustomEvent.ANY, "ONDEMAND_ANY");
	/**
	 * SELECTED is a child of ANY, so handlers registered for ANY also receive selection events.
	 */
	public static final EventType<OnDemandEvent> SELECTED = new EventType<>(ANY, "ONDEMAND_SELECTED");

	/******************************
	 * member
	 ******************************/

	@Getter
	private final OnDemand onDemand;

	/******************************
	 * constructor
	 ******************************/

	public OnDemandEvent(final OnDemand onDemand, @NonNull final EventType<OnDemandEvent> eventType) {
		// The program is not null-checked, and the pane controller's handler treats a null program
		// as "show the placeholder label".
		super(eventType);
		this.onDemand = onDemand;
	}

}
