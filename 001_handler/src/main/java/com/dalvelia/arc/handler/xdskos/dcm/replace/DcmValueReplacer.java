package com.dalvelia.arc.handler.xdskos.dcm.replace;

import com.dalvelia.arc.handler.xdskos.dcm.config.DcmValueReplaceCfg;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.VR;

/**
 * Copies the value at the source path over the value at the target path. Sequences on the way
 * are followed through their first item; on the target side missing items are created.
 */
public class DcmValueReplacer
{
    public static void replaceValue(Attributes source, Attributes target, DcmValueReplaceCfg cfg)
    {
        if ((source == null) || (target == null)) return;

        int[] src = cfg.getSource().getTags();
        int[] tgt = cfg.getTarget().getTags();

        Attributes srcItem = source;
        for (int i = 0; (i < src.length - 1) && (srcItem != null); i++)
        {
            Sequence seq = srcItem.getSequence(src[i]);
            srcItem = ((seq != null) && !seq.isEmpty()) ? seq.get(0) : null;
        }
        String[] values = (srcItem != null) ? srcItem.getStrings(src[src.length - 1]) : null;

        Attributes tgtItem = target;
        for (int i = 0; i < tgt.length - 1; i++)
        {
            Sequence seq = tgtItem.getSequence(tgt[i]);
            if (seq == null) seq = tgtItem.newSequence(tgt[i], 1);
            if (seq.isEmpty()) seq.add(new Attributes());
            tgtItem = seq.get(0);
        }

        int tag = tgt[tgt.length - 1];
        // A missing source value removes the target value.
        if (values == null)
        {
            tgtItem.remove(tag);
            return;
        }
        VR vr = srcItem.getVR(src[src.length - 1]);
        if ((vr == null) || !vr.isStringType()) vr = ElementDictionary.vrOf(tag, null);
        tgtItem.setString(tag, vr, values);
    }
}
