package com.dalvelia.arc.handler.xds;

import static com.dalvelia.arc.handler.xds.XDSStoreComposerTest.Demo;
import static com.dalvelia.arc.handler.xds.XDSStoreComposerTest.Dst;
import static com.dalvelia.arc.handler.xds.XDSStoreComposerTest.Ori;
import static com.dalvelia.arc.handler.xds.XDSStoreComposerTest.kos;
import static com.dalvelia.arc.handler.xds.XDSStoreComposerTest.rule;
import static com.dalvelia.arc.handler.xds.XDSStoreComposerTest.sers;
import static com.dalvelia.arc.handler.xds.XDSStoreComposerTest.sty;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.arc.handler.appc.AppcCodeServerManager;
import com.dalvelia.arc.handler.appc.AppcContainer;
import com.dalvelia.arc.handler.config.kos.KosAEExtension;
import com.dalvelia.arc.handler.config.xds.IHEService;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.ihe.server.IheServerExceptionHttpError;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieve;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveSoapReq;
import com.dalvelia.ihe.xds.store.XdsStore;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;
import com.dalvelia.stubs.ihe.AppcCodeServerStandIn;
import com.dalvelia.stubs.ihe.XdsRegistryRepositoryStandIn;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The KOS registration's XDS and APPC code server jobs against the running IHE stand-ins. */
class XdsKosServersTest {

	static XdsRegistryRepositoryStandIn xds;
	static AppcCodeServerStandIn appc;
	static XDSDeviceExtension xdsDE;
	static IheEnvironment env;

