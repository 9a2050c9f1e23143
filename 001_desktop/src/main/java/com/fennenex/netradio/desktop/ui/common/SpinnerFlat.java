package com.fennenex.netradio.desktop.ui.common;

import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.util.converter.LongStringConverter;

/**
 * A Spinner of whole numbers between min and max. Any value outside the range, the initial one
 * included, is clamped to it.
 */
public class SpinnerFlat<T> extends Spinner<T> {

    @SuppressWarnings("unchecked")
    public SpinnerFlat(long min, long max, long initialValue) {
        super();
        // The factory always holds Long values, so only T = Long matches them; the cast itself
        // checks nothing.
        setValueFactory((SpinnerValueFactory<T>) new LongSpinnerValueFactory(min, max, initialValue));
        // The stylesheet must sit beside this class in the same package, or getResource returns
        // null and the constructor throws.
        getStylesheets().add(SpinnerFlat.class.getResource("SpinnerFlat.css").toExternalForm());
    }

    /**
     * JavaFX has no value factory for Long, so this one steps by 1 and clamps to min and max.
     */
    static class LongSpinnerValueFactory extends SpinnerValueFactory<Long> {

        private final long min;
        private final long max;

        LongSpinnerValueFactory(long min, long max, long initialValue) {
            this.min = min;
            this.max = max;
            // LongStringConverter turns empty editor text into null, and the listener below turns
            // that null back into a value.
            setConverter(new LongStringConverter());
            // Added before the first setValue, so every later value passes through it. Resetting
            // from inside the listener fires it again, but the new value is in range, so it stops
            // there.
            valueProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue == null) {
                    // A null value reverts to the previous one, or to the clamped initial value
                    // when there was none, so getValue is never null after construction and the
                    // unboxing in increment and decrement holds.
                    setValue(oldValue == null ? clamp(initialValue) : oldValue);
                } else if (newValue < min || newValue > max) {
                    // With min 0 and max 10, setValue(15) ends as 10 and setValue(-3) ends as 0.
                    setValue(clamp(newValue));
                }
            });
            setValue(clamp(initialValue));
        }

        private long clamp(long value) {
            return Math.max(min, Math.min(max, value));
        }

        @Override
        public void decrement(int steps) {
            setValue(clamp(getValue() - steps));
        }

        @Override
        public void increment(int steps) {
            // With max 10, increment(3) from 9 gives 10, not 12.
            setValue(clamp(getValue() + steps));
        }
    }
}
