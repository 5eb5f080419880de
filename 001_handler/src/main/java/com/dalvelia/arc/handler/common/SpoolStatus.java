package com.dalvelia.arc.handler.common;

/**
 * Status of a spool entry, in rising severity.
 */
public enum SpoolStatus {
	Spool, Success, Warning, Failed, Error, Severe;

	/**
	 * The status of that name (as written into the spool JSON), or null for null or unknown text.
	 */
	public static SpoolStatus fromString(String name) {
		for (SpoolStatus status : values()) {
			if (status.name().equals(name)) {
				return status;
			}
		}
		return null;
	}

	/**
	 * True when other is this status or a more severe one; false for null.
	 */
	public boolean isEqualHigher(SpoolStatus other) {
		return (other != null) && (other.ordinal() >= ordinal());
	}
}
