/*
 * Holds one author read back from a registry response: the first authorPerson, authorRole and
 * authorSpecialty value (or null) and every authorInstitution value.
 */
package com.dalvelia.ihe.soap.rsp;

/**
 * An author read from a registry response (the author Classification's Slots).
 */
public class RspSoapAuthor
{
	protected final String person;
	protected final String role;
	protected final String[] institutions;
	protected final String specialty;

	public RspSoapAuthor(String person, String role, String[] institutions, String specialty)
	{
		this.person = person;
		this.role = role;
		// The array is kept as given, and getInstitutions hands out that same array.
		this.institutions = institutions;
		this.specialty = specialty;
	}

	public String getPerson() { return person; }
	public String getRole() { return role; }
	public String[] getInstitutions() { return institutions; }
	public String getSpecialty() { return specialty; }
}
