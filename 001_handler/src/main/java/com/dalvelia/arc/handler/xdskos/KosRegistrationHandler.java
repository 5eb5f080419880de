/*
 * Turns DICOM traffic into XDS registrations of Key Object Selection documents in two phases,
 * which share state only through JSON spool files. On the receiving side, handleCStore builds one
 * JSON task per study in the association property ProcessedData, and handleCStoreResp adds store
 * errors to it. handleClose or a change of study then writes the task out as a processing spool
 * file, while handleNCreate builds and writes a task at once from an IAN notification. On the
 * scheduled side, handleSchedule groups spool files by study, and handleKOSRegistration merges the
 * files of a study that has had no new file within the grace time, rebuilds the KOS by C-FIND, and
 * then creates, replaces, merges into or deletes the registered XDS document. Each outcome goes
 * through handleSuccess or handleFailed, which write a result record, delete the processed spool
 * files, send A2R2 values and publish the transaction data; the IHE environment is built once by
 * assureIhe and then kept in iheEnv.
 */
package com.dalvelia.arc.handler.xdskos;

import com.dalvelia.arc.handler.IArcHandler;
import com.dalvelia.arc.handler.IArcHandlerInfoSource;
import com.dalvelia.arc.handler.a2r2.A2R2ValuesFiller;
import com.dalvelia.arc.handler.appc.AppcCodeServerManager;
import com.dalvelia.arc.handler.appc.AppcContainer;
import com.dalvelia.arc.handler.appc.AppcUtils;
import com.dalvelia.arc.handler.common.SpoolFiles;
import com.dalvelia.arc.handler.common.SpoolInfo;
import com.dalvelia.arc.handler.common.SpoolStatus;
import com.dalvelia.arc.handler.config.arc.ArcHandlerExtension;
import com.dalvelia.arc.handler.config.kos.KosAEExtension;
import com.dalvelia.arc.handler.config.spool.AutoRetry;
import com.dalvelia.arc.handler.config.spool.SpoolAEExtension;
import com.dalvelia.arc.handler.config.spool.SpoolDeviceExtension;
import com.dalvelia.arc.handler.config.xds.IHECode;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.arc.handler.monitor.TraceLogDeviceExtension;
import com.dalvelia.arc.handler.transaction.TransactionDataKosHandler;
import com.dalvelia.arc.handler.xds.IheEnvironment;
import com.dalvelia.arc.handler.xds.XDSListComposer;
import com.dalvelia.arc.handler.xds.XDSStoreComposer;
import com.dalvelia.arc.handler.xdskos.dcm.config.DcmValueReplaceCfg;
import com.dalvelia.arc.handler.xdskos.dcm.replace.DcmValueReplacer;
import com.dalvelia.arc.handler.xdskos.pixpdq.PixPdqQueryClient;
import com.dalvelia.arc.handler.xdskos.sync.StudyArchiveSynchronizer;
import com.dalvelia.arc.handler.xdskos.xds.XdsClient;
import com.dalvelia.ihe.a2r2.A2R2Client;
import com.dalvelia.ihe.a2r2.A2R2ValuesMap;
import com.dalvelia.ihe.dicom.kos.IAssociationSource;
import com.dalvelia.ihe.dicom.kos.KosCleaner;
import com.dalvelia.ihe.dicom.kos.KosCreator;
import com.dalvelia.ihe.dicom.kos.KosMerger;
import com.dalvelia.ihe.dicom.xds.retrieve.XdsKosHandler;
import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pixpdq.PixPatientDemographics;
import com.dalvelia.ihe.pixpdq.PixPdqPatient;
import com.dalvelia.ihe.server.IheServerExceptionHttpError;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;
import com.dalvelia.ihe.service.monitor.Monitor;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieve;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveSoapReq;
import com.dalvelia.ihe.xds.store.XdsStore;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;
import com.dalvelia.thirdparty.dcm4che3.DcmUtils;
import com.dalvelia.utils.exceptions.ExceptionUtils;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.string.ChS;
import com.dalvelia.utils.tree.SimpleTreeNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.CompatibleConnection;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.IncompatibleConnectionException;
import org.dcm4che3.net.Priority;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.service.DicomServiceException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***** Arc to DICOM Key Object Selection *******************************************************************************

DICOM Key Object Selection handler.
Received instances get collected per association and stored in spool files.
Spool files (per AE) get processed in batch mode:
Only studies without spool files written within the schedule grace time get processed.
KOS Object will be created/updated and stored in XDS.

***********************************************************************************************************************/

public class KosRegistrationHandler implements IArcHandler
{
    protected static final Logger Log = LoggerFactory.getLogger(KosRegistrationHandler.class);

    /**
     * Handler id passed to every spool file call: createProcessing, createRuleFilter,
     * parseProcessing, createFileSucc, createFileFailed and parseRuleName. Files written under one
     * id are read back with the same id, so both sides must keep using this constant.
     */
    public static final String Id = "NOEBIS";

    /**
     * Association property key under which handleCStore keeps the JSON task being built for the
     * current study. handleCStoreResp and handleClose read it from the same association.
     */
    protected static final String ProcessedData = "noebis.processed";
    /**
     * Association property key that marks the one known C-STORE error comment as already warned
     * about, so that it is logged once per association.
     */
    protected static final String ErrLogSuppress = "noebis.errlogsup";

    /**
     * Built lazily by assureIhe from the first XDSDeviceExtension it receives and reused after
     * that. createA2R2Client() reads this field directly, so it stays null until some call has
     * gone through assureIhe.
     */
    protected IheEnvironment iheEnv;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    private static class KOSInfo
    {
        /**
         * Presentation context id of the C-FIND context that mapAssociationRequest added itself.
         * -1 means no context was added or none was matched, and mapAssociationAccept then leaves
         * the accept unchanged.
         */
        public int prFINDPcid = -1;
    }


    /**
     * Acts only on requests that propose the SOP class which handleNCreate also checks for. It
     * attaches a KOSInfo to the accepted association and adds a C-FIND context with implicit VR
     * little endian, so that the invoked association can later run the patient ID query in
     * handleNCreate. It then records that context's id so that the accept mapping can strip it
     * again.
     */
    @Override
    public AAssociateRQ mapAssociationRequest(Association asAccepted, AAssociateRQ rq)
    {
        if (Log.isTraceEnabled()) Log.trace("Mapping N-CREATE Request IN:\n" + rq);
        if (!rq.containsPresentationContextFor("1.2.840.10008.5.1.4.33")) return rq;

        KOSInfo info = new KOSInfo();
        asAccepted.setProperty(KOSInfo.class, info);

        // When the requestor already proposes C-FIND itself, nothing is added and prFINDPcid stays
        // -1, so the accept keeps that context for the requestor.
        if (rq.containsPresentationContextFor(KosCreator.FindSopClassUid)) return rq;
        rq.addPresentationContextFor(KosCreator.FindSopClassUid, UID.ImplicitVRLittleEndian);

        // Scans for the context that was just added in order to record its PCID. The loop stops at
        // the first match; with no match prFINDPcid stays -1.
        List<PresentationContext> prContexts = rq.getPresentationContexts();
        for (int i = 0 ; i < prContexts.size() && info.prFINDPcid < 0 ; i++)
        {
            if (KosCreator.FindSopClassUid == prContexts.get(i).getAbstractSyntax()) info.prFINDPcid = prContexts.get(i).getPCID();
        }

        if (Log.isTraceEnabled()) Log.trace("Mapping N-CREATE Request OUT:\n" + rq);
        return rq;
    }



    @Override
    public AAssociateAC mapAssociationAccept(Association asAccepted, AAssociateAC ac)
    {
        if (Log.isTraceEnabled()) Log.trace("Mapping N-CREATE Accept IN:\n" + ac);

        // No KOSInfo means mapAssociationRequest did not act on this association, so the accept
        // passes through untouched.
        KOSInfo info = (KOSInfo) asAccepted.getProperty(KOSInfo.class);
        if (info == null) return ac;

        if (info.prFINDPcid < 0) return ac;

        // Removes only the C-FIND context the handler added, so the accept sent back lists only
        // contexts the requestor asked for.
        ac.removePresentationContext(ac.getPresentationContext(info.prFINDPcid));

        return ac;
    }





    /**
     * Handles only notifications whose AffectedSOPClassUID matches the checked UID. It fills a
     * missing patient ID by C-FIND, resolves PIX ids, collects every instance that is not
     * UNAVAILABLE into a new task and writes it as a spool file at once, without keeping it on the
     * association. It returns false on every path shown, including after the spool file is
     * written.
     */
    @Override
    public boolean handleNCreate(IApplicationEntityCache aeCache, Association asAccepted, PresentationContext pc, Attributes cmdReq, Association asInvoked, IArcHandlerInfoSource rule, Attributes dcmIAN)
        throws Exception
    {
        String styUid = dcmIAN.getString(Tag.StudyInstanceUID);
        String patId = dcmIAN.getString(Tag.PatientID);

        if (!"1.2.840.10008.5.1.4.33".equals(cmdReq.getString(Tag.AffectedSOPClassUID))) return false;

        Log.info("{} - {}: Handle IAN notification for KOS creation (PatientID={}).", rule.getCommonName(), styUid, patId);
        XDSDeviceExtension xdsDE = asAccepted.getApplicationEntity().getDevice().getDeviceExtension(XDSDeviceExtension.class);
        IPatientIdInfoSource rulePat = rule.getInfoSource(IPatientIdInfoSource.class);

        try
        {
            // The patient ID is looked up only when the notification carries none or an empty one.
            // The query is a STUDY-level C-FIND on the invoked association, keyed by the study
            // UID, with PatientID requested as a null return key.
            if ((patId == null) || patId.isEmpty())
            {
                Attributes patQry = new Attributes();
                patQry.setString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");
                patQry.setString(Tag.StudyInstanceUID, VR.UI, styUid);
                patQry.setNull(Tag.PatientID, VR.LO);
                DimseRSP rsp = asInvoked.cfind(KosCreator.FindSopClassUid, Priority.NORMAL, patQry, UID.ImplicitVRLittleEndian, 10);

                // Reads every pending response. Each non-null dataset overwrites patId, so when
                // several datasets come back the last one wins, and a dataset without PatientID
                // sets it back to null.
                while (rsp.next())
                {
                    Attributes attrs = rsp.getDataset();
                    if (attrs == null) continue;

                    patId = attrs.getString(Tag.PatientID);
                }
            }
        }
        catch (Throwable th)
        {
            Log.error("Failed to DICOM query for patient ID", th);
            IKosInfoSource ruleKos = rule.getInfoSource(IKosInfoSource.class);
            // The rule's PIX failure behaviour decides what happens on a failed query: Reject
            // rethrows to the caller, Ignore drops the notification by returning false, and any
            // other value goes on with a placeholder patient ID.
            if (ruleKos.getPixFailureBehaviour() == KosAEExtension.PixFailureBehaviour.Reject) throw th;
            else if (ruleKos.getPixFailureBehaviour() == KosAEExtension.PixFailureBehaviour.Ignore) return false;
            else
            {
                patId = "UNKNOWN";
            }
        }

        PixPatientId[] pixPatientIds = null;
        try
        {
            // The same failure policy applies to the PIX lookup. With the fallback the task
            // carries an empty array of PIX ids, and only the original patient ID and domain
            // identify the patient.
            PixPdqPatient patient = PixPdqQueryClient.retrieveAndFilterPixPatientId(assureIhe(xdsDE), patId, rule, styUid);
            pixPatientIds = patient.getPatientIds();
        }
        catch (Throwable th)
        {
            Log.error("Failed to XDS query for patient ID", th);
            IKosInfoSource ruleKos = rule.getInfoSource(IKosInfoSource.class);
            if (ruleKos.getPixFailureBehaviour() == KosAEExtension.PixFailureBehaviour.Reject) throw th;
            else if (ruleKos.getPixFailureBehaviour() == KosAEExtension.PixFailureBehaviour.Ignore) return false;
            else pixPatientIds = new PixPatientId[0];
        }


        // Seeds the task with the PIX ids, the original patient ID and the rule's patient ID
        // domain. Instances are appended below, and createSpoolInfo adds the DICOM endpoints.
        JSONObject processedData = SpoolInfo.create(pixPatientIds, patId, rulePat.getPatientIdDomain());


        // Walks each referenced series and then each referenced instance, appending study, series,
        // instance and class UIDs to the task.
        Sequence sers = dcmIAN.getSequence(Tag.ReferencedSeriesSequence);
        for (int s = 0 ; s < sers.size() ; s++)
        {
            Attributes ser = sers.get(s);
            String serUid = ser.getString(Tag.SeriesInstanceUID);

            Sequence inss = ser.getSequence(Tag.ReferencedSOPSequence);
            for (int i = 0 ; i < inss.size() ; i++)
            {
                Attributes ins = inss.get(i);
                String avail = ins.getString(Tag.InstanceAvailability);

                // Instances reported as UNAVAILABLE are skipped. Every other availability is added
                // to the task.
                if ("UNAVAILABLE".equals(avail)) continue;

                String insUid = ins.getString(Tag.ReferencedSOPInstanceUID);
                String clsUid = ins.getString(Tag.ReferencedSOPClassUID);

                SpoolInfo.append(processedData, styUid, serUid, insUid, clsUid);
            }
        }

        createSpoolInfo(aeCache, asAccepted, processedData);

        // The literal string "null" stands in the series position of the spool file name, because
        // a notification can span several series.
        writeSpoolFile(asAccepted, rule, processedData, styUid, "null");

        return false;
    }


