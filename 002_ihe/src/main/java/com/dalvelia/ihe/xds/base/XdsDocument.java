/*
 * Declares what an XDS document object exposes: its id and creation time, author data through
 * XdsHasAuthors, a reference id slot, event code classifications and additional slots. It also
 * covers validation, which may throw ReqSoapExceptionMissingValue, and rendering as an XmlNode
 * tree or an XML string.
 */
package com.dalvelia.ihe.xds.base;

import com.dalvelia.ihe.soap.req.ReqSoapClassification;
import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.xml.XmlNode;

import java.util.List;

public interface XdsDocument extends XdsHasAuthors
{
	// Getter
	public String getId();
	public String getCreationTime();
	
	// Setter
	public void setCreationTime(String creationTime);

	// Methods
	public ReqSoapSlot assureReferenceIdList();
	public ReqSoapSlot getReferenceIdList();

	// Event Code List
	public List<ReqSoapClassification> assureEventCodeList();
	public List<ReqSoapClassification> getEventCodeList();

	// Additional Slots
	public List<ReqSoapSlot> assureAdditionalSlots();
	public List<ReqSoapSlot> getAdditionalSlots();
	/**
	 * Both slot setters take an override flag. Whether an existing slot value is kept when the
	 * flag is false is left to implementations.
	 */
	public void setAdditionalSlotValue(String slotName, String slotValue, boolean override);
	public void setAdditionalSlotValues(String slotName, String[] slotValues, boolean override);

	// Shared
	public void validate() throws ReqSoapExceptionMissingValue;
	
	public XmlNode getNodeRoot();
	public String toXml();
}
