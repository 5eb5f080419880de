package com.dalvelia.arc.handler.appc;

import com.dalvelia.arc.handler.config.xds.IHECode;

import java.util.Map;

/**
 * The APPC code maps fetched from the code server for one task, handed on to the XDS composers.
 */
public class AppcContainer {

	private final Map<String, Map<String, IHECode>> appcCodeMaps;
	private AppcCodeServerManager appcCodeServerManager;

	public AppcContainer(Map<String, Map<String, IHECode>> appcCodeMaps) {
		this.appcCodeMaps = appcCodeMaps;
	}

	public Map<String, Map<String, IHECode>> getAppcCodeMaps() {
		return appcCodeMaps;
	}

	/**
	 * @return the manager to query when the maps are empty; null when none is held
	 */
	public AppcCodeServerManager getAppcCodeServerManager() {
		return appcCodeServerManager;
	}
}
