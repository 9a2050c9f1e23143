/*
 * Event that carries a Program for selection, play, stop and record. All four specific types
 * derive from ANY, so one handler on ANY receives every one of them. Lombok generates getProgram.
 */
package com.fennenex.netradio.desktop.ui.program.schedule;

import com.fennenex.netradio.desktop.model.CustomEvent;
import com.fennenex.netradio.desktop.model.Program;

import javafx.event.EventType;

import lombok.Getter;
import lombok.NonNull;

@Getter
public class ProgramEvent extends CustomEvent {

	/**
	 * Parent is CustomEvent.ANY, which places these types inside the wider custom event hierarchy.
	 */
	public static final EventType<ProgramEvent> ANY = new EventType<>(CustomEvent.ANY,"PROGRAM_ANY");
	public static final EventType<ProgramEvent> SELECTED = new EventType<>(ANY,"PROGRAM_SELECTED");
	public static final EventType<ProgramEvent> PLAY = new EventType<>(ANY,"PROGRAM_PLAY");
	public static final EventType<ProgramEvent> STOP = new EventType<>(ANY,"PROGRAM_STOP");
	public static final EventType<ProgramEvent> RECORD = new EventType<>(ANY,"PROGRAM_RECORD");

	private final Program program;

	public ProgramEvent(final Program program,final @NonNull EventType<ProgramEvent> eventType) {
		super(eventType);
		this.program = program;
	}

	@Override
	public EventType<ProgramEvent> getEventType() {
		// The cast holds because the constructor accepts only EventType<ProgramEvent>.
		return (EventType<ProgramEvent>) super.getEventType();
	}

}
