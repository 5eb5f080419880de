package com.dalvelia.ihe.pixpdq;

/**
 * The demographics of a patient from the PIX/PDQ query: name, birth date (yyyyMMdd) and
 * administrative sex (M, F, O, U), each null when not known.
 */
public class PixPatientDemographics
{
	protected final String familyName;
	protected final String givenName;
	protected final String birthDate;
	protected final String sex;

	public PixPatientDemographics(String familyName, String givenName, String birthDate, String sex)
	{
		this.familyName = familyName;
		this.givenName = givenName;
		this.birthDate = birthDate;
		this.sex = sex;
	}

	public String getFamilyName() { return familyName; }
	public String getGivenName() { return givenName; }
	public String getBirthDate() { return birthDate; }
	public String getSex() { return sex; }
}