    /**
     * Accumulates one task per study across the C-STOREs of an association. The first instance of
     * a study validates the UIDs, resolves PIX ids and stores the new task on the association;
     * every later instance of that study only appends to it. A different study flushes the current
     * task to a spool file first, so a task never holds more than one study.
     */
    @Override
    public void handleCStore(IApplicationEntityCache aeCache, Association asAccepted, IArcHandlerInfoSource rule, Attributes dcmObj)
        throws Exception
    {
        // The spool.unavailable property is read here but never set in this class; while it is
        // present, every C-STORE on the association fails with ProcessingFailure.
        if (asAccepted.containsProperty("spool.unavailable")) throw new DicomServiceException(Status.ProcessingFailure, "Spool location not available.");

        XDSDeviceExtension xdsDE = asAccepted.getApplicationEntity().getDevice().getDeviceExtension(XDSDeviceExtension.class);
        IPatientIdInfoSource rulePat = rule.getInfoSource(IPatientIdInfoSource.class);

        String patId = dcmObj.getString(Tag.PatientID);
        String styUid = dcmObj.getString(Tag.StudyInstanceUID);
        String serUid = dcmObj.getString(Tag.SeriesInstanceUID);
        String insUid = dcmObj.getString(Tag.SOPInstanceUID);
        String clsUid = dcmObj.getString(Tag.SOPClassUID);

        JSONObject processedData = (JSONObject) asAccepted.getProperty(ProcessedData);

        if (processedData == null) if (Log.isDebugEnabled()) Log.debug("{} - {}: Association started.", rule.getCommonName(), styUid);

        if (processedData != null)
        {
            JSONObject dat = processedData.getJSONObject("dat");
            // Because a change of study always flushes, dat holds exactly one study key, and
            // dat.keys().next() is the previous study. That study also has at least one series,
            // because append runs right after the task is stored.
            if (!dat.has(styUid))
            {
                String styUidOld = dat.keys().next();
                JSONObject styObjOld = dat.getJSONObject(styUidOld);
                // The first series of the old study is used only to name the spool file written
                // for it.
                String serUidOld = styObjOld.keys().next();

                if (Log.isInfoEnabled()) Log.info("{} - {}: KOS task finished. Different study sent in association (was {}) ", rule.getCommonName(), styUid, styUidOld);

                writeSpoolFile(asAccepted, rule, processedData, styUidOld, serUidOld);

                processedData = null;
                // Clearing both the local variable and the property makes the block below start a
                // fresh task for the new study.
                asAccepted.setProperty(ProcessedData, null);
            }
        }


        if (processedData == null)
        {
            // UIDs are checked only when a task starts, so later instances of the same study are
            // appended without this check; the SOP class UID is not checked here.
            if (!DcmUtils.isValidUID(styUid)) throw new DicomServiceException(Status.ProcessingFailure, "Invalid StudyInstanceUID");
            if (!DcmUtils.isValidUID(serUid)) throw new DicomServiceException(Status.ProcessingFailure, "Invalid SeriesInstanceUID");
            if (!DcmUtils.isValidUID(insUid)) throw new DicomServiceException(Status.ProcessingFailure, "Invalid SOPInstanceUID");


            PixPatientId[] pixPatientIds = null;
            try
            {
                PixPdqPatient patient = PixPdqQueryClient.retrieveAndFilterPixPatientId(assureIhe(xdsDE), patId, rule, styUid);
                pixPatientIds = patient.getPatientIds();
            }
            catch (Throwable th)
            {
                IKosInfoSource ruleKos = rule.getInfoSource(IKosInfoSource.class);
                if (ruleKos.getPixFailureBehaviour() == KosAEExtension.PixFailureBehaviour.Reject) throw th;
                else if (ruleKos.getPixFailureBehaviour() == KosAEExtension.PixFailureBehaviour.Ignore) return;
                else pixPatientIds = new PixPatientId[0];
            }

            processedData = SpoolInfo.create(pixPatientIds, patId, rulePat.getPatientIdDomain());

            // Endpoint data is added once per task. Every later instance of the study reuses the
            // same endpoints.
            createSpoolInfo(aeCache, asAccepted, processedData);


            asAccepted.setProperty(ProcessedData, processedData);
            if (Log.isDebugEnabled())
            {
                Log.debug("{} - {}: KOS task started for PACS Patient Id {}:", rule.getCommonName(), styUid, patId);
                // With the fallback array of length 0 this loop logs nothing after the header
                // line.
                for (int i = 0 ; i < pixPatientIds.length ; i++) Log.debug("  " + pixPatientIds[i]);
            }
        }



        SpoolInfo.append(processedData, styUid, serUid, insUid, clsUid);
    }



    /**
     * Looks up the called AET in the AE cache, finds a connection this AE can use to reach it, and
     * stores the called AET, that connection's host and port, and the calling AET in the task.
     * handleKOSRegistration later builds its association sources from these values. Lookup
     * failures propagate and fail the C-STORE or N-CREATE that is being handled.
     */
    protected void createSpoolInfo(IApplicationEntityCache aeCache, Association asAccepted, JSONObject processedData) throws IncompatibleConnectionException, ConfigurationException
    {
        CompatibleConnection rCon = asAccepted.getApplicationEntity().findCompatibleConnection(aeCache.get(asAccepted.getCalledAET()));
        SpoolInfo.setDcm(
            processedData,
            asAccepted.getCalledAET(),
            rCon.getRemoteConnection().getHostname(),
            rCon.getRemoteConnection().getPort(),
            asAccepted.getCallingAET()
        );
    }




    /**
     * Records failed C-STORE responses against the current task. Depending on the rule's
     * fail-on-store-error flag, the failure either becomes a task error through SpoolInfo.setError
     * or is only added as a DICOM error to the trace.
     */
    @Override
    public void handleCStoreResp(IApplicationEntityCache aeCache, Association asAccepted, IArcHandlerInfoSource rule, Attributes cmd, String insUid)
    {
        // A response without a Status gives -1, which is not Success, so it is treated as a
        // failure.
        int status = cmd.getInt(Tag.Status, -1);
        if (status == Status.Success) return;

        IKosInfoSource ruleKos = rule.getInfoSource(IKosInfoSource.class);

        // do one warn per association to suppress errors
        String errorComment = cmd.getString(Tag.ErrorComment);
        // Only responses whose error comment equals this exact fixed string are counted against
        // the once-per-association marker. Every other failure is warned about each time.
        if ((errorComment != null) &&
            errorComment.equals("org.dcm4che.net.DcmServiceException: Storage would require forbi"))
         {
            String logged = (String) asAccepted.getProperty(ErrLogSuppress);
            if (logged == null)
            {
                Log.warn("{}: C-STORE response returned \"{}\" for instance \"{}\" (suppressing these errors in this association).", rule.getCommonName(), errorComment, insUid);

                asAccepted.setProperty(ErrLogSuppress, "logged");
            }
         }
        else
        {
            Log.warn("{}: C-STORE response returned \"{}\" for instance \"{}\"", rule.getCommonName(), errorComment, insUid);
        }

        if (ruleKos.getFailOnStoreError())
        {
            JSONObject processedData = (JSONObject) asAccepted.getProperty(ProcessedData);
            // A response can arrive when no task is stored, for example after a failed PIX lookup
            // under Ignore. The error is then only logged and not kept anywhere.
            if (processedData == null)
            {
                Log.error("{}: No request associated with error response.", rule.getCommonName());
                return;
            }

            SpoolInfo.setError(processedData, status, errorComment, insUid);
        }
        else
        {
            JSONObject processedData = (JSONObject) asAccepted.getProperty(ProcessedData);
            if (processedData == null)
            {
                Log.error("{}: No request associated with error response.", rule.getCommonName());
                return;
            }

            // The status is written in hex, so status 0xA700 gives the entry "a700 - " followed by
            // the comment.
            KosHandlerTrace.addDcmError(processedData, Integer.toHexString(status) + " - " + errorComment);
        }
    }






    /**
     * Flushes the task still pending when the association closes, naming the spool file after its
     * single study and the study's first series. Associations that never stored a task write
     * nothing.
     */
    @Override
    public void handleClose(Association asAccepted, IArcHandlerInfoSource rule)
    {
        JSONObject processedData = (JSONObject) asAccepted.getProperty(ProcessedData);
        if (processedData == null) return;

        JSONObject dat = processedData.getJSONObject("dat");
        String styUid = dat.keys().next();
        JSONObject sty = dat.getJSONObject(styUid);
        String serUid = sty.keys().next();

        writeSpoolFile(asAccepted, rule, processedData, styUid, serUid);

        if (Log.isDebugEnabled()) Log.debug("{} - {}: Association closed.", rule.getCommonName(), styUid);
    }


