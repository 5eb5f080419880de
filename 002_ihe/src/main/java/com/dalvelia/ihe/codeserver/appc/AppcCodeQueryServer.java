package com.dalvelia.ihe.codeserver.appc;

import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * APPC code server client: asks for the APPC codes of a procedure code.
 * Request {@code <AppcCodeQuery><procedureCode>..</procedureCode></AppcCodeQuery>}, answer one
 * {@code <code map=".." codeSystem=".." code=".." displayName=".."/>} per APPC axis.
 */
public class AppcCodeQueryServer extends IheServer
{
	public AppcCodeQueryServer(AppcCodeQueryServerCfg cfg) throws IheServerExceptionInvalidConfig
	{
		super(cfg.getUrl());
	}

	/**
	 * The codes of the procedure code by map name (appcModalities, appcLateralities, appcProcedures,
	 * appcAnatomies), each as {schema, code, meaning}; empty when the server does not know the code.
	 */
	public Map<String, String[]> query(String procedureCode) throws Exception
	{
		Element rsp = post("application/xml; charset=UTF-8",
			"<AppcCodeQuery><procedureCode>" + escape(procedureCode) + "</procedureCode></AppcCodeQuery>").getDocumentElement();
		Map<String, String[]> codes = new LinkedHashMap<>();
		for (Element c : elements(rsp, "code"))
		{
			codes.put(c.getAttribute("map"), new String[] {c.getAttribute("codeSystem"), c.getAttribute("code"), c.getAttribute("displayName")});
		}
		return codes;
	}
}
