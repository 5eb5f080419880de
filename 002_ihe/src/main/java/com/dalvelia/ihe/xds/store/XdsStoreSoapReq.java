/*
 * Builds the body of an ITI-41 Provide and Register request as an XmlNode tree. The request holds
 * submission sets, and each set holds its documents. The destination patient id given to the
 * constructor is stamped on every set and every document. Sets and documents are inner classes, so
 * they read dstPatientId from the request that made them and can only be created through
 * addSubmissionSet and addDocument. getBody renders all metadata into one RegistryObjectList and
 * then appends each document's raw content, so metadata and content must be filled in before toXml
 * is called.
 */
package com.dalvelia.ihe.xds.store;

import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.soap.req.ReqSoapAuthor;
import com.dalvelia.ihe.soap.req.ReqSoapClassification;
import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.xds.XdsUtils;
import com.dalvelia.ihe.xds.base.XdsDocument;
import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xds.base.XdsSubmissionSet;
import com.dalvelia.ihe.xml.XmlNode;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * ITI-41 Provide and Register Document Set-b request: submission sets, each with its documents
 * (DocumentEntries), all for the patient id given here.
 */
public class XdsStoreSoapReq extends XdsReqSoap
{
	public static final String Action = "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b";

	/**
	 * May be null; then neither sets nor documents carry a patient id, and validate on any
	 * document fails on it.
	 */
	protected final PixPatientId dstPatientId;
	protected final List<XdsStoreSubmissionSet> submissionSets = new ArrayList<>();

	/**
	 * Note the argument order: contextId and flag are passed on in the reverse order to the
	 * XdsReqSoap constructor.
	 */
	public XdsStoreSoapReq(PixPatientId dstPatientId, boolean flag, String contextId)
	{
		super(contextId, flag);
		this.dstPatientId = dstPatientId;
	}

	public XdsStoreSubmissionSet addSubmissionSet() { return addSubmissionSet(null); }

	/**
	 * Sets are kept in the order added, which is both their rendering order and the index
	 * getSubmissionSet uses.
	 */
	public XdsStoreSubmissionSet addSubmissionSet(String sourceId)
	{
		XdsStoreSubmissionSet set = new XdsStoreSubmissionSet();
		set.setSubmissionSetSourceId(sourceId);
		submissionSets.add(set);
		return set;
	}

	public XdsStoreSubmissionSet getSubmissionSet(int index) { return submissionSets.get(index); }

	@Override
	protected String getAction() { return Action; }

	@Override
	protected XmlNode getBody()
	{
		// The list node is handed to createSubmitObjectsRequest while still empty and filled
		// afterwards by reference; this works because nothing is rendered until toXml.
		XmlNode body = new XmlNode("xdsb:ProvideAndRegisterDocumentSetRequest").setAttribute("xmlns:xdsb", NsXdsB);
		XmlNode list = new XmlNode("rim:RegistryObjectList");
		body.addChild(createSubmitObjectsRequest(list));
		// Every set and its documents go into the one RegistryObjectList, and the xdsb:Document
		// elements follow the SubmitObjectsRequest child, as the ITI-41 request layout puts them.
		for (XdsStoreSubmissionSet set: submissionSets)
		{
			set.appendTo(list);
		}
		for (XdsStoreSubmissionSet set: submissionSets)
		{
			for (XdsStoreDocument document: set.documents)
			{
				// A document without content is registered as metadata only, and no xdsb:Document
				// carries its id.
				if (document.content != null)
				{
					// addChild returns the new child, so the id and text land on the Document
					// element; the id ties the bytes to the ExtrinsicObject of the same id.
					// Content bytes 1, 2, 3 become the text AQID.
					body.addChild("xdsb:Document").setAttribute("id", document.getId()).setText(Base64.getEncoder().encodeToString(document.content));
				}
			}
		}
		return body;
	}

	/** A SubmissionSet of the request, joined to each document by a HasMember Association. */
	public class XdsStoreSubmissionSet extends XdsSubmissionSet
	{
		protected final List<XdsStoreDocument> documents = new ArrayList<>();

		/**
		 * Runs inside addSubmissionSet, so the set's patient id is fixed from the enclosing
		 * request at creation.
		 */
		protected XdsStoreSubmissionSet()
		{
			if (dstPatientId != null)
			{
				setPatientId(createPatientId(dstPatientId));
			}
		}

		public XdsStoreDocument addDocument() { return addDocument(null, null); }

