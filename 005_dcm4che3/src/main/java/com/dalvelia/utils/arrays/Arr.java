package com.dalvelia.utils.arrays;

import java.util.LinkedHashSet;
import java.util.Set;

public class Arr {

	public static final String DefaultDelimiter = ",";

	/**
	 * Drops repeated entries and keeps the order of first appearance. Null stays null.
	 */
	public static String[] toUniqueEntries(String[] array) {
		if (array == null) {
			return null;
		}

		Set<String> unique = new LinkedHashSet<String>();
		for (String entry : array) {
			unique.add(entry);
		}

		return unique.toArray(new String[unique.size()]);
	}

	/**
	 * Joins the entries with {@link #DefaultDelimiter}; a null entry counts as empty and a null
	 * array gives null.
	 */
	public static String convertArrayToDelimitedString(String[] array) {
		if (array == null) {
			return null;
		}

		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				buf.append(DefaultDelimiter);
			}
			if (array[i] != null) {
				buf.append(array[i]);
			}
		}

		return buf.toString();
	}
}
