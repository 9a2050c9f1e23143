/*
 * Lists the audio file extensions the application accepts and maps each to what conversion and
 * tagging need: a codec name, whether tags are handled, a ConvertMethod and a Bitrate. ofFile
 * picks the constant by matching a file name's extension exactly, case included.
 */
package com.fennenex.netradio.desktop.model;

import java.io.File;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;

public enum SupportedFileExtension {
    aac,
    flac,
    m4a,
    mp3,
    mp4,
    wav,
    ;

    public String getCodecName() {
        return switch (this) {
            case aac, mp4 -> "aac";
            case flac -> "flac";
            // m4a maps to "copy", in line with its DO_NOT_CONVERT method below.
            case m4a -> "copy";
            case mp3 -> "mp3";
            case wav -> "pcm_s16le";
            default -> throw new IllegalArgumentException("存在しないSupportedFileTypeです");
        };
    }

    public Boolean isMetadataSupported() {
        return switch (this) {
            // MetaData consults this, and treats aac and wav files as successes without touching
            // their tags.
            case flac, m4a, mp3, mp4 -> true;
            case aac, wav -> false;
            default -> throw new IllegalArgumentException("存在しないSupportedFileTypeです");
        };
    }

    public static SupportedFileExtension ofFile(File file) {
        // A null file throws IllegalArgumentException. The extension must equal a constant name
        // exactly, so "a.MP3", or a name with no extension giving "", makes valueOf throw
        // IllegalArgumentException.
        final var target = Optional.ofNullable(file).orElseThrow(() -> new IllegalArgumentException("対応していないファイル拡張子です"));
        final String ext = FilenameUtils.getExtension(target.toString());
        return SupportedFileExtension.valueOf(ext);
    }

    public ConvertMethod getConvertMethod() {
        return switch (this) {
            case aac -> {
                yield ConvertMethod.AAC;
            }
            case mp4 -> {
                yield ConvertMethod.MP4_AAC_LC;
            }
            case flac -> {
                yield ConvertMethod.FLAC;
            }
            case mp3 -> {
                yield ConvertMethod.MP3;
            }
            case wav -> {
                yield ConvertMethod.WAV;
            }
            case m4a -> {
                yield ConvertMethod.DO_NOT_CONVERT;
            }
            default -> throw new IllegalStateException();
        };
    }

    public Bitrate getBitrate () {
        return switch (this) {
            // aac, mp4 and mp3 get VBR; flac, m4a and wav return null, so callers must handle a
            // missing bitrate.
            case aac, mp4, mp3 -> {
                yield Bitrate.VBR;
            }
            case flac, m4a, wav -> {
                yield null;
            }
            default -> throw new IllegalStateException();
        };
    }
}
