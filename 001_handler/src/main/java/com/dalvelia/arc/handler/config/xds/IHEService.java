package com.dalvelia.arc.handler.config.xds;

import com.dalvelia.config.IConfig;

import java.util.Map;

/**
 * The configuration of one IHE service (PIX manager, XDS registry, APPC code server, ...): its
 * name and its values by key (for example "url", "ihePatientIdDomain").
 */
public class IHEService implements IConfig {

	protected final String name;
	protected final Map<String, String> map;

	public IHEService(String name, Map<String, String> map) {
		this.name = name;
		this.map = map;
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getMap() {
		return map;
	}

	@Override
	public String getString(String key) {
		return map.get(key);
	}
}
