package com.dalvelia.arc.handler.a2r2;

import com.dalvelia.ihe.a2r2.A2R2ValuesMap;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/**
 * Fills the values of one A2R2 audit event of a KOS task into the resources AuditEventMetadata,
 * Transaction, Dicom and XdsDocument. With no values map (A2R2 disabled) every call does nothing.
 */
public class A2R2ValuesFiller
{
    public static final String ResourceMetadata = "AuditEventMetadata";
    public static final String ResourceTransaction = "Transaction";
    public static final String ResourceDicom = "Dicom";
    public static final String ResourceXdsDocument = "XdsDocument";

    /** Format of the metadata "datetime" value. */
    public static final String DateTimeFormat = "ddMMyyyyHHmmss";

    protected final A2R2ValuesMap values;

    public A2R2ValuesFiller(A2R2ValuesMap values)
    {
        this.values = values;
    }

    public A2R2ValuesMap getValues()
    {
        return values;
    }

    /**
     * A message id and the current time, unless the configuration gives them.
     */
    public void populateDefinedAuditEventMetadata()
    {
        if (values == null) return;
        values.addResourceItem(ResourceMetadata, "msg_id", UUID.randomUUID().toString());
        values.addResourceItem(ResourceMetadata, "datetime", new SimpleDateFormat(DateTimeFormat).format(new Date()));
    }

    public void setA2R2ValueContextId(String contextId)
    {
        if (values != null) values.addResourceItem(ResourceTransaction, "context_id", contextId, true);
    }

    public void setA2R2ValueMetadataDateTime(Date date)
    {
        if (values != null) values.addResourceItem(ResourceMetadata, "datetime", new SimpleDateFormat(DateTimeFormat).format(date), true);
    }

    /**
     * The first value set wins, so a result set by the handler's branch ("2", "No action") is the
     * one sent.
     */
    public void addA2R2ValueMetadata(String key, String value)
    {
        if (values != null) values.addResourceItem(ResourceMetadata, key, value);
    }

    public void addA2R2ValueTransaction(String key, String value)
    {
        if (values != null) values.addResourceItem(ResourceTransaction, key, value, true);
    }

    public void addA2R2ValueDicom(String key, String value, boolean override)
    {
        if (values != null) values.addResourceItem(ResourceDicom, key, value, override);
    }

    public void addA2R2ValuesDicom(String key, String[] vals, boolean override)
    {
        if (values != null) values.addResourceItems(ResourceDicom, key, vals, override);
    }

    /**
     * Values of the study C-FIND result, its series and the KOS (which may be null).
     */
    public void resolveA2R2ValuesDicom(Attributes sty, Attributes kos, List<Attributes> sers)
    {
        if (values == null) return;
        if (sty != null)
        {
            addA2R2ValueDicom("patient_id", sty.getString(Tag.PatientID), true);
            addA2R2ValueDicom("accession_number", sty.getString(Tag.AccessionNumber), true);
            addA2R2ValueDicom("study_description", sty.getString(Tag.StudyDescription), true);
            addA2R2ValuesDicom("modality", sty.getStrings(Tag.ModalitiesInStudy), true);
        }
        if (sers != null)
        {
            List<String> serUids = new ArrayList<>();
            for (Attributes ser : sers) serUids.add(ser.getString(Tag.SeriesInstanceUID));
            addA2R2ValuesDicom("series_instance_uid", serUids.toArray(new String[0]), true);
        }
        if (kos != null)
        {
            addA2R2ValueDicom("kos_sop_instance_uid", kos.getString(Tag.SOPInstanceUID), true);
        }
    }

    /**
     * The ids of the submission set and document of the XDS submission.
     */
    public void resolveA2R2ValuesXdsDocument(XdsStoreSoapReq soap)
    {
        if (values == null) return;
        XdsStoreSoapReq.XdsStoreSubmissionSet set = soap.getSubmissionSet(0);
        XdsStoreSoapReq.XdsStoreDocument doc = set.getDocument(0);
        values.addResourceItem(ResourceXdsDocument, "submission_set_id", set.getId(), true);
        values.addResourceItem(ResourceXdsDocument, "document_id", doc.getId(), true);
        values.addResourceItem(ResourceXdsDocument, "creation_time", doc.getCreationTime(), true);
    }

    /**
     * Items the configuration announced but nothing filled are dropped before sending.
     */
    public void handleUnresolvedValues()
    {
        if ((values == null) || (values.getValues() == null)) return;
        for (Map<String, String> resource : values.getValues().values())
        {
            resource.values().removeIf(v -> (v == null) || v.trim().isEmpty());
        }
    }
}
