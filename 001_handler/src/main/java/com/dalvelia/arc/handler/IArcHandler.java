package com.dalvelia.arc.handler;

import com.dalvelia.arc.handler.config.spool.SpoolAEExtension;

import java.io.File;

import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

/**
 * A handler the DICOM proxy calls for the associations it forwards (asAccepted: the one it
 * accepted, asInvoked: the one it opened to the destination) and on its schedule.
 */
public interface IArcHandler
{
    /**
     * May change the A-ASSOCIATE-RQ before it is forwarded.
     */
    public AAssociateRQ mapAssociationRequest(Association asAccepted, AAssociateRQ rq);

    /**
     * May change the A-ASSOCIATE-AC before it is returned to the requester.
     */
    public AAssociateAC mapAssociationAccept(Association asAccepted, AAssociateAC ac);

    public boolean handleNCreate(IApplicationEntityCache aeCache, Association asAccepted, PresentationContext pc, Attributes cmdReq, Association asInvoked, IArcHandlerInfoSource rule, Attributes dataset) throws Exception;

    public void handleCStore(IApplicationEntityCache aeCache, Association asAccepted, IArcHandlerInfoSource rule, Attributes dataset) throws Exception;

    /**
     * Called with the destination's C-STORE-RSP command for the instance insUid.
     */
    public void handleCStoreResp(IApplicationEntityCache aeCache, Association asAccepted, IArcHandlerInfoSource rule, Attributes cmd, String insUid);

    public void handleClose(Association asAccepted, IArcHandlerInfoSource rule);

    /**
     * Periodic batch run for one AE and its rule.
     */
    public void handleSchedule(IApplicationEntityCache aeCache, ApplicationEntity ae, IArcHandlerInfoSource rule);

    /**
     * Called with the files of an auto retry folder that are due.
     */
    public void handleRetry(SpoolAEExtension spoolAEE, File[] retryFiles);
}
