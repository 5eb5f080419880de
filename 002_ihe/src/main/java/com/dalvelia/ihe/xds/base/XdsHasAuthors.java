package com.dalvelia.ihe.xds.base;

import com.dalvelia.ihe.soap.req.ReqSoapAuthor;

import java.util.List;

public interface XdsHasAuthors
{
	/** The authors, in the order they were added. */
	public List<ReqSoapAuthor> getAuthors();

	/** Adds an author with the given authorPerson; institution and role go on the result. */
	public default ReqSoapAuthor addAuthor(String person)
	{
		return addAuthor(person, null, null, null);
	}

	public default ReqSoapAuthor addAuthor(String person, String role, String[] institutions, String specialty)
	{
		ReqSoapAuthor author = new ReqSoapAuthor(person, role, institutions, specialty);
		getAuthors().add(author);
		return author;
	}
}
