package com.dalvelia.arc.handler.monitor;

import org.dcm4che3.net.DeviceExtension;

import java.io.File;

/**
 * The trace log of the device: every published transaction is appended to this file as one line of
 * JSON. Without a file nothing is written.
 */
public class TraceLogDeviceExtension extends DeviceExtension {

	private File traceLogFile;

	public File getTraceLogFile() {
		return traceLogFile;
	}

	public void setTraceLogFile(File traceLogFile) {
		this.traceLogFile = traceLogFile;
	}
}
