/*
 * Runs an external ffplay executable as a blocking task, building its argument list from a Params
 * value and treating any stderr output as a failure. Params carries the input and an option list,
 * either given directly or built by Params.of(URI, headers) from fixed default flags plus an
 * optional -headers argument made from a map. The constructor turns the ffplay path and Params
 * into the full command. call starts the process, logs stdout at info level, buffers stderr, and
 * throws once the process exits if the exit code is non-zero or anything was written to stderr.
 */
package com.fennenex.netradio.desktop.service.player;

import com.fennenex.netradio.desktop.util.Util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.stream.slf4j.Slf4jStream;

@Slf4j
public class FFplay implements Callable<Void>{

	@Getter
	@AllArgsConstructor
	public static class Params{
		protected final String inFile;
		protected final List<String> options;
		
		/**
		 * Null or empty input is rejected, but options may be null, in which case the constructor
		 * adds no options.
		 */
		public static Params of(String inFile, List<String> options) {
			if (Util.isNullOrEmpty(inFile)) {
				throw new IllegalArgumentException();
			}
			return new Params(inFile, options);
		}
		
		public static Params of(URI uri, Map<String,String> headers) {
			// Arrays.asList is fixed-size, so it is copied into an ArrayList so that -headers can
			// be appended below.
			List<String> options = new ArrayList<>(Arrays.asList("-loglevel", "error", "-nodisp", "-autoexit", "-volume", "50"));
			if (Objects.isNull(uri)) {
				throw new IllegalArgumentException();
			}
			if (Objects.nonNull(headers)) {
				options.add("-headers");
				options.add(createHeadersParam(headers));
			}
			return new Params(uri.toString(), options);
		}

		/**
		 * Each entry becomes "key: value" plus CRLF in map iteration order, e.g. {A=1, B=2} gives
		 * "A: 1\r\nB: 2\r\n"; a null or empty map gives an empty string.
		 */
		protected static String createHeadersParam(Map<String, String> headers) {
			String headersParam = "";
			if (Objects.nonNull(headers)) {
				for(Map.Entry<String, String> entry : headers.entrySet()) {
					headersParam += String.format("%s: %s\r\n", entry.getKey(), entry.getValue());
				}
			}
			return headersParam;
		}
	}

	private final List<String> command;

	/**
	 * The command order is executable path, then options, then the input as the last argument.
	 */
	public FFplay(@NonNull Params params, @NonNull Path ffPlayPath) {
		command = new ArrayList<>();
		command.add(ffPlayPath.toString());
		List<String> options = params.getOptions();
		if (Objects.nonNull(options)) {
			command.addAll(options);
		}
		command.add(params.getInFile());
	}

	@Override
	public Void call() throws Exception {
		log.trace("start FFplay");
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		BufferedOutputStream stderr = new BufferedOutputStream(buffer);
		// exitValues(0) makes execute throw if the process exits with any other code.
		new ProcessExecutor().command(command)
			.redirectOutput(Slf4jStream.of(getClass()).asInfo())
			.redirectError(stderr)
			.exitValues(0)
			.execute();
		// Decoded with the platform default charset; any stderr text, even with exit code 0, is
		// turned into an ExecutionException.
		String errorMessage = new String(buffer.toByteArray());
		if (!errorMessage.isEmpty()) {
			throw new ExecutionException(new Throwable(errorMessage));
		}
		log.trace("finish FFplay");
		// The Void result is always null; the outcome is signalled only by returning normally or
		// throwing.
		return null;
	}

}