    /**
     * Creates a new processing file through SpoolFilesKos from the handler id, the AE's KOS
     * extension, the rule, the study and the series. The task JSON is written to it as UTF-8. An
     * IOException is logged and passed to handleFatalError instead of being thrown, so the caller
     * carries on as if the write had worked; other exceptions propagate.
     */
    protected void writeSpoolFile(Association asAccepted, IArcHandlerInfoSource rule, JSONObject processedData, String styUid, String serUid)
    {
        try
        {
            KosAEExtension kosAEE = asAccepted.getApplicationEntity().getAEExtension(KosAEExtension.class);

            File spoolFile = SpoolFilesKos.createProcessing(Id, kosAEE, rule, styUid, serUid);
            if (Log.isInfoEnabled()) Log.info("{} - {}: Writing spool file {}", rule.getCommonName(), styUid, spoolFile.getName());

            try (OutputStream out = new FileOutputStream(spoolFile))
            {
                out.write(processedData.toString().getBytes(ChS.UTF8));
            }
        }
        catch (IOException io)
        {
            Log.error("Unable to store to spool folder.");
            io.printStackTrace();
            handleFatalError(asAccepted.getApplicationEntity());
        }
    }



    /**
     * Scheduler entry point for one rule. It lists that rule's processing spool files and splits
     * them by write time against the grace time. A study is handed to handleKOSRegistration only
     * when it has old files and no recent ones.
     */
    @Override
    public void handleSchedule(IApplicationEntityCache aeCache, ApplicationEntity ae, IArcHandlerInfoSource rule)
    {
        XDSDeviceExtension xdsDE = ae.getDevice().getDeviceExtension(XDSDeviceExtension.class);
        SpoolDeviceExtension spoolDE = ae.getDevice().getDeviceExtension(SpoolDeviceExtension.class);
        SpoolAEExtension spoolAEE = ae.getAEExtension(SpoolAEExtension.class);
        IKosInfoSource ruleKos = rule.getInfoSource(IKosInfoSource.class);

        try
        {
            if (Log.isTraceEnabled()) Log.trace("{}: Search in {} for entries to schedule.", rule.getCommonName(), ruleKos.getKOSCreationDirectoryPath(false));

            File spoolFolder = ruleKos.getKOSCreationDirectoryPath(false);
            // A missing creation folder means nothing was spooled yet, so the call ends quietly.
            if (!spoolFolder.exists()) return;

            // The rule filter limits the listing to this handler id and rule, so spool files of
            // other rules in the same folder are left alone.
            File[] spoolFiles = spoolFolder.listFiles(SpoolFilesKos.createRuleFilter(Id, rule));
            if (spoolFiles.length == 0) return;

            if (Log.isDebugEnabled()) Log.debug("{}: Found {} entries for scheduling in {}.", rule.getCommonName(), spoolFiles.length, spoolFolder.getAbsoluteFile());



            File succFolder = spoolAEE.getSpoolSuccessDirectoryPath(true);
            File failFolder = spoolAEE.getSpoolFailedDirectoryPath(true);

            AutoRetry[] autoRetries = spoolDE.getAutoRetries();

            KosAEExtension.MergingRule kosMerge = ruleKos.getKosMergingRule();


            long currTime = System.currentTimeMillis();
            // Cutoff for files old enough to process; the long literal keeps the product in long
            // arithmetic. Example: with a grace time of 60 s and now = 1,000,000 ms, procTime is
            // 940,000 ms.
            long procTime = currTime - spoolDE.getScheduleGracetimeInSeconds() * 1000L;

            Map<String,List<File>> before = new HashMap<String,List<File>>();
            Set<String> after = new HashSet<String>();
            for (int i = 0 ; i < spoolFiles.length ; i++)
            {
                File file = spoolFiles[i];

                SpoolFiles.Info inf = SpoolFilesKos.parseProcessing(Id, rule, file);
                // Files whose names do not parse as processing files are skipped and stay in the
                // folder.
                if (inf == null) continue;

                if (Log.isTraceEnabled()) Log.trace("{}: Parsed spool file {} to {}.", rule.getCommonName(), file.getName(), inf);

                // Using the example cutoff of 940,000, a fragment stamped 930,000 goes to before
                // and one stamped 950,000 puts its study in after. A single recent fragment
                // therefore holds back all older fragments of the same study until a later run.
                if (inf.time < procTime)
                {
                    // spool file written before the grace time
                    List<File> frags = before.get(inf.styUid);
                    if (frags == null) before.put(inf.styUid, frags = new ArrayList<File>());

                    frags.add(file);
                }
                else
                {
                    // spool file within the grace time, so this study is not handled yet
                    after.add(inf.styUid);
                }
            }


            Iterator<Map.Entry<String,List<File>>> itr = before.entrySet().iterator();
            while (itr.hasNext())
            {
                Map.Entry<String,List<File>> e = itr.next();
                if (!after.contains(e.getKey()))
                {
                    if (Log.isDebugEnabled()) Log.debug("{} - {}: Handle KOS now.", rule.getCommonName(), e.getKey());

                    // An exception escaping handleKOSRegistration ends this loop, and studies not
                    // yet reached wait for the next schedule. IOException triggers
                    // handleFatalError; everything else is logged.
                    handleKOSRegistration(xdsDE, ae, aeCache, e.getKey(), e.getValue(), succFolder, failFolder, autoRetries, rule, ruleKos, kosMerge);

                }
                else
                {
                    if (Log.isDebugEnabled()) Log.debug("{} - {}: Do not handle KOS yet.", rule.getCommonName(), e.getKey());
                }
            }
        }
        catch (IOException io)
        {
            Log.error("Unable to read from spool folder: " + io.toString());
            io.printStackTrace();
            handleFatalError(ae);
        }
        catch (Exception e)
        {
            Log.error("Unhandled exception in " + Id + " handler: " + e.toString(), e);
            e.printStackTrace();
        }
    }




    /**
     * Chooses which AE the KOS C-FIND goes to, based on the rule's policy string. Calling and
     * Called use those AETs from the task's dcm section. A value such as "aet:PACS1" yields the
     * AET "PACS1", and any other value throws. The call runs before the try block in
     * handleKOSRegistration, so this exception reaches handleSchedule and the spool files stay in
     * place.
     */
    protected IAssociationSource createAssociationSource(ApplicationEntity ae, IApplicationEntityCache aeCache, JSONObject dcm, IKosInfoSource rule)
    {
        String kosInfoPolicy = rule.getKosInfoQueryPolicy();

        if ("Calling".equals(kosInfoPolicy))      return DeviceAssociationSource.createCalling(ae, aeCache, dcm);
        else if ("Called".equals(kosInfoPolicy))  return DeviceAssociationSource.createCalled(ae, aeCache, dcm);
        else if (kosInfoPolicy.startsWith("aet:"))  return DeviceAssociationSource.create(ae, aeCache, dcm, kosInfoPolicy.substring("aet:".length()), null);
        else throw new RuntimeException("Configuration error: xdsKosInfoQueryPolicy can be Calling, Called, or aet:<an AET>. But is: " + kosInfoPolicy);
    }

