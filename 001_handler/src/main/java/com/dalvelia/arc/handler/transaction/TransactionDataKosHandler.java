/*
 * Holds the state of one KOS registration task in mutable fields filled by setters while the task
 * runs, and turns its outcome into one JSON line appended to the device's trace log. The outcome
 * starts as "success". setNotice and setError overwrite state, category, title and detail through
 * setOutcome, so the last such call before publish decides what is written. publish reads only
 * some of the fields (trace name, rule name, study UID, retry count, recorded action, XDS patient
 * id, KOS SOP Instance UID, message). It does nothing when no trace log file is configured, and a
 * failed write is only logged.
 */
package com.dalvelia.arc.handler.transaction;

import com.dalvelia.arc.handler.IArcHandlerInfoSource;
import com.dalvelia.arc.handler.a2r2.A2R2ValuesFiller;
import com.dalvelia.arc.handler.appc.AppcContainer;
import com.dalvelia.arc.handler.common.SpoolInfo;
import com.dalvelia.arc.handler.config.kos.KosAEExtension;
import com.dalvelia.arc.handler.config.spool.AutoRetry;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.arc.handler.monitor.TraceLogDeviceExtension;
import com.dalvelia.arc.handler.xds.IheEnvironment;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource;
import com.dalvelia.arc.handler.xdskos.KosHandlerTrace;
import com.dalvelia.ihe.dicom.kos.IAssociationSource;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pixpdq.PixPatientDemographics;
import com.dalvelia.ihe.pixpdq.PixPdqPatient;
import com.dalvelia.ihe.xds.query.XdsQueryResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.net.ApplicationEntity;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The context of one KOS registration task. Published once when the task ends: when the device has
 * a trace log, its outcome is written there as one JSON line.
 */
public class TransactionDataKosHandler
{
    protected static final Logger Log = LoggerFactory.getLogger(TransactionDataKosHandler.class);

    private XDSDeviceExtension xdsDeviceExtension;
    private ApplicationEntity ae;
    private IApplicationEntityCache aeCache;
    private String styUid;
    private List<File> styInfos;
    private File succFolder;
    private File failFolder;
    private AutoRetry[] autoRetries;
    private IArcHandlerInfoSource rule;
    private IKosInfoSource ruleKos;
    private KosAEExtension.MergingRule kosMergingRule;

    /**
     * Set together by setTrace: trace gives the name written under "trace", and traceLogDE decides
     * whether and where publish writes at all.
     */
    private KosHandlerTrace trace;
    private TraceLogDeviceExtension traceLogDE;

    private JSONObject cont;
    private A2R2ValuesFiller a2r2ValuesFiller;
    private JSONObject pat;
    private JSONObject dcm;
    /**
     * Written as "ret" on every published line; it stays 0 when setCurrRetry is never called.
     */
    private int currRetry;
    private IAssociationSource assSrc;
    private IheEnvironment env;
    private Attributes sty;
    private List<Attributes> sers;
    private PixPatientId oriPid;
    private PixPdqPatient patient;
    private PixPatientDemographics patientDemographics;
    private PixPatientId xdsPid;
    private XdsQueryResult[] xdsQryRes;
    private Attributes kos;
    /**
     * publish copies only the SpoolInfo.Act entry of this object, the action last stored in it, to
     * the line.
     */
    private JSONObject procInfo;
    private AppcContainer appcContainer;

    /**
     * A task for which neither setNotice nor setError is called publishes as "success" with no
     * message.
     */
    private String state = "success";
    /**
     * These stay null until an outcome is set; publish adds "msg" only when title is non-null.
     */
    private String category;
    private String title;
    private String detail;

    public void setXdsDeviceExtension(XDSDeviceExtension xdsDeviceExtension) { this.xdsDeviceExtension = xdsDeviceExtension; }
    public XDSDeviceExtension getXdsDeviceExtension() { return xdsDeviceExtension; }
    public void setAe(ApplicationEntity ae) { this.ae = ae; }
    public void setAeCache(IApplicationEntityCache aeCache) { this.aeCache = aeCache; }
    public void setStyUid(String styUid) { this.styUid = styUid; }
    public void setStyInfos(List<File> styInfos) { this.styInfos = styInfos; }
    public void setSuccFolder(File succFolder) { this.succFolder = succFolder; }
    public void setFailFolder(File failFolder) { this.failFolder = failFolder; }
    public void setAutoRetries(AutoRetry[] autoRetries) { this.autoRetries = autoRetries; }
    public void setRule(IArcHandlerInfoSource rule) { this.rule = rule; }
    public void setRuleKos(IKosInfoSource ruleKos) { this.ruleKos = ruleKos; }
    public void setKosMergingRule(KosAEExtension.MergingRule kosMergingRule) { this.kosMergingRule = kosMergingRule; }

