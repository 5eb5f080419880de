package com.dalvelia.stubs.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.ihe.dicom.kos.KosCreator;
import com.dalvelia.ihe.dicom.util.DcmTagValueUtil;
import com.dalvelia.ihe.xds.query.XdsQueryResult;

import java.nio.file.Files;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.Status;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The KOS registration handler driven by the proxy stand-in, as the DICOM proxy drives it.
 */
class KosRegistrationHandlerTest extends ProxyTestBase
{
	static final String IAN = "1.2.840.10008.5.1.4.33";
	static final String FIND = KosCreator.FindSopClassUid;

	static Attributes ian(String patId, String... availabilities)
	{
		Attributes ian = new Attributes();
		ian.setString(Tag.StudyInstanceUID, VR.UI, STY);
		if (patId != null) ian.setString(Tag.PatientID, VR.LO, patId);
		Attributes ser = new Attributes();
		ser.setString(Tag.SeriesInstanceUID, VR.UI, STY + ".1");
		Sequence inss = ser.newSequence(Tag.ReferencedSOPSequence, availabilities.length);
		for (int i = 0; i < availabilities.length; i++)
		{
			Attributes ins = new Attributes();
			ins.setString(Tag.ReferencedSOPClassUID, VR.UI, CT);
			ins.setString(Tag.ReferencedSOPInstanceUID, VR.UI, STY + ".1." + (i + 1));
			ins.setString(Tag.InstanceAvailability, VR.CS, availabilities[i]);
			inss.add(ins);
		}
		ian.newSequence(Tag.ReferencedSeriesSequence, 1).add(ser);
		return ian;
	}

	int sendIan(Attributes ian) throws Exception
	{
		Association as = open(IAN);
		int status = send(as, Dimse.N_CREATE_RQ, IAN, "2.25.1", ian);
		as.release();
		return status;
	}

	@Test
	void ianAssociationGetsFindContextThatTheAcceptDrops() throws Exception
	{
		assertEquals(1, open(IAN).getAAssociateAC().getPresentationContexts().size());
		assertEquals(2, open(IAN, FIND).getAAssociateAC().getPresentationContexts().size());
		assertEquals(1, open(CT).getAAssociateAC().getPresentationContexts().size());
	}

	@Test
	void ianSpoolsAvailableInstancesWithPixIdsAndFindsMissingPatientId() throws Exception
	{
		env.cache.store(ProxyEnvironment.instance("4711", STY, STY + ".1", STY + ".1.1"));
		assertEquals(0, sendIan(ian(null, "UNAVAILABLE", "ONLINE")));

		List<JSONObject> files = spooled("kos");
		assertEquals(1, files.size());
		JSONObject pat = files.get(0).getJSONObject("pat");
		assertEquals("4711", pat.getString("oriPid"));
		assertEquals("X-1001", pat.getJSONArray("xdsPids").getJSONObject(0).getString("xdsPid"));
		assertEquals("[1.2.3.4.5.100.1.1.2]", files.get(0).getJSONObject("dat").getJSONObject(STY).getJSONObject(STY + ".1").keySet().toString());
	}

	@Test
	void pixFailureBehaviours() throws Exception
	{
		assertNotEquals(0, sendIan(ian("9999", "ONLINE")));
		assertTrue(spooled("kos").isEmpty());

		env.kos.setPixFailureBehaviour("Ignore");
		assertEquals(0, sendIan(ian("9999", "ONLINE")));
		assertTrue(spooled("kos").isEmpty());

		env.kos.setPixFailureBehaviour("Accept");
		assertEquals(0, sendIan(ian("9999", "ONLINE")));
		assertEquals(0, spooled("kos").get(0).getJSONObject("pat").getJSONArray("xdsPids").length());
	}