		/** A document that replaces (RPLC) the registry entry of that id and version. */
		public XdsStoreDocument addDocument(String replacedId, String replacedVersion)
		{
			// With both arguments null the document is plain new and gets no RPLC association; a
			// replacedVersion without a replacedId is ignored by appendTo.
			XdsStoreDocument document = new XdsStoreDocument(replacedId, replacedVersion);
			documents.add(document);
			return document;
		}

		public XdsStoreDocument getDocument(int index) { return documents.get(index); }

		/** The set takes the document's authors when it has none of its own. */
		public void adoptDocumentMetadata(XdsStoreDocument document)
		{
			// Fills only an empty author list, so once the set has authors, later calls change
			// nothing. The same author objects then sit in both lists. Call it after the
			// document's authors are added, since later additions are not seen.
			if (authors.isEmpty())
			{
				authors.addAll(document.authors);
			}
		}

		@Override
		public void appendTo(XmlNode registryObjectList)
		{
			super.appendTo(registryObjectList);
			for (XdsStoreDocument document: documents)
			{
				registryObjectList.addChild(document.getNodeRoot());
				// HasMember runs from the set id to the document id, which makes the document part
				// of this submission.
				XmlNode member = registryObjectList.addChild(createAssociationNode(AssociationHasMember, getId(), document.getId()));
				member.addChild(new ReqSoapSlot("SubmissionSetStatus", "Original").toNode());
				if (document.replacedId != null)
				{
					// RPLC runs the other way, from the new document to the replaced entry id;
					// PreviousVersion is added only when a version was given.
					XmlNode replace = registryObjectList.addChild(createAssociationNode(AssociationReplace, document.getId(), document.replacedId));
					if (document.replacedVersion != null)
					{
						replace.addChild(new ReqSoapSlot("PreviousVersion", document.replacedVersion).toNode());
					}
				}
			}
		}
	}

	/** A DocumentEntry (rim:ExtrinsicObject, stable) of the request. */
	public class XdsStoreDocument implements XdsDocument
	{
		public static final String SlotReferenceIdList = "urn:ihe:iti:xds:2013:referenceIdList";

		/**
		 * Made once per document and reused as the ExtrinsicObject id, as the classifiedObject of
		 * its codes and authors, and as the registryObject of its identifiers.
		 */
		protected final String id = createUUID();
		protected final String replacedId;
		protected final String replacedVersion;
		protected String creationTime;
		/**
		 * referenceIdList, eventCodeList and additionalSlots stay null until their assure method
		 * runs, so their getters can return null.
		 */
		protected ReqSoapSlot referenceIdList;
		protected List<ReqSoapClassification> eventCodeList;
		protected List<ReqSoapSlot> additionalSlots;
		protected final List<ReqSoapAuthor> authors = new ArrayList<>();
		// Title, comments, uniqueId, mimeType, coded metadata (classCode, typeCode, ...) and content,
		// set by the KOS composer of 001_handler (XDSDocumentComposer)
		protected String title;
		protected String comments;
		protected String uniqueId;
		protected String mimeType;
		protected final List<ReqSoapClassification> codes = new ArrayList<>();
		protected byte[] content;

		protected XdsStoreDocument(String replacedId, String replacedVersion)
		{
			this.replacedId = replacedId;
			this.replacedVersion = replacedVersion;
		}

		@Override
		public String getId() { return id; }
		@Override
		public String getCreationTime() { return creationTime; }
		@Override
		public void setCreationTime(String creationTime) { this.creationTime = creationTime; }

		public void setTitle(String title) { this.title = title; }
		public void setComments(String comments) { this.comments = comments; }
		public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }
		public void setMimeType(String mimeType) { this.mimeType = mimeType; }
		/** A coded value under its DocumentEntry classification scheme (classCode, typeCode, ...). */
		public void addCode(String classificationScheme, String codingScheme, String code, String display)
		{
			codes.add(new ReqSoapClassification(classificationScheme, id, codingScheme, code, display));
		}
		/** The document itself, sent as xdsb:Document beside the metadata. */
		public void setContent(byte[] content) { this.content = content; }

		@Override
		public ReqSoapSlot assureReferenceIdList()
		{
			if (referenceIdList == null)
			{
				referenceIdList = new ReqSoapSlot(SlotReferenceIdList);
			}
			return referenceIdList;
		}

		@Override
		public ReqSoapSlot getReferenceIdList() { return referenceIdList; }

		@Override
		public List<ReqSoapClassification> assureEventCodeList()
		{
			if (eventCodeList == null)
			{
				eventCodeList = new ArrayList<>();
			}
			return eventCodeList;
		}

