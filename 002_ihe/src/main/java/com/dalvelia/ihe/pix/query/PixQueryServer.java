package com.dalvelia.ihe.pix.query;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;

import org.w3c.dom.Element;

/**
 * PIX manager client: PIXV3 query (ITI-45, PRPA_IN201309UV02) over SOAP 1.2.
 */
public class PixQueryServer extends IheServer
{
	public static final String Action = "urn:hl7-org:v3:PRPA_IN201309UV02";

	public PixQueryServer(IConfig cfg) throws IheServerExceptionInvalidConfig
	{
		super(cfg);
	}

	/**
	 * The ids the PIX manager cross-references with the patient id, limited to the given domains
	 * (all domains when none is given); empty when the patient is not known.
	 */
	public PixPatientId[] query(PixPatientId patientId, PixDomain... dataSources) throws Exception
	{
		StringBuilder params = new StringBuilder();
		for (PixDomain domain : dataSources)
		{
			params.append(Hl7v3Query.idParameter("dataSource", domain.getId(), null, "DataSource.id"));
		}
		params.append(Hl7v3Query.idParameter("patientIdentifier", patientId.getDomain().getId(), patientId.getId(), "Patient.id"));
		Element patient = Hl7v3Query.patient(postSoap(Action, Hl7v3Query.create("PRPA_IN201309UV02", params.toString())));
		return (patient == null) ? new PixPatientId[0] : Hl7v3Query.ids(patient);
	}
}
