package com.dalvelia.arc.handler.utils;

/**
 * Makes values fit for the XDS metadata: drops the characters XML 1.0 can't hold (control
 * characters other than tab, line feed and carriage return, unpaired surrogates, U+FFFE and U+FFFF).
 */
public class CharValidator {

	/**
	 * @return the value without the invalid characters; null stays null
	 */
	public static String validate(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder(value.length());
		for (int i = 0; i < value.length();) {
			int cp = value.codePointAt(i);
			i += Character.charCount(cp);
			if (cp == 0x9 || cp == 0xA || cp == 0xD || (cp >= 0x20 && cp <= 0xD7FF) || (cp >= 0xE000 && cp <= 0xFFFD)
					|| cp >= 0x10000) {
				buf.appendCodePoint(cp);
			}
		}
		return buf.toString();
	}
}