    /**
     * Processes all spool fragments of one study as one task. It merges them, re-resolves the
     * patient, optionally queries XDS for registered KOS documents and branches on how many were
     * found. Every branch shown ends in handleSuccess or handleFailed. Steps before the try block
     * are not caught here and propagate to handleSchedule.
     */
    protected void handleKOSRegistration(XDSDeviceExtension xdsDE, ApplicationEntity ae, IApplicationEntityCache aeCache, final String styUid, List<File> styInfos, final File succFolder, File failFolder, AutoRetry[] autoRetries, final IArcHandlerInfoSource rule, final IKosInfoSource ruleKos, KosAEExtension.MergingRule kosMergingRule) throws Exception
    {
        TransactionDataKosHandler transData = createTransactionData(xdsDE, ae, aeCache, styUid, styInfos, succFolder, failFolder, autoRetries, rule, ruleKos, kosMergingRule);
        transData.setTrace(
            (KosHandlerTrace) Monitor.getInstance().register(new KosHandlerTrace("KOS")),
            ae.getDevice().getDeviceExtension(TraceLogDeviceExtension.class));

        // The fragments are merged into one task JSON, cont. Every later read of the status,
        // reason, patient, dcm and retry counter comes from this merged object, and the success or
        // failed record is written from it too.
        JSONObject cont = SpoolFiles.mergeInfos(styInfos);
        transData.setCont(cont);

        //////////////////////////////////////////////////////////////////////////////////////////
        // a2r2 handling
        //////////////////////////////////////////////////////////////////////////////////////////
        A2R2ValuesFiller a2r2ValuesFiller = createA2R2ValuesFiller(ruleKos);
        transData.setA2r2ValuesFiller(a2r2ValuesFiller);
        // The study UID serves as the A2R2 correlation id, and sendA2R2IgnoreErrors later uses it
        // as the context id.
        a2r2ValuesFiller.setA2R2ValueContextId(styUid);             // use study instance uid as correlation id

        a2r2ValuesFiller.addA2R2ValueDicom("study_instance_uid", styUid, true);

        addTaskErrorsToA2R2(a2r2ValuesFiller, cont);
        //////////////////////////////////////////////////////////////////////////////////////////

        SpoolStatus taskState = SpoolStatus.fromString(cont.getString("sta"));
        // A task already marked Error while being collected fails at once. autoRetries is passed
        // as null, so the record goes straight to the failed folder without a retry counter.
        if (SpoolStatus.Error == taskState)
        {
            handleFailed(transData, failFolder, rule, styUid, styInfos, cont, SpoolStatus.Error, cont.getString("rea"), null, a2r2ValuesFiller);
            return;
        }


        String kosAET = ruleKos.getUseKosRetrieveAET();
        String kosRetrLoc = ruleKos.getUseKosRetrieveLocUid();
        boolean doLegacyQuery = ruleKos.isKosLegacyQuery();

        //////////////////////////////////////////////////////////////////////////////////////////
        // a2r2 handling
        //////////////////////////////////////////////////////////////////////////////////////////
        a2r2ValuesFiller.addA2R2ValueTransaction("kos_retrieve_aet", kosAET);
        a2r2ValuesFiller.addA2R2ValueTransaction("retrieve_location_oid", kosRetrLoc);
        //////////////////////////////////////////////////////////////////////////////////////////


        JSONObject pat = cont.getJSONObject("pat");
        transData.setPat(pat);

        JSONObject dcm = cont.getJSONObject("dcm");
        transData.setDcm(dcm);

        // optInt yields 0 when "ret" is absent, so the first attempt counts as retry 0.
        // handleFailed raises the counter on each retried failure, and cacheSync uses it to decide
        // whether it may still defer.
        int currRetry = cont.optInt("ret");
        transData.setCurrRetry(currRetry);

        IAssociationSource assSrc = createAssociationSource(ae, aeCache, dcm, rule.getInfoSource(IKosInfoSource.class));
        transData.setAssSrc(assSrc);

        IheEnvironment env = assureIhe(xdsDE);
        transData.setEnv(env);


        Attributes sty = new Attributes();
        transData.setSty(sty);

        List<Attributes> sers = new ArrayList<>();
        transData.setSers(sers);

        // Declared outside the try so that every catch block can include whatever was reached in
        // dumpInfo.
        PixPatientId xdsPid = null;
        XdsQueryResult[] qryRes = null;
        XdsStoreSoapReq soapLog = null;
        Attributes kos = null;
        try
        {
            String oriPatientId = pat.getString("oriPid");
            String oriPatientIdDomain = pat.getString("oriDom");
            PixPatientId oriPid = new PixPatientId(oriPatientId, PixDomain.get(oriPatientIdDomain));
            transData.setOriPid(oriPid);

            // The PIX lookup runs again here with the original patient ID and domain instead of
            // the ids stored at collection. Any failure goes to the generic catch and is retried;
            // the PIX failure behaviour setting is not applied in this method.
            PixPdqPatient patient = PixPdqQueryClient.retrieveAndFilterPixPatientId(assureIhe(xdsDE), oriPid.getId(), rule, styUid);
            transData.setPatient(patient);
            PixPatientId[] xdsPids = patient.getPatientIds();
            PixPatientDemographics demographics = patient.getDemographics();
            transData.setPatientDemographics(demographics);


            boolean queryKos = ruleKos.isKosQuery();
            if (Log.isInfoEnabled()) Log.info("QueryKos: '" + queryKos + "'") ;

            if(queryKos)
            {
                if (Log.isInfoEnabled()) Log.info("Query for existing KOS");
                XdsClient.QueryHit hit = XdsClient.queryAll(env, transData, xdsPids, styUid, doLegacyQuery);
                xdsPid = hit.xdsPid;
                transData.setXdsPid(xdsPid);
                qryRes = hit.qryRes;
                transData.setXdsQryRes(qryRes);
            }
            else
            {
                if (Log.isInfoEnabled()) Log.info("Do not query for existing KOS");
                // Without the query the first PIX id is the target. An empty PIX result makes this
                // index throw, and the generic catch fails the task with auto retry.
                xdsPid = xdsPids[0];
            }

            // Exactly one registered KOS is replaced. None, or no query at all when isKosQuery is
            // off, creates a new one. More than one fails the task with auto retry. With querying
            // off, qryRes stays null, the KOS goes to the first XDS patient id and the create branch
            // always runs.
            if ((qryRes != null) && (qryRes.length == 1))
            {
                // exactly one KOS registered, replace it
                cacheSync(ae, aeCache, dcm, styUid, rule, ruleKos, currRetry, transData);

                // createKosObj fills sty and sers from the C-FIND and may return null, which the
                // branches below treat as no study found.
                kos = createKosObj(assSrc, styUid, ruleKos, kosAET, kosRetrLoc, sty, sers);
                transData.setKos(kos);
                // a2r2 metadata
                a2r2ValuesFiller.resolveA2R2ValuesDicom(sty, kos, sers);

                // procInfo is attached to transData before handleDifferentPatientIdTask runs, so
                // the action that method sets stays in place until the setAction call just below
                // replaces it.
                JSONObject procInfo = new JSONObject();
                transData.setProcInfo(procInfo);

                boolean handledDiffPatIdTask =      handleDifferentPatientIdTask(oriPatientId, qryRes, xdsDE, env, xdsPid, ruleKos, oriPid, demographics, null, sty, kos, sers, styUid, cont, transData);
               if(handledDiffPatIdTask)
               {
                    KosHandlerTrace.setAction(procInfo, "Task-PatientId changed");

                    //////////////////////////////////////////////////////////////////////////////////////////
                    // a2r2 handling
                    //////////////////////////////////////////////////////////////////////////////////////////
                    a2r2ValuesFiller.addA2R2ValueMetadata("result", "0");
                    a2r2ValuesFiller.addA2R2ValueMetadata("errorMsg", "[10] Task-PatientId changed");
                    //////////////////////////////////////////////////////////////////////////////////////////

                    handleSuccess(transData, succFolder, rule, styUid, styInfos, cont, procInfo, a2r2ValuesFiller);

                    if (Log.isDebugEnabled()) Log.debug(dumpInfo(rule.getCommonName(), styUid, null, xdsPid, qryRes, sty, soapLog));

                    return;
                }
                // With a merging rule, the registered KOS is retrieved and merged into the new
                // one. When no study was found, a KOS built from the registered one takes its
                // place. A merge that reports no change ends with success and stores nothing, and
                // a merge that leaves the KOS empty deletes the registered document.
                if (kosMergingRule != null)
                {
                    // if we merge, we retrieve the registered KOS and merge.
                    // if no KOS was created, a new one gets created from the registered one.
                    XdsKosHandler kosHandler = new XdsKosHandler();
                    XdsRetrieve ret = new XdsRetrieve(env.srvXdsRepRet);

                    XdsRetrieveSoapReq get = ret.createSoap(qryRes[0]);
                    get.setContextId(styUid);

                    ret.retrieve(get, kosHandler);
                    // Only the first DICOM object of the retrieved document is used as the
                    // existing KOS.
                    Attributes existing = kosHandler.getDcmObjItr().next();
                    if (kos == null) kos = KosCreator.createKosObj(existing, ruleKos.getKosObserverName());
                    transData.setKos(kos);


                    if (!KosMerger.mergeKos(kos, existing, KosMergingRuleFactory.createRule(kosMergingRule, kosAET, procInfo), false, rule.getCommonName()))
                    {
                        Log.info("{} - {}: No changes in KOS: (docUid={})", rule.getCommonName(), styUid, qryRes[0].getDocumentUniqueId());

                        KosHandlerTrace.setAction(procInfo, "No action");

                        //////////////////////////////////////////////////////////////////////////////////////////
                        // a2r2 handling
                        //////////////////////////////////////////////////////////////////////////////////////////
                        a2r2ValuesFiller.addA2R2ValueMetadata("result", "2");
                        a2r2ValuesFiller.addA2R2ValueMetadata("errorMsg", "No action");
                        //////////////////////////////////////////////////////////////////////////////////////////

                        handleSuccess(transData, succFolder, rule, styUid, styInfos, cont, procInfo, a2r2ValuesFiller);

                        if (Log.isDebugEnabled()) Log.debug(dumpInfo(rule.getCommonName(), styUid, null, xdsPid, qryRes, sty, soapLog));

                        return;
                    }
                    else if (KosCreator.isEmpty(kos))
                    {
                        XdsClient.deleteDocument(transData, qryRes[0], xdsPid, styUid);

                        Log.info("{} - {}: Deleted KOS: (docUid={})", rule.getCommonName(), styUid, qryRes[0].getDocumentUniqueId());

                        KosHandlerTrace.setAction(procInfo, "KOS deleted");

                        //////////////////////////////////////////////////////////////////////////////////////////
                        // a2r2 handling
                        //////////////////////////////////////////////////////////////////////////////////////////
                        a2r2ValuesFiller.addA2R2ValueDicom("delete_type", "C-Find empty", true);
                        //////////////////////////////////////////////////////////////////////////////////////////

                        handleSuccess(transData, succFolder, rule, styUid, styInfos, cont, procInfo, a2r2ValuesFiller);

                        if (Log.isDebugEnabled()) Log.debug(dumpInfo(rule.getCommonName(), styUid, null, xdsPid, qryRes, sty, soapLog));

                        return;
                    }
                }
                else if (kos == null)
                {
                    // no KOS created
                    XdsClient.deleteDocument(transData, qryRes[0], xdsPid, styUid);

                    Log.info("{} - {}: Deleted KOS: (docUid={})", rule.getCommonName(), styUid, qryRes[0].getDocumentUniqueId());

                    KosHandlerTrace.setAction(procInfo, "KOS deleted");

                    //////////////////////////////////////////////////////////////////////////////////////////
                    // a2r2 handling
                    //////////////////////////////////////////////////////////////////////////////////////////
                    a2r2ValuesFiller.addA2R2ValueDicom("delete_type", "C-Find empty", true);
                    //////////////////////////////////////////////////////////////////////////////////////////

                    handleSuccess(transData, succFolder, rule, styUid, styInfos, cont, procInfo, a2r2ValuesFiller);

                    if (Log.isDebugEnabled()) Log.debug(dumpInfo(rule.getCommonName(), styUid, null, xdsPid, qryRes, sty, soapLog));

                    return;
                }

                Log.info("{} - {}: Replace KOS: (docUid={})", rule.getCommonName(), styUid, qryRes[0].getDocumentUniqueId());

                KosCreator.applySelection(kos);
                // sty is empty when the KOS was rebuilt from the registered one, so the study and
                // series attributes for the metadata are taken from the KOS itself.
                if (sty.isEmpty()) KosCreator.fillCFindFromKOS(kos, sty, sers);

                AppcContainer appcContainer = handleQueryAppcCodeServer(xdsDE, ruleKos, sty, kos, sers, a2r2ValuesFiller);
                transData.setAppcContainer(appcContainer);

                // The replace request is built from the single query hit, so the new document is
                // tied to the registered one.
                XdsStoreSoapReq soap = soapLog = XDSStoreComposer.createStoreReqForReplace(qryRes[0], xdsPid, xdsDE, ruleKos, oriPid, demographics, appcContainer, sty, kos, sers);

                //////////////////////////////////////////////////////////////////////////////////////////
                // a2r2 handling
                //////////////////////////////////////////////////////////////////////////////////////////
                a2r2ValuesFiller.resolveA2R2ValuesXdsDocument(soap);
                //////////////////////////////////////////////////////////////////////////////////////////

                XdsStore snd = new XdsStore(env.srvXdsRepSto);
                // HTTP errors from the store arrive as IheServerExceptionHttpError and fail the
                // task with auto retry.
                snd.store(soap);

                KosHandlerTrace.setAction(procInfo, "KOS updated");

                handleSuccess(transData, succFolder, rule, styUid, styInfos, cont, procInfo, a2r2ValuesFiller);
            }
            else if ((qryRes == null) || (qryRes.length == 0))
            {
                // no KOS registered yet, create a new one
                cacheSync(ae, aeCache, dcm, styUid, rule, ruleKos, currRetry, transData);

                kos = createKosObj(assSrc, styUid, ruleKos, kosAET, kosRetrLoc, sty, sers);
                transData.setKos(kos);
                // a2r2 metadata
                a2r2ValuesFiller.resolveA2R2ValuesDicom(sty, kos, sers);

                JSONObject procInfo = new JSONObject();
                transData.setProcInfo(procInfo);

                boolean handledDiffPatIdTask = handleDifferentPatientIdTask(oriPatientId, qryRes, xdsDE, env, xdsPid, ruleKos, oriPid, demographics, null, sty, kos, sers, styUid, cont, transData);
                // In this branch procInfo keeps the action set inside
                // handleDifferentPatientIdTask, because qryRes is null or empty here: "No action
                // (PatReassignment)".
                if(handledDiffPatIdTask)
                {
                    //////////////////////////////////////////////////////////////////////////////////////////
                    // a2r2 handling
                    //////////////////////////////////////////////////////////////////////////////////////////
                    a2r2ValuesFiller.addA2R2ValueMetadata("result", "0");
                    a2r2ValuesFiller.addA2R2ValueMetadata("errorMsg", "[10] Task-PatientId changed");
                    //////////////////////////////////////////////////////////////////////////////////////////

                    handleSuccess(transData, succFolder, rule, styUid, styInfos, cont, procInfo, a2r2ValuesFiller);

                    if (Log.isDebugEnabled()) Log.debug(dumpInfo(rule.getCommonName(), styUid, null, xdsPid, qryRes, sty, soapLog));

                    return;
                }

                if (kos == null)
                {
                    Log.info("{} - {}: No KOS and no study found, do nothing.", rule.getCommonName(), styUid);

                    KosHandlerTrace.setAction(procInfo, "No action");

                    //////////////////////////////////////////////////////////////////////////////////////////
                    // a2r2 handling
                    //////////////////////////////////////////////////////////////////////////////////////////
                    a2r2ValuesFiller.addA2R2ValueMetadata("result", "2");
                    a2r2ValuesFiller.addA2R2ValueMetadata("errorMsg", "No action");
                    //////////////////////////////////////////////////////////////////////////////////////////

                    handleSuccess(transData, succFolder, rule, styUid, styInfos, cont, procInfo, a2r2ValuesFiller);

                    if (Log.isDebugEnabled()) Log.debug(dumpInfo(rule.getCommonName(), styUid, null, xdsPid, qryRes, sty, soapLog));

                    return;
                }

                Log.info("{} - {}: Create new KOS.", rule.getCommonName(), styUid);
                KosCreator.applySelection(kos);
                AppcContainer appcContainer = handleQueryAppcCodeServer(xdsDE, ruleKos, sty, kos, sers, a2r2ValuesFiller);
                transData.setAppcContainer(appcContainer);
                XdsStoreSoapReq soap = soapLog = XDSStoreComposer.createStoreReq(xdsPid, xdsDE, rule.getInfoSource(IKosInfoSource.class), oriPid, demographics, appcContainer, sty, kos, sers);

                //////////////////////////////////////////////////////////////////////////////////////////
                // a2r2 handling
                //////////////////////////////////////////////////////////////////////////////////////////
                a2r2ValuesFiller.resolveA2R2ValuesXdsDocument(soap);
                //////////////////////////////////////////////////////////////////////////////////////////

                XdsStore snd = new XdsStore(env.srvXdsRepSto);
                snd.store(soap);

                KosHandlerTrace.setAction(procInfo, "KOS created");
                // The "new" operation is recorded in the trace only when a merging rule is
                // configured.
                if (kosMergingRule != null) KosHandlerTrace.addOperation(procInfo, "new", kos);

                handleSuccess(transData, succFolder, rule, styUid, styInfos, cont, procInfo, a2r2ValuesFiller);
            }
            else
            {
                Log.warn("{} - {}: Multiple KOS objects exists", rule.getCommonName(), styUid);
                if (Log.isDebugEnabled())
                {
                    Log.debug("{}: Objects found:", rule.getCommonName());
                    for (int i = 0 ; i < qryRes.length ; i++) Log.debug("  " + qryRes[i]);
                }

                handleFailed(transData, failFolder, rule, styUid, styInfos, cont, SpoolStatus.Failed, "Multiple KOS objects exist.", autoRetries, a2r2ValuesFiller);
            }


            // Reached only by branches that do not return early: replace, create, and multiple
            // hits.
            if (Log.isDebugEnabled()) Log.debug(dumpInfo(rule.getCommonName(), styUid, null, xdsPid, qryRes, sty, soapLog));
        }
        catch (IheServerExceptionHttpError se)
        {
            // HTTP failures are retried with the server's message as the reason, and no stack
            // trace is logged.
            handleFailed(transData, failFolder, rule, styUid, styInfos, cont, SpoolStatus.Failed, se.getMessage(), autoRetries, a2r2ValuesFiller);

            if (Log.isDebugEnabled()) Log.debug(dumpInfo(rule.getCommonName(), styUid, null, xdsPid, qryRes, sty, soapLog));
        }
        catch (StudyArchiveSynchronizer.DeferCacheSyncException | StudyArchiveSynchronizer.DeferStudyPatientReassignmentException de)
        {
            // Deferrals pass noError=true. They still move up the retry ladder but are logged as a
            // retry and published as a notice instead of an error.
            handleFailed(transData, failFolder, rule, styUid, styInfos, cont, SpoolStatus.Failed, de.getMessage(), autoRetries, true, a2r2ValuesFiller);

            if (Log.isDebugEnabled()) Log.debug(dumpInfo(rule.getCommonName(), styUid, null, xdsPid, qryRes, sty, soapLog));
        }
        catch (Throwable th)
        {
            Log.error("Exception during KOS registration:", th);
            // Any other throwable is retried the same way and logged with its stack trace, and the
            // dump is written at error level.
            handleFailed(transData, failFolder, rule, styUid, styInfos, cont, SpoolStatus.Failed, th.toString(), autoRetries, a2r2ValuesFiller);
            Log.error(dumpInfo(rule.getCommonName(), styUid, th, xdsPid, qryRes, sty, soapLog));
        }
    }



