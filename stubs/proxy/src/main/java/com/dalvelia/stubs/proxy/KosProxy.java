package com.dalvelia.stubs.proxy;

import com.dalvelia.arc.handler.IArcHandler;
import com.dalvelia.arc.handler.IArcHandlerInfoSource;

import java.io.IOException;

import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.DimseHandler;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.DimseRSPHandler;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

/**
 * Stand-in for the DICOM proxy host program: a transparent proxy AE on the in-process network. Each
 * association it accepts is forwarded to the AE the AE cache configures under the called AE title,
 * and the arc handler sees it the way the proxy hands it over: the request and accept mappings,
 * every N-CREATE (forwarded unless the handler takes it), every C-STORE with the destination's
 * response, and the close. Other requests are relayed.
 */
public class KosProxy implements DimseHandler
{
	static final String Invoked = "proxy.invoked";

	private final ApplicationEntity ae;
	private final IApplicationEntityCache aeCache;
	private final IArcHandler handler;
	private final IArcHandlerInfoSource rule;

	/** Listens as ae's AE title. */
	public KosProxy(ApplicationEntity ae, IApplicationEntityCache aeCache, IArcHandler handler, IArcHandlerInfoSource rule)
	{
		this.ae = ae;
		this.aeCache = aeCache;
		this.handler = handler;
		this.rule = rule;
		ae.setDimseHandler(this);
	}

	@Override
	public AAssociateAC onAssociate(Association as, AAssociateAC ac) throws IOException
	{
		AAssociateRQ rq = new AAssociateRQ();
		rq.setCalledAET(as.getCalledAET());
		rq.setCallingAET(as.getCallingAET());
		for (PresentationContext pc : as.getAAssociateRQ().getPresentationContexts()) rq.addPresentationContext(pc);
		rq = handler.mapAssociationRequest(as, rq);

		Association invoked;
		try
		{
			invoked = ae.connect(aeCache.findApplicationEntity(as.getCalledAET()), rq);
		}
		catch (Exception e)
		{
			throw new IOException("Forwarding to " + as.getCalledAET() + " failed: " + e.getMessage(), e);
		}
		as.setProperty(Invoked, invoked);

		AAssociateAC fwdAc = new AAssociateAC();
		fwdAc.setCalledAET(as.getCalledAET());
		fwdAc.setCallingAET(as.getCallingAET());
		for (PresentationContext pc : invoked.getAAssociateAC().getPresentationContexts())
		{
			fwdAc.addPresentationContext(new PresentationContext(pc.getPCID(), pc.getAbstractSyntax(), pc.getTransferSyntaxes()));
		}
		return handler.mapAssociationAccept(as, fwdAc);
	}

	@Override
	public void onDimseRQ(Association as, Attributes cmd, Attributes data, DimseRSPHandler rsp) throws Exception
	{
		Association invoked = (Association) as.getProperty(Invoked);
		int field = cmd.getInt(Tag.CommandField, 0);
		if (field == Dimse.C_STORE_RQ.commandField())
		{
			handler.handleCStore(aeCache, as, rule, data);
			DimseRSP fwd = forward(invoked, cmd, data);
			while (fwd.next()) { }
			handler.handleCStoreResp(aeCache, as, rule, fwd.getCommand(), cmd.getString(Tag.AffectedSOPInstanceUID));
			rsp.onDimseRSP(as, fwd.getCommand(), null);
			return;
		}
		if ((field == Dimse.N_CREATE_RQ.commandField()) && handler.handleNCreate(aeCache, as, null, cmd, invoked, rule, data)) return;

		DimseRSP fwd = forward(invoked, cmd, data);
		while (fwd.next()) rsp.onDimseRSP(as, fwd.getCommand(), fwd.getDataset());
	}

	@Override
	public void onClose(Association as)
	{
		handler.handleClose(as, rule);
		try
		{
			((Association) as.getProperty(Invoked)).release();
		}
		catch (IOException e)
		{
			// already released by the destination side
		}
	}

	private static DimseRSP forward(Association invoked, Attributes cmd, Attributes data) throws IOException
	{
		DimseRSP fwd = new DimseRSP(invoked.nextMessageID());
		invoked.invoke(cmd, data, fwd);
		return fwd;
	}
}
