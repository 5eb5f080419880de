package com.dalvelia.ihe.pix.query;

import com.dalvelia.ihe.server.IheServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The HL7v3 query message of PIXV3 (ITI-45) and PDQV3 (ITI-47) and the patient of its answer.
 */
public final class Hl7v3Query
{
	/** A query interaction whose parameterList is the given XML. */
	public static String create(String interaction, String parameters)
	{
		String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		return "<" + interaction + " xmlns=\"urn:hl7-org:v3\" ITSVersion=\"XML_1.0\"><id root=\"" + UUID.randomUUID() + "\"/>"
			+ "<creationTime value=\"" + stamp + "\"/><interactionId root=\"2.16.840.1.113883.1.6\" extension=\"" + interaction + "\"/>"
			+ "<processingCode code=\"P\"/><processingModeCode code=\"T\"/><acceptAckCode code=\"AL\"/>"
			+ "<receiver typeCode=\"RCV\"><device classCode=\"DEV\" determinerCode=\"INSTANCE\"><id nullFlavor=\"UNK\"/></device></receiver>"
			+ "<sender typeCode=\"SND\"><device classCode=\"DEV\" determinerCode=\"INSTANCE\"><id nullFlavor=\"UNK\"/></device></sender>"
			+ "<controlActProcess classCode=\"CACT\" moodCode=\"EVN\"><code code=\"" + interaction.replace("_IN", "_TE")
			+ "\" codeSystem=\"2.16.840.1.113883.1.6\"/><queryByParameter><queryId root=\"" + UUID.randomUUID() + "\"/>"
			+ "<statusCode code=\"new\"/><responseModalityCode code=\"R\"/><responsePriorityCode code=\"I\"/><parameterList>"
			+ parameters + "</parameterList></queryByParameter></controlActProcess></" + interaction + ">";
	}

	/** An id parameter (patientIdentifier, livingSubjectId, dataSource). */
	public static String idParameter(String name, String root, String extension, String semantics)
	{
		return "<" + name + "><value root=\"" + IheServer.escape(root) + "\"" + (extension == null ? "" : " extension=\"" + IheServer.escape(extension) + "\"")
			+ "/><semanticsText>" + semantics + "</semanticsText></" + name + ">";
	}

	/**
	 * The patient element of the answer; null when the query found none (queryResponseCode NF). An
	 * error acknowledgement or response code gives an exception.
	 */
	public static Element patient(Document rsp) throws Exception
	{
		String ack = IheServer.attr(IheServer.element(IheServer.element(rsp, "acknowledgement"), "typeCode"), "code");
		String code = IheServer.attr(IheServer.element(IheServer.element(rsp, "queryAck"), "queryResponseCode"), "code");
		if (!"AA".equals(ack) && !"CA".equals(ack) || ((code != null) && !"OK".equals(code) && !"NF".equals(code)))
		{
			throw new Exception("HL7v3 query rejected: acknowledgement " + ack + ", queryResponseCode " + code + " "
				+ IheServer.text(rsp, "acknowledgementDetail"));
		}
		return "OK".equals(code) ? IheServer.element(rsp, "patient") : null;
	}

	/** The ids of the patient element. */
	public static PixPatientId[] ids(Element patient)
	{
		List<PixPatientId> ids = new ArrayList<>();
		for (Element id : IheServer.elements(patient, "id"))
		{
			if ((id.getParentNode() == patient) && id.hasAttribute("extension"))
			{
				ids.add(new PixPatientId(id.getAttribute("extension"), PixDomain.get(id.getAttribute("root"))));
			}
		}
		return ids.toArray(new PixPatientId[0]);
	}
}