	@BeforeAll
	static void start() throws Exception {
		xds = new XdsRegistryRepositoryStandIn("1.2.40.0.99.5");
		String xdsUrl = xds.start(0);
		try (InputStream in = AppcCodeServerStandIn.class.getResourceAsStream("appc-codes.txt")) {
			// The resource is split on any line break (\R), so each line of the code list becomes
			// one entry.
			appc = new AppcCodeServerStandIn(Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")));
		}
		xdsDE = XDSStoreComposerTest.xdsDE();
		xdsDE.addIHEService(new IHEService("pdqsupplier", Map.of("url", xdsUrl)));
		xdsDE.addIHEService(new IHEService("xdsregistry", Map.of("url", xdsUrl, "ihePatientIdDomain", "1.2.40.0.10.1")));
		xdsDE.addIHEService(new IHEService("xdsrepository", Map.of("url", xdsUrl)));
		xdsDE.addIHEService(new IHEService("appccodeserver", Map.of("url", appc.start(0))));
		env = new IheEnvironment(xdsDE);
	}

	@AfterAll
	static void stop() {
		xds.stop();
	}

	/**
	 * Builds a retrieve request for the query result, collects every document the callback
	 * delivers, and insists on exactly one. It throws once the repository no longer holds the
	 * document, which the delete step relies on.
	 */
	byte[] retrieve(XdsQueryResult doc) throws Exception {
		XdsRetrieve ret = new XdsRetrieve(env.srvXdsRepRet);
		XdsRetrieveSoapReq req = ret.createSoap(doc);
		req.setContextId("1.2.3");
		List<byte[]> got = new ArrayList<byte[]>();
		ret.retrieve(req, (uid, mimeType, bytes) -> got.add(bytes));
		assertEquals(1, got.size());
		return got.get(0);
	}

	@Test
	void composedKosIsStoredFoundRetrievedReplacedCancelledAndDeleted() throws Exception {
		XdsStore store = new XdsStore(env.srvXdsRepSto);
		XdsStoreSoapReq soap = XDSStoreComposer.createStoreReq(Dst, xdsDE, rule(), Ori, Demo, sty(), kos(), sers());
		// The XML is captured before storing so content() can later cut the sent payload out of
		// it.
		String xml = soap.toXml();
		store.store(soap);

		// Queries by destination and context id; for a fresh document the flag gives one hit
		// either way, and the other context id gives none.
		XdsQueryResult[] found = env.srvXdsReg.query(Dst, "1.2.3", false);
		assertEquals(1, found.length);
		assertEquals(1, env.srvXdsReg.query(Dst, "1.2.3", true).length);
		assertEquals(0, env.srvXdsReg.query(Dst, "1.2.4", false).length);
		// The registry's document unique id must appear as a value attribute in the request that
		// was sent.
		assertTrue(xml.contains("value=\"" + found[0].getDocumentUniqueId() + "\""));
		assertEquals("1", found[0].getVersion());
		assertEquals("^Huber^Anna^^^Dr.", found[0].getAuthors().get(0).getPerson());
		assertArrayEquals(content(xml), retrieve(found[0]));

		// the replacing KOS is a new object, as the handler creates it
		Attributes kos = kos();
		// The assertion below shows that this SOP instance UID becomes the replacement's document
		// unique id.
		kos.setString(Tag.SOPInstanceUID, VR.UI, "1.2.3.100");
		// The replace request points at found[0], the original; afterwards the query returns only
		// the replacement.
		soap = XDSStoreComposer.createStoreReqForReplace(found[0], Dst, xdsDE, rule(), Ori, Demo, sty(), kos, sers());
		xml = soap.toXml();
		store.store(soap);
		XdsQueryResult[] current = env.srvXdsReg.query(Dst, "1.2.3", false);
		assertEquals(1, current.length);
		assertEquals("1.2.3.100", current[0].getDocumentUniqueId());
		assertArrayEquals(content(xml), retrieve(current[0]));
		// the registry's refusal reaches the caller
		kos.setString(Tag.SOPInstanceUID, VR.UI, "1.2.3.101");
		// Replacing found[0] a second time, although it is no longer the current version.
		XdsStoreSoapReq again = XDSStoreComposer.createStoreReqForReplace(found[0], Dst, xdsDE, rule(), Ori, Demo, sty(), kos, sers());
		assertTrue(assertThrows(Exception.class, () -> store.store(again)).getMessage().contains("XDSReplaceFailed"));

		// Storno of the current version leaves nothing for the context id.
		env.srvXdsStorno.storno(XDSStoreComposer.createStornoReq(current[0], Dst, xdsDE, rule(), Ori, Demo, sty(), kos, sers()));
		assertEquals(0, env.srvXdsReg.query(Dst, "1.2.3", false).length);
		// Both versions are deleted from the repository, so retrieving the current one must throw.
		env.srvXdsRepDel.delete(found[0], current[0]);
		assertThrows(Exception.class, () -> retrieve(current[0]));
	}

	/**
	 * Finds the first "<xdsb:Document " start tag, skips past its closing '>', and Base64-decodes
	 * the text up to "</xdsb:Document>". For example, <xdsb:Document id="d">QUJD</xdsb:Document>
	 * gives the bytes of "ABC".
	 */
	static byte[] content(String xml) {
		return Base64.getDecoder().decode(xml.substring(xml.indexOf('>', xml.indexOf("<xdsb:Document ")) + 1, xml.indexOf("</xdsb:Document>")));
	}

	@Test
	void codeServerCodesGoIntoTheDocumentAndItsFailureIsReportedOrThrown() throws Exception {
		KosAEExtension rule = rule();
		// With no code maps on the rule, the APPC codes can only come from the code server.
		rule.setAppcCodeMaps(null);
		rule.setKosUseAppcCodeServer(true);
		Attributes sty = sty();
		// Sets the code value of the study's first procedure code item; the resulting APPC codes
		// are asserted below.
		sty.getSequence(Tag.ProcedureCodeSequence).get(0).setString(Tag.CodeValue, VR.SH, "CTTHOR");
		String[] codes = XDSListComposer.getProcedureSequenceCodesFromStudyAndSeries(rule.getKosAppendAPPCCodeSchemeFilter(), sty, kos(), sers());

		// With the first flag false, a failing server throws; with it true, the failure is
		// returned in the result, as the checks after appc.stop() show.
		AppcCodeServerManager.AppcCodeServerResult result = new AppcCodeServerManager(env.srvAppcCodeServer, false, true).getAppcCodeMaps(codes);
		assertNull(result.getError());
		String xml = XDSStoreComposer.createStoreReq(Dst, xdsDE, rule, Ori, Demo, new AppcContainer(result.getResult()), sty, kos(), sers())
				.toXml();
		assertTrue(xml.contains("nodeRepresentation=\"1.0.1.1.3.2\""), xml);
		assertTrue(xml.contains("value=\"CT.unbestimmt.Diagnostik.Thorax\""));

		// The stopped server is unreachable, so IheServer.post turns the IOException into
		// IheServerExceptionHttpError.
		appc.stop();
		assertThrows(IheServerExceptionHttpError.class, () -> new AppcCodeServerManager(env.srvAppcCodeServer, false, true).getAppcCodeMaps(codes));
		result = new AppcCodeServerManager(env.srvAppcCodeServer, true, true).getAppcCodeMaps(codes);
		assertNotNull(result.getError());
		assertTrue(result.getResult().isEmpty());
	}
}
