package com.dalvelia.stubs.ihe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in data (not a real patient index): the cross-reference table the PIX manager and PDQ
 * supplier stand-ins answer from. One row a line:
 * {@code localId|localDomainOid|xdsId|xdsDomainOid|family|given|birthDate(yyyyMMdd)|sex(M/F/O/U)}.
 * Rows with the same XDS affinity-domain id are the same patient.
 */
public class PatientTable
{
	public static class Patient
	{
		/** Identities as {id, domain OID}. */
		public final List<String[]> ids = new ArrayList<>();
		public String family, given, birthDate, sex;
	}

	private final Map<String, Patient> byId = new LinkedHashMap<>();

	public PatientTable(List<String> lines)
	{
		Map<String, Patient> byXds = new HashMap<>();
		for (String[] r : StandInServer.rows(lines))
		{
			if (r.length < 8) throw new IllegalArgumentException("patient row needs 8 fields: " + String.join("|", r));
			Patient p = byXds.computeIfAbsent(r[3] + "|" + r[2], k -> new Patient());
			if (p.ids.isEmpty()) { p.ids.add(new String[] {r[2], r[3]}); byId.put(r[3] + "|" + r[2], p); }
			p.ids.add(new String[] {r[0], r[1]});
			byId.put(r[1] + "|" + r[0], p);
			p.family = r[4]; p.given = r[5]; p.birthDate = r[6]; p.sex = r[7];
		}
	}

	/** The patient holding this identity, or null. */
	public Patient find(String id, String domain) { return byId.get(domain + "|" + id); }

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		for (Patient p : new java.util.LinkedHashSet<>(byId.values()))
		{
			for (String[] id : p.ids) b.append(id[0]).append('^').append(id[1]).append(' ');
			b.append(p.family).append('^').append(p.given).append(' ').append(p.birthDate).append(' ').append(p.sex).append('\n');
		}
		return b.toString();
	}
}
