package com.dalvelia.config;

/**
 * A named set of configuration values, read by key.
 */
public interface IConfig
{
	/**
	 * @return the value of the key, or null when the key is absent
	 */
	public String getString(String key);
}
