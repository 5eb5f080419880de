package com.dalvelia.stubs.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.arc.handler.config.xds.IHECode;
import com.dalvelia.arc.handler.xds.XDSStoreComposer;
import com.dalvelia.ihe.dicom.kos.KosCreator;
import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.query.XdsQueryServer;
import com.dalvelia.ihe.xds.store.XdsStore;
import com.dalvelia.ihe.xds.store.XdsStoreServer;
import com.dalvelia.stubs.ihe.A2R2ReceiverStandIn;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.Association;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The runs of the KOS registration handler after a study's first registration, driven through the
 * proxy stand-in.
 */
class KosRegistrationUpdateTest extends ProxyTestBase
{
	/** Past the grace time, one schedule run. */
	void schedule() throws Exception
	{
		pastGraceTime();
		env.schedule();
	}

	/** The PACS holds series 1..n of the study (one CT image each) of the patient and sends it through the proxy; then a schedule run. */
	void run(String patId, int series) throws Exception
	{
		for (int s = 1; s <= series; s++) env.pacs.store(ProxyEnvironment.instance(patId, STY, STY + "." + s, STY + "." + s + ".1"));
		env.sendStudy(STY);
		schedule();
	}

	/** The action of the newest success record. */
	String action() throws Exception
	{
		List<JSONObject> succ = spooled("success");
		return succ.get(succ.size() - 1).getJSONObject("res").getString("act");
	}

	XdsQueryResult[] entries() throws Exception
	{
		return entries("X-1001");
	}

