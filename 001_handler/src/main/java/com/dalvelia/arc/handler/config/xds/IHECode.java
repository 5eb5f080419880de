package com.dalvelia.arc.handler.config.xds;

/**
 * A coded value of the XDS configuration (class, type, format, facility, confidentiality code or
 * an APPC axis entry), found by its name.
 */
public class IHECode {

	public String name;
	public String schema;
	public String code;
	public String meaning;

	public IHECode(String name, String schema, String code, String meaning) {
		this.name = name;
		this.schema = schema;
		this.code = code;
		this.meaning = meaning;
	}

	@Override
	public String toString() {
		return name + "=" + code + "^" + schema + "^" + meaning;
	}
}
