package com.dalvelia.arc.handler.config.spool;

import java.io.File;

/**
 * One auto retry step: the folder a failed task waits in before its next attempt.
 */
public class AutoRetry {

	public File folder;

	public AutoRetry(File folder) {
		this.folder = folder;
	}

	@Override
	public String toString() {
		return "AutoRetry[" + folder + "]";
	}
}
