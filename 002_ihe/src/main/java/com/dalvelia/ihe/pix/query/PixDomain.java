package com.dalvelia.ihe.pix.query;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A patient id domain (assigning authority), identified by its id (OID). One instance per id.
 */
public class PixDomain
{
	protected static final Map<String, PixDomain> Domains = new ConcurrentHashMap<>();

	protected final String id;

	protected PixDomain(String id) { this.id = id; }

	/** The domain of that id; null for a null id. */
	public static PixDomain get(String id)
	{
		return (id == null) ? null : Domains.computeIfAbsent(id, PixDomain::new);
	}

	public String getId() { return id; }

	@Override
	public String toString() { return id; }
}
