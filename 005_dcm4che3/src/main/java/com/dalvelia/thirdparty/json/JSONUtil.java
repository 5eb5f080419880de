package com.dalvelia.thirdparty.json;

import org.json.JSONArray;

public class JSONUtil {

	/**
	 * True when the array holds an entry equal to value (entries compared as text).
	 */
	public static boolean contains(JSONArray array, String value) {
		if (array == null) {
			return false;
		}

		for (int i = 0; i < array.length(); i++) {
			Object entry = array.opt(i);
			if ((entry == null) ? (value == null) : String.valueOf(entry).equals(value)) {
				return true;
			}
		}

		return false;
	}
}
