package com.dalvelia.arc.handler.xdskos.sync;

import com.dalvelia.arc.handler.transaction.TransactionDataKosHandler;
import com.dalvelia.ihe.dicom.kos.IAssociationSource;
import com.dalvelia.ihe.dicom.kos.KosCreator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.Priority;
import org.dcm4che3.net.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings a study in the cache up to the state in the PACS: the instances the cache lacks are moved
 * from the PACS to the move destination (the cache, or the AE that feeds it).
 */
public class StudyArchiveSynchronizer
{
    protected static final Logger Log = LoggerFactory.getLogger(StudyArchiveSynchronizer.class);

    /**
     * The cache is not in sync yet; the task is to be tried again later.
     */
    public static class DeferCacheSyncException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public DeferCacheSyncException(String message) { super(message); }
    }

    /**
     * The study changed its patient in the PACS and the cache does not show it yet; the task is to
     * be tried again later.
     */
    public static class DeferStudyPatientReassignmentException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public DeferStudyPatientReassignmentException(String message) { super(message); }
    }

    /**
     * graceTimeMillis is waited after a move before the cache is checked again (negative: not at
     * all). While deferSync holds, a cache still out of sync defers the task; afterwards it fails.
     */
    public static void synchronizeArchives(IAssociationSource pacs, IAssociationSource cache, String styUid, String ruleName, String moveAET,
                                           long graceTimeMillis, boolean deferSync, boolean studyPatReassignment, TransactionDataKosHandler transData)
        throws Exception
    {
        Set<String> pacsInss = new HashSet<>();
        String pacsPatId = instances(pacs, styUid, pacsInss);
        if (pacsPatId == null)
        {
            Log.info("{} - {}: Study not in {}, nothing to synchronize.", ruleName, styUid, pacs.getAETitle());
            return;
        }
        Set<String> cacheInss = new HashSet<>();
        String cachePatId = instances(cache, styUid, cacheInss);

        if (studyPatReassignment && (cachePatId != null) && !cachePatId.equalsIgnoreCase(pacsPatId) && deferSync)
        {
            throw new DeferStudyPatientReassignmentException("Study " + styUid + " moved from patient " + cachePatId + " to " + pacsPatId
                + " in " + pacs.getAETitle() + ", not yet in " + cache.getAETitle());
        }

        pacsInss.removeAll(cacheInss);
        if (pacsInss.isEmpty()) return;

        String dest = (moveAET != null) ? moveAET : cache.getAETitle();
        Log.info("{} - {}: {} instances missing in {}, moving them from {} to {}.", ruleName, styUid, pacsInss.size(), cache.getAETitle(), pacs.getAETitle(), dest);
        move(pacs, styUid, dest);
        if (graceTimeMillis > 0) Thread.sleep(graceTimeMillis);

        cacheInss.clear();
        instances(cache, styUid, cacheInss);
        pacsInss.removeAll(cacheInss);
        if (pacsInss.isEmpty()) return;

        String msg = "Cache " + cache.getAETitle() + " not in sync with " + pacs.getAETitle() + " for study " + styUid + ": " + pacsInss.size() + " instances missing";
        if (deferSync) throw new DeferCacheSyncException(msg);
        throw new Exception(msg);
    }

    /**
     * Adds the SOP instance UIDs of the study to inss and returns its patient id (null when the peer
     * does not have the study).
     */
    private static String instances(IAssociationSource src, String styUid, Set<String> inss) throws Exception
    {
        Association as = src.open(KosCreator.FindSopClassUid);
        try
        {
            Attributes keys = new Attributes();
            keys.setString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");
            keys.setString(Tag.StudyInstanceUID, VR.UI, styUid);
            keys.setNull(Tag.PatientID, VR.LO);
            List<Attributes> stys = KosCreator.find(as, keys);
            if (stys.isEmpty()) return null;

            keys = new Attributes();
            keys.setString(Tag.QueryRetrieveLevel, VR.CS, "IMAGE");
            keys.setString(Tag.StudyInstanceUID, VR.UI, styUid);
            keys.setNull(Tag.SeriesInstanceUID, VR.UI);
            keys.setNull(Tag.SOPInstanceUID, VR.UI);
            for (Attributes ins : KosCreator.find(as, keys)) inss.add(ins.getString(Tag.SOPInstanceUID));
            return stys.get(0).getString(Tag.PatientID, "");
        }
        finally
        {
            as.release();
        }
    }

    private static void move(IAssociationSource pacs, String styUid, String dest) throws Exception
    {
        Association as = pacs.open(UID.StudyRootQueryRetrieveInformationModelMOVE);
        try
        {
            Attributes keys = new Attributes();
            keys.setString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");
            keys.setString(Tag.StudyInstanceUID, VR.UI, styUid);
            DimseRSP rsp = new DimseRSP(as.nextMessageID());
            as.cmove(UID.StudyRootQueryRetrieveInformationModelMOVE, Priority.NORMAL, keys, null, dest, rsp);
            while (rsp.next())
            {
                int status = rsp.getCommand().getInt(Tag.Status, -1);
                if (!Status.isPending(status) && (status != Status.Success))
                {
                    Log.warn("{}: C-MOVE to {} ended with status {}: {}", styUid, dest, Integer.toHexString(status), rsp.getCommand().getString(Tag.ErrorComment));
                }
            }
        }
        finally
        {
            as.release();
        }
    }
}
