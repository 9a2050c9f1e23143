/*
 * Formats a LocalTime as its two-digit minute and parses a typed minute back onto the current
 * value of the shared property, keeping the hour.
 */
package com.fennenex.netradio.desktop.ui.common.timepicker;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.util.StringConverter;

public class MinuteStringConverter extends StringConverter<LocalTime> {

	private final ObjectProperty<LocalTime> valueProperty;

	public MinuteStringConverter(ObjectProperty<LocalTime> valueProperty) {
		this.valueProperty = valueProperty;
	}

	@Override
	public String toString(LocalTime object) {
		if (Objects.isNull(object))
			return "";
		return object.format(DateTimeFormatter.ofPattern("mm"));
	}

	@Override
	public LocalTime fromString(String string) {
		final LocalTime time = valueProperty.getValue();
		// Only the minute is replaced; parseInt throws on non-numeric text and withMinute throws
		// outside 0 to 59.
		return time.withMinute(Integer.parseInt(string.trim()));
	}

}
