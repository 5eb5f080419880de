/*
 * Sends a PDQV3 query for one patient id as a SOAP 1.2 message, built with Hl7v3Query. It maps the
 * answer's patient element to a PixPdqPatient, with its ids and demographics. The URL comes from
 * the configuration and is validated by IheServer.
 */
package com.dalvelia.ihe.pdq.query;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.pix.query.Hl7v3Query;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pixpdq.PixPatientDemographics;
import com.dalvelia.ihe.pixpdq.PixPdqPatient;
import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;

import org.w3c.dom.Element;

/**
 * PDQ supplier client: PDQV3 query (ITI-47, PRPA_IN201305UV02) by patient id over SOAP 1.2.
 */
public class PdqQueryServer extends IheServer
{
	public static final String Action = "urn:hl7-org:v3:PRPA_IN201305UV02";

	public PdqQueryServer(IConfig cfg) throws IheServerExceptionInvalidConfig
	{
		super(cfg);
	}

	/** The patient with its ids and demographics; null when the supplier knows no such patient. */
	public PixPdqPatient query(PixPatientId patientId) throws Exception
	{
		// The domain's OID becomes the root, and the id the extension, of the livingSubjectId
		// parameter.
		String params = Hl7v3Query.idParameter("livingSubjectId", patientId.getDomain().getId(), patientId.getId(), "LivingSubject.id");
		// Hl7v3Query.patient throws on an error acknowledgement or response code and gives null
		// for NF.
		Element patient = Hl7v3Query.patient(postSoap(Action, Hl7v3Query.create("PRPA_IN201305UV02", params)));
		if (patient == null) return null;
		Element person = element(patient, "patientPerson");
		// A missing name element or birthTime/gender attribute under patientPerson gives null for
		// that value.
		PixPatientDemographics demographics = new PixPatientDemographics(text(person, "family"), text(person, "given"),
			attr(element(person, "birthTime"), "value"), attr(element(person, "administrativeGenderCode"), "code"));
		// Only id children directly under the patient that carry an extension become ids.
		return new PixPdqPatient(Hl7v3Query.ids(patient), demographics);
	}
}
