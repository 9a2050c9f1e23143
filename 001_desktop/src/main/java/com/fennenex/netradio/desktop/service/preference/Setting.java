/*
 * Groups persisted settings into JavaFX properties over one Preferences node: save folder, premium
 * login, auto-export options, recording offsets and forced wake-up. Each object-valued setter
 * first has the value save itself to the node, then replaces the property value, so listeners only
 * ever see persisted objects. On Windows 10 or later the wake-up setting also drives PreventSleep,
 * both at startup and through a property listener.
 */
package com.fennenex.netradio.desktop.service.preference;

import com.fennenex.netradio.desktop.util.PreventSleep;
import com.fennenex.netradio.desktop.util.Util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.prefs.Preferences;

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
public class Setting {
    private final Preferences pref;

    private final StringProperty saveFolderPath;

    private final ObjectProperty<RadikoPremium> radikoPremium;

    @Getter
    private Boolean enableAutoExport;
    private final ObjectProperty<AutoExport> autoExport;

    @Getter
    private Boolean enableAutoExportITunes;

    private final ObjectProperty<AdjustRecording> adjustRecording;

    private final ObjectProperty<ForceWakeup> forceWakeup;

    protected Setting(@NonNull Preferences pref) {
        this.pref = pref;
        // The overridden set ignores null or empty paths, creates the folder if missing, persists
        // the path, and only then updates the property, so stored and observed values stay equal.
        this.saveFolderPath = new SimpleStringProperty(pref.get("saveFolderPath", Util.getDefaultSaveFolderPath().toString())) {
            @Override
            public void set(final String newValue) {
                if (!Util.isNullOrEmpty(newValue)) {
                    Path p = Paths.get(newValue);
                    if (Files.notExists(p)) {
                        p.toFile().mkdirs();
                    }
                    pref.put("saveFolderPath", newValue);
                    super.set(newValue);
                }
            }
        };

        this.radikoPremium = new SimpleObjectProperty<>(new RadikoPremium(pref));

        // auto export
        this.enableAutoExport = pref.getBoolean("enableAutoExport", false);
        // Auto-export settings are read only when enabled, so if the flag was off at startup
        // getAutoExport returns null until setAutoExport is called.
        if (this.getEnableAutoExport()) {
            this.autoExport = new SimpleObjectProperty<>(new AutoExport(pref));
        } else {
            this.autoExport = new SimpleObjectProperty<>(null);
        }
        this.enableAutoExportITunes = pref.getBoolean("enableAutoExportITunes", false);
        this.adjustRecording = new SimpleObjectProperty<>(new AdjustRecording(pref));
        this.forceWakeup = new SimpleObjectProperty<>(new ForceWakeup(pref));
        // Starts sleep prevention at once when the stored wake-up flag was on, so a restarted app
        // keeps the earlier choice.
        if (Util.greaterThanOrEqualToWindowsVersion(10, 0, 0)) {
            var wakeup = getForceWakeup();
            if (Objects.nonNull(wakeup) && wakeup.getEnable()) {
                // run PreventSleep method when windows user check forceWakeup on preferences at the previous use.
                PreventSleep.start();
            }
            forceWakeupProperty().addListener((observable, oldValue, newValue) -> {
                // Reacts only to a non-null replacement by a different object: start when enable
                // turns on, end when it turns off, nothing when the value is cleared or the flag
                // is unchanged; e.g. swapping one enabled object for another enabled one does
                // nothing.
                if (Objects.nonNull(newValue) && oldValue != newValue) {
                    var newEnable = newValue.getEnable();
                    if (Objects.isNull(oldValue) || (Objects.nonNull(oldValue) && oldValue.getEnable() != newEnable)) {
                        if (newEnable) {
                            PreventSleep.start();
                        } else {
                            PreventSleep.end();
                        }
                    }
                }
            });
        }
    }

    public ReadOnlyStringProperty saveFolderPathProperty() {
        return this.saveFolderPath;
    }

    public String getSaveFolderPath() {
        return this.saveFolderPath.get();
    }

    /**
     * Goes through the overridden set, so an empty value leaves both property and stored path
     * unchanged.
     */
    public void setSaveFolderPath(final String value) {
        this.saveFolderPath.set(value);
    }

    public ReadOnlyObjectProperty<RadikoPremium> radikoPremiumProperty() {
        return radikoPremium;
    }

    public RadikoPremium getRadikoPremium() {
        return radikoPremium.get();
    }

    public void setRadikoPremium(@NonNull RadikoPremium value) {
        value.save(pref);
        this.radikoPremium.set(value);
    }

    /**
     * Stores only the flag; autoExport keeps its current value, possibly null.
     */
    public void setEnableAutoExport(@NonNull Boolean value) {
        this.enableAutoExport = value;
        pref.putBoolean("enableAutoExport", value);
    }

    public ReadOnlyObjectProperty<AutoExport> autoExportProperty() {
        return autoExport;
    }

    public AutoExport getAutoExport() {
        return autoExport.get();
    }

    /**
     * Saving before set means a listener reading the node after the change already finds the new
     * keys.
     */
    public void setAutoExport(@NonNull AutoExport value) {
        value.save(pref);
        this.autoExport.set(value);
    }

    public void setEnableAutoExportITunes(@NonNull Boolean value) {
        this.enableAutoExportITunes = value;
        pref.putBoolean("enableAutoExportITunes", value);
    }

    public ReadOnlyObjectProperty<AdjustRecording> adjustRecordingProperty() {
        return this.adjustRecording;
    }

    public AdjustRecording getAdjustRecording() {
        return this.adjustRecording.get();
    }

    public void setAdjustRecording(@NonNull AdjustRecording value) {
        value.save(pref);
        this.adjustRecording.set(value);
    }

    public ReadOnlyObjectProperty<ForceWakeup> forceWakeupProperty() {
        return this.forceWakeup;
    }

    public ForceWakeup getForceWakeup() {
        return this.forceWakeup.get();
    }

    public void setForceWakeup(@NonNull ForceWakeup value) {
        value.save(pref);
        this.forceWakeup.set(value);
    }
}
