package com.dalvelia.arc.handler.common.varfiller.function.impl;

import com.dalvelia.arc.handler.common.varfiller.function.VarFillerFunction;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;

/**
 * The admission (encounter) id as CX {@code id^^^&authority&type}, for a referenceIdList template
 * such as {@code ${dtag:Func.AdmissionIdLogic1(1.2.3)}^urn:ihe:iti:xds:2015:encounterId}. The id is
 * AdmissionID of the query dataset, else of the KOS. Logic 1 takes the authority from the
 * IssuerOfAdmissionIDSequence beside the id (UniversalEntityID, type default ISO) and falls back to
 * the configured one (first parameter, an OID or {@code &id&type}). Without id or authority the
 * function is unresolved.
 */
public class VarFillerFunctionAdmissionIdLogic1 implements VarFillerFunction {

	public static final String Id = "AdmissionIdLogic1";

	protected static final int AdmissionID = 0x00380010;
	protected static final int IssuerOfAdmissionIDSequence = 0x00380014;

	@Override
	public String getId() {
		return Id;
	}

	@Override
	public String[] fill(Attributes kos, Attributes qry, String[] params) {
		return fill(kos, qry, params, false);
	}

	protected String[] fill(Attributes kos, Attributes qry, String[] params, boolean configuredFirst) {
		Attributes source = hasAdmissionId(qry) ? qry : (hasAdmissionId(kos) ? kos : null);
		if (source == null) {
			return null;
		}

		String configured = null;
		if ((params != null) && !params[0].trim().isEmpty()) {
			configured = params[0].trim();
			if (configured.indexOf('&') < 0) {
				configured = "&" + configured + "&ISO";
			}
		}

		String authority = configuredFirst ? configured : null;
		if (authority == null) {
			Sequence issuers = source.getSequence(IssuerOfAdmissionIDSequence);
			if ((issuers != null) && !issuers.isEmpty()) {
				Attributes issuer = issuers.get(0);
				String authId = issuer.getString(Tag.UniversalEntityID);
				if (authId != null) {
					authority = "&" + authId + "&" + issuer.getString(Tag.UniversalEntityIDType, "ISO");
				}
			}
		}
		if (authority == null) {
			authority = configured;
		}
		if (authority == null) {
			return null;
		}

		return new String[] { source.getString(AdmissionID) + "^^^" + authority };
	}

	protected static boolean hasAdmissionId(Attributes dcm) {
		if (dcm == null) {
			return false;
		}
		String id = dcm.getString(AdmissionID);
		return (id != null) && !id.trim().isEmpty();
	}
}
