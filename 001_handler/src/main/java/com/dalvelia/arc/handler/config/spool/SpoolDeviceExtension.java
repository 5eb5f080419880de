package com.dalvelia.arc.handler.config.spool;

import org.dcm4che3.net.DeviceExtension;

/**
 * Spool settings of the device: the grace time a study must rest before it is processed and the
 * auto retry steps, in order.
 */
public class SpoolDeviceExtension extends DeviceExtension {

	private int scheduleGracetimeInSeconds;
	private AutoRetry[] autoRetries;

	public int getScheduleGracetimeInSeconds() {
		return scheduleGracetimeInSeconds;
	}

	public void setScheduleGracetimeInSeconds(int scheduleGracetimeInSeconds) {
		this.scheduleGracetimeInSeconds = scheduleGracetimeInSeconds;
	}

	/**
	 * Null when no auto retry is configured.
	 */
	public AutoRetry[] getAutoRetries() {
		return autoRetries;
	}

	public void setAutoRetries(AutoRetry... autoRetries) {
		this.autoRetries = autoRetries;
	}
}
