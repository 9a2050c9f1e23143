/*
 * Maps each audio bitrate choice to the Japanese-labelled text shown to users and, for the
 * constant rates, to FFmpeg bitrate arguments. toString and of convert in both directions over the
 * same nine labels, so a label read back from a selection control turns into the same constant.
 * getFFmpegBitrateOptions returns arguments only for the CBR constants.
 */
package com.fennenex.netradio.desktop.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public enum Bitrate {
    VBR, CBR48, CBR64, CBR96, CBR128, CBR160, CBR192, CBR256, CBR320;

    @Override
    public String toString() {
        return switch (this) {
            case VBR -> "可変(VBR)";
            case CBR48 -> "48 Kb/s";
            case CBR64 -> "64 Kb/s";
            case CBR96 -> "96 Kb/s";
            case CBR128 -> "128 Kb/s";
            case CBR160 -> "160 Kb/s";
            case CBR192 -> "192 Kb/s";
            case CBR256 -> "256 Kb/s";
            case CBR320 -> "320 Kb/s";
            default -> throw new IllegalStateException();
        };
    }

    /**
     * Returns the audio bitrate flag and its value, so CBR128 gives [-b:a, 128k]. VBR falls to the
     * default branch and throws, which is why ConvertMethod tests for VBR before calling this.
     */
    public List<String> getFFmpegBitrateOptions() {
        return switch (this) {
            case CBR48 -> Arrays.asList("-b:a", "48k");
            case CBR64 -> Arrays.asList("-b:a", "64k");
            case CBR96 -> Arrays.asList("-b:a", "96k");
            case CBR128 -> Arrays.asList("-b:a", "128k");
            case CBR160 -> Arrays.asList("-b:a", "160k");
            case CBR192 -> Arrays.asList("-b:a", "192k");
            case CBR256 -> Arrays.asList("-b:a", "256k");
            case CBR320 -> Arrays.asList("-b:a", "320k");
            default -> throw new IllegalStateException();
        };
    }

    /**
     * Accepts only the exact strings that toString produces; null, empty or any other text throws
     * IllegalArgumentException.
     */
    public static Bitrate of(String value) {
        if (Objects.isNull(value) || value.isEmpty()) {
            throw new IllegalArgumentException();
        }
        return switch (value) {
            case "可変(VBR)" -> VBR;
            case "48 Kb/s" -> CBR48;
            case "64 Kb/s" -> CBR64;
            case "96 Kb/s" -> CBR96;
            case "128 Kb/s" -> CBR128;
            case "160 Kb/s" -> CBR160;
            case "192 Kb/s" -> CBR192;
            case "256 Kb/s" -> CBR256;
            case "320 Kb/s" -> CBR320;
            default -> throw new IllegalArgumentException();
        };
    }
}
