package com.dalvelia.arc.handler.config.xds;

/**
 * A configured event code: code, schema and meaning are templates filled with VarFiller. With
 * multivalue one event code is made per filled code value; map names a multi-map of the rule that
 * translates the filled values (blank: none).
 */
public class EventCode extends IHECode {

	public boolean multivalue;
	public String map;

	public EventCode(String code, String schema, String meaning, boolean multivalue, String map) {
		super(code, schema, code, meaning);
		this.multivalue = multivalue;
		this.map = map;
	}
}
