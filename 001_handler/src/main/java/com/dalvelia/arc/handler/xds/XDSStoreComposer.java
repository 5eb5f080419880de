package com.dalvelia.arc.handler.xds;

import com.dalvelia.arc.handler.appc.AppcContainer;
import com.dalvelia.arc.handler.config.xds.IHECode;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pixpdq.PixPatientDemographics;
import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xds.base.XdsSubmissionSet;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;
import com.dalvelia.ihe.xds.storno.XdsStornoSoapReq;

import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/**
 * Builds XDS requests for a KOS in three steps. First a skeleton with exactly one submission set
 * and one empty document, then the document filled from the DICOM data, then the document metadata
 * adopted into the submission set. Overloads without a contextId use the Study Instance UID of sty
 * as the context id. Overloads without an AppcContainer pass null.
 */
public class XDSStoreComposer {

	/**
	 * Creates a XDS.b Provide and register request for KOS with optional presentation state objects
	 * Undefined source id --> creates a new submission set 
	 */
	public static XdsStoreSoapReq createStoreReq(PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, 
			PixPatientId oriPid, PixPatientDemographics demographics, 
			Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {
		// This delegates to the sty-based overload, so the context id is the study UID.
		return createStoreReq(dstPatientId, proxyDE, rule, oriPid, demographics, null, sty, kos, sers);
	}

	/**
	 * Creates a XDS.b Provide and register request for KOS with optional presentation state objects
	 * Undefined source id --> creates a new submission set 
	 */
	public static XdsStoreSoapReq createStoreReq(PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, 
			PixPatientId oriPid, PixPatientDemographics demographics, AppcContainer appcContainer, 
			Attributes sty, Attributes kos, List<Attributes> sers, String contextId) throws Exception {
	
		// The caller's contextId is used as is, with no fallback to the study UID.
		XdsStoreSoapReq soap = createSoapStoreReq(dstPatientId, proxyDE, rule, contextId);
		return createStoreReq(soap, dstPatientId, proxyDE, rule, oriPid, demographics, appcContainer, sty, kos, sers);
	}

	/**
	 * Creates a XDS.b Provide and register request for KOS with optional presentation state objects
	 * Undefined source id --> creates a new submission set 
	 */
	public static XdsStoreSoapReq createStoreReq(PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, 
			PixPatientId oriPid, PixPatientDemographics demographics, AppcContainer appcContainer, 
			Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {

		XdsStoreSoapReq soap = createSoapStoreReq(dstPatientId, proxyDE, rule, sty);
		return createStoreReq(soap, dstPatientId, proxyDE, rule, oriPid, demographics, appcContainer, sty, kos, sers);
	}

	/**
	 * Creates a XDS.b Provide and register request
	 * Undefined source id --> creates a new submission set 
	 */
	protected static XdsStoreSoapReq createStoreReq(XdsStoreSoapReq soap, PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, 
			PixPatientId oriPid, PixPatientDemographics demographics, AppcContainer appcContainer, 
			Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {

		// Index 0 relies on the skeleton built by createSoapStoreReq, which holds exactly one set
		// with one document. Any other soap passed in must match that shape.
		XdsStoreSoapReq.XdsStoreSubmissionSet sub = soap.getSubmissionSet(0);
		XdsStoreSoapReq.XdsStoreDocument doc = sub.getDocument(0);
		prepareDocStoreReq(doc, dstPatientId, proxyDE, rule, oriPid, demographics, appcContainer, sty, kos, sers);
		// Adopt XDS meta values
		sub.adoptDocumentMetadata(doc);
		return soap;
	}

	/**
	 * Creates new sub request
	 * Undefined source id --> creates a new submission set 
	 */
	public static XdsStoreSoapReq createSoapStoreReq(PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, Attributes sty) throws Exception {

		// If the study has no Study Instance UID, getString returns null and the request gets a
		// null context id.
		String styUid = sty.getString(Tag.StudyInstanceUID);
		return createSoapStoreReq(dstPatientId, proxyDE, rule, styUid);
	}

	/**
	 * Creates new sub request
	 * Undefined source id --> creates a new submission set 
	 */
	public static XdsStoreSoapReq createSoapStoreReq(PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, String contextId) throws Exception {
		
		XdsStoreSoapReq soap = new XdsStoreSoapReq(dstPatientId, false, contextId);

		String xdsSourceId = rule.getKosXDSSourceId();
		// Create the submission set with the configured source id, if any
		XdsStoreSoapReq.XdsStoreSubmissionSet sub = null;
		// A blank or whitespace-only source id counts as unset; for example, "  " leads to
		// addSubmissionSet() with no id. A non-blank id is passed untrimmed.
		if ((xdsSourceId == null) || xdsSourceId.trim().isEmpty()) {
			sub = soap.addSubmissionSet();
		} else {
			sub = soap.addSubmissionSet(xdsSourceId);
		}
		// This single document is the one later read back at index 0.
		sub.addDocument();
		return soap;
	}

	
	/**
	 * Creates a XDS.b Provide and register request
	 */
	public static void prepareDocStoreReq(XdsStoreSoapReq.XdsStoreDocument doc, PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, 
			PixPatientId oriPid, PixPatientDemographics demographics, AppcContainer appcContainer, 
			Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {

		// The trailing null marks a new KOS. The replace path passes the registry entry here
		// instead.
		XDSDocumentComposer.createNewKos(doc, proxyDE, rule, oriPid, demographics, appcContainer, sty, kos, sers, null);

	}

	/**
	 * Creates a XDS.b Provide and register request for KOS with optional presentation state objects
	 * The given version of the KOS object in the document registry will be replaced
	 * Undefined source id --> creates a new submission set 
	 */
	public static XdsStoreSoapReq createStoreReqForReplace(XdsQueryResult docToReplace, PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, 
			PixPatientId oriPid, PixPatientDemographics demographics, 
			Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {
		// Same as the store path, but the added document refers to docToReplace. The context id is
		// the study UID.
		return createStoreReqForReplace(docToReplace, dstPatientId, proxyDE, rule, oriPid, demographics, null, sty, kos, sers);
	}

	/**
	 * Creates a XDS.b Provide and register request for KOS with optional presentation state objects
	 * The given version of the KOS object in the document registry will be replaced
	 * Undefined source id --> creates a new submission set 
	 */
	public static XdsStoreSoapReq createStoreReqForReplace(XdsQueryResult docToReplace, PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, 
			PixPatientId oriPid, PixPatientDemographics demographics, AppcContainer appcContainer, 
			Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {
	
		XdsStoreSoapReq soap = createSoapStoreReqForReplace(docToReplace, dstPatientId, proxyDE, rule, sty);
		return createStoreReqForReplace(soap, docToReplace, dstPatientId, proxyDE, rule, oriPid, demographics, appcContainer, sty, kos, sers);
	}

	/**
	 * Creates a XDS.b Provide and register request for KOS with optional presentation state objects
	 * The given version of the KOS object in the document registry will be replaced
	 * Undefined source id --> creates a new submission set 
	 */
	public static XdsStoreSoapReq createStoreReqForReplace(XdsQueryResult docToReplace, PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, 
			PixPatientId oriPid, PixPatientDemographics demographics, AppcContainer appcContainer, 
			Attributes sty, Attributes kos, List<Attributes> sers, String contextId) throws Exception {
	
		XdsStoreSoapReq soap = createSoapStoreReqForReplace(docToReplace, dstPatientId, proxyDE, rule, contextId);
		return createStoreReqForReplace(soap, docToReplace, dstPatientId, proxyDE, rule, oriPid, demographics, appcContainer, sty, kos, sers);
	}

	/**
	 * Creates a XDS.b Provide and register request for KOS with optional presentation state objects
	 * The given version of the KOS object in the document registry will be replaced
	 * Undefined source id --> creates a new submission set 
	 */
	protected static XdsStoreSoapReq createStoreReqForReplace(XdsStoreSoapReq soap, XdsQueryResult docToReplace, PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, 
			PixPatientId oriPid, PixPatientDemographics demographics, AppcContainer appcContainer, 
			Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {

		// Same index 0 assumption as the store path; the skeleton comes from
		// createSoapStoreReqForReplace.
		XdsStoreSoapReq.XdsStoreSubmissionSet sub = soap.getSubmissionSet(0);
		XdsStoreSoapReq.XdsStoreDocument doc = sub.getDocument(0);
		prepareDocStoreReqForReplace(doc, docToReplace, dstPatientId, proxyDE, rule, oriPid, demographics, appcContainer, sty, kos, sers);
		// Adopt XDS meta values
		sub.adoptDocumentMetadata(doc);
		return soap;
	}

	/**
	 * Creates new sub request that replaces an existing KOS object in the document registry
	 * Undefined source id --> creates a new submission set 
	 */
	public static XdsStoreSoapReq createSoapStoreReqForReplace(XdsQueryResult docToReplace, PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, Attributes sty) throws Exception {

		String styUid = sty.getString(Tag.StudyInstanceUID);
		return createSoapStoreReqForReplace(docToReplace, dstPatientId, proxyDE, rule, styUid);
	}

	/**
	 * Creates new sub request that replaces an existing KOS object in the document registry
	 * Undefined source id --> creates a new submission set 
	 */
	public static XdsStoreSoapReq createSoapStoreReqForReplace(XdsQueryResult docToReplace, PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, String contextId) throws Exception {
		
		XdsStoreSoapReq soap = new XdsStoreSoapReq(dstPatientId, false, contextId);

		String xdsSourceId = rule.getKosXDSSourceId();
		// Create the submission set with the configured source id, if any
		XdsStoreSoapReq.XdsStoreSubmissionSet sub = null;
		if ((xdsSourceId == null) || xdsSourceId.trim().isEmpty()) {
			sub = soap.addSubmissionSet();
		} else {
			sub = soap.addSubmissionSet(xdsSourceId);
		}
		// Giving the id and version of the registry entry is what makes this document replace that
		// exact version.
		sub.addDocument(docToReplace.getId(), docToReplace.getVersion());
		return soap;
	}

	/**
	 * Creates a XDS.b Provide and register request that replaces an existing KOS object in the document registry
	 */
	public static void prepareDocStoreReqForReplace(XdsStoreSoapReq.XdsStoreDocument doc, XdsQueryResult docToReplace, PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, 
			PixPatientId oriPid, PixPatientDemographics demographics, AppcContainer appcContainer, 
			Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {

		// The entry being replaced is handed on, so the KOS is built as an update of it.
		XDSDocumentComposer.updateExistingKos(doc, proxyDE, rule, oriPid, demographics, appcContainer, sty, kos, sers, docToReplace);
	}

	/**
	 * Creates a XDS.b storno request for KOS with optional presentation state objects
	 * Undefined source id --> a generated source id is used 
	 */
	public static XdsStornoSoapReq createStornoReq(XdsQueryResult documentTarget, PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, 
			PixPatientId oriPid, PixPatientDemographics demographics, Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {
		// The AppcContainer is null, and the context id is taken from the study UID.
		return createStornoReq(documentTarget, dstPatientId, proxyDE, rule, oriPid, demographics, null, sty, kos, sers);
	}

	/**
	 * Creates a XDS.b storno request for KOS with optional presentation state objects
	 * Undefined source id --> a generated source id is used 
	 */
	public static XdsStornoSoapReq createStornoReq(XdsQueryResult documentTarget, PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, 
			PixPatientId oriPid, PixPatientDemographics demographics, AppcContainer appcContainer, Attributes sty, Attributes kos, List<Attributes> sers, String contextId) throws Exception {
		
		XdsStornoSoapReq soap = createSoapStornoReq(documentTarget, dstPatientId, proxyDE, rule, contextId);
		return createStornoReq(soap, documentTarget, dstPatientId, proxyDE, rule, oriPid, demographics, appcContainer, sty, kos, sers);
	}

	/**
	 * Creates a XDS.b storno request for KOS with optional presentation state objects
	 * Undefined source id --> a generated source id is used 
	 */
	public static XdsStornoSoapReq createStornoReq(XdsQueryResult documentTarget, PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, 
			PixPatientId oriPid, PixPatientDemographics demographics, AppcContainer appcContainer, Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {

		XdsStornoSoapReq soap = createSoapStornoReq(documentTarget, dstPatientId, proxyDE, rule, sty);
		return createStornoReq(soap, documentTarget, dstPatientId, proxyDE, rule, oriPid, demographics, appcContainer, sty, kos, sers);
	}

	/**
	 * Hook for adapting a XDS storno request of a KOS 
	 * - Returns the request unchanged 
	 */
	protected static XdsStornoSoapReq createStornoReq(XdsStornoSoapReq soap, XdsQueryResult documentTarget, PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, 
			PixPatientId oriPid, PixPatientDemographics demographics, AppcContainer appcContainer, Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {
		
		// The storno request is complete once createSoapStornoReq has run. The KOS, series and
		// demographics arguments do not change it here.
		return soap;
	}

	/**
	 * Creates new sub request
	 * Undefined source id --> a generated source id is used 
	 */
	public static XdsStornoSoapReq createSoapStornoReq(XdsQueryResult documentTarget, PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, Attributes sty) throws Exception {

		String styUid = sty.getString(Tag.StudyInstanceUID);
		return createSoapStornoReq(documentTarget, dstPatientId, proxyDE, rule, styUid);
	}

	/**
	* Create a sub request for documents to object (must exist in the registry)
	* Adds document to a new submission set
	*/
	public static XdsStornoSoapReq createSoapStornoReq(XdsQueryResult documentTarget, PixPatientId dstPatientId, 
			XDSDeviceExtension proxyDE, IKosInfoSource rule, String contextId) throws Exception {
		
		// Unlike the store request, the context id comes first, and no patient id is given to the
		// constructor.
		XdsStornoSoapReq soap = new XdsStornoSoapReq( contextId, false);

		String xdsSourceId = rule.getKosXDSSourceId();
		// Add document to a new submission set
		XdsSubmissionSet sub = soap.addDocument(documentTarget.getId()); 
		// Unlike the store path, a blank source id is replaced by a freshly generated UUID. Two
		// storno requests built without a configured id therefore carry different source ids.
		if ((xdsSourceId != null) && !xdsSourceId.trim().isEmpty()) {
			sub.setSubmissionSetSourceId(xdsSourceId);
		} else {
			sub.setSubmissionSetSourceId(XdsReqSoap.createUUID());
		}
		sub.setTitle("Storno KOS");
		// The content type is set only when the rule's document type maps to a configured IHE
		// code. Otherwise it stays unset.
		IHECode docTyp = proxyDE.getIHECode(rule.getKosDocType());
		if (docTyp != null) {
			sub.setContentType(docTyp.schema, docTyp.code, docTyp.meaning);
		}
		// The author is copied from the targeted registry entry, not derived from the KOS.
		XDSListComposer.appendAuthor(documentTarget, sub);
		// Set patient Id
		sub.setPatientId(XdsReqSoap.createPatientId(dstPatientId));

		return soap;
	}

}
