/*
 * Holds the state behind the activation dialog: the Activation service, its trial start date, the
 * owner window and an observable product key. The key is seeded from the service and bound two
 * ways to the license pane's field. exec() sends whatever key the user entered to the service.
 */
package com.fennenex.netradio.desktop.ui.dialogs.activation;

import com.fennenex.netradio.desktop.service.Activation;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.stage.Window;

import lombok.Getter;
import lombok.NonNull;

public class ActivationDialogModel {

    @Getter
    private final Activation activation;

    private final LocalDate trialStart;
    private final Window owner;


    private final StringProperty productKey = new SimpleStringProperty();

    public ActivationDialogModel(@NonNull Activation activation, Window owner) {
        this.activation = activation;
        // Read once here, so getRemainingTerm always counts from the date the service reported
        // when the model was built.
        this.trialStart = this.activation.getTrialStart();
        this.owner = owner;

        this.setProductKey(activation.getProductKey());
    }

    public Boolean hasOwner() {
        return Objects.nonNull(owner);
    }

    /**
     * Counts whole days since the trial start and subtracts them from the trial length, never
     * going below 0. For example, with a 3-day trial, 1 day elapsed gives 2, and 5 days elapsed
     * gives 0. A trial start after today gives a negative day count and so a result above the
     * trial length.
     */
    public long getRemainingTerm() {
        long days = ChronoUnit.DAYS.between(trialStart, LocalDate.now());
        long trial = Activation.TRIAL_PERIOD.toDays();

        if (days > trial) {
            return 0;
        } else {
            return trial - days;
        }
    }

    public StringProperty productKeyProperty() {
        return productKey;
    }

    public String getProductKey() {
        return productKey.get();
    }

    public void setProductKey(String productKey) {
        this.productKey.set(productKey);
    }

    /**
     * Returns the service's verdict unchanged; the pane keeps the dialog open when this is false.
     */
    public Boolean exec() {
        return getActivation().exec(getProductKey());
    }
}
