package com.dalvelia.stubs.ihe;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for an IHE PIX manager (ITI-45 PIXV3 query, HL7v3 PRPA_IN201309UV02 over SOAP). It
 * cross-references a patient identity with the other identities of the same patient in its
 * {@link PatientTable}, limited to the domains the query's dataSource names.
 */
public class PixManagerStandIn extends Hl7v3
{
	public PixManagerStandIn(PatientTable table) { super("/pix", table); }

	@Override
	protected String[] answer(Document req)
	{
		Element q = first(req, "PRPA_IN201309UV02");
		Element pid = (q == null) ? null : first(first(q, "patientIdentifier"), "value");
		if (pid == null) throw new IllegalArgumentException("not a PIX query (PRPA_IN201309UV02 with patientIdentifier)");
		List<String> domains = new ArrayList<>();
		for (Element ds : all(q, "dataSource")) domains.add(first(ds, "value").getAttribute("root"));

		PatientTable.Patient p = table.find(pid.getAttribute("extension"), pid.getAttribute("root"));
		List<String[]> ids = new ArrayList<>();
		if (p != null)
		{
			for (String[] id : p.ids)
			{
				boolean queried = id[0].equals(pid.getAttribute("extension")) && id[1].equals(pid.getAttribute("root"));
				if (!queried && (domains.isEmpty() || domains.contains(id[1]))) ids.add(id);
			}
		}
		return soap("urn:hl7-org:v3:PRPA_IN201310UV02", response("PRPA_IN201310UV02", q, ids.isEmpty() ? null : ids, null));
	}
}