		@Override
		public List<ReqSoapClassification> getEventCodeList() { return eventCodeList; }

		@Override
		public List<ReqSoapSlot> assureAdditionalSlots()
		{
			if (additionalSlots == null)
			{
				additionalSlots = new ArrayList<>();
			}
			return additionalSlots;
		}

		@Override
		public List<ReqSoapSlot> getAdditionalSlots() { return additionalSlots; }

		@Override
		public void setAdditionalSlotValue(String slotName, String slotValue, boolean override)
		{
			setAdditionalSlotValues(slotName, new String[] { slotValue }, override);
		}

		/** Without override, a slot that already has values keeps them. */
		@Override
		public void setAdditionalSlotValues(String slotName, String[] slotValues, boolean override)
		{
			// assureAdditionalSlots creates the list first, so the add below always has a list.
			ReqSoapSlot slot = XdsUtils.getSlot(assureAdditionalSlots(), slotName);
			if (slot == null)
			{
				slot = new ReqSoapSlot(slotName);
				additionalSlots.add(slot);
			}
			else if ((slot.getValues().length > 0) && !override)
			{
				// A slot that already has values keeps them unless override is true; a slot found
				// with no values is filled as if new. Example: a slot holding 1, called with 2,
				// keeps 1 with override false and ends as 2 with override true.
				return;
			}
			// Clearing first makes the call replace the values instead of appending to them.
			slot.clearValues();
			slot.addValues(slotValues);
		}

		@Override
		public List<ReqSoapAuthor> getAuthors() { return authors; }

		/** Checks the patient id, the creation time and that every event code is fully coded. */
		@Override
		public void validate() throws ReqSoapExceptionMissingValue
		{
			// Checks run in this order, so a missing patient id is reported before creationTime,
			// and creationTime before any event code.
			require(dstPatientId, "XDSDocumentEntry.patientId");
			require(creationTime, "XDSDocumentEntry.creationTime");
			// Having no event code list passes; each listed code needs both its code value and its
			// coding scheme.
			if (eventCodeList != null)
			{
				for (ReqSoapClassification eventCode: eventCodeList)
				{
					require(eventCode.getCodeValue(), "XDSDocumentEntry.eventCodeList code");
					require(eventCode.getCodingScheme(), "XDSDocumentEntry.eventCodeList codingScheme");
				}
			}
		}

		@Override
		public XmlNode getNodeRoot()
		{
			// Children are appended in the ebRIM 3.0 order for a registry object: slots, name,
			// description, classifications, then external identifiers.
			XmlNode node = new XmlNode("rim:ExtrinsicObject").setAttribute("xmlns:rim", NsRim)
					.setAttribute("id", id).setAttribute("objectType", ObjectTypeDocumentEntryStable);
			if (mimeType != null)
			{
				node.setAttribute("mimeType", mimeType);
			}
			if (creationTime != null)
			{
				node.addChild(new ReqSoapSlot("creationTime", creationTime).toNode());
			}
			// An empty list, for example one created by assureReferenceIdList but never filled, is
			// left out.
			if ((referenceIdList != null) && (referenceIdList.getValues().length > 0))
			{
				node.addChild(referenceIdList.toNode());
			}
			if (additionalSlots != null)
			{
				for (ReqSoapSlot slot: additionalSlots)
				{
					node.addChild(slot.toNode());
				}
			}
			addName(node, title);
			if (comments != null)
			{
				node.addChild("rim:Description").addChild("rim:LocalizedString").setAttribute("value", comments);
			}
			for (ReqSoapAuthor author: authors)
			{
				node.addChild(author.toNode(DocumentEntryAuthor, id));
			}
			if (eventCodeList != null)
			{
				for (ReqSoapClassification eventCode: eventCodeList)
				{
					node.addChild(eventCode.toNode());
				}
			}
			for (ReqSoapClassification code: codes)
			{
				node.addChild(code.toNode());
			}
			if (dstPatientId != null)
			{
				// For id 4711 in domain 1.2.40.0.34.99 this value is 4711^^^&1.2.40.0.34.99&ISO,
				// the same value the set carries.
				node.addChild(createExternalIdentifierNode(DocumentEntryPatientId, id, createPatientId(dstPatientId), "XDSDocumentEntry.patientId"));
			}
			if (uniqueId != null)
			{
				node.addChild(createExternalIdentifierNode(DocumentEntryUniqueId, id, uniqueId, "XDSDocumentEntry.uniqueId"));
			}
			return node;
		}

		@Override
		public String toXml() { return getNodeRoot().toXml(); }
	}
}
