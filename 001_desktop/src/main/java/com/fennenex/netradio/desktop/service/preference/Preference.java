/*
 * Keeps window size, UI selections, volume and a few flags in a user-root Preferences node,
 * loading each into a field at construction and persisting each setter's value at once; it also
 * owns the Setting object built on the same node.
 */
package com.fennenex.netradio.desktop.service.preference;

import com.fennenex.netradio.desktop.util.Util;

import java.util.Optional;
import java.util.UUID;
import java.util.prefs.Preferences;

import lombok.Getter;
import lombok.NonNull;

public class Preference {
    /**
     * When ENV is "test" a random UUID node name is used, so each test instance starts from an
     * empty node and leaves the regular one untouched.
     */
    @Getter
    protected final Preferences pref = Preferences.userRoot().node(Util.isNullOrEmpty(System.getenv("ENV")) || !System.getenv("ENV").equals("test")
            ? "NETRadio Rokuon X" : UUID.randomUUID().toString());
    /**
     * Field initializers run in textual order, so pref must stay declared above this and every
     * other field that reads it.
     */
    @Getter
    private final Setting setting = new Setting(pref);

    @Getter
    private Double windowWidth = pref.getDouble("windowWidth", 800);
    @Getter
    private Double windowHeight = pref.getDouble("windowHeight", 600);
    @Getter
    private Integer selectedTabIndex = pref.getInt("selectedTabIndex", 0);
    @Getter
    private String selectedProgramTypeId = pref.get("selectedProgramTypeId", "PROGRAM_LIST");
    @Getter
    private String selectedBroadcasterId = pref.get("selectedBroadcasterId", "radiko");
    @Getter
    private String selectedAreaId = pref.get("selectedAreaId", "");
    @Getter
    private String selectedChannelId = pref.get("selectedChannelId", "");
    @Getter
    private Boolean isNoticedInputMonitoring = pref.getBoolean("isNoticedInputMonitoring", false);

    /**
     * valueOf throws IllegalArgumentException if the stored text is not one of the ResetState
     * names.
     */
    @Getter
    private ResetState resetBtmOnMacOS13 = ResetState.valueOf(pref.get("resetBtmOnMacOS13", ResetState.DEFAULT.toString()));

    @Getter
    public double volume = pref.getDouble("volume", 0.5);

    @Getter
    public Boolean isAutoRemoveCompletedRecording = pref.getBoolean("autoRemoveCompletedRecording", true);

    /**
     * Writes the package's manifest implementation version on every construction, or "unknown"
     * when the package carries none.
     */
    public Preference() {
        Optional.ofNullable(this.getClass().getPackage().getImplementationVersion()).ifPresentOrElse(version -> {
            this.pref.put("version", version);
        }, () -> {
            this.pref.put("version", "unknown");
        });
    }

    public void setWindowWidth(@NonNull Double width) {
        this.windowWidth = width;
        this.pref.putDouble("windowWidth", width);
    }

    public void setWindowHeight(@NonNull Double height) {
        this.windowHeight = height;
        this.pref.putDouble("windowHeight", height);
    }

    public void setSelectedTabIndex(@NonNull Integer index) {
        this.selectedTabIndex = index;
        this.pref.putInt("selectedTabIndex", index);
    }

    /**
     * Preferences.put rejects null values, so a null id throws NullPointerException here and in
     * the other String setters.
     */
    public void setSelectedProgramTypeId(String id) {
        this.selectedProgramTypeId = id;
        this.pref.put("selectedProgramTypeId", id);
    }

    public void setSelectedBroadcasterId(String id) {
        this.selectedBroadcasterId = id;
        this.pref.put("selectedBroadcasterId", id);
    }

    public void setSelectedAreaId(String id) {
        this.selectedAreaId = id;
        this.pref.put("selectedAreaId", id);
    }

    public void setSelectedChannelId(String id) {
        this.selectedChannelId = id;
        this.pref.put("selectedChannelId", id);
    }

    public void setIsNoticedInputMonitoring(Boolean isNoticed) {
        this.isNoticedInputMonitoring = isNoticed;
        this.pref.putBoolean("isNoticedInputMonitoring", isNoticed);
    }

    public void setResetBtmOnMacOS13(ResetState value) {
        this.resetBtmOnMacOS13 = value;
        this.pref.put("resetBtmOnMacOS13", value.toString());
    }

    /**
     * Accepts 0.0 to 1.0 inclusive; e.g. 1.2 throws before either the field or the stored value
     * changes.
     */
    public void setVolume(double value) {
        if (value < 0d || value > 1d) {
            throw new IllegalArgumentException();
        }
        this.volume = value;
        this.pref.putDouble("volume", value);
    }

    public void setAutoRemoveCompletedRecording(Boolean value) {
        this.isAutoRemoveCompletedRecording = value;
        this.pref.putBoolean("autoRemoveCompletedRecording", value);
    }

    public enum ResetState {
        RESET, NOT_RESET, DEFAULT;
    }
}
