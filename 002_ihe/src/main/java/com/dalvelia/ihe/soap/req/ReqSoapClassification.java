package com.dalvelia.ihe.soap.req;

import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xml.XmlNode;

/**
 * An ebRIM Classification holding a coded value: the code is the nodeRepresentation, the coding
 * scheme a Slot "codingScheme" and the display name the Name.
 */
public class ReqSoapClassification
{
	protected final String classificationScheme;
	protected final String classifiedObject;
	protected final String codingScheme;
	protected final String codeValue;
	protected final String displayName;

	public ReqSoapClassification(String classificationScheme, String classifiedObject, String codingScheme, String codeValue, String displayName)
	{
		this.classificationScheme = classificationScheme;
		this.classifiedObject = classifiedObject;
		this.codingScheme = codingScheme;
		this.codeValue = codeValue;
		this.displayName = displayName;
	}

	public String getCodingScheme() { return codingScheme; }
	public String getCodeValue() { return codeValue; }
	public String getDisplayName() { return displayName; }

	public XmlNode toNode()
	{
		XmlNode node = XdsReqSoap.createClassificationNode(XdsReqSoap.createUUID(), classificationScheme, classifiedObject, codeValue);
		node.addChild(new ReqSoapSlot("codingScheme", codingScheme).toNode());
		XdsReqSoap.addName(node, displayName);
		return node;
	}
}
