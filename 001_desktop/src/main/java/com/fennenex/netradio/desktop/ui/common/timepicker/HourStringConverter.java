/*
 * Formats a LocalTime as its two-digit hour and parses a typed hour back onto the current value of
 * the shared property, so the minutes are kept.
 */
package com.fennenex.netradio.desktop.ui.common.timepicker;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.util.StringConverter;

public class HourStringConverter extends StringConverter<LocalTime> {

	private final ObjectProperty<LocalTime> valueProperty;

	public HourStringConverter(ObjectProperty<LocalTime> valueProperty) {
		this.valueProperty = valueProperty;
	}

	@Override
	public String toString(LocalTime object) {
		if (Objects.isNull(object))
			return "";
		return object.format(DateTimeFormatter.ofPattern("HH"));
	}

	@Override
	public LocalTime fromString(String string) {
		final LocalTime time = valueProperty.getValue();
		// Only the hour of the property's current time is replaced; parseInt throws on non-numeric
		// text and withHour throws on hours outside 0 to 23.
		return time.withHour(Integer.parseInt(string.trim()));
	}

}
