/*
 * Builds the IHE service clients an XDS handler needs from the named service entries of a device
 * extension, and keeps them in public fields. The constructor fetches each entry by name and fails
 * fast with a ConfigurationException when a required one is missing: the registry is required, PIX
 * or PDQ must be present, and each of the five repository operations is required. Each repository
 * operation may use its own entry or fall back to the shared repository entry. The terminology
 * clients are optional. toString reports each client's URL for diagnostics.
 */
package com.dalvelia.arc.handler.xds;

import com.dalvelia.arc.handler.config.xds.IHEService;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.a2r2.A2R2Client;
import com.dalvelia.ihe.a2r2.A2R2ClientCfg;
import com.dalvelia.ihe.codeserver.appc.AppcCodeQueryServer;
import com.dalvelia.ihe.codeserver.appc.AppcCodeQueryServerCfg;
import com.dalvelia.ihe.pdq.query.PdqQueryServer;
import com.dalvelia.ihe.pix.query.PixQueryServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;
import com.dalvelia.ihe.xds.delete.XdsDeleteServer;
import com.dalvelia.ihe.xds.query.XdsQueryServer;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveServer;
import com.dalvelia.ihe.xds.store.XdsStoreServer;
import com.dalvelia.ihe.xds.storno.XdsStornoServer;
import com.dalvelia.ihe.xds.update.XdsUpdateServer;

import org.dcm4che3.conf.api.ConfigurationException;

/**
 * Maps the configured IHE environment to this object 
 *
 */
public class IheEnvironment {

	// Configuration names
	protected static final String PixManagerCfg  = "pixmanager";
	protected static final String PdqSupplierCfg = "pdqsupplier";
	protected static final String XdsRegistryCfg = "xdsregistry";
	protected static final String XdsRepositoryCfg = "xdsrepository";
	protected static final String XdsQueryCfg 	 = "xdsquery";
	protected static final String XdsRetrieveCfg = "xdsretrieve";
	protected static final String XdsStoreCfg	 = "xdsstore";
	protected static final String XdsDeleteCfg	 = "xdsdelete";
	protected static final String XdsUpdateCfg	 = "xdsupdate";
	protected static final String XdsStornoCfg	 = "xdsstorno";

	// Terminology services
	protected static final String AppcCodeServerCfg	 = "appccodeserver";
	protected static final String A2R2ServerCfg	 = "a2r2server";

	/**
	 * The PIX, PDQ, APPC code and A2R2 fields stay null when their entry is absent, but at least
	 * one of the two patient sources is set. Callers must null-check them; the registry and
	 * repository fields are always set once construction succeeds.
	 */
	public PixQueryServer srvPix;
	public PdqQueryServer srvPdq;
	// IHE XDS.b Registry
	public XdsQueryServer srvXdsReg;
	// IHE Repository Retrieve
	public XdsRetrieveServer srvXdsRepRet;
	// IHE Repository Store
	public XdsStoreServer srvXdsRepSto;
	// IHE Repository Delete
	public XdsDeleteServer srvXdsRepDel;
	// IHE Repository Update
	public XdsUpdateServer srvXdsRepUpd;
	// IHE Repository Storno
	public XdsStornoServer srvXdsStorno;
	// Terminology services
	public AppcCodeQueryServer srvAppcCodeServer;
	public A2R2Client srvA2R2;
	
	/**
	 * Taken from the registry entry, not from a repository entry, and never null after
	 * construction.
	 */
	public String xdsPatientIdDomain;

