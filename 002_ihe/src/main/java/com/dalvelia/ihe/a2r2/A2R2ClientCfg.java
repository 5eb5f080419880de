package com.dalvelia.ihe.a2r2;

import java.util.Map;

/**
 * Configuration of the A2R2 server, taken from the service's values ("url").
 */
public class A2R2ClientCfg
{
	protected final String url;

	public A2R2ClientCfg(Map<String, String> map)
	{
		this.url = (map == null) ? null : map.get("url");
	}

	public String getUrl() { return url; }
}