    /**
     * Builds the KOS through KosCreator by C-FIND over assSrc, filling sty and sers as side
     * effects. Configured attribute replacements are applied only when the C-FIND returned study
     * attributes, and the cleaner runs afterwards, so it sees the replaced values. Warnings are
     * collected during creation and logged once at the end.
     */
    protected static Attributes createKosObj(IAssociationSource assSrc, String styUid, IKosInfoSource ruleKos, String kosAET, String kosRetrLoc, Attributes sty, List<Attributes> sers) throws Exception
    {
        KosCreator.LogWarn warn = new KosCreator.LogWarn();
        Attributes kos = KosCreator.createKosObj(assSrc,
                                                 styUid,
                                                 kosAET,
                                                 kosRetrLoc,
                                                 sty,
                                                 sers,
                                                 ruleKos.getKosAdditionalQueryTags(),
                                                 ruleKos.getKosObserverName(),
                                                 warn,
                                                 ruleKos.getKosAdditionalKosTags());

        if (!sty.isEmpty()) replaceDcmValues(styUid, ruleKos, kos, sty, sers);
        cleanKos(kos, ruleKos);

        if (warn.msg != null) Log.warn(warn.msg);
        return kos;
    }


    /**
     * Writes the success record and then cleans up, in this order: stamp the time, set Success,
     * store procInfo and drop any reason left by an earlier failed attempt, write the record to
     * logFolder, delete the fragments, send A2R2 and publish. The "ret" counter is not removed, so
     * a success after retries keeps it in the record.
     */
    protected void handleSuccess(TransactionDataKosHandler transData, File logFolder, IArcHandlerInfoSource rule, String styUid, List<File> styInfos, JSONObject cont, JSONObject procInfo, A2R2ValuesFiller a2r2ValuesFiller) throws Exception
    {
        Date dateNow = SpoolInfo.setTaskTime(cont);

        cont.put("sta", SpoolStatus.Success);
        cont.put("res", procInfo);
        cont.remove("rea");

        //////////////////////////////////////////////////////////////////////////////////////////
        // a2r2 handling
        //////////////////////////////////////////////////////////////////////////////////////////
        a2r2ValuesFiller.addA2R2ValueMetadata("result", "0");
        a2r2ValuesFiller.addA2R2ValueMetadata("errorMsg", "[0] success");
        a2r2ValuesFiller.setA2R2ValueMetadataDateTime(dateNow);
        //////////////////////////////////////////////////////////////////////////////////////////

        File succFile = SpoolFilesKos.createFileSucc(logFolder, Id, rule, styUid);
        SpoolFiles.writeFile(succFile, cont);

        handleCleanup(styInfos);

        Log.info("{} - {}: Successfully handled KOS object.", rule.getCommonName(), styUid);

        //////////////////////////////////////////////////////////////////////////////////////////
        // a2r2 handling
        //////////////////////////////////////////////////////////////////////////////////////////
        sendA2R2IgnoreErrors(a2r2ValuesFiller, styUid);
        //////////////////////////////////////////////////////////////////////////////////////////

        transData.publish();
    }


    /**
     * Failure with normal error reporting; see the overload below for how the retry ladder is
     * applied.
     */
    protected void handleFailed(TransactionDataKosHandler transData, File logFolder, IArcHandlerInfoSource rule, String styUid, List<File> styInfos, JSONObject cont, SpoolStatus state, String reason, AutoRetry[] autoRetries, A2R2ValuesFiller a2r2ValuesFiller) throws Exception
    {
        handleFailed(transData, logFolder, rule, styUid, styInfos, cont, state, reason, autoRetries, false, a2r2ValuesFiller);
    }


    /**
     * Chooses the destination from the retry ladder. Example with three auto retries and no "ret":
     * the counter is 0, so the record goes to autoRetries[0].folder with ret=1 and the log shows
     * "1/3". When ret is already 3, 3 < 3 is false, so ret is removed, the record goes to
     * logFolder and the log says it gives up. Null autoRetries sends the record to logFolder with
     * no retry log.
     */
    protected void handleFailed(TransactionDataKosHandler transData, File logFolder, IArcHandlerInfoSource rule, String styUid, List<File> styInfos, JSONObject cont, SpoolStatus state, String reason, AutoRetry[] autoRetries, boolean noError, A2R2ValuesFiller a2r2ValuesFiller) throws Exception
    {
        String logTextState = state.name();
        String logText1 = "handleFailed";
        String logText2 = "Error creating KOS object";
        if (noError)
        {
            logTextState = "RETRY";
            logText1 = "handleForRetry";
            logText2 = "Handle for retry";
        }


        if (Log.isTraceEnabled()) Log.trace("{} {} - {}: {}-{} to ", logText1, rule.getCommonName(), styUid, logTextState, reason, Arrays.toString(autoRetries));

        int schedRetry = -1;
        File destFolder = logFolder;
        if (autoRetries != null)
        {
            int currRetry = cont.optInt("ret");

            if (currRetry < autoRetries.length)
            {
                destFolder = autoRetries[currRetry].folder;
                cont.put("ret", currRetry + 1);
                schedRetry = currRetry + 1;
            }
            else
            {
                // Removing the counter makes the final failed record look like one written without
                // retries.
                cont.remove("ret"); // to not disturb normal failed
                schedRetry = 0;
            }
        }


        if (Log.isTraceEnabled()) Log.trace("retry counter: " + schedRetry);

        Date dateNow = SpoolInfo.setTaskTime(cont);

        cont.put("sta", state);
        cont.put("rea", reason);

        //////////////////////////////////////////////////////////////////////////////////////////
        // a2r2 handling
        //////////////////////////////////////////////////////////////////////////////////////////
        a2r2ValuesFiller.addA2R2ValueMetadata("result", "8");
        a2r2ValuesFiller.addA2R2ValueMetadata("errorMsg", reason);
        a2r2ValuesFiller.setA2R2ValueMetadataDateTime(dateNow);
        //////////////////////////////////////////////////////////////////////////////////////////

        File failFile = SpoolFilesKos.createFileFailed(destFolder, Id, rule, styUid);
        SpoolFiles.writeFile(failFile, cont);

        // The spool fragments are deleted only after the failed or retry record is written, so the
        // task survives in that record.
        handleCleanup(styInfos);

        if (noError)
        {
            transData.setNotice("APP", "Handle for retry", reason);
        }
        else
        {
            transData.setError("APP", "KOS registration failed", reason);
        }


        Log.warn("{} - {}: {}: {}", logText2, rule.getCommonName(), styUid, reason);
        if (schedRetry == 0) Log.warn("{} - {}: Giving up KOS creation retry", rule.getCommonName(), styUid);
        else if (schedRetry > 0)  Log.info("{} - {}: Schedule KOS creation retry ({}/{})", rule.getCommonName(), styUid, schedRetry, autoRetries.length);


        //////////////////////////////////////////////////////////////////////////////////////////
        // a2r2 handling
        //////////////////////////////////////////////////////////////////////////////////////////
        sendA2R2IgnoreErrors(a2r2ValuesFiller, styUid);
        //////////////////////////////////////////////////////////////////////////////////////////

        transData.publish();
    }



