package com.dalvelia.ihe.soap.req;

import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xml.XmlNode;

import java.util.ArrayList;
import java.util.List;

/**
 * An author of a request: an ebRIM Classification with the Slots authorPerson (XCN),
 * authorInstitution (XON, several), authorRole and authorSpecialty.
 */
public class ReqSoapAuthor
{
	protected final String person;
	protected final List<String> institutions = new ArrayList<>();
	protected String role;
	protected String specialty;

	public ReqSoapAuthor(String person, String role, String[] institutions, String specialty)
	{
		this.person = person;
		this.role = role;
		this.specialty = specialty;
		if (institutions != null)
		{
			for (String institution: institutions)
			{
				addInstitution(institution);
			}
		}
	}

	public void addInstitution(String institution) { institutions.add(institution); }

	public void setRole(String role) { this.role = role; }

	/** The author Classification of the given scheme (document or submission set author). */
	public XmlNode toNode(String classificationScheme, String classifiedObject)
	{
		XmlNode node = XdsReqSoap.createClassificationNode(XdsReqSoap.createUUID(), classificationScheme, classifiedObject, "");
		addSlot(node, "authorPerson", person);
		if (!institutions.isEmpty())
		{
			node.addChild(new ReqSoapSlot("authorInstitution", institutions.toArray(new String[institutions.size()])).toNode());
		}
		addSlot(node, "authorRole", role);
		addSlot(node, "authorSpecialty", specialty);
		return node;
	}

	protected static void addSlot(XmlNode node, String name, String value)
	{
		if (value != null)
		{
			node.addChild(new ReqSoapSlot(name, value).toNode());
		}
	}
}
