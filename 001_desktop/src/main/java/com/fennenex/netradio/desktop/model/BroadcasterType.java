/*
 * Names the two broadcast sources. The code is the constant's own name, so ofCode is plain valueOf
 * and throws IllegalArgumentException on an unknown code, while getName gives the display name.
 */
package com.fennenex.netradio.desktop.model;

public enum BroadcasterType {
    radiko, radiru2;

    public String getCode() {
        return this.name();
    }

    public String getName() {
        return switch (this) {
            case radiko -> "radiko.jp";
            case radiru2 -> "らじる★らじる";
            default -> throw new IllegalArgumentException("存在しない RadioType です");
        };
    }

    public static BroadcasterType ofCode(String code) {
        return BroadcasterType.valueOf(code);
    }
}
