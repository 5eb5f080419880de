/*
 * An immutable patient id with its domain, printed in CX form.
 */
package com.dalvelia.ihe.pix.query;

/**
 * A patient id in its domain.
 */
public class PixPatientId
{
	protected final String id;
	protected final PixDomain domain;

	public PixPatientId(String id, PixDomain domain)
	{
		this.id = id;
		this.domain = domain;
	}

	public String getId() { return id; }
	public PixDomain getDomain() { return domain; }

	/**
	 * Id 4711 in domain 1.2.3 prints as 4711^^^&1.2.3&ISO.
	 */
	@Override
	public String toString() { return id + "^^^&" + domain + "&ISO"; }
}
