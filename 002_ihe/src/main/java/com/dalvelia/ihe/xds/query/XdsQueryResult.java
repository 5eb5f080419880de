package com.dalvelia.ihe.xds.query;

import com.dalvelia.ihe.soap.rsp.RspSoapAuthor;

import java.util.ArrayList;

/**
 * One DocumentEntry of a registry stored query response.
 */
public class XdsQueryResult
{
	/** entryUUID of the ExtrinsicObject */
	protected final String id;
	/** XDSDocumentEntry.uniqueId */
	protected final String documentUniqueId;
	/** rim:VersionInfo versionName */
	protected final String version;
	protected final ArrayList<RspSoapAuthor> authors;
	/** repositoryUniqueId Slot: the repository holding the content (ITI-43 needs it) */
	protected String repositoryUniqueId;

	public XdsQueryResult(String id, String documentUniqueId, String version, ArrayList<RspSoapAuthor> authors)
	{
		this.id = id;
		this.documentUniqueId = documentUniqueId;
		this.version = version;
		this.authors = authors;
	}

	public String getId() { return id; }
	public String getDocumentUniqueId() { return documentUniqueId; }
	public String getVersion() { return version; }
	public ArrayList<RspSoapAuthor> getAuthors() { return authors; }
	public String getRepositoryUniqueId() { return repositoryUniqueId; }

	public void setRepositoryUniqueId(String repositoryUniqueId) { this.repositoryUniqueId = repositoryUniqueId; }

	@Override
	public String toString()
	{
		return "XdsQueryResult[id=" + id + ", uniqueId=" + documentUniqueId + ", version=" + version + "]";
	}
}
