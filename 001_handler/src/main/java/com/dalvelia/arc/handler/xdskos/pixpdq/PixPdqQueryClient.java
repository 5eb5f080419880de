package com.dalvelia.arc.handler.xdskos.pixpdq;

import com.dalvelia.arc.handler.IArcHandlerInfoSource;
import com.dalvelia.arc.handler.xds.IheEnvironment;
import com.dalvelia.arc.handler.xdskos.IPatientIdInfoSource;
import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pixpdq.PixPatientDemographics;
import com.dalvelia.ihe.pixpdq.PixPdqPatient;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the XDS affinity domain ids of a PACS patient: from the PIX manager when one is configured,
 * else from the PDQ supplier, which also gives the demographics.
 */
public class PixPdqQueryClient
{
    protected static final Logger Log = LoggerFactory.getLogger(PixPdqQueryClient.class);

    /**
     * The patient's ids in the XDS domain with the demographics (null without PDQ). Throws when the
     * patient has no id in the XDS domain.
     */
    public static PixPdqPatient retrieveAndFilterPixPatientId(IheEnvironment env, String patId, IArcHandlerInfoSource rule, String styUid) throws Exception
    {
        PixDomain pacsDomain = PixDomain.get(rule.getInfoSource(IPatientIdInfoSource.class).getPatientIdDomain());
        PixDomain xdsDomain = PixDomain.get(env.xdsPatientIdDomain);
        PixPatientId pid = new PixPatientId(patId, pacsDomain);

        PixPatientId[] ids = null;
        PixPatientDemographics demographics = null;
        if (env.srvPix != null) ids = env.srvPix.query(pid, xdsDomain);
        if (env.srvPdq != null)
        {
            PixPdqPatient patient = env.srvPdq.query(pid);
            if (patient != null)
            {
                demographics = patient.getDemographics();
                if (ids == null) ids = patient.getPatientIds();
            }
        }

        List<PixPatientId> xdsIds = new ArrayList<>();
        if (ids != null)
        {
            for (PixPatientId id : ids)
            {
                if (xdsDomain.getId().equals(id.getDomain().getId())) xdsIds.add(id);
            }
        }
        if (xdsIds.isEmpty()) throw new Exception(rule.getCommonName() + " - " + styUid + ": No patient id in XDS domain " + xdsDomain + " for " + pid);

        if (Log.isDebugEnabled()) Log.debug("{} - {}: {} is {} in the XDS domain.", rule.getCommonName(), styUid, pid, xdsIds);
        return new PixPdqPatient(xdsIds.toArray(new PixPatientId[0]), demographics);
    }
}
