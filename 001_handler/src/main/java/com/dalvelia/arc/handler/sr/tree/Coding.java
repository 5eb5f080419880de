package com.dalvelia.arc.handler.sr.tree;

/**
 * A coded concept: code value, coding scheme and code meaning.
 */
public class Coding {

	public final String code;
	public final String schema;
	public final String meaning;

	public Coding(String code, String schema, String meaning) {
		this.code = code;
		this.schema = schema;
		this.meaning = meaning;
	}
}
