package com.dalvelia.stubs.proxy;

import com.dalvelia.arc.handler.config.arc.ArcHandlerExtension;
import com.dalvelia.arc.handler.config.kos.KosAEExtension;
import com.dalvelia.arc.handler.config.spool.AutoRetry;
import com.dalvelia.arc.handler.config.spool.SpoolAEExtension;
import com.dalvelia.arc.handler.config.spool.SpoolDeviceExtension;
import com.dalvelia.arc.handler.config.xds.IHEService;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.arc.handler.monitor.TraceLogDeviceExtension;
import com.dalvelia.arc.handler.xdskos.KosRegistrationHandler;
import com.dalvelia.ihe.dicom.kos.KosCreator;
import com.dalvelia.stubs.ihe.A2R2ReceiverStandIn;
import com.dalvelia.stubs.ihe.AppcCodeServerStandIn;
import com.dalvelia.stubs.ihe.IheStandIns;
import com.dalvelia.stubs.ihe.PatientTable;
import com.dalvelia.stubs.ihe.PdqSupplierStandIn;
import com.dalvelia.stubs.ihe.PixManagerStandIn;
import com.dalvelia.stubs.ihe.StandInServer;
import com.dalvelia.stubs.ihe.XdsRegistryRepositoryStandIn;
import com.dalvelia.stubs.pacs.AECache;
import com.dalvelia.stubs.pacs.PacsStandIn;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.Priority;
import org.dcm4che3.net.pdu.AAssociateRQ;

/**
 * Stand-in for the DICOM proxy host program's setup: the PACS ("PACS") and the cache ("CACHE")
 * stand-ins, the IHE stand-ins on loopback and the proxy device whose AE "CACHE" runs the KOS
 * registration handler in front of the cache. The device configuration is built in code through the
 * extensions' setters.
 */
public class ProxyEnvironment implements AutoCloseable
{
	public static final String PacsDomain = "1.2.3.4.5.10";
	public static final String XdsDomain = "1.2.3.4.5.20";
	public static final String RepositoryUid = "1.2.3.4.5.1";
	public static final String CtImageStorage = "1.2.840.10008.5.1.4.1.1.2";

	public final PacsStandIn pacs = new PacsStandIn("PACS");
	public final PacsStandIn cache = new PacsStandIn("CACHE");
	public final PixManagerStandIn pix;
	public final PdqSupplierStandIn pdq;
	public final XdsRegistryRepositoryStandIn xds;
	public final A2R2ReceiverStandIn a2r2;
	public final AppcCodeServerStandIn appc;

	public final ApplicationEntity ae = new ApplicationEntity("CACHE");
	public final AECache aeCache = new AECache();
	public final XDSDeviceExtension xdsDE = new XDSDeviceExtension();
	public final SpoolDeviceExtension spoolDE = new SpoolDeviceExtension();
	public final TraceLogDeviceExtension traceDE = new TraceLogDeviceExtension();
	public final SpoolAEExtension spool = new SpoolAEExtension();
	public final KosAEExtension kos;
	public final ArcHandlerExtension rule = new ArcHandlerExtension();
	public final KosRegistrationHandler handler = new KosRegistrationHandler();

