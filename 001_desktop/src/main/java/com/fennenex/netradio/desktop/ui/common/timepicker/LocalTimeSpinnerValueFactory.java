package com.fennenex.netradio.desktop.ui.common.timepicker;

import com.fennenex.netradio.desktop.model.Disposeable;

import java.time.LocalTime;

import javafx.scene.control.SpinnerValueFactory;

/**
 * Base of the hour and minute value factories: a LocalTime value without an initial value (it is
 * bound by the caller) and a step amount of 1.
 */
public abstract class LocalTimeSpinnerValueFactory extends SpinnerValueFactory<LocalTime>
        implements Disposeable {

    /**
     * No value is set here, so getValue is null until the caller binds it.
     */
    protected LocalTimeSpinnerValueFactory() {
        super();
    }

    /**
     * Nothing sets the step, so one step is always 1.
     */
    public long getAmountToStepBy() {
        return 1;
    }

    /**
     * The base holds no listeners or bindings of its own; the caller unbinds the value itself.
     */
    @Override
    public void dispose() {
    }
}
