package com.dalvelia.ihe.util;

/**
 * An accession number with its assigning authority (universal id and its type).
 */
public class AccessionNumber
{
	public static final String ReferenceIdType = "urn:ihe:iti:xds:2013:accession";

	protected final String accNr;
	protected final String authId;
	protected final String authType;

	public AccessionNumber(String accNr, String authId, String authType)
	{
		this.accNr = accNr;
		this.authId = authId;
		this.authType = authType;
	}

	/** The referenceIdList entry (CXi): accNr^^^&amp;authId&amp;authType^urn:ihe:iti:xds:2013:accession. */
	public String encodeAsReferenceId()
	{
		return ReferenceIdListUtil.createReferenceIdEntryString(new String[] { accNr, null, null, "&" + authId + "&" + authType, ReferenceIdType });
	}
}
