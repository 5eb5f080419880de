package com.dalvelia.stubs.ihe;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the APPC code server (terminology service giving the APPC axes of a procedure code).
 * It answers from a code table, one row a line: {@code procedureCode|mapName|codingScheme|code|meaning},
 * where mapName is the APPC axis (appcModalities, appcLateralities, appcProcedures, appcAnatomies).
 * Request: {@code <AppcCodeQuery><procedureCode>X</procedureCode></AppcCodeQuery>}; answer: one
 * {@code <code map=".." codeSystem=".." code=".." displayName=".."/>} per row of that procedure code.
 */
public class AppcCodeServerStandIn extends StandInServer
{
	private final List<String[]> table;

	public AppcCodeServerStandIn(List<String> lines)
	{
		super("/appc");
		this.table = rows(lines);
		for (String[] r : table) if (r.length < 5) throw new IllegalArgumentException("code row needs 5 fields: " + String.join("|", r));
	}

	@Override
	protected String[] answer(Document req)
	{
		if (!"AppcCodeQuery".equals(req.getDocumentElement().getLocalName())) throw new IllegalArgumentException("not an AppcCodeQuery");
		StringBuilder b = new StringBuilder("<AppcCodeQueryResponse>");
		for (Element pc : all(req, "procedureCode"))
		{
			String code = pc.getTextContent().trim();
			List<String[]> hits = new ArrayList<>();
			for (String[] r : table) if (r[0].equals(code)) hits.add(r);
			b.append("<result procedureCode=\"").append(esc(code)).append("\" found=\"").append(!hits.isEmpty()).append("\">");
			for (String[] r : hits)
			{
				b.append("<code map=\"").append(esc(r[1])).append("\" codeSystem=\"").append(esc(r[2])).append("\" code=\"").append(esc(r[3]))
					.append("\" displayName=\"").append(esc(r[4])).append("\"/>");
			}
			b.append("</result>");
		}
		return new String[] {"application/xml; charset=UTF-8", b.append("</AppcCodeQueryResponse>").toString()};
	}

	@Override
	protected String show()
	{
		StringBuilder b = new StringBuilder();
		for (String[] r : table) b.append(String.join(" | ", r)).append('\n');
		return b.toString();
	}
}
