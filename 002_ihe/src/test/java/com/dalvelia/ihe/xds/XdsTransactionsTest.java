package com.dalvelia.ihe.xds;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xds.base.XdsSubmissionSet;
import com.dalvelia.ihe.xds.delete.XdsDeleteServer;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.query.XdsQueryServer;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieve;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveServer;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveSoapReq;
import com.dalvelia.ihe.xds.store.XdsStore;
import com.dalvelia.ihe.xds.store.XdsStoreServer;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;
import com.dalvelia.ihe.xds.storno.XdsStornoServer;
import com.dalvelia.ihe.xds.storno.XdsStornoSoapReq;
import com.dalvelia.stubs.ihe.XdsRegistryRepositoryStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class XdsTransactionsTest
{
	static final PixPatientId Pid = new PixPatientId("X-1", PixDomain.get("1.2.3.20"));
	static final String Study = "1.2.840.99.1";

	XdsRegistryRepositoryStandIn registry;
	IConfig cfg;
	XdsQueryServer query;

	@BeforeEach
	void start() throws Exception
	{
		registry = new XdsRegistryRepositoryStandIn("1.2.3.99");
		String url = registry.start(0);
		cfg = key -> "url".equals(key) ? url : null;
		query = new XdsQueryServer(cfg);
	}

	@AfterEach
	void stop() { registry.stop(); }

	/** A KOS store request for the study; replaces the given entry when there is one. */
	static XdsStoreSoapReq storeReq(String uniqueId, byte[] kos, XdsQueryResult replaced)
	{
		XdsStoreSoapReq req = new XdsStoreSoapReq(Pid, false, Study);
		XdsStoreSoapReq.XdsStoreSubmissionSet set = req.addSubmissionSet("1.2.3.77");
		if (replaced == null) set.addDocument(); else set.addDocument(replaced.getId(), replaced.getVersion());
		XdsStoreSoapReq.XdsStoreDocument doc = set.getDocument(0);
		doc.setCreationTime("20260101120000");
		doc.setUniqueId(uniqueId);
		doc.setMimeType("application/dicom");
		doc.setContent(kos);
		doc.assureReferenceIdList().addValue(Study + "^^^^urn:ihe:iti:xds:2016:studyInstanceUID");
		doc.addAuthor("^Huber^Anna").addInstitution("Radiologie^^^^^^^^^1.2.3.4");
		set.adoptDocumentMetadata(doc);
		return req;
	}

	XdsQueryResult[] current() throws Exception { return query.query(Pid, Study, false); }

	byte[] retrieve(XdsQueryResult doc) throws Exception
	{
		XdsRetrieve ret = new XdsRetrieve(new XdsRetrieveServer(cfg));
		XdsRetrieveSoapReq req = ret.createSoap(doc);
		req.setContextId(Study);
		List<byte[]> got = new ArrayList<>();
		ret.retrieve(req, (uid, mimeType, bytes) -> { assertEquals(doc.getDocumentUniqueId(), uid); assertEquals("application/dicom", mimeType); got.add(bytes); });
		assertEquals(1, got.size());
		return got.get(0);
	}

	@Test
	void storeQueryRetrieveReplaceStornoDelete() throws Exception
	{
		XdsStore store = new XdsStore(new XdsStoreServer(cfg));
		store.store(storeReq("1.2.3.500.1", new byte[] {1, 2, 3}, null));

		XdsQueryResult[] found = current();
		assertEquals(1, found.length);
		XdsQueryResult first = found[0];
		assertEquals("1.2.3.500.1", first.getDocumentUniqueId());
		assertEquals("1", first.getVersion());
		assertEquals("^Huber^Anna", first.getAuthors().get(0).getPerson());
		assertEquals("Radiologie^^^^^^^^^1.2.3.4", first.getAuthors().get(0).getInstitutions()[0]);
		assertEquals(1, query.query(Pid, Study, true).length);
		assertEquals(0, query.query(Pid, "1.2.840.99.2", false).length);
		assertEquals(0, query.query(new PixPatientId("X-2", PixDomain.get("1.2.3.20")), Study, false).length);
		assertArrayEquals(new byte[] {1, 2, 3}, retrieve(first));

		// replacing leaves one current entry, the new one; replacing the old one again fails
		store.store(storeReq("1.2.3.500.2", new byte[] {4, 5}, first));
		found = current();
		assertEquals(1, found.length);
		assertEquals("1.2.3.500.2", found[0].getDocumentUniqueId());
		assertArrayEquals(new byte[] {4, 5}, retrieve(found[0]));
		Exception e = assertThrows(Exception.class, () -> store.store(storeReq("1.2.3.500.3", new byte[] {6}, first)));
		assertTrue(e.getMessage().contains("XDSReplaceFailed"), e.getMessage());

		// storno deprecates the entry: no current entry is left
		XdsStornoSoapReq storno = new XdsStornoSoapReq(Study, false);
		XdsSubmissionSet set = storno.addDocument(found[0].getId());
		set.setSubmissionSetSourceId("1.2.3.77");
		set.setTitle("Storno KOS");
		set.setPatientId(XdsReqSoap.createPatientId(Pid));
		new XdsStornoServer(cfg).storno(storno);
		assertEquals(0, current().length);
		assertThrows(Exception.class, () -> new XdsStornoServer(cfg).storno(storno), "a deprecated entry cannot be cancelled again");

		// delete removes the entries and their content
		XdsDeleteServer delete = new XdsDeleteServer(cfg);
		delete.delete(first, found[0]);
		assertThrows(Exception.class, () -> retrieve(first));
		assertThrows(Exception.class, () -> delete.delete(first));
	}

	@Test
	void registryRejectsAStoreWithoutContentOrWithAKnownUniqueId() throws Exception
	{
		XdsStore store = new XdsStore(new XdsStoreServer(cfg));
		Exception e = assertThrows(Exception.class, () -> store.store(storeReq("1.2.3.600.1", null, null)));
		assertTrue(e.getMessage().contains("XDSMissingDocument"), e.getMessage());
		store.store(storeReq("1.2.3.600.2", new byte[] {1}, null));
		e = assertThrows(Exception.class, () -> store.store(storeReq("1.2.3.600.2", new byte[] {1}, null)));
		assertTrue(e.getMessage().contains("XDSDuplicateUniqueIdInRegistry"), e.getMessage());
		assertEquals(1, current().length);
	}
}
