/*
 * Drives the Music app (macOS 10.15 or later) or iTunes through `osascript` subprocesses to check
 * for, create and delete playlists and to add a file to a playlist. The existence check runs a
 * bundled script file and reads its standard output as a boolean. The other operations build
 * inline `-e` script lines and run them through `execScript`. Every subprocess gets a 10-second
 * timeout, and I/O, interrupt and timeout failures are logged and rethrown as `ScriptException`.
 */
package com.fennenex.netradio.desktop.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.script.ScriptException;

import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.stream.slf4j.Slf4jStream;

@Slf4j
@NoArgsConstructor
public class ITunesAppleScript {
	/**
	 * Fixed once at class load by the same macOS version test that `isExistsPlaylist` uses to pick
	 * its script file.
	 */
	static final String appName;
	static {
		appName = Util.greaterThanOrEqualToMacOSVersion(10, 15, 0) ? "Music" : "iTunes";
	}

	public Boolean isExistsPlaylist(String name) throws ScriptException {
		if (Util.isNullOrEmpty(name)) {
			throw new IllegalArgumentException("playlistName is null or empty");
		}
		try {
			String scriptName = Util.greaterThanOrEqualToMacOSVersion(10, 15, 0) ? "isExistsPlaylistInMusic.scpt"
					: "isExistsPlaylistInITunes.scpt";
			Path script = Util.getFilePath(scriptName);
			List<String> command = Arrays.asList("osascript", script.toString(), name);
			ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
			BufferedOutputStream stdout = new BufferedOutputStream(outBuffer);
			ByteArrayOutputStream errBuffer = new ByteArrayOutputStream();
			BufferedOutputStream stderr = new BufferedOutputStream(errBuffer);
			// Standard output and standard error go to separate in-memory buffers, so the answer
			// and any error text can be inspected after the process exits.
			int value = new ProcessExecutor().command(command)
					.redirectOutput(stdout)
					.redirectError(stderr)
					.timeout(10, TimeUnit.SECONDS)
					.execute()
					.getExitValue();
			String result = new String(outBuffer.toByteArray());
			String errorMessage = new String(errBuffer.toByteArray());
			// Standard error is checked before the exit code, so any error text fails the call
			// even when the exit code is 0.
			if (!errorMessage.isEmpty()) {
				throw new ScriptException(errorMessage);
			}
			if (value != 0) {
				throw new ScriptException("Invalid return code: " + value);
			}
			// `Boolean.valueOf` yields true only for "true" in any letter case, so output such as
			// "false" or an empty string returns false.
			return Boolean.valueOf(result.trim());
		}
		catch (IOException | InterruptedException | TimeoutException e) {
			log.error(e.getMessage(), e);
			throw new ScriptException (e);
		}
	}

	public void createPlaylist(String name) throws ScriptException {
		if (Util.isNullOrEmpty(name)) {
			throw new IllegalArgumentException("playlistName is null or empty");
		}
		try {
			// The name is escaped so that a quote or backslash in it cannot end the AppleScript
			// string literal early.
			execScript(Arrays.asList(
					"osascript",
					"-e", "tell application \""+ appName +"\"",
					"-e", "set newPlayList to make new playlist with properties {name:\"" + escapeAppleScript(name) + "\"}",
					"-e", "end tell"
			));
		}
		catch (IOException | InterruptedException | TimeoutException e) {
			log.error(e.getMessage(), e);
			throw new ScriptException (e);
		}
	}

	public void removePlaylist(String name) throws ScriptException {
		if (Util.isNullOrEmpty(name)) {
			throw new IllegalArgumentException("playlistName is null or empty");
		}
		try {
			execScript(Arrays.asList(
					"osascript",
					"-e", "tell application \""+ appName +"\"",
					"-e", "delete playList \"" + escapeAppleScript(name) + "\"",
					"-e", "end tell"
			));
		}
		catch (IOException | InterruptedException | TimeoutException e) {
			log.error(e.getMessage(), e);
			throw new ScriptException (e);
		}
	}

	public void addFileToLibraryAndPlaylist(@NonNull Path target, String playlistName) throws ScriptException {
		if (Util.isNullOrEmpty(playlistName)) {
			throw new IllegalArgumentException("playlistName is null or empty");
		}
		try {
			// The file is added to the library on every call; only the copy into the playlist is
			// skipped when a track with the same persistent ID is already there.
			execScript(Arrays.asList(
					"osascript",
					"-e", "tell application \""+ appName +"\"",
					"-e", "set aTrack to add \"" + escapeAppleScript(target.toString()) + "\" as POSIX file",
					"-e", "set persistentID to persistent ID of aTrack",
					"-e", "if not ((1st track of playlist \"" + escapeAppleScript(playlistName) + "\" whose persistent ID is persistentID) exists) then", // only add the track if the playlist does not contain it yet
					"-e", "duplicate aTrack to playlist \"" + escapeAppleScript(playlistName) + "\"",
					"-e", "end if",
					"-e", "end tell"
			));
		}
		catch (IOException | InterruptedException | TimeoutException e) {
			log.error(e.getMessage(), e);
			throw new ScriptException (e);
		}
	}

	/**
	 * Output goes to the class logger at info level. Only non-empty standard error makes the call
	 * fail; the exit code is not read.
	 */
	protected void execScript(List<String> script) throws IOException, InterruptedException, TimeoutException, ScriptException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		BufferedOutputStream stderr = new BufferedOutputStream(buffer);
		new ProcessExecutor().command(script)
				.redirectOutput(Slf4jStream.of(getClass()).asInfo())
				.redirectError(stderr)
				.timeout(10, TimeUnit.SECONDS)
				.execute();

		String errorMessage = new String(buffer.toByteArray());
		if (!errorMessage.isEmpty()) {
			throw new ScriptException(errorMessage);
		}
	}

	// escape a value for use inside an AppleScript string literal
	private static String escapeAppleScript(String value) {
		// Backslashes are doubled first so the backslashes added before quotes are not doubled
		// again, e.g. a"b\ becomes a\"b\\.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

}