    /**
     * Called after spool folder I/O errors. It does nothing in this class, and subclasses can
     * override it.
     */
    protected void handleFatalError(ApplicationEntity ae)
    {
    }



    /**
     * The environment is created on the first call from the extension given then. Every later call
     * returns that same instance whatever extension it is passed.
     */
    protected IheEnvironment assureIhe(XDSDeviceExtension proxyDE) throws ConfigurationException, IheServerExceptionInvalidConfig
    {
        if (iheEnv == null) iheEnv = new IheEnvironment(proxyDE);
        return iheEnv;
    }



    /**
     * The result of delete is not checked; a fragment that cannot be deleted stays in the spool
     * folder.
     */
    protected static void handleCleanup(List<File> styInfos)
    {
        for (int i = 0 ; i < styInfos.size() ; i++) styInfos.get(i).delete();
    }


    /**
     * Maps rule names to KOS info sources; here it holds the single rule from the AE's
     * ArcHandlerExtension.
     */
    protected Map<String,IKosInfoSource> getSpoolTargets(ApplicationEntity ae)
    {
        Map<String,IKosInfoSource> targets = new HashMap<String,IKosInfoSource>();

        ArcHandlerExtension ext = ae.getAEExtension(ArcHandlerExtension.class);
        targets.put(ext.getCommonName(), ext.getInfoSource(IKosInfoSource.class));

        return targets;
    }


    /**
     * Moves each retry file whose name yields a rule name into that rule's KOS creation folder, or
     * into the spool failed folder when the rule name is unknown. Files whose names yield no rule
     * name are left where they are. A rename that fails, as it can across file systems, falls back
     * to copy and then delete. A throwable stops processing of the remaining files in this call.
     */
    @Override
    public void handleRetry(SpoolAEExtension spoolAEE, File[] retryFiles)
    {
        try
        {
            Map<String,IKosInfoSource> targets = getSpoolTargets(spoolAEE.getApplicationEntity());

            for (int i = 0 ; i < retryFiles.length ; i++)
            {
                File retryFile = retryFiles[i];

                String ruleName = SpoolFiles.parseRuleName(Id, retryFile);
                if (ruleName != null)
                {
                    IKosInfoSource destAE = targets.get(ruleName);

                    File destFile = (destAE != null) ?
                                         new File(destAE.getKOSCreationDirectoryPath(true), retryFile.getName()) :
                                         new File(spoolAEE.getSpoolFailedDirectoryPath(true), retryFile.getName());

                    if (!retryFile.renameTo(destFile))
                    {
                        FileUtils.copy(retryFile, destFile);
                        retryFile.delete();
                    }
                }
            }
        }
        catch(Throwable th)
        {
            th.printStackTrace();
        }
    }


    /**
     * Builds a text dump of the parts that are not null: exception, XDS patient, query hits,
     * C-FIND study attributes and the created store request. A failure while rendering the request
     * is written into the dump instead of being thrown, so dumping never hides the error being
     * reported.
     */
    protected static String dumpInfo(String ruleName, String styUid, Throwable th, PixPatientId xdsPid, XdsQueryResult[] qryRes, Attributes sty, XdsStoreSoapReq soap)
    {
        StringBuilder buf = new StringBuilder();

        buf.append(ruleName + " - " + styUid + "\n");

        if (th != null)
        {
            buf.append("Exception occured:\n");
            buf.append(ExceptionUtils.toString(th));
            buf.append("\n");
        }

        if (xdsPid != null)
        {
            buf.append("Patient:\n");
            buf.append(xdsPid);
            buf.append("\n");
        }

        if (qryRes != null)
        {
            buf.append("XDS Query:\n");
            for (int i = 0 ; i < qryRes.length ; i++)
            {
                buf.append(qryRes[i]);
                buf.append("\n");
            }
        }

        if (sty != null)
        {
            buf.append("DICOM C-FIND:\n");
            sty.toStringBuilder(buf);
        }

        if (soap != null)
        {
            buf.append("Created XDS Document:\n");
            try
            {
                buf.append(soap.toXml());
            }
            catch (Throwable ex)
            {
                buf.append(ex.toString());
            }
            buf.append("\n");
        }

        return buf.toString();
    }



    
    /**
     * When enabled, synchronises the study between the calling AE (PACS) and the called AE (cache)
     * using StudyArchiveSynchronizer. Deferral is allowed while the retry counter is below the
     * configured step. Example with a step of 2: attempts with ret 0 and 1 run with deferSync
     * true, and from ret 2 on deferSync is false.
     */
    protected void cacheSync(ApplicationEntity ae, IApplicationEntityCache aeCache, JSONObject dcm, String styUid, IArcHandlerInfoSource rule, IKosInfoSource ruleKos, int currentRetry, TransactionDataKosHandler transData)
            throws Exception
    {
        boolean doSync = ruleKos.isKosDoCacheSync();
        if (Log.isDebugEnabled()) Log.debug("CacheSync: '" + doSync + "'");
        
        if (doSync)
        {
            IAssociationSource assSrcPACS = DeviceAssociationSource.createCalling(ae, aeCache, dcm);
            IAssociationSource assSrcCACHE = DeviceAssociationSource.createCalled(ae, aeCache, dcm);
            
            int maxRetries = ruleKos.getKosDoCacheSyncRetryStep();
            if (Log.isDebugEnabled())
            {
                Log.debug("MaxRetries: '" + maxRetries + "'");
                Log.debug("CurrentRetry: '" + currentRetry + "'");
                Log.debug("(" + currentRetry + "/" + maxRetries + ")");
            }
            boolean deferSync = currentRetry < maxRetries;
            
            StudyArchiveSynchronizer.synchronizeArchives(assSrcPACS, 
                                                         assSrcCACHE, 
                                                         styUid, 
                                                         rule.getCommonName(), 
                                                         ruleKos.getKosDoCacheSyncMoveAET(), 
                                                         ruleKos.getKosDoCacheSyncGraceTimeMillis(), 
                                                         deferSync,
                                                         ruleKos.isKosStudyPatReassignment(),
                                                         transData);
        }
    }

    /**
     * Applies each configured replacement in order, so a later entry sees the values changed by
     * earlier ones. Source and target name a level, and the level string is looked up in a map
     * with the keys KOS and STY, plus SER while a series is being processed.
     */
    protected static void replaceDcmValues(String styUid, IKosInfoSource ruleKos, Attributes kos, Attributes sty, List<Attributes> sers)
            throws Exception
    {
        String[] replaceAttributesCfg = ruleKos.getKosReplaceAttributes();
        if (Log.isDebugEnabled()) Log.debug("ReplaceAttributesCfg: '" + Arrays.toString(replaceAttributesCfg) + "'");
        
        if ((replaceAttributesCfg != null) && (replaceAttributesCfg.length > 0))
        {
            if (Log.isTraceEnabled()) Log.trace("ReplaceAttributesCfg available -> start to replace");
            
            Map<String, Attributes> dcmMap = new HashMap<>(3);
            dcmMap.put("KOS", kos);
            dcmMap.put("STY", sty);
            
            for (String currentReplaceCfg : replaceAttributesCfg)
            {
                if (Log.isTraceEnabled()) Log.trace("Current String-ReplaceCfg: '" + currentReplaceCfg + "'");
                DcmValueReplaceCfg replaceCfg = new DcmValueReplaceCfg(currentReplaceCfg);
                if (Log.isTraceEnabled()) Log.trace("Parsed ReplaceCfg: '" + replaceCfg + "'");
                
                String dcmSource = replaceCfg.getSource().getDcmSelected();
                String dcmTarget = replaceCfg.getTarget().getDcmSelected();
                
                if (Log.isTraceEnabled())
                {
                    Log.trace("DcmSource: '" + dcmSource + "'");
                    Log.trace("DcmTarget: '" + dcmTarget + "'");
                    Log.trace("Kos-Before-Replace ('" + currentReplaceCfg + "'):\n" + kos);
                    Log.trace("Study-Before-Replace ('" + currentReplaceCfg + "'):\n" + sty);
                }
                
                // When either side is the series level, the replacement runs once per series, with
                // that series placed under SER. Example: STY to SER with three series calls
                // replaceValue three times, copying from the study attributes into each series.
                if ("SER".equalsIgnoreCase(dcmSource) || "SER".equalsIgnoreCase(dcmTarget))
                {
                    if (Log.isTraceEnabled()) Log.trace("Series-Level 'SER' involved -> go through all Series");
                    
                    for (Attributes current : sers)
                    {
                        dcmMap.put("SER", current);
                        DcmValueReplacer.replaceValue(dcmMap.get(dcmSource), dcmMap.get(dcmTarget), replaceCfg);
                    }
                }
                else
                {
                    DcmValueReplacer.replaceValue(dcmMap.get(dcmSource), dcmMap.get(dcmTarget), replaceCfg);
                }
                
                if (Log.isTraceEnabled())
                {
                    Log.trace("Kos-After-Replace ('" + currentReplaceCfg + "'):\n" + kos);
                    Log.trace("Study-After-Replace ('" + currentReplaceCfg + "'):\n" + sty);
                }
                
            }
        }
        else
        {
            if (Log.isTraceEnabled()) Log.trace("No ReplaceAttributesCfg available -> do nothing");
        }
    }