	public ProxyEnvironment(File spoolDir) throws Exception
	{
		PatientTable patients = new PatientTable(IheStandIns.lines(null, "patients.txt"));
		pix = new PixManagerStandIn(patients);
		pdq = new PdqSupplierStandIn(patients);
		appc = new AppcCodeServerStandIn(IheStandIns.lines(null, "appc-codes.txt"));
		xds = new XdsRegistryRepositoryStandIn(RepositoryUid);
		a2r2 = new A2R2ReceiverStandIn();
		for (StandInServer s : new StandInServer[] {pix, pdq, xds, a2r2, appc}) s.start(0);

		String host = InetAddress.getLoopbackAddress().getHostName();
		pacs.getApplicationEntity().addConnection(new Connection(host, 11112));
		cache.getApplicationEntity().addConnection(new Connection(host, 11113));
		aeCache.add(pacs.getApplicationEntity());
		aeCache.add(cache.getApplicationEntity());

		Device device = new Device("kosproxy");
		xdsDE.addIHEService(service("pixmanager", pix.getUrl()));
		xdsDE.addIHEService(service("pdqsupplier", pdq.getUrl()));
		IHEService registry = service("xdsregistry", xds.getUrl());
		registry.getMap().put("ihePatientIdDomain", XdsDomain);
		xdsDE.addIHEService(registry);
		xdsDE.addIHEService(service("xdsrepository", xds.getUrl()));
		xdsDE.addIHEService(service("a2r2server", a2r2.getUrl()));
		xdsDE.addIHEService(service("appccodeserver", appc.getUrl()));
		device.addDeviceExtension(xdsDE);

		spoolDE.setScheduleGracetimeInSeconds(1);
		spoolDE.setAutoRetries(new AutoRetry(new File(spoolDir, "retry1")), new AutoRetry(new File(spoolDir, "retry2")));
		device.addDeviceExtension(spoolDE);
		traceDE.setTraceLogFile(new File(spoolDir, "trace.log"));
		device.addDeviceExtension(traceDE);

		ae.addConnection(new Connection(host, 11114));
		device.addApplicationEntity(ae);
		spool.setSpoolDirectoryPath(spoolDir.getPath());
		ae.addAEExtension(spool);
		kos = KosAEExtension.assureKos(ae, spool);
		kos.setPixFailureBehaviour("Reject");
		kos.setKosInfoQueryPolicy("Calling");
		kos.setKosQuery(true);
		kos.setUseKosRetrieveAET("CACHE");
		kos.setUseKosRetrieveLocUid(RepositoryUid);
		kos.setKosObserverName("KOS^Proxy");
		kos.setKosTitle("Study manifest");
		kos.setKosXDSSourceId("1.2.3.4.5.30");
		kos.setKosEnableA2R2(true);
		kos.setKosAppendStudyInstanceUID(true);
		rule.setCommonName("KOS");
		rule.setPatientIdDomain(PacsDomain);
		rule.setInfoSources(kos);
		ae.addAEExtension(rule);

		new KosProxy(ae, aeCache, handler, rule);
	}

	private static IHEService service(String name, String url)
	{
		Map<String, String> map = new HashMap<>();
		map.put("url", url);
		return new IHEService(name, map);
	}

	/** A CT instance of the study. */
	public static Attributes instance(String patId, String styUid, String serUid, String iuid)
	{
		Attributes ins = new Attributes();
		ins.setString(Tag.SOPClassUID, VR.UI, CtImageStorage);
		ins.setString(Tag.SOPInstanceUID, VR.UI, iuid);
		ins.setString(KosCreator.StudyDate, VR.DA, "20260101");
		ins.setString(Tag.AccessionNumber, VR.SH, "ACC-" + styUid.substring(styUid.lastIndexOf('.') + 1));
		ins.setString(Tag.Modality, VR.CS, "CT");
		ins.setString(Tag.StudyDescription, VR.LO, "CT Thorax");
		ins.setString(KosCreator.PatientName, VR.PN, "Muster^Max");
		ins.setString(Tag.PatientID, VR.LO, patId);
		ins.setString(Tag.StudyInstanceUID, VR.UI, styUid);
		ins.setString(Tag.SeriesInstanceUID, VR.UI, serUid);
		ins.setString(Tag.SeriesNumber, VR.IS, serUid.substring(serUid.lastIndexOf('.') + 1));
		return ins;
	}

	/**
	 * Has the PACS send the study to the cache through the proxy (a C-MOVE to "CACHE"); returns the
	 * final C-MOVE response.
	 */
	public Attributes sendStudy(String styUid) throws Exception
	{
		ApplicationEntity scu = new ApplicationEntity("MOVESCU");
		AAssociateRQ rq = new AAssociateRQ();
		rq.addPresentationContextFor(UID.StudyRootQueryRetrieveInformationModelMOVE, UID.ImplicitVRLittleEndian);
		Association as = scu.connect(pacs.getApplicationEntity(), rq);
		try
		{
			Attributes keys = new Attributes();
			keys.setString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");
			keys.setString(Tag.StudyInstanceUID, VR.UI, styUid);
			DimseRSP rsp = new DimseRSP(as.nextMessageID());
			as.cmove(UID.StudyRootQueryRetrieveInformationModelMOVE, Priority.NORMAL, keys, null, "CACHE", rsp);
			while (rsp.next()) { }
			return rsp.getCommand();
		}
		finally
		{
			as.release();
		}
	}

	/** One scheduler run of the handler for the proxy AE. */
	public void schedule()
	{
		handler.handleSchedule(aeCache, ae, rule);
	}

	/** Hands the files of every auto retry folder to the handler. */
	public void retry()
	{
		for (AutoRetry retry : spoolDE.getAutoRetries())
		{
			File[] files = retry.folder.listFiles();
			if ((files != null) && (files.length > 0)) handler.handleRetry(spool, files);
		}
	}

	@Override
	public void close()
	{
		for (StandInServer s : new StandInServer[] {pix, pdq, xds, a2r2, appc}) s.stop();
		ae.setDimseHandler(null);
		pacs.getApplicationEntity().setDimseHandler(null);
		cache.getApplicationEntity().setDimseHandler(null);
	}
}