	@Test
	void storesCollectPerStudyAndCloseWritesTheSpoolFile() throws Exception
	{
		Association as = open(CT);
		assertEquals(0, store(as, STY, STY + ".1", STY + ".1.1"));
		assertEquals(0, store(as, STY, STY + ".2", STY + ".2.1"));
		assertTrue(spooled("kos").isEmpty());
		assertEquals(0, store(as, STY2, STY2 + ".1", STY2 + ".1.1"));
		assertEquals(1, spooled("kos").size());
		as.release();

		List<JSONObject> files = spooled("kos");
		assertEquals(2, files.size());
		for (JSONObject f : files) assertEquals(1, f.getJSONObject("dat").length());
		assertEquals(2, env.cache.instancesOf(STY).size());

		// a rejected study flushes the collected one once; close does not write it again
		Association bad = open(CT);
		assertEquals(0, store(bad, STY, STY + ".3", STY + ".3.1"));
		assertEquals(Status.ProcessingFailure, store(bad, "1.2.3.x", "1.2.3.5", "1.2.3.6"));
		bad.release();
		assertEquals(3, spooled("kos").size());
	}

	@Test
	void storeResponseFailureFailsTheTaskOrIsCounted() throws Exception
	{
		Attributes wrongClass = ProxyEnvironment.instance("4711", STY, STY + ".1", STY + ".1.2");
		wrongClass.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.4");

		Association as = open(CT);
		store(as, STY, STY + ".1", STY + ".1.1");
		assertEquals(0xA900, send(as, Dimse.C_STORE_RQ, CT, STY + ".1.2", wrongClass));
		as.release();
		JSONObject err = spooled("kos").get(0).getJSONObject("err");
		assertEquals(1, err.getInt("a900 - Data Set does not match SOP Class"));

		env.kos.getKOSCreationDirectoryPath(false).listFiles()[0].delete();
		env.kos.setFailOnStoreError(true);
		as = open(CT);
		store(as, STY, STY + ".1", STY + ".1.1");
		send(as, Dimse.C_STORE_RQ, CT, STY + ".1.2", wrongClass);
		as.release();
		pastGraceTime();
		env.schedule();

		List<JSONObject> failed = spooled("failed");
		assertEquals(1, failed.size());
		assertEquals("Error", failed.get(0).getString("sta"));
		assertEquals(0, failed.get(0).optInt("ret"));
		assertTrue(spooled("kos").isEmpty() && spooled("retry1").isEmpty());
	}

	@Test
	void scheduleRegistersTheStudyOnceAndWaitsForFreshFragments() throws Exception
	{
		for (int s = 1; s <= 2; s++) env.pacs.store(ProxyEnvironment.instance("4711", STY, STY + "." + s, STY + "." + s + ".1"));
		env.pacs.store(ProxyEnvironment.instance("4711", STY2, STY2 + ".1", STY2 + ".1.1"));
		env.kos.setKosCleaner(true);
		env.kos.setKosCleanerUseBlacklist(true);
		env.kos.setKosCleanerBlacklist(DcmTagValueUtil.createDcmTagPathTree("StudyDescription"));
		env.sendStudy(STY);
		pastGraceTime();
		env.sendStudy(STY2);
		env.schedule();
		env.schedule();

		List<JSONObject> succ = spooled("success");
		assertEquals(1, succ.size());
		assertEquals("KOS created", succ.get(0).getJSONObject("res").getString("act"));
		assertEquals(1, spooled("kos").size());
		assertEquals(STY2, spooled("kos").get(0).getJSONObject("dat").keys().next());

		XdsQueryResult[] entries = entries("X-1001");
		assertEquals(1, entries.length);
		Attributes kos = kosOf(entries[0]);
		assertEquals(KosCreator.KosSopClassUid, kos.getString(Tag.SOPClassUID));
		assertEquals(2, kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence).get(0).getSequence(Tag.ReferencedSeriesSequence).size());
		assertNull(kos.getString(Tag.StudyDescription));

		assertEquals("0", env.a2r2.getReceived().get(0).values.get("AuditEventMetadata").get("result"));
		assertTrue(Files.readString(env.traceDE.getTraceLogFile().toPath()).contains("\"act\":\"KOS created\""));
	}

	@Test
	void withoutRegistryQueryTheKosIsRegisteredUnderTheFirstXdsId() throws Exception
	{
		env.pacs.store(ProxyEnvironment.instance("4711", STY, STY + ".1", STY + ".1.1"));
		env.kos.setKosQuery(false);
		env.sendStudy(STY);
		pastGraceTime();
		env.schedule();

		assertEquals("KOS created", spooled("success").get(0).getJSONObject("res").getString("act"));
		assertEquals(1, entries("X-1001").length);
	}
}