    /**
     * Returns null unless both the append-APPC-codes flag and the use-code-server flag are on and
     * at least one code was extracted. Codes come from the new or the old extraction logic,
     * depending on the rule, and handleAppcCodeServerResult turns a null result into the status
     * "not used".
     */
    protected AppcCodeServerManager.AppcCodeServerResult queryAppcCodeServer(XDSDeviceExtension xdsDE, IKosInfoSource rule, Attributes sty, Attributes kos, List<Attributes> sers)
            throws Exception
    {
        if (Log.isTraceEnabled()) Log.trace("QueryAppcCodeServer");

        AppcCodeServerManager.AppcCodeServerResult appcCodeServerResult = null;

        boolean appendAppcCodes = rule.isKosAppendAPPCCodes();
        boolean useAppcCodeServer = rule.isKosUseAppcCodeServer();
        boolean appcCodeServerIgnoreErrors = rule.isKosAppcCodeServerIgnoreErrors();
        boolean appcCodeServerQueryWithThreads = rule.isKosAppcCodeServerQueryWithThreads();

        if (Log.isTraceEnabled())
        {
            Log.trace("AppendAppcCodes: '" + appendAppcCodes + "'");
            Log.trace("UseAppcCodeServer: '" + useAppcCodeServer + "'");
            Log.trace("AppcCodeServerIgnoreErrors: '" + appcCodeServerIgnoreErrors + "'");
            Log.trace("AppcCodeServerQueryWithThreads: '" + appcCodeServerQueryWithThreads + "'");
        }

        if (appendAppcCodes && useAppcCodeServer)
        {
            if (Log.isDebugEnabled()) Log.debug("Pre-Extract Appc-Codes from Study/Kos/Series");

            String[] procedureSequenceCodes = null;
            boolean appcLogicNew = rule.isKosAppcLogicNew();
            if (Log.isTraceEnabled()) Log.trace("Use APPC-Code-Generation-Logic-New: " + appcLogicNew);

            if (appcLogicNew)
            {
                if (Log.isTraceEnabled()) Log.trace("Use new logic");

                List<AppcUtils.AppcDcmInfo> appcDcmInfos = AppcUtils.getAppcDcmInfos(rule.getKosAppcDcmFields(), rule.getKosAppendAPPCCodeSchemeFilter(), sty, kos, sers);
                procedureSequenceCodes = AppcUtils.convertAppcDcmInfosToStringArray(appcDcmInfos);
            }
            else
            {
                if (Log.isTraceEnabled()) Log.trace("Use old logic");

                procedureSequenceCodes = XDSListComposer.getProcedureSequenceCodesFromStudyAndSeries(rule.getKosAppendAPPCCodeSchemeFilter(),
                                                                                                     sty,
                                                                                                     kos,
                                                                                                     sers);
            }

            if (Log.isDebugEnabled()) Log.debug("Extracted Appc-Codes: " + Arrays.toString(procedureSequenceCodes));

            // The server is contacted, and its configuration checked, only when codes exist, so a
            // missing server configuration fails only tasks that actually carry codes.
            if ((procedureSequenceCodes != null) && (procedureSequenceCodes.length > 0))
            {
                AppcCodeServerManager appcCodeServerManager = createAppcCodeServerManager(xdsDE, appcCodeServerIgnoreErrors, appcCodeServerQueryWithThreads);
                if (Log.isDebugEnabled()) Log.debug("Do query AppcCodeServer");
                appcCodeServerResult = appcCodeServerManager.getAppcCodeMaps(procedureSequenceCodes);
            }
        }

        if (Log.isDebugEnabled()) Log.debug("AppcCodeServerResult: '" + appcCodeServerResult + "'");

        return appcCodeServerResult;
    }



    /**
     * Throws when the IHE environment has no code server configured. Through
     * handleQueryAppcCodeServer this reaches handleKOSRegistration's generic catch and fails the
     * task with auto retry.
     */
    protected AppcCodeServerManager createAppcCodeServerManager(XDSDeviceExtension xdsDE, boolean appcCodeServerIgnoreErrors, boolean queryWithThreads)
            throws Exception
    {
        if (Log.isTraceEnabled()) Log.trace("CreateAppcCodeServerManager");

        IheEnvironment env = assureIhe(xdsDE);

        if (env.srvAppcCodeServer == null) throw new Exception("AppcCodeServer not configured!");

        return new AppcCodeServerManager(env.srvAppcCodeServer,
                                         appcCodeServerIgnoreErrors,
                                         queryWithThreads);
    }



    /**
     * Returns null when either APPC flag is off; otherwise builds the manager with the rule's
     * ignore-errors and threading settings.
     */
    protected AppcCodeServerManager createAppcCodeServerManager(XDSDeviceExtension xdsDE, IKosInfoSource rule)
            throws Exception
    {
        AppcCodeServerManager appcCodeServerManager = null;

        boolean appendAppcCodes = rule.isKosAppendAPPCCodes();
        boolean useAppcCodeServer = rule.isKosUseAppcCodeServer();
        boolean appcCodeServerIgnoreErrors = rule.isKosAppcCodeServerIgnoreErrors();
        boolean appcCodeServerQueryWithThreads = rule.isKosAppcCodeServerQueryWithThreads();

        if (Log.isTraceEnabled())
        {
            Log.trace("AppendAppcCodes: '" + appendAppcCodes + "'");
            Log.trace("UseAppcCodeServer: '" + useAppcCodeServer + "'");
            Log.trace("AppcCodeServerIgnoreErrors: '" + appcCodeServerIgnoreErrors + "'");
            Log.trace("AppcCodeServerQueryWithThreads: '" + appcCodeServerQueryWithThreads + "'");
        }

        if (appendAppcCodes && useAppcCodeServer)
        {
            if (Log.isDebugEnabled()) Log.debug("Do create AppcCodeServer");
            appcCodeServerManager = createAppcCodeServerManager(xdsDE, appcCodeServerIgnoreErrors, appcCodeServerQueryWithThreads);
        }
        else
        {
            if (Log.isDebugEnabled()) Log.debug("Do not create AppcCodeServer");
        }

        return appcCodeServerManager;
    }



    /**
     * Initialises the environment through assureIhe and throws a plain Exception when no A2R2
     * server is configured.
     */
    protected A2R2Client createA2R2Client(XDSDeviceExtension xdsDE) throws Exception
    {
        if (Log.isTraceEnabled()) Log.trace("CreateA2R2Client");

        IheEnvironment env = assureIhe(xdsDE);

        if (env.srvA2R2 == null) throw new Exception("A2R2Server not configured!");

        return env.srvA2R2;
    }

    /**
     * A missing environment throws a plain Exception, while a missing A2R2 server throws
     * ConfigurationException. sendA2R2IgnoreErrors treats the two differently.
     */
    protected A2R2Client createA2R2Client(IheEnvironment env) throws Exception
    {
        if (Log.isTraceEnabled()) Log.trace("CreateA2R2Client");

        if (env == null) throw new Exception("IheEnvironment not initialized!");
        if (env.srvA2R2 == null) throw new ConfigurationException("A2R2Server not configured!");

        return env.srvA2R2;
    }

    /**
     * Uses the cached iheEnv. If no earlier call has gone through assureIhe, for example on a task
     * failed at once for Error status on the first schedule run, the plain Exception is printed
     * and swallowed by sendA2R2IgnoreErrors.
     */
    protected A2R2Client createA2R2Client() throws Exception
    {
        return createA2R2Client(iheEnv);
    }

    /**
     * The filler wraps a values map only when A2R2 is enabled for the rule, configured from the
     * a2r2ValuesKosRegistration entry, or from no configuration when that entry is absent. When
     * A2R2 is disabled the filler wraps null, and sendA2R2 then finds no values to send.
     */
    protected A2R2ValuesFiller createA2R2ValuesFiller(IKosInfoSource rule) throws Exception
    {
        if (Log.isTraceEnabled()) Log.trace("CreateA2R2ValuesFiller");

        boolean a2r2Enabled = rule.isKosEnableA2R2();
        Map<String, Map<String, String>> a2r2ValuesConfig = null;

        Map<String, Map<String, Map<String, String>>> a2r2ValuesConfigs = rule.getA2R2ValuesConfigs();
        if ((a2r2ValuesConfigs != null) && !a2r2ValuesConfigs.isEmpty()) a2r2ValuesConfig = a2r2ValuesConfigs.get("a2r2ValuesKosRegistration");

        if (Log.isDebugEnabled()) Log.debug("isKosEnableA2R2: '" + a2r2Enabled + "'");

        A2R2ValuesMap a2r2Values = null;

        if (a2r2Enabled)
        {
            a2r2Values = new A2R2ValuesMap();
            a2r2Values.setAndApplyValuesConfig(a2r2ValuesConfig);
        }
        else
        {
            a2r2Values = null;
        }

        A2R2ValuesFiller a2r2ValuesFiller = new A2R2ValuesFiller(a2r2Values);

        a2r2ValuesFiller.populateDefinedAuditEventMetadata();

        return a2r2ValuesFiller;
    }

    protected void sendA2R2(A2R2ValuesFiller a2r2ValuesFiller) throws Exception
    {
        sendA2R2(a2r2ValuesFiller, null);
    }

    /**
     * Unresolved values are handled first, and only a non-empty values map is sent, with the given
     * context id. A null filler sends nothing.
     */
    protected void sendA2R2(A2R2ValuesFiller a2r2ValuesFiller, String contextId) throws Exception
    {
        if (Log.isTraceEnabled()) Log.trace("SendA2R2");

        if (a2r2ValuesFiller != null)
        {
            a2r2ValuesFiller.handleUnresolvedValues();
            A2R2ValuesMap a2r2ValuesMap = a2r2ValuesFiller.getValues();
            if ((a2r2ValuesMap != null) && !a2r2ValuesMap.isEmpty())
            {
                if (Log.isDebugEnabled()) Log.debug("A2R2Values available -> send");

                A2R2Client a2r2Client = createA2R2Client();

                if (a2r2Client != null)
                {
                    a2r2Client.send(a2r2ValuesMap, contextId);
                }
            }
            else
            {
                if (Log.isDebugEnabled()) Log.debug("A2R2Values not available -> do not send");
            }
        }
    }

    protected void sendA2R2IgnoreErrors(A2R2ValuesFiller a2r2ValuesFiller) throws ConfigurationException
    {
        sendA2R2IgnoreErrors(a2r2ValuesFiller, null);
    }

