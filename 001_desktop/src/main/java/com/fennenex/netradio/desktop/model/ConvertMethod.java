/*
 * Describes each output format offered for converting a recording and turns it into the parts an
 * FFmpeg command needs: the codec name, the output file extension and the export options.
 * getFFmpegExportFileOptions combines the codec with quality or bitrate arguments taken from
 * VBRQuality and Bitrate. toString and of convert to and from the labels shown to users.
 */
package com.fennenex.netradio.desktop.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public enum ConvertMethod {
    DO_NOT_CONVERT, AAC, FLAC, M4A_AAC_LC, MP3, MP4_AAC_LC, WAV;

    @Override
    public String toString() {
        return switch (this) {
            case DO_NOT_CONVERT -> "変換しない";
            case AAC -> "AAC";
            case FLAC -> "FLAC";
            case M4A_AAC_LC -> "M4A (AAC-LC)";
            case MP3 -> "MP3";
            case MP4_AAC_LC -> "MP4 (AAC-LC)";
            case WAV -> "WAV";
            default -> throw new IllegalStateException();
        };
    }

    public String getCodecName() {
        return switch (this) {
            // Not converting keeps the stream as it is with the copy codec, and getFileExtension
            // pairs this choice with m4a.
            case DO_NOT_CONVERT -> "copy";
            case AAC, M4A_AAC_LC, MP4_AAC_LC -> "aac";
            case FLAC -> "flac";
            case MP3 -> "mp3";
            // WAV output is written as 16-bit little-endian PCM.
            case WAV -> "pcm_s16le";
            default -> throw new IllegalStateException();
        };
    }

    /**
     * Only MP3 lets the user pick a bitrate, which matches the one branch of
     * getFFmpegExportFileOptions that reads the bitrate argument.
     */
    public boolean isEnableBitrate() {
        return this.equals(MP3);
    }

    public SupportedFileExtension getFileExtension() {
        return switch (this) {
            case DO_NOT_CONVERT -> SupportedFileExtension.m4a;
            case AAC -> SupportedFileExtension.aac;
            case FLAC -> SupportedFileExtension.flac;
            case M4A_AAC_LC -> SupportedFileExtension.m4a;
            case MP3 -> SupportedFileExtension.mp3;
            case MP4_AAC_LC -> SupportedFileExtension.mp4;
            case WAV -> SupportedFileExtension.wav;
            default -> throw new IllegalStateException();
        };
    }

    /**
     * The list always starts with -acodec and the codec name. AAC-based formats add the high VBR
     * quality options whatever the bitrate, and MP3 adds either those options or the CBR flag. For
     * example, MP3 with CBR192 yields [-acodec, mp3, -b:a, 192k], while MP3 with a null bitrate,
     * or FLAC, WAV and copy, yield just the codec pair.
     */
    public List<String> getFFmpegExportFileOptions(Bitrate bitrate) {
        List<String> options = new ArrayList<>(Arrays.asList("-acodec", getCodecName()));
        switch (this) {
            case M4A_AAC_LC, AAC, MP4_AAC_LC -> {
                options.addAll(VBRQuality.HIGH.getFFmpegOptions(this));
            }
            case MP3 -> {
                if (Objects.nonNull(bitrate)) {
                    if (bitrate == Bitrate.VBR) {
                        options.addAll(VBRQuality.HIGH.getFFmpegOptions(this));
                    } else {
                        options.addAll(bitrate.getFFmpegBitrateOptions());
                    }
                }
            }
            default -> {
            }
        }
        return options;
    }

    /**
     * Reverses toString; null, empty or unrecognised labels throw IllegalArgumentException.
     */
    public static ConvertMethod of(String value) {
        if (Objects.isNull(value) || value.isEmpty()) {
            throw new IllegalArgumentException();
        }

        return switch (value) {
            case "変換しない" -> DO_NOT_CONVERT;
            case "AAC" -> AAC;
            case "FLAC" -> FLAC;
            case "M4A (AAC-LC)" -> M4A_AAC_LC;
            case "MP3" -> MP3;
            case "MP4 (AAC-LC)" -> MP4_AAC_LC;
            case "WAV" -> WAV;
            default -> throw new IllegalArgumentException();
        };
    }
}
