package com.dalvelia.arc.handler.xdskos;

import com.dalvelia.arc.handler.config.kos.KosAEExtension;
import com.dalvelia.ihe.dicom.kos.KosCreator;
import com.dalvelia.ihe.dicom.kos.KosMerger;

import org.dcm4che3.data.Attributes;
import org.json.JSONObject;

/**
 * The merge rules of KosAEExtension.MergingRule. Proxy: a series the new KOS references replaces
 * the registered one, every other registered series stays. Router: the series produced under the
 * KOS retrieve AE title are replaced by what the new KOS holds (and dropped when it no longer has
 * them); series of other producers stay. Each operation is recorded in procInfo.
 */
public class KosMergingRuleFactory
{
    public static KosMerger.Rule createRule(final KosAEExtension.MergingRule rule, final String kosAET, final JSONObject procInfo)
    {
        return new KosMerger.Rule()
        {
            @Override
            public boolean isReplaced(Attributes existingSer, Attributes newSer)
            {
                if (newSer != null) return true;
                return (rule == KosAEExtension.MergingRule.Router) && (kosAET != null)
                    && kosAET.equals(existingSer.getString(KosCreator.RetrieveAETitle));
            }

            @Override
            public void operation(String op, Attributes refSer)
            {
                KosHandlerTrace.addOperation(procInfo, op, refSer);
            }
        };
    }
}
