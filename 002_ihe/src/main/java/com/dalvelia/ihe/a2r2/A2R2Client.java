/*
 * Serialises the filtered A2R2 values into one XML document and POSTs it through IheServer.post.
 * The constructor takes only the URL from A2R2ClientCfg, and the superclass validates it. send
 * writes one resource element per outer map entry and one item per inner entry, escaping every
 * name and value. Any root status other than OK counts as failure.
 */
package com.dalvelia.ihe.a2r2;

import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;

import java.util.Map;

/**
 * Sends A2R2 values to the A2R2 server:
 * {@code <A2R2Values contextId=".."><resource name=".."><item name="..">value</item></resource></A2R2Values>}.
 */
public class A2R2Client extends IheServer
{
	public A2R2Client(A2R2ClientCfg cfg) throws IheServerExceptionInvalidConfig
	{
		super(cfg.getUrl());
	}

	/** Sends the values as filtered by their configuration; a rejecting server gives an exception. */
	public void send(A2R2ValuesMap values, String contextId) throws Exception
	{
		StringBuilder b = new StringBuilder("<A2R2Values");
		// Without a context id the attribute is left out.
		if (contextId != null) b.append(" contextId=\"").append(escape(contextId)).append('"');
		b.append('>');
		for (Map.Entry<String, Map<String, String>> res : values.getValuesFiltered().entrySet())
		{
			b.append("<resource name=\"").append(escape(res.getKey())).append("\">");
			for (Map.Entry<String, String> item : res.getValue().entrySet())
			{
				b.append("<item name=\"").append(escape(item.getKey())).append("\">").append(escape(item.getValue())).append("</item>");
			}
			b.append("</resource>");
		}
		// A missing status attribute reads as an empty string through DOM getAttribute, so it also
		// fails.
		String status = post("application/xml; charset=UTF-8", b.append("</A2R2Values>").toString()).getDocumentElement().getAttribute("status");
		if (!"OK".equals(status)) throw new Exception("A2R2 server " + url + " answered status " + status);
	}
}
