package com.dalvelia.utils.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

	/**
	 * The stack trace of the throwable, causes included, as text.
	 */
	public static String toString(Throwable th) {
		StringWriter buf = new StringWriter();
		PrintWriter out = new PrintWriter(buf);
		th.printStackTrace(out);
		out.flush();
		return buf.toString();
	}
}
