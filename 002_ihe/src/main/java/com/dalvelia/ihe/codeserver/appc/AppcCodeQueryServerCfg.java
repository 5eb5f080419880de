package com.dalvelia.ihe.codeserver.appc;

import java.util.Map;

/**
 * Configuration of the APPC code server, taken from the service's values ("url").
 */
public class AppcCodeQueryServerCfg
{
	protected final String url;

	public AppcCodeQueryServerCfg(Map<String, String> map)
	{
		this.url = (map == null) ? null : map.get("url");
	}

	public String getUrl() { return url; }
}