	/**
	 * Throws at the first missing requirement, so a partly filled object never escapes. Client
	 * constructors may also throw IheServerExceptionInvalidConfig.
	 */
	public IheEnvironment(XDSDeviceExtension xdsDE) throws ConfigurationException, IheServerExceptionInvalidConfig {
		IConfig pixManCfg = xdsDE.getIHEService(PixManagerCfg);
		if (pixManCfg != null) {
			srvPix = new PixQueryServer(pixManCfg);
		}
		
		IConfig pdqSupCfg = xdsDE.getIHEService(PdqSupplierCfg);
		if (pdqSupCfg != null) {
			srvPdq = new PdqQueryServer(pdqSupCfg);
		}
		// Check if we have at least one source for patient details
		if ((srvPix == null) && (srvPdq == null)) {
			throw new ConfigurationException("Either PIX Manager or PDQ Supplier needs to be configured");
		}
		
		IConfig xdsRegCfg = xdsDE.getIHEService(XdsRegistryCfg);
		if (xdsRegCfg == null) {
			throw new ConfigurationException("XDS Registry not configured");
		}
		srvXdsReg = new XdsQueryServer(xdsRegCfg);
	
		// May be null. It is only used as the fallback for each repository operation below, so it
		// is needed only when some operation lacks its own entry.
		IConfig xdsRepCfg = xdsDE.getIHEService(XdsRepositoryCfg);
		// Check if Repository service is configured
		IConfig xdsRepRetCfg = xdsDE.getIHEService(XdsRetrieveCfg);
		// Example: if only "xdsrepository" is configured, all five repository clients share it. If
		// "xdsstore" is also present, the store client uses that entry while the other four fall
		// back.
		if (xdsRepRetCfg == null) {
			xdsRepRetCfg = xdsRepCfg;
		}
		if (xdsRepRetCfg == null) {
			throw new ConfigurationException("XDS-Repository-Retrieve or XDS-Repository not configured");
		}
		IConfig xdsRepStoCfg = xdsDE.getIHEService(XdsStoreCfg);
		if (xdsRepStoCfg == null) {
			xdsRepStoCfg = xdsRepCfg;
		}
		if (xdsRepStoCfg == null) {
			throw new ConfigurationException("XDS-Repository-Store or XDS-Repository not configured");
		}
		IConfig xdsRepDelCfg = xdsDE.getIHEService(XdsDeleteCfg);
		if (xdsRepDelCfg == null) {
			xdsRepDelCfg = xdsRepCfg;
		}
		if (xdsRepDelCfg == null) {
			throw new ConfigurationException("XDS-Repository-Delete or XDS-Repository not configured");
		}
		IConfig xdsRepUpdCfg = xdsDE.getIHEService(XdsUpdateCfg);
		if (xdsRepUpdCfg == null) {
			xdsRepUpdCfg = xdsRepCfg;
		}
		if (xdsRepUpdCfg == null) {
			throw new ConfigurationException("XDS-Repository-Update or XDS-Repository not configured");
		}
		IConfig xdsRepStornoCfg = xdsDE.getIHEService(XdsStornoCfg);
		if (xdsRepStornoCfg == null) {
			xdsRepStornoCfg = xdsRepCfg;
		}
		if (xdsRepStornoCfg == null) {
			throw new ConfigurationException("XDS-Repository-Storno or XDS-Repository not configured");
		}
		// The clients are created only after all five entries resolve, so a missing entry aborts
		// before any repository client is built.
		srvXdsRepRet = new XdsRetrieveServer(xdsRepRetCfg);
		srvXdsRepSto = new XdsStoreServer(xdsRepStoCfg);
		srvXdsRepDel = new XdsDeleteServer(xdsRepDelCfg);
		srvXdsRepUpd = new XdsUpdateServer(xdsRepUpdCfg);
		srvXdsStorno = new XdsStornoServer(xdsRepStornoCfg);

		// A missing key fails construction even though the registry client already exists.
		this.xdsPatientIdDomain = xdsRegCfg.getString("ihePatientIdDomain");
		if (xdsPatientIdDomain == null) {
			throw new ConfigurationException("PatientId Domain for XDS not configured");
		}

		// Create code and terminology services
		IHEService srvAppcCodeServerCfg = xdsDE.getIHEService(AppcCodeServerCfg);
		if (srvAppcCodeServerCfg != null) {
			try {
				// Any failure while building the config or the client is wrapped as a
				// ConfigurationException, so callers handle one checked type alongside the other
				// configuration errors.
				this.srvAppcCodeServer = new AppcCodeQueryServer(new AppcCodeQueryServerCfg(srvAppcCodeServerCfg.getMap()));
			} catch (Exception e) {
				throw new ConfigurationException(e);
			}
		}
		IHEService srvA2R2Cfg = xdsDE.getIHEService(A2R2ServerCfg);
		if (srvA2R2Cfg != null) {
			try {
				// Uses the same wrapping as the APPC server. An absent entry just leaves srvA2R2
				// null.
				this.srvA2R2 =  new A2R2Client(new A2R2ClientCfg(srvA2R2Cfg.getMap()));
			} catch (Exception e) {
				throw new ConfigurationException(e);
			}
		}
	
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		
		buf.append("  " +
			"PIX:            " + (srvPix != null ? srvPix.getUrl() : "Not available") + "\n");
		buf.append("  " +
			"PDQ:            " + (srvPdq != null ? srvPdq.getUrl() : "Not available") + "\n");


		buf.append("  " +
			"XDS-REG:        " + (srvXdsReg != null ? srvXdsReg.getUrl() : "Not available") + "\n");
		buf.append("  " +
			"XDS-REP-STORE:  " + (srvXdsRepSto != null ? srvXdsRepSto.getUrl() : "Not available") + "\n");
		buf.append("  " +
			"XDS-REP-RETRIE: " + (srvXdsRepRet != null ? srvXdsRepRet.getUrl() : "Not available") + "\n");
		buf.append("  " +
				"XDS-REP-DELETE: " + (srvXdsRepDel != null ? srvXdsRepDel.getUrl() : "Not available") + "\n");
		buf.append("  " +
				"XDS-REP-UPDATE: " + (srvXdsRepUpd != null ? srvXdsRepUpd.getUrl() : "Not available") + "\n");
		// The last line has no trailing newline, so the caller controls what follows.
		buf.append("  " +
				"XDS-REP-STORNO: " + (srvXdsStorno != null ? srvXdsStorno.getUrl() : "Not available"));
		
		return buf.toString();
	}

}
