package com.dalvelia.arc.handler.xdskos.xds;

import com.dalvelia.arc.handler.transaction.TransactionDataKosHandler;
import com.dalvelia.arc.handler.xds.IheEnvironment;
import com.dalvelia.arc.handler.xds.XDSStoreComposer;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.xds.query.XdsQueryResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The registry side of a KOS task: finding the KOS registered for a study and removing it.
 */
public class XdsClient
{
    protected static final Logger Log = LoggerFactory.getLogger(XdsClient.class);

    public static class QueryHit
    {
        public PixPatientId xdsPid;
        public XdsQueryResult[] qryRes;

        public QueryHit(PixPatientId xdsPid, XdsQueryResult[] qryRes)
        {
            this.xdsPid = xdsPid;
            this.qryRes = qryRes;
        }
    }

    /**
     * Asks the registry for the entries of the study under each id in turn; the first id with entries
     * is the hit. Without entries the hit is the first id with an empty result.
     */
    public static QueryHit queryAll(IheEnvironment env, TransactionDataKosHandler transData, PixPatientId[] xdsPids, String styUid, boolean legacyQuery) throws Exception
    {
        if ((xdsPids == null) || (xdsPids.length == 0)) throw new Exception("No XDS patient id to query the registry for study " + styUid);

        for (PixPatientId xdsPid : xdsPids)
        {
            XdsQueryResult[] res = env.srvXdsReg.query(xdsPid, styUid, legacyQuery);
            if (Log.isDebugEnabled()) Log.debug("{}: {} registry entries for {}", styUid, res.length, xdsPid);
            if (res.length > 0) return new QueryHit(xdsPid, res);
        }
        return new QueryHit(xdsPids[0], new XdsQueryResult[0]);
    }

    /**
     * Removes the entry from the registry, or, when the rule does not delete documents, deprecates
     * it by a storno.
     */
    public static void deleteDocument(TransactionDataKosHandler transData, XdsQueryResult doc, PixPatientId xdsPid, String styUid) throws Exception
    {
        IheEnvironment env = transData.getEnv();
        if (transData.getRuleKos().isKosDeleteDocument())
        {
            env.srvXdsRepDel.delete(doc);
        }
        else
        {
            env.srvXdsStorno.storno(XDSStoreComposer.createSoapStornoReq(doc, xdsPid, transData.getXdsDeviceExtension(), transData.getRuleKos(), styUid));
        }
    }
}