    /**
     * A ConfigurationException is rethrown, so a missing A2R2 server configuration escapes from
     * handleSuccess and handleFailed. Every other send error is printed and ignored, and the task
     * outcome stands.
     */
    protected void sendA2R2IgnoreErrors(A2R2ValuesFiller a2r2ValuesFiller, String contextId) throws ConfigurationException
    {
        try
        {
            sendA2R2(a2r2ValuesFiller, contextId);
        }
        catch (ConfigurationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void populateProcInfoA2R2Values(JSONObject procInfo, A2R2ValuesFiller a2r2ValuesFiller)
    {
        if ((procInfo != null) && (a2r2ValuesFiller != null))
        {
            populateProcInfoA2R2Values(procInfo, a2r2ValuesFiller.getValues());
        }
    }

    protected void populateProcInfoA2R2Values(JSONObject procInfo, A2R2ValuesMap a2r2Values)
    {
        if ((procInfo != null) && (a2r2Values != null) && !a2r2Values.isEmpty())
        {
            populateProcInfoA2R2Values(procInfo, a2r2Values.getValuesFiltered());
        }
    }

    /**
     * The filtered values are stored under "A2R2Values" only when there is at least one.
     */
    protected void populateProcInfoA2R2Values(JSONObject procInfo, Map<String, Map<String, String>> a2r2Values)
    {
        if ((procInfo != null) && (a2r2Values != null) && !a2r2Values.isEmpty())
        {
            procInfo.put("A2R2Values", a2r2Values);
        }
    }

    /**
     * Turns a code-server result into an AppcContainer and A2R2 status values: "1"/"Not used" for
     * no result, "2" with the error message when the result carries an error, and "0"/"Success"
     * otherwise. A container is built whenever the result map is non-empty, even when an error is
     * reported alongside it.
     */
    protected AppcContainer handleAppcCodeServerResult(AppcCodeServerManager.AppcCodeServerResult result, A2R2ValuesFiller a2r2ValuesFiller)
    {
        if (Log.isTraceEnabled()) Log.trace("HandleAppcCodeServerResult");

        AppcContainer appcContainer = null;

        String appcCodeServerStatusResult = "1"; // 1 = not used
        String appcCodeServerStatusMessage = "Not used";

        if (result != null)
        {
            Exception error = result.getError();
            if (error != null)
            {
                if (Log.isDebugEnabled()) Log.debug("Result contains error");

                appcCodeServerStatusResult = "2"; // 2 = failed
                appcCodeServerStatusMessage = error.getMessage();
            }
            else
            {
                if (Log.isDebugEnabled()) Log.debug("Result contains no error");

                appcCodeServerStatusResult = "0";  // 0 = success
                appcCodeServerStatusMessage = "Success";
            }

            Map<String, Map<String, IHECode>> resultMap = result.getResult();
            if ((resultMap != null) && !resultMap.isEmpty())
            {
                if (Log.isDebugEnabled()) Log.debug("Result has values");

                appcContainer = new AppcContainer(resultMap);
            }
            else
            {
                if (Log.isDebugEnabled()) Log.debug("Result has no values");
            }
        }
        else
        {
            if (Log.isDebugEnabled()) Log.debug("No result available");
        }

        if (a2r2ValuesFiller != null)
        {
            a2r2ValuesFiller.addA2R2ValueTransaction("appc_code_server_status_result", appcCodeServerStatusResult);
            a2r2ValuesFiller.addA2R2ValueTransaction("appc_code_server_status_message", appcCodeServerStatusMessage);
        }

        return appcContainer;
    }

    protected AppcContainer handleQueryAppcCodeServer(XDSDeviceExtension xdsDE, IKosInfoSource ruleKos, Attributes sty, Attributes kos, List<Attributes> sers, A2R2ValuesFiller a2r2ValuesFiller) throws Exception
    {
        if (Log.isTraceEnabled()) Log.trace("HandleQueryAppcCodeServer");

        AppcCodeServerManager.AppcCodeServerResult appcCodeServerResult = queryAppcCodeServer(xdsDE, ruleKos, sty, kos, sers);
        return handleAppcCodeServerResult(appcCodeServerResult, a2r2ValuesFiller);
    }



    protected TransactionDataKosHandler createTransactionData()
    {
        return new TransactionDataKosHandler();
    }

    /**
     * Bundles the scheduling context of one study into transaction data. handleKOSRegistration
     * adds the trace, task, patient and XDS results as it goes.
     */
    protected TransactionDataKosHandler createTransactionData(XDSDeviceExtension xdsDE,
                                                              ApplicationEntity ae,
                                                              IApplicationEntityCache aeCache,
                                                              String styUid,
                                                              List<File> styInfos,
                                                              File succFolder,
                                                              File failFolder,
                                                              AutoRetry[] autoRetries,
                                                              IArcHandlerInfoSource rule,
                                                              IKosInfoSource ruleKos,
                                                              KosAEExtension.MergingRule kosMergingRule)
    {
        TransactionDataKosHandler transData = new TransactionDataKosHandler();

        transData.setXdsDeviceExtension(xdsDE);

        transData.setAe(ae);
        transData.setAeCache(aeCache);
        transData.setStyUid(styUid);
        transData.setStyInfos(styInfos);
        transData.setSuccFolder(succFolder);
        transData.setFailFolder(failFolder);
        transData.setAutoRetries(autoRetries);
        transData.setRule(rule);
        transData.setRuleKos(ruleKos);
        transData.setKosMergingRule(kosMergingRule);

        return transData;
    }



    /**
     * Returns true, meaning no change, when the study attributes are null or carry no PatientID.
     * Missing data therefore never counts as a patient change; this includes the empty sty left
     * when the C-FIND found nothing.
     */
    private static boolean equalsPatientIdTaskOrStudyNull(String patIdTask, Attributes sty) throws Exception
    {
        boolean isEquals = true;
        
        if (sty != null)
        {
            String patIdStudy = sty.getString(Tag.PatientID);
            if (patIdStudy != null)
            {
                isEquals = equalsPatientIdTask(patIdTask, patIdStudy);
            }
        }
        
        return isEquals;
    }

    /**
     * Case-insensitive, so task id "abc123" and PACS id "ABC123" count as the same patient.
     */
    private static boolean equalsPatientIdTask(String patIdTask, String patId) throws Exception
    {
        if (Log.isDebugEnabled())
        {
            Log.debug("Compare PatIdTask with PatId");
            Log.debug("'" + patIdTask + "' == '" + patId + "'");
        }
        return patIdTask.equalsIgnoreCase(patId);
    }
    
    /**
     * With study patient reassignment enabled and a PACS patient ID that differs from the task's
     * original one, every document in qryRes is deleted, not only the first, and true is returned.
     * It also returns true when there was nothing to delete, so the caller ends the task as a
     * success. The appcContainer parameter is not read here.
     */
    protected static boolean handleDifferentPatientIdTask(String patIdTask, 
                                                          XdsQueryResult[] qryRes, 
                                                          XDSDeviceExtension xdsDE, 
                                                          IheEnvironment env,
                                                          PixPatientId xdsPid,
                                                          IKosInfoSource rule,
                                                          PixPatientId oriPid,
                                                          PixPatientDemographics demographics,
                                                          AppcContainer appcContainer, 
                                                          Attributes sty, 
                                                          Attributes kos,
                                                          List<Attributes> sers,
                                                          String styUid, 
                                                          JSONObject cont, 
                                                          TransactionDataKosHandler transData) throws Exception
    {
        boolean handled = false;
        if (Log.isTraceEnabled()) Log.trace("HandleDifferentPatientIdTask");
        
        boolean studyPatReassignment = rule.isKosStudyPatReassignment();
        if (Log.isTraceEnabled()) Log.trace("StudyPatReassignment: '" + studyPatReassignment + "'");
        if (studyPatReassignment)
        {
            if (Log.isTraceEnabled()) Log.trace("Do StudyPatReassignment");
            
            if (!equalsPatientIdTaskOrStudyNull(patIdTask, sty))
            {
                handled = true;
                if (Log.isTraceEnabled()) Log.trace("PatientIds are different -> delete/deprecate KOS-Document(s) for patient '" + oriPid + "'");
                
                String newPatId = (sty != null) ? sty.getString(Tag.PatientID) : null;
                String errorText = "PatientId in PACS has changed for Study '" + styUid + "' from '" + patIdTask + "' to '" + newPatId + "'";
                
                if ((qryRes != null) && (qryRes.length >= 1))
                {
                    if (Log.isTraceEnabled()) Log.trace("Found " + qryRes.length + " KOS-Document(s) -> delete/deprecate it");
                    
                    if (transData.getA2r2ValuesFiller() != null)
                        transData.getA2r2ValuesFiller().addA2R2ValueDicom("delete_type", "Old Task Patid", true);
                    for (int i = 0; i < qryRes.length; i++)
                    {
                        XdsClient.deleteDocument(transData, qryRes[i], xdsPid, styUid);
                    }
                    errorText = errorText + ", deleted/deprecated KOS-Document(s) for old patient";
                    if (transData.getProcInfo() != null)
                        KosHandlerTrace.setAction(transData.getProcInfo(), "KOS deleted (PatReassignment)");
                }
                else
                {
                    if (Log.isTraceEnabled()) Log.trace("No KOS-Document(s) found to delete/deprecate");
                    if (transData.getProcInfo() != null)
                        KosHandlerTrace.setAction(transData.getProcInfo(), "No action (PatReassignment)");
                }

                if (Log.isInfoEnabled()) Log.info(errorText);
            }
            else
            {
                if (Log.isTraceEnabled()) Log.trace("PatientIds are not different -> nothing to do");
            }
        }
        else
        {
            if (Log.isTraceEnabled()) Log.trace("Do not StudyPatReassignment");
        }
        
        return handled;
    }



    /**
     * Copies the keys of the task's "err" object into the dcm_error_info A2R2 values. The values
     * stored under those keys are not used, and the order follows the JSONObject key iterator.
     */
    protected static void addTaskErrorsToA2R2(A2R2ValuesFiller a2r2ValuesFiller, JSONObject taskInfo)
    {
        if (Log.isTraceEnabled()) Log.trace("AddTaskErrorsToA2R2");

        if ((a2r2ValuesFiller != null) && (taskInfo != null))
        {
            JSONObject taskDcmErrors = taskInfo.optJSONObject("err");
            if (taskDcmErrors != null)
            {
                if (Log.isTraceEnabled()) Log.trace("TaskDcmErrors available");

                int amountOfErrors = taskDcmErrors.length();
                if (Log.isTraceEnabled()) Log.trace("AmountOfErrors: '" + amountOfErrors + "'");

                if (amountOfErrors > 0)
                {
                    String[] dcmErrors = new String[amountOfErrors];
                    int counter = 0;
                    Iterator<String> aItr = taskDcmErrors.keys();
                    while (aItr.hasNext())
                    {
                        String key = aItr.next();
                        if (Log.isTraceEnabled()) Log.trace("CurrentError: '" + key + "'");

                        dcmErrors[counter] = key;
                        counter++;
                    }

                    if (Log.isDebugEnabled()) Log.debug("TaskDcmErrors: '" + Arrays.toString(dcmErrors) + "'");

                    if ((dcmErrors != null) && (dcmErrors.length > 0))
                    {
                        a2r2ValuesFiller.addA2R2ValuesDicom("dcm_error_info", dcmErrors, true);
                    }
                }
            }
            else
            {
                if (Log.isTraceEnabled()) Log.trace("No TaskDcmErrors available");
            }
        }
    }

    /**
     * Runs only when the cleaner flag is on. The whitelist is applied first and then the
     * blacklist, and both can apply to the same KOS. A list that is enabled but null or empty
     * changes nothing.
     */
    protected static void cleanKos(Attributes kos, IKosInfoSource rule)
    {
        boolean cleanKos = rule.isKosCleaner();
        if (Log.isInfoEnabled()) Log.info("Use KosCleaner: " + cleanKos);
        if (cleanKos)
        {
            boolean useWhitelist = rule.isKosCleanerUseWhitelist();
            if (Log.isInfoEnabled()) Log.info("Use Whitelist: " + useWhitelist);
            if (useWhitelist)
            {
                SimpleTreeNode<Integer, Integer> kosCleanerWhitelist = rule.getKosCleanerWhitelist();
                if (Log.isDebugEnabled()) Log.debug("KosCleanerWhitelist: \n" + kosCleanerWhitelist);

                if ((kosCleanerWhitelist != null) && !kosCleanerWhitelist.isEmpty())
                {
                    if (Log.isInfoEnabled()) Log.info("KosCleanerWhitelist configured -> clean now");
                    KosCleaner.cleanWhitelist(kos, kosCleanerWhitelist);
                }
                else
                {
                    if (Log.isInfoEnabled()) Log.info("No KosCleanerWhitelist configured -> do nothing");
                }
            }

            boolean useBlacklist = rule.isKosCleanerUseBlacklist();
            if (Log.isInfoEnabled()) Log.info("Use Blacklist: " + useBlacklist);
            if (useBlacklist)
            {
                SimpleTreeNode<Integer, Integer> kosCleanerBlacklist = rule.getKosCleanerBlacklist();
                if (Log.isDebugEnabled()) Log.debug("KosCleanerBlacklist: \n" + kosCleanerBlacklist);

                if ((kosCleanerBlacklist != null) && !kosCleanerBlacklist.isEmpty())
                {
                    if (Log.isInfoEnabled()) Log.info("KosCleanerBlacklist configured -> clean now");
                    KosCleaner.cleanBlacklist(kos, kosCleanerBlacklist);
                }
                else
                {
                    if (Log.isInfoEnabled()) Log.info("No KosCleanerBlacklist configured -> do nothing");
                }
            }
        }
    }
}