    public void setTrace(KosHandlerTrace trace, TraceLogDeviceExtension traceLogDE)
    {
        this.trace = trace;
        this.traceLogDE = traceLogDE;
    }

    public void setCont(JSONObject cont) { this.cont = cont; }
    public void setA2r2ValuesFiller(A2R2ValuesFiller a2r2ValuesFiller) { this.a2r2ValuesFiller = a2r2ValuesFiller; }
    public A2R2ValuesFiller getA2r2ValuesFiller() { return a2r2ValuesFiller; }
    public void setPat(JSONObject pat) { this.pat = pat; }
    public void setDcm(JSONObject dcm) { this.dcm = dcm; }
    public void setCurrRetry(int currRetry) { this.currRetry = currRetry; }
    public void setAssSrc(IAssociationSource assSrc) { this.assSrc = assSrc; }
    public void setEnv(IheEnvironment env) { this.env = env; }
    public IheEnvironment getEnv() { return env; }
    public void setSty(Attributes sty) { this.sty = sty; }
    public void setSers(List<Attributes> sers) { this.sers = sers; }
    public void setOriPid(PixPatientId oriPid) { this.oriPid = oriPid; }
    public void setPatient(PixPdqPatient patient) { this.patient = patient; }
    public void setPatientDemographics(PixPatientDemographics patientDemographics) { this.patientDemographics = patientDemographics; }
    public void setXdsPid(PixPatientId xdsPid) { this.xdsPid = xdsPid; }
    public void setXdsQryRes(XdsQueryResult[] xdsQryRes) { this.xdsQryRes = xdsQryRes; }
    public void setKos(Attributes kos) { this.kos = kos; }
    public void setProcInfo(JSONObject procInfo) { this.procInfo = procInfo; }
    public JSONObject getProcInfo() { return procInfo; }
    public void setAppcContainer(AppcContainer appcContainer) { this.appcContainer = appcContainer; }
    public IKosInfoSource getRuleKos() { return ruleKos; }

    /**
     * The task is deferred, not failed.
     */
    public void setNotice(String category, String title, String detail)
    {
        setOutcome("notice", category, title, detail);
    }

    public void setError(String category, String title, String detail)
    {
        setOutcome("error", category, title, detail);
    }

    /**
     * All four values are replaced together, so the category, title and detail of an earlier
     * notice do not survive a later error. An error with a null title publishes state "error" but
     * no "msg".
     */
    private void setOutcome(String state, String category, String title, String detail)
    {
        this.state = state;
        this.category = category;
        this.title = title;
        this.detail = detail;
    }

    public void publish()
    {
        // Either a missing extension or an extension without a log file means the outcome is not
        // recorded anywhere.
        File log = (traceLogDE != null) ? traceLogDE.getTraceLogFile() : null;
        if (log == null) return;

        JSONObject line = new JSONObject();
        SpoolInfo.setTaskTime(line);
        // org.json drops a key whose value is null, so "trace", "rule" and "sty" are absent from
        // the line rather than written as null.
        line.put("trace", (trace != null) ? trace.getName() : null);
        line.put("rule", (rule != null) ? rule.getCommonName() : null);
        line.put("sty", styUid);
        line.put("state", state);
        line.put("ret", currRetry);
        // opt returns null when no action was recorded, which again leaves the key out.
        if (procInfo != null) line.put(SpoolInfo.Act, procInfo.opt(SpoolInfo.Act));
        if (xdsPid != null) line.put(SpoolInfo.XdsPid, xdsPid.toString());
        if (kos != null) line.put("kos", kos.getString(Tag.SOPInstanceUID));
        // For example, category "XDS", title "Register failed" and detail "timeout" give "XDS:
        // Register failed: timeout"; a null category or detail appears as the text "null".
        if (title != null) line.put("msg", category + ": " + title + ": " + detail);

        try
        {
            // The JSON's compact string form holds no raw line breaks, and the appended "\n" keeps
            // one record per line; CREATE with APPEND makes the file on first use and otherwise
            // adds to its end.
            Files.writeString(log.toPath(), line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch (IOException e)
        {
            // The failure is logged, not thrown, so a trace log that can't be written never fails
            // the task.
            Log.warn("Unable to write trace log {}: {}", log, e.toString());
        }
    }
}
