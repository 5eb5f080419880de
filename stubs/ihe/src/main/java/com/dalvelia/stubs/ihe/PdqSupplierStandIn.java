package com.dalvelia.stubs.ihe;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for an IHE PDQ supplier (ITI-47 PDQV3 query, HL7v3 PRPA_IN201305UV02 over SOAP). It answers
 * the patient with the queried livingSubjectId from its {@link PatientTable}: all identities, name,
 * birth date and sex.
 */
public class PdqSupplierStandIn extends Hl7v3
{
	public PdqSupplierStandIn(PatientTable table) { super("/pdq", table); }

	@Override
	protected String[] answer(Document req)
	{
		Element q = first(req, "PRPA_IN201305UV02");
		Element pid = (q == null) ? null : first(first(q, "livingSubjectId"), "value");
		if (pid == null) throw new IllegalArgumentException("not a PDQ query (PRPA_IN201305UV02 with livingSubjectId)");
		PatientTable.Patient p = table.find(pid.getAttribute("extension"), pid.getAttribute("root"));
		return soap("urn:hl7-org:v3:PRPA_IN201306UV02", response("PRPA_IN201306UV02", q, (p == null) ? null : p.ids, p));
	}
}
