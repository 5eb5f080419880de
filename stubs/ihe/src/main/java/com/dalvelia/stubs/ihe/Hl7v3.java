package com.dalvelia.stubs.ihe;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * Stand-in (not a real HL7 library): the common part of the PIX manager and PDQ supplier stand-ins.
 * They answer from a {@link PatientTable} with the HL7v3 query response written here
 * (acknowledgement, one registration event with the patient, queryAck).
 */
abstract class Hl7v3 extends StandInServer
{
	protected final PatientTable table;

	Hl7v3(String path, PatientTable table) { super(path); this.table = table; }

	@Override
	protected String show() { return table.toString(); }

	/**
	 * @param ids identities of the found patient as {id, domain}, null when none found
	 * @param p   demographics to include (PDQ), or null (PIX)
	 */
	static String response(String interaction, Element query, List<String[]> ids, PatientTable.Patient p)
	{
		Element reqId = first(query, "id");
		Element queryId = first(query, "queryId");
		StringBuilder b = new StringBuilder();
		b.append("<").append(interaction).append(" xmlns=\"urn:hl7-org:v3\" ITSVersion=\"XML_1.0\">")
			.append("<id root=\"").append(UUID.randomUUID()).append("\"/>")
			.append("<creationTime value=\"").append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())).append("\"/>")
			.append("<interactionId root=\"2.16.840.1.113883.1.6\" extension=\"").append(interaction).append("\"/>")
			.append("<processingCode code=\"P\"/><processingModeCode code=\"T\"/><acceptAckCode code=\"NE\"/>")
			.append("<receiver typeCode=\"RCV\"><device classCode=\"DEV\" determinerCode=\"INSTANCE\"><id nullFlavor=\"UNK\"/></device></receiver>")
			.append("<sender typeCode=\"SND\"><device classCode=\"DEV\" determinerCode=\"INSTANCE\"><id nullFlavor=\"UNK\"/></device></sender>")
			.append("<acknowledgement><typeCode code=\"AA\"/><targetMessage><id root=\"")
			.append(esc(reqId == null ? "" : reqId.getAttribute("root"))).append("\"/></targetMessage></acknowledgement>")
			.append("<controlActProcess classCode=\"CACT\" moodCode=\"EVN\"><code code=\"")
			.append(interaction.replace("_IN", "_TE")).append("\" codeSystem=\"2.16.840.1.113883.1.6\"/>");
		if (ids != null)
		{
			b.append("<subject typeCode=\"SUBJ\"><registrationEvent classCode=\"REG\" moodCode=\"EVN\"><statusCode code=\"active\"/>")
				.append("<subject1 typeCode=\"SBJ\"><patient classCode=\"PAT\">");
			for (String[] id : ids)
			{
				b.append("<id root=\"").append(esc(id[1])).append("\" extension=\"").append(esc(id[0])).append("\"/>");
			}
			b.append("<statusCode code=\"active\"/><patientPerson classCode=\"PSN\" determinerCode=\"INSTANCE\">");
			if (p == null)
			{
				b.append("<name nullFlavor=\"NA\"/>");
			}
			else
			{
				b.append("<name><given>").append(esc(p.given)).append("</given><family>").append(esc(p.family)).append("</family></name>")
					.append("<administrativeGenderCode code=\"").append(esc(p.sex)).append("\"/>")
					.append("<birthTime value=\"").append(esc(p.birthDate)).append("\"/>");
			}
			b.append("</patientPerson></patient></subject1></registrationEvent></subject>");
		}
		b.append("<queryAck>");
		if (queryId != null) b.append("<queryId root=\"").append(esc(queryId.getAttribute("root"))).append("\"/>");
		b.append("<queryResponseCode code=\"").append(ids != null ? "OK" : "NF").append("\"/></queryAck>")
			.append("</controlActProcess></").append(interaction).append(">");
		return b.toString();
	}
}
