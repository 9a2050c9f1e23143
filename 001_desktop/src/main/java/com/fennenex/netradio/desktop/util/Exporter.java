/*
 * Converts one audio file with FFmpeg into the format of a ConvertMethod, writes the given
 * metadata, and moves the result to the target path. Output goes to a temp file first, so the
 * target is replaced only after conversion and tagging succeed. Returns true on success and false
 * on any failure, logging the cause instead of throwing.
 */
package com.fennenex.netradio.desktop.util;

import com.fennenex.netradio.desktop.model.Bitrate;
import com.fennenex.netradio.desktop.model.ConvertMethod;
import com.fennenex.netradio.desktop.model.MetaData;
import com.fennenex.netradio.desktop.util.ffmpeg.FFmpeg;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;

@Slf4j
public enum Exporter {
    INSTANCE;

    public Boolean start(@NonNull Path from, @NonNull Path to, @NonNull ConvertMethod convertMethod, Bitrate bitrate, @NonNull MetaData meta) {
        try {
            // The target's extension must equal the method's extension name, ignoring case.
            // Otherwise the IllegalArgumentException thrown here is caught below, and false is
            // returned.
            if (!FilenameUtils.getExtension(to.toString()).equalsIgnoreCase(convertMethod.getFileExtension().name())) {
                throw new IllegalArgumentException();
            }

            /* プロセス引数および入出力ファイルの作成 */
            List<String> options = new ArrayList<>();
            options.add("-y");
            options.add("-loglevel");
            options.add("error");

            var inFiles = new ArrayList<FFmpeg.FileParams>();
            var inFile = FFmpeg.FileParams.of(new ArrayList<>(), from.toUri());
            inFiles.add(inFile);

            var outFiles = new ArrayList<FFmpeg.FileParams>();
            var outfileOptions = new ArrayList<String>();
            // -map_metadata -1 drops all metadata copied from the input and -vn drops any video
            // stream, so only the tags written from meta end up in the file.
            outfileOptions.add("-map_metadata");
            outfileOptions.add("-1");
            outfileOptions.add("-vn");
            outfileOptions.addAll(convertMethod.getFFmpegExportFileOptions(bitrate));

            var tempFile = Util.createTempFilePath("", "." + convertMethod.getFileExtension().name().toLowerCase());
            var outFile = FFmpeg.FileParams.of(outfileOptions, tempFile.toUri());
            outFiles.add(outFile);

            var ffMpeg = FFmpeg.of(options, false, inFiles, outFiles);
            ffMpeg.run();
            // A false result from FFmpeg returns before tagging, leaving the target untouched.
            if (!ffMpeg.get()) {
                return false;
            }

            meta.write(tempFile);

            Files.move(tempFile, to, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException | URISyntaxException | RuntimeException | InterruptedException | ExecutionException e) {
            log.error(e.getMessage(), e);
        }
        return false;
    }
}
