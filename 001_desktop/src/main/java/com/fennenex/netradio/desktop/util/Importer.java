/*
 * Converts an audio file into AAC in a temporary .m4a with FFmpeg, dropping all source metadata
 * and any video stream, such as cover art. It then writes the given `MetaData` into that file and
 * moves it to the destination. Any FFmpeg failure or caught exception is logged and reported as
 * false instead of thrown.
 */
package com.fennenex.netradio.desktop.util;

import com.fennenex.netradio.desktop.model.MetaData;
import com.fennenex.netradio.desktop.util.ffmpeg.FFmpeg;
import com.fennenex.netradio.desktop.util.ffmpeg.FFmpeg.FileParams;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Importer {
	/**
	 * Replaced on every `start` call, so it only holds the most recent conversion.
	 */
	private FFmpeg ffMpeg;

	// success: true, exception or ffmpeg failure: false
	public Boolean start(@NonNull Path from, @NonNull Path to, @NonNull MetaData meta) {
		try {
			List<String> options = new ArrayList<>();
			// `-y` lets FFmpeg overwrite the temporary output path without prompting.
			options.add("-y");
			options.add("-loglevel");
			options.add("error");

			ArrayList<FileParams> inFiles = new ArrayList<>();
			FileParams inFile = FileParams.of(new ArrayList<>(), from.toUri());
			inFiles.add(inFile);

			ArrayList<FileParams> outFiles = new ArrayList<>();
			List<String> outfileOptions = new ArrayList<>();
			outfileOptions.add("-map_metadata");
			// `-map_metadata -1` discards every source tag, so the file ends up with only the tags
			// `meta.write` adds.
			outfileOptions.add("-1");
			outfileOptions.add("-vn"); // remove jpeg data
			outfileOptions.add("-acodec");
			outfileOptions.add("aac");
			Path tempFile = Util.createTempFilePath("", ".m4a");
			FileParams outFile = FileParams.of(outfileOptions, tempFile.toUri());
			outFiles.add(outFile);

			ffMpeg = FFmpeg.of(options, false, inFiles, outFiles);
			ffMpeg.run();
			// `run` does the conversion before `get` reads its outcome; a null outcome counts as
			// failure.
			Boolean result = ffMpeg.get();
			if (Objects.isNull(result) || !result) {
				log.error("filed import file: " + from.getFileName().toString(), result);
				return false;
			}

			meta.write(tempFile);
			// Without options `Files.move` throws if the destination exists, and that is caught as
			// an `IOException` and returns false.
			Files.move(tempFile, to);
		}
		catch (IOException | URISyntaxException | InterruptedException | ExecutionException e) {
			log.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

}
