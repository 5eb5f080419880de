package com.dalvelia.ihe.xds.base;

import com.dalvelia.ihe.soap.req.ReqSoapAuthor;

public interface XdsHasAuthors
{
	/** Adds an author with the given authorPerson; institution and role go on the result. */
	public ReqSoapAuthor addAuthor(String person);

	public ReqSoapAuthor addAuthor(String person, String role, String[] institutions, String specialty);
}
