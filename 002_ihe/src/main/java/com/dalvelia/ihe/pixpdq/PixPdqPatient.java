package com.dalvelia.ihe.pixpdq;

import com.dalvelia.ihe.pix.query.PixPatientId;

/**
 * A patient as the PIX/PDQ query found it: the cross-referenced ids and, from PDQ, the demographics.
 */
public class PixPdqPatient
{
	protected final PixPatientId[] patientIds;
	protected final PixPatientDemographics demographics;

	public PixPdqPatient(PixPatientId[] patientIds, PixPatientDemographics demographics)
	{
		this.patientIds = patientIds;
		this.demographics = demographics;
	}

	public PixPatientId[] getPatientIds() { return patientIds; }
	public PixPatientDemographics getDemographics() { return demographics; }
}
