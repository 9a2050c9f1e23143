/*
 * Returns a new `ProcessExecutor` on each call, so callers never share executor configuration.
 */
package com.fennenex.netradio.desktop.util;

import org.zeroturnaround.exec.ProcessExecutor;

public class ProcessExecutorFactory {

	public ProcessExecutor newInstance() {
		return new ProcessExecutor();
	}

}