	static List<String> series(Attributes kos)
	{
		List<String> uids = new ArrayList<>();
		for (Attributes ser : kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence).get(0).getSequence(Tag.ReferencedSeriesSequence))
		{
			uids.add(ser.getString(Tag.SeriesInstanceUID));
		}
		return uids;
	}

	Map<String, String> lastA2R2(String resource)
	{
		List<A2R2ReceiverStandIn.Received> received = env.a2r2.getReceived();
		return received.get(received.size() - 1).values.get(resource);
	}

	String traceLog() throws Exception
	{
		return Files.readString(env.traceDE.getTraceLogFile().toPath());
	}

	@Test
	void laterRunReplacesTheRegisteredKos() throws Exception
	{
		run("4711", 1);
		XdsQueryResult first = entries()[0];
		run("4711", 2);

		assertEquals("KOS updated", action());
		XdsQueryResult[] current = entries();
		assertEquals(1, current.length);
		assertNotEquals(first.getDocumentUniqueId(), current[0].getDocumentUniqueId());
		assertEquals(List.of(STY + ".1", STY + ".2"), series(kosOf(current[0])));
	}

	@Test
	void mergeRulesKeepReplaceOrDeleteTheRegisteredSeries() throws Exception
	{
		env.kos.setKosMergingRule("Proxy");
		run("4711", 2);
		run("4711", 2);
		assertEquals("No action", action());
		assertEquals("2", lastA2R2("AuditEventMetadata").get("result"));

		// series 2 is gone from the PACS: Proxy keeps the registered series, Router drops its own
		env.pacs.deleteStudy(STY);
		run("4711", 1);
		assertEquals("No action", action());
		env.kos.setKosMergingRule("Router");
		env.sendStudy(STY);
		schedule();
		assertEquals("KOS updated", action());
		assertEquals(List.of(STY + ".1"), series(kosOf(entries()[0])));

		env.sendStudy(STY);
		env.pacs.deleteStudy(STY);
		schedule();
		assertEquals("KOS deleted", action());
		assertEquals(0, entries().length);
	}

	@Test
	void studyGoneFromThePacsDeletesTheRegisteredKos() throws Exception
	{
		run("4711", 1);
		env.sendStudy(STY);
		env.pacs.deleteStudy(STY);
		schedule();

		assertEquals("KOS deleted", action());
		assertEquals(0, entries().length);

		// a rule that keeps documents deprecates the entry by the composer's storno
		env.kos.setKosDeleteDocument(false);
		env.kos.setKosXDSSourceId(null);
		env.kos.setKosAuthor("^Kos^Autor");
		env.kos.setKosDocType("type");
		env.xdsDE.addIHECode(new IHECode("type", "1.2.40.0.34.5.32", "KOS-TYPE", "Bilddaten"));
		run("4711", 1);
		env.sendStudy(STY);
		env.pacs.deleteStudy(STY);
		schedule();

		assertEquals("KOS deleted", action());
		assertEquals(0, entries().length);
		String page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(env.xds.getUrl())).build(), HttpResponse.BodyHandlers.ofString()).body();
		String storno = page.lines().filter(l -> l.contains("changed 1")).reduce((a, b) -> b).get();
		assertTrue(storno.matches(".* source '[^']+' title Storno KOS content type KOS-TYPE author \\^Kos\\^Autor.*"), storno);
	}

	@Test
	void multipleKosAreRetriedThenGivenUp() throws Exception
	{
		run("4711", 1);
		// a second KOS of the study, registered by someone else
		Attributes kos = kosOf(entries()[0]), sty = new Attributes();
		kos.setString(Tag.SOPInstanceUID, VR.UI, XdsReqSoap.createOID());
		List<Attributes> sers = new ArrayList<>();
		KosCreator.fillCFindFromKOS(kos, sty, sers);
		PixPatientId xdsPid = new PixPatientId("X-1001", PixDomain.get(ProxyEnvironment.XdsDomain));
		new XdsStore(new XdsStoreServer(env.xdsDE.getIHEService("xdsrepository")))
			.store(XDSStoreComposer.createStoreReq(xdsPid, env.xdsDE, env.kos, new PixPatientId("4711", PixDomain.get(ProxyEnvironment.PacsDomain)), null, null, sty, kos, sers));
		assertEquals(2, entries().length);

		env.sendStudy(STY);
		schedule();
		JSONObject retry = spooled("retry1").get(0);
		assertEquals(1, retry.getInt("ret"));
		assertEquals("Multiple KOS objects exist.", retry.getString("rea"));

		File stray = new File(folder("retry1"), "NOEBIS_OTHER_" + STY + "_fail_1.json");
		Files.writeString(stray.toPath(), "{}");
		env.retry();
		assertEquals(1, spooled("kos").size());
		assertTrue(new File(folder("failed"), stray.getName()).delete());

		schedule();
		assertEquals(2, spooled("retry2").get(0).getInt("ret"));
		env.retry();
		schedule();
		JSONObject failed = spooled("failed").get(0);
		assertEquals("Failed", failed.getString("sta"));
		assertFalse(failed.has("ret"));
		assertTrue(spooled("kos").isEmpty() && spooled("retry1").isEmpty() && spooled("retry2").isEmpty());
	}

	@Test
	void cacheSyncMovesTheStudyIntoTheCacheOrDefersThenFails() throws Exception
	{
		env.kos.setKosDoCacheSync(true);
		env.kos.setKosInfoQueryPolicy("Called");
		env.kos.setKosDoCacheSyncRetryStep(1);
		for (String sty : new String[] {STY, STY2})
		{
			for (int i = 1; i <= 2; i++) env.pacs.store(ProxyEnvironment.instance("4711", sty, sty + ".1", sty + ".1." + i));
		}
		Association as = open(CT);
		store(as, STY, STY + ".1", STY + ".1.1");
		as.release();
		schedule();
		assertEquals(2, env.cache.instancesOf(STY).size());
		assertEquals("KOS created", action());
		assertEquals(2, kosOf(entries()[0]).getSequence(Tag.CurrentRequestedProcedureEvidenceSequence).get(0)
			.getSequence(Tag.ReferencedSeriesSequence).get(0).getSequence(Tag.ReferencedSOPSequence).size());

		// the move destination never delivers to the cache
		for (File f : folder("kos").listFiles()) f.delete();
		env.kos.setKosDoCacheSyncMoveAET("NOWHERE");
		as = open(CT);
		store(as, STY2, STY2 + ".1", STY2 + ".1.1");
		as.release();
		schedule();
		assertEquals(1, spooled("retry1").get(0).getInt("ret"));
		assertTrue(traceLog().contains("\"state\":\"notice\""));
		assertFalse(traceLog().contains("\"state\":\"error\""));

		env.retry();
		schedule();
		assertTrue(spooled("retry2").get(0).getString("rea").contains("not in sync"));
		assertTrue(traceLog().contains("\"state\":\"error\""));
	}

	@Test
	void studyMovedToAnotherPatientDeletesItsKos() throws Exception
	{
		env.kos.setKosStudyPatReassignment(true);
		run("4711", 1);
		env.sendStudy(STY);
		env.pacs.store(ProxyEnvironment.instance("4712", STY, STY + ".1", STY + ".1.1"));
		schedule();

		assertEquals("Task-PatientId changed", action());
		assertEquals("[10] Task-PatientId changed", lastA2R2("AuditEventMetadata").get("errorMsg"));
		assertEquals(0, entries().length);
	}

	@Test
	void replacedValuesAndAppcCodesReachTheDocumentAndA2R2ReportsFailures() throws Exception
	{
		env.kos.setKosReplaceAttributes(new String[] {"STY:AccessionNumber -> KOS:StudyDescription"});
		env.kos.setKosAppendAPPCCodes(true);
		env.kos.setKosUseAppcCodeServer(true);
		Attributes ins = ProxyEnvironment.instance("4711", STY, STY + ".1", STY + ".1.1");
		Attributes code = new Attributes();
		code.setString(Tag.CodeValue, VR.SH, "CTTHOR");
		code.setString(Tag.CodingSchemeDesignator, VR.SH, "L");
		ins.newSequence(Tag.ProcedureCodeSequence, 1).add(code);
		env.pacs.store(ins);
		env.sendStudy(STY);
		schedule();

		assertEquals("ACC-1", kosOf(entries()[0]).getString(Tag.StudyDescription));
		assertTrue(registryXml().contains("CT.unbestimmt.Diagnostik.Thorax"));
		assertEquals("0", lastA2R2("Transaction").get("appc_code_server_status_result"));

		env.appc.stop();
		env.sendStudy(STY);
		schedule();
		Map<String, String> meta = lastA2R2("AuditEventMetadata");
		assertEquals("8", meta.get("result"));
		assertEquals(spooled("retry1").get(0).getString("rea"), meta.get("errorMsg"));
	}

	/** The registry's answer to a FindDocuments query for the patient's current entries. */
	String registryXml() throws Exception
	{
		String pid = XdsReqSoap.createPatientId(new PixPatientId("X-1001", PixDomain.get(ProxyEnvironment.XdsDomain))).replace("&", "&amp;");
		String q = "<AdhocQueryRequest><AdhocQuery id=\"" + XdsQueryServer.FindDocuments + "\">" + slot("$XDSDocumentEntryPatientId", "'" + pid + "'")
			+ slot("$XDSDocumentEntryStatus", "'" + XdsReqSoap.StatusApproved + "'") + "</AdhocQuery></AdhocQueryRequest>";
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(env.xds.getUrl())).POST(HttpRequest.BodyPublishers.ofString(q)).build(),
			HttpResponse.BodyHandlers.ofString()).body();
	}

	static String slot(String name, String value)
	{
		return "<Slot name=\"" + name + "\"><ValueList><Value>" + value + "</Value></ValueList></Slot>";
	}
}
