/*
 * Holds per-broadcaster recording offsets in seconds, read from or written to a Preferences node
 * under fixed keys, and picks the start or extended value for a broadcaster code by mapping it
 * through BroadcasterType.
 */
package com.fennenex.netradio.desktop.service.preference;

import com.fennenex.netradio.desktop.model.BroadcasterType;

import java.util.prefs.Preferences;

import lombok.Getter;
import lombok.NonNull;

public class AdjustRecording {
    @Getter
    private Long radikoStartSeconds;
    @Getter
    private Long radikoExtendedSeconds;
    @Getter
    private Long radiru2StartSeconds;
    @Getter
    private Long radiru2ExtendedSeconds;


    /**
     * Missing keys fall back to -3 for each start value and 45 for each extended value; start
     * values live under the "...AdjustSeconds" keys, not keys matching the field names.
     */
    public AdjustRecording(@NonNull Preferences pref) {
        this.radikoStartSeconds = pref.getLong("radikoAdjustSeconds", -3);
        this.radikoExtendedSeconds = pref.getLong("radikoExtendedSeconds", 45);
        this.radiru2StartSeconds = pref.getLong("radiru2AdjustSeconds", -3);
        this.radiru2ExtendedSeconds = pref.getLong("radiru2ExtendedSeconds", 45);
    }

    public AdjustRecording(@NonNull Long radikoStartSeconds, @NonNull Long radikoExtendedSeconds, @NonNull Long radiru2StartSeconds, @NonNull Long radiru2ExtendedSeconds) {
        this.radikoStartSeconds = radikoStartSeconds;
        this.radikoExtendedSeconds = radikoExtendedSeconds;
        this.radiru2StartSeconds = radiru2StartSeconds;
        this.radiru2ExtendedSeconds = radiru2ExtendedSeconds;
    }

    /**
     * Writes under the same four keys the Preferences constructor reads, so saving then loading
     * again returns these values.
     */
    public void save(@NonNull Preferences pref) {
        pref.putLong("radikoAdjustSeconds", this.radikoStartSeconds);
        pref.putLong("radikoExtendedSeconds", this.radikoExtendedSeconds);
        pref.putLong("radiru2AdjustSeconds", this.radiru2StartSeconds);
        pref.putLong("radiru2ExtendedSeconds", this.radiru2ExtendedSeconds);
    }

    /**
     * Only the radiko and radiru2 constants have values; any other type returned by ofCode raises
     * IllegalArgumentException.
     */
    public Long getAdjustStartSeconds(String broadcasterCode) {
        switch (BroadcasterType.ofCode(broadcasterCode)) {
            case radiko:
                return radikoStartSeconds;
            case radiru2:
                return radiru2StartSeconds;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Same mapping as getAdjustStartSeconds, e.g. a code resolving to radiru2 yields
     * radiru2ExtendedSeconds, 45 when never set.
     */
    public Long getExtendedSeconds(String broadcasterCode) {
        switch (BroadcasterType.ofCode(broadcasterCode)) {
            case radiko:
                return radikoExtendedSeconds;
            case radiru2:
                return radiru2ExtendedSeconds;
            default:
                throw new IllegalArgumentException();
        }
    }
}
