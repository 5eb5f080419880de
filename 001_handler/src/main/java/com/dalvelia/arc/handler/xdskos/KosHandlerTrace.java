package com.dalvelia.arc.handler.xdskos;

import com.dalvelia.arc.handler.common.SpoolInfo;
import com.dalvelia.ihe.service.monitor.Monitor;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The monitor trace of the KOS handler, and the helpers that note errors, actions and KOS
 * operations in a task record.
 */
public class KosHandlerTrace extends Monitor.Trace
{
    public static final String Ops = "ops";

    public KosHandlerTrace(String name)
    {
        super(name);
    }

    /**
     * Counts the error text in the task's "err" object.
     */
    public static void addDcmError(JSONObject processedData, String error)
    {
        JSONObject err = processedData.optJSONObject(SpoolInfo.Err);
        if (err == null) processedData.put(SpoolInfo.Err, err = new JSONObject());
        err.put(error, err.optInt(error, 0) + 1);
    }

    /**
     * The last action set wins.
     */
    public static void setAction(JSONObject procInfo, String action)
    {
        procInfo.put(SpoolInfo.Act, action);
    }

    /**
     * Appends the operation with the SOP instance (or series) UID of the object and the number of
     * instances it references.
     */
    public static void addOperation(JSONObject procInfo, String op, Attributes kos)
    {
        JSONArray ops = procInfo.optJSONArray(Ops);
        if (ops == null) procInfo.put(Ops, ops = new JSONArray());

        JSONObject o = new JSONObject();
        o.put("op", op);
        if (kos != null)
        {
            String uid = kos.getString(Tag.SOPInstanceUID);
            o.put("uid", (uid != null) ? uid : kos.getString(Tag.SeriesInstanceUID));
            o.put("ins", countInstances(kos));
        }
        ops.put(o);
    }

    private static int countInstances(Attributes obj)
    {
        Sequence inss = obj.getSequence(Tag.ReferencedSOPSequence);
        int n = (inss != null) ? inss.size() : 0;
        for (int tag : new int[] { Tag.CurrentRequestedProcedureEvidenceSequence, Tag.ReferencedSeriesSequence })
        {
            Sequence seq = obj.getSequence(tag);
            if (seq != null) for (Attributes item : seq) n += countInstances(item);
        }
        return n;
    }
}
