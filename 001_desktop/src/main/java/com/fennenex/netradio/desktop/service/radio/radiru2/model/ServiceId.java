/*
 * Lists the three channels and converts between each constant and its Japanese display name; an
 * input with no match in either direction throws IllegalArgumentException.
 */
package com.fennenex.netradio.desktop.service.radio.radiru2.model;

public enum ServiceId {
    r1, r2, r3;

    public String toChannelName() {
        return switch(this) {
            case r1 -> "NHKラジオ第1";
            case r2 -> "NHKラジオ第2";
            case r3 -> "NHK-FM";
            default -> throw new IllegalArgumentException("存在しない ServiceId です");
        };
    }

    /**
     * Matches the exact display string, so "NHK-FM" maps to r3 but "nhk-fm" throws.
     */
    public static ServiceId ofChannelName(String name) {
        return switch(name) {
            case "NHKラジオ第1" -> ServiceId.r1 ;
            case "NHKラジオ第2" -> ServiceId.r2;
            case "NHK-FM" -> ServiceId.r3;
            default -> throw new IllegalArgumentException("存在しない channel name です");
        };
    }
}
