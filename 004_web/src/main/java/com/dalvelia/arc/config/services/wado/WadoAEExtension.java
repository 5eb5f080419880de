package com.dalvelia.arc.config.services.wado;

import org.dcm4che3.net.AEExtension;

/**
 * Per-AE WADO settings of the C-MOVE fallback: run it async or sync, on which level (STUDY,
 * SERIES, IMAGE; INSTANCE and OBJECT read as IMAGE), and the HTTP status of the async answer.
 */
public class WadoAEExtension extends AEExtension {

	private boolean fallbackWadoCMoveASync;
	private String  fallbackWadoCMoveLevel;
	private int     fallbackWadoHttpStatus;

	public boolean getFallbackWadoCMoveASync() {
		return fallbackWadoCMoveASync;
	}

	public void setFallbackWadoCMoveASync(boolean fallbackWadoCMoveASync) {
		this.fallbackWadoCMoveASync = fallbackWadoCMoveASync;
	}

	public String getFallbackWadoCMoveLevel() {
		return fallbackWadoCMoveLevel;
	}

	public void setFallbackWadoCMoveLevel(String fallbackWadoCMoveLevel) {
		this.fallbackWadoCMoveLevel = fallbackWadoCMoveLevel;
	}

	public int getFallbackWadoHttpStatus() {
		return fallbackWadoHttpStatus;
	}

	public void setFallbackWadoHttpStatus(int fallbackWadoHttpStatus) {
		this.fallbackWadoHttpStatus = fallbackWadoHttpStatus;
	}
}
