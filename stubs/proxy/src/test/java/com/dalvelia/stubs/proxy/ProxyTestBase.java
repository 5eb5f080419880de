package com.dalvelia.stubs.proxy;

import com.dalvelia.ihe.dicom.xds.retrieve.XdsKosHandler;
import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.query.XdsQueryServer;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieve;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * The proxy set up with its stand-ins for each test, and the ways a test drives and inspects it.
 */
abstract class ProxyTestBase
{
	static final String CT = ProxyEnvironment.CtImageStorage;
	static final String STY = "1.2.3.4.5.100.1", STY2 = "1.2.3.4.5.100.2";

	@TempDir
	File dir;
	ProxyEnvironment env;

	@BeforeEach
	void setUp() throws Exception { env = new ProxyEnvironment(dir); }

	@AfterEach
	void tearDown() { env.close(); }

	/** An association from "PACS" to the proxy. */
	Association open(String... cuids) throws Exception
	{
		AAssociateRQ rq = new AAssociateRQ();
		for (String cuid : cuids) rq.addPresentationContextFor(cuid, UID.ImplicitVRLittleEndian);
		return new ApplicationEntity("PACS").connect(new ApplicationEntity("CACHE"), rq);
	}

	static int send(Association as, Dimse dimse, String cuid, String iuid, Attributes data) throws Exception
	{
		Attributes cmd = new Attributes();
		cmd.setInt(Tag.CommandField, VR.US, dimse.commandField());
		cmd.setString(Tag.AffectedSOPClassUID, VR.UI, cuid);
		cmd.setString(Tag.AffectedSOPInstanceUID, VR.UI, iuid);
		DimseRSP rsp = new DimseRSP(as.nextMessageID());
		as.invoke(cmd, data, rsp);
		while (rsp.next()) { }
		return rsp.getCommand().getInt(Tag.Status, -1);
	}

	static int store(Association as, String sty, String ser, String iuid) throws Exception
	{
		return send(as, Dimse.C_STORE_RQ, CT, iuid, ProxyEnvironment.instance("4711", sty, ser, iuid));
	}

	/** "kos", "success", "failed", "retry1" or "retry2". */
	File folder(String name) throws Exception
	{
		switch (name)
		{
			case "kos": return env.kos.getKOSCreationDirectoryPath(false);
			case "success": return env.spool.getSpoolSuccessDirectoryPath(false);
			case "failed": return env.spool.getSpoolFailedDirectoryPath(false);
			default: return env.spoolDE.getAutoRetries()[name.charAt(5) - '1'].folder;
		}
	}

	/** The records in the folder, oldest first. */
	List<JSONObject> spooled(String folder) throws Exception
	{
		List<JSONObject> list = new ArrayList<>();
		File[] files = folder(folder).listFiles();
		if (files == null) return list;
		Arrays.sort(files);
		for (File f : files) list.add(new JSONObject(Files.readString(f.toPath(), StandardCharsets.UTF_8)));
		return list;
	}

	void pastGraceTime() throws InterruptedException
	{
		Thread.sleep(env.spoolDE.getScheduleGracetimeInSeconds() * 1000L + 100);
	}

	/** The current registry entries of the study under the XDS patient id. */
	XdsQueryResult[] entries(String xdsPid) throws Exception
	{
		return new XdsQueryServer(env.xdsDE.getIHEService("xdsregistry")).query(new PixPatientId(xdsPid, PixDomain.get(ProxyEnvironment.XdsDomain)), STY, false);
	}

	/** The KOS the repository holds for the entry. */
	Attributes kosOf(XdsQueryResult entry) throws Exception
	{
		XdsKosHandler kosHandler = new XdsKosHandler();
		XdsRetrieve ret = new XdsRetrieve(new XdsRetrieveServer(env.xdsDE.getIHEService("xdsrepository")));
		ret.retrieve(ret.createSoap(entry), kosHandler);
		return kosHandler.getDcmObjItr().next();
	}
}
