/*
 * Maps three quality levels to FFmpeg "-q:a" arguments, choosing the value by output format.
 * Formats other than MP3 and the three AAC variants throw IllegalArgumentException.
 */
package com.fennenex.netradio.desktop.model;

import java.util.Arrays;
import java.util.List;

public enum VBRQuality {

    HIGH, MIDDLE, LOW;

    public List<String> getFFmpegOptions(final ConvertMethod convertMethod) {
        return switch (convertMethod) {
            case MP3 -> {
                if (this == HIGH) yield Arrays.asList("-q:a", "0");
                if (this == MIDDLE) yield Arrays.asList("-q:a", "5");
                if (this == LOW) yield Arrays.asList("-q:a", "9");
                throw new IllegalStateException();
            }
            // HIGH gets the largest value here but the smallest in the MP3 branch, so the numbers
            // run in opposite directions across the two branches.
            case AAC, MP4_AAC_LC, M4A_AAC_LC -> {
                if (this == HIGH) yield Arrays.asList("-q:a", "2");
                if (this == MIDDLE) yield Arrays.asList("-q:a", "1");
                if (this == LOW) yield Arrays.asList("-q:a", "0.1");
                throw new IllegalStateException();
            }
            default -> throw new IllegalArgumentException();
        };
    }

}
