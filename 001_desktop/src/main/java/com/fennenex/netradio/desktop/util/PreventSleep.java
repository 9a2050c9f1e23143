package com.fennenex.netradio.desktop.util;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;

import java.io.IOException;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PreventSleep {
	/**
	 * Counts active start calls; the OS-level block is released only when the last one ends.
	 */
	private static int preventCount = 0;
	private static Process caffeine = null;
	private static boolean isBlockSleepForScheduledRecording = false;

	public static synchronized Boolean start() {
		log.info("PreventSleep start");
		if (Platform.isWindows()) {
			// ES_CONTINUOUS | ES_AWAYMODE_REQUIRED | ES_SYSTEM_REQUIRED
			if (Kernel32.INSTANCE.SetThreadExecutionState(
					-2147483583) == 0) {
				log.error("jna error, SetThreadExecutionState() failed");
				return false;
			}
		}
		else if (Platform.isMac()) {
			// With a process already running, only the count grows.
			if (Objects.isNull(caffeine)) { // reuse a running caffeinate process
				ProcessBuilder processBuilder = null;
				if (System.getProperty("os.arch").equals("aarch64")) { // Apple Silicon
					processBuilder = new ProcessBuilder("arch", "-arch", "arm64", "caffeinate", "-i");
				} else {
					processBuilder = new ProcessBuilder("caffeinate", "-i");
				}
				try {
					caffeine = processBuilder.start();
				}
				catch (IOException e) {
					log.error(e.getMessage(), e);
					return false;
				}
			}
		}
		else {
			// Other OSes: nothing to block, so nothing is counted.
			return false;
		}
		// Only reached when the OS-level block succeeded, so failed starts do not need a matching
		// end.
		preventCount++;
		return true;
	}

	public static synchronized Boolean end() {
		log.info("PreventSleep end");
		if (!Platform.isWindows() && !Platform.isMac()) {
			// Other OSes: start blocked nothing, so there is nothing to end.
			return false;
		}
		if (preventCount == 0) {
			log.error("no prevent sleep now");
			return false;
		}
		// The scheduled-recording hold is released together with the first end call, so it takes
		// one extra count off, unless it is the only hold left for this call to release.
		if (isBlockSleepForScheduledRecording) {
			isBlockSleepForScheduledRecording = false;
			if (preventCount > 1) {
				preventCount--;
			}
			// fall through
		}
		if (preventCount == 1) {
			if (Platform.isWindows()) {
				// Clear EXECUTION_STATE flags to disable away mode and allow the system to idle to sleep normally.
				if (Kernel32.INSTANCE.SetThreadExecutionState(Integer.MIN_VALUE) == 0) { // ES_CONTINUOUS only
					return false;
				}
			}
			else if (Platform.isMac()) {
				if (Objects.nonNull(caffeine)) {
					caffeine.destroy();
					caffeine = null;
				}
			}
		}
		preventCount--;
		return true;
	}

	public static synchronized void blockSleepForScheduledRecording() {
		if (isBlockSleepForScheduledRecording) {
			return;
		}
		isBlockSleepForScheduledRecording = true;
		// The flag keeps repeated calls from stacking more than one hold.
		start(); // keep sleep blocked for the scheduled recording
	}

	public static synchronized void dispose() {
		if (preventCount == 0) {
			return;
		}
		// Collapses all holds to one so the single end call releases the OS-level block.
		if (preventCount > 1) {
			preventCount = 1;
		}
		end();
	}


}
