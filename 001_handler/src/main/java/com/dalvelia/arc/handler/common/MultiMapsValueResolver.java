package com.dalvelia.arc.handler.common;

import java.util.Map;

/**
 * Translates values through a multi-map: one table per field ("code", "schema", "display"), each
 * mapping a value to its replacement.
 */
public class MultiMapsValueResolver {

	/**
	 * @return the replacement of the value in the field's table; the value itself when the map has
	 *         no table for the field; null when the table doesn't list the value (it is filtered out)
	 */
	public static String resolve(String value, String field, Map<String, Map<String, String>> multiMap) {
		Map<String, String> table = multiMap.get(field);
		if (table == null) {
			return value;
		}
		return table.get(value);
	}
}
