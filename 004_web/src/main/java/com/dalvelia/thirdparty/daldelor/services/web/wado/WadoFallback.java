/*
 * Retrieves objects a WADO request asked for from a configured fallback archive by DICOM C-MOVE.
 * The constructor reads the fallback settings from the archive and WADO AE extensions; isAvailable
 * tells the caller whether a fallback SCP is configured, and invoke opens an association, builds
 * the move identifier at study, series or image level and runs MoveTask. In sync mode the move
 * runs on the caller's thread and the retrieve service then recounts local matches; in async mode
 * a thread is started and invoke always throws an informational response. MoveResponseHandler
 * records the final move status and wakes waitForFinish, and failures surface as
 * WebApplicationException carrying a text/plain body shaped like JSON.
 */
package com.dalvelia.thirdparty.daldelor.services.web.wado;

import com.dalvelia.arc.config.services.wado.WadoAEExtension;
import com.dalvelia.thirdparty.dcm4che3.LogFormat;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.DimseRSPHandler;
import org.dcm4che3.net.Priority;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.service.DicomServiceException;
import org.dcm4che3.net.service.QueryRetrieveLevel2;
import org.daldelor.arc.conf.ArchiveAEExtension;
import org.daldelor.arc.retrieve.RetrieveContext;
import org.daldelor.arc.retrieve.RetrieveService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the requested objects from a fallback archive by C-MOVE.
 */
public class WadoFallback
{

	private final static Logger LOG = LoggerFactory.getLogger(WadoFallback.class);

	private RetrieveService service;
	private RetrieveContext ctx;
	private IApplicationEntityCache aeCache;
	private ApplicationEntity ae;

	/**
	 * Copied from configuration once, in the constructor; invoke and MoveTask only read them.
	 */
	private String   fallbackCMoveSCP;
	private String   fallbackCMoveSCPDestination;
	private String   fallbackCMoveSCPCallingAET;
	private boolean  fallbackWadoCMoveASync;
	private String   fallbackWadoCMoveLevel;
	private int      fallbackWadoHttpStatus;

	
	public WadoFallback(RetrieveService service, RetrieveContext ctx, IApplicationEntityCache applicationEntityCache,
			ApplicationEntity ae)
    {
		this.service = service;
	    this.ctx     = ctx;
	    this.aeCache = applicationEntityCache;
	    this.ae      = ae;

	    ArchiveAEExtension arcAE = ctx.getArchiveAEExtension();
		this.fallbackCMoveSCP            = arcAE.fallbackCMoveSCP();
		this.fallbackCMoveSCPDestination = arcAE.fallbackCMoveSCPDestination();

		// The calling AET is resolved in order: the archive AE extension, then the archive device
		// extension, then this AE's own title, so it is never null after the constructor.
		this.fallbackCMoveSCPCallingAET  = arcAE.getFallbackCMoveSCPCallingAET();
		if ( this.fallbackCMoveSCPCallingAET == null ) {
			this.fallbackCMoveSCPCallingAET = arcAE.getArchiveDeviceExtension().getFallbackCMoveSCPCallingAET();
		}
		if ( this.fallbackCMoveSCPCallingAET == null ) {
			this.fallbackCMoveSCPCallingAET = ae.getAETitle();
		}

		WadoAEExtension wadoAE = ae.getAEExtension(WadoAEExtension.class);
		this.fallbackWadoCMoveASync     = wadoAE.getFallbackWadoCMoveASync();
		this.fallbackWadoCMoveLevel     = wadoAE.getFallbackWadoCMoveLevel();
		this.fallbackWadoHttpStatus     = wadoAE.getFallbackWadoHttpStatus();
		
		// INSTANCE and OBJECT are folded into IMAGE so that invoke only has to test for SERIES and
		// IMAGE.
		if ( "INSTANCE".equals(this.fallbackWadoCMoveLevel) || "OBJECT".equals(this.fallbackWadoCMoveLevel) )
			this.fallbackWadoCMoveLevel = "IMAGE";
	}

	
	/**
	 * True exactly when a fallback C-MOVE SCP is configured; invoke reads fallbackCMoveSCP to look
	 * up the remote AE.
	 */
	public boolean isAvailable() {
		if ( fallbackCMoveSCP != null ) return true;
		return false;
	}


	public void invoke() throws DicomServiceException, WebApplicationException
    {
		LOG.info("Invoking "+(this.fallbackWadoCMoveASync?"async":"sync")+" "
				+this.fallbackWadoCMoveLevel+"-LEVEL C-Move"
				+" on AET "+fallbackCMoveSCP + ", calling AET "+fallbackCMoveSCPCallingAET + ", destination AET "+fallbackCMoveSCPDestination);

		ctx.setRetryFailedRetrieve(true);
		
		// A single presentation context with ID 1 for Study Root MOVE in Implicit VR Little
		// Endian.
		PresentationContext pc = new PresentationContext(
				1,
				UID.StudyRootQueryRetrieveInformationModelMOVE,
				UID.ImplicitVRLittleEndian);
		Association as = null;
		ApplicationEntity locAE = null;
		ApplicationEntity remAE = null;
	    try {
		    AAssociateRQ req = new AAssociateRQ();
		    req.addPresentationContext(pc);
		    req.setCallingAET(this.fallbackCMoveSCPCallingAET);
		    locAE = ae;
		    remAE = aeCache.findApplicationEntity(this.fallbackCMoveSCP);
	    	as = locAE.connect(remAE, req);
		} catch (Exception e) {
			// locAE or remAE may still be null, depending on which step failed; any failure to
			// look up or connect becomes a 404.
			LOG.error("WadoFallback failed.", e);
			LOG.error("Local AE:\n"+LogFormat.detail(locAE));
			LOG.error("Remote AE:\n"+LogFormat.detail(remAE));
			throw new WebApplicationException(errResponse("WadoFallback failed. "+e.getMessage(), Response.Status.NOT_FOUND));
		}
	    

		Attributes rq = new Attributes();
		rq.setInt(Tag.CommandField, VR.US, new int[] { Dimse.C_MOVE_RQ.commandField() });
		rq.setInt(Tag.MessageID,    VR.US, new int[] { 1 } );
		rq.setString(Tag.AffectedSOPClassUID, VR.UI, UID.StudyRootQueryRetrieveInformationModelMOVE );
		Attributes keys = new Attributes();
		// The level starts at STUDY and is overwritten step by step. With level IMAGE the keys
		// hold study, series and SOP instance UIDs with QueryRetrieveLevel IMAGE, and the context
		// level is IMAGE; any other value, such as STUDY or null, stays at study level.
		ctx.setQueryRetrieveLevel(QueryRetrieveLevel2.STUDY);
		keys.setString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");
		keys.setString(Tag.StudyInstanceUID,   VR.UI, ctx.getStudyInstanceUID());

		if ( "SERIES".equals(fallbackWadoCMoveLevel) || "IMAGE".equals(fallbackWadoCMoveLevel) ) {
			ctx.setQueryRetrieveLevel(QueryRetrieveLevel2.SERIES);
			keys.setString(Tag.QueryRetrieveLevel, VR.CS, "SERIES");
			keys.setString(Tag.SeriesInstanceUID,  VR.UI, ctx.getSeriesInstanceUID());
		}

		if ( "IMAGE".equals(fallbackWadoCMoveLevel) ) {
			ctx.setQueryRetrieveLevel(QueryRetrieveLevel2.IMAGE);
			keys.setString(Tag.QueryRetrieveLevel, VR.CS, "IMAGE");
			keys.setString(Tag.SOPInstanceUID,     VR.UI, ctx.getSopInstanceUID());
		}
		
		MoveTask retTask = new MoveTask(as, keys);
		// Async mode does not wait for the move: it starts the thread and answers at once with the
		// configured HTTP status, and the thread releases the association.
		if ( this.fallbackWadoCMoveASync ) {
			retTask.start();
			throw new WebApplicationException(infoResponse("Forwarded request to archive "+this.fallbackCMoveSCP+". Please retry later.", this.fallbackWadoHttpStatus));
		}else {
			// Sync mode calls run directly, so exceptions from the move reach invoke's caller;
			// afterwards calculateMatches decides between success and a 404.
			retTask.run();
			if ( !service.calculateMatches(ctx) ) {
				throw new WebApplicationException(errResponse("No matches found.", Response.Status.NOT_FOUND));
			}
		}
    }
	

	/**
	 * Builds the JSON-shaped body by string concatenation, logs it at warn level and sends it as
	 * text/plain.
	 */
	private static Response errResponse(String errorMessage, Response.Status status) {
		return errResponseAsTextPlain("{\"errorMessage\":\""+errorMessage+"\"}", status);
	}
	
    private static Response errResponseAsTextPlain(String errorMsg, Response.Status status) {
        LOG.warn("Response {} caused by {}", status, errorMsg);
        return Response.status(status).entity(errorMsg).type(
                MediaType.TEXT_PLAIN).build();
    }

	/**
	 * Takes a plain int status so the configured fallback status code can be used as it is.
	 */
	private static Response infoResponse(String infoMessage, int status) {
		return infoResponseAsTextPlain("{\"Message\":\""+infoMessage+"\"}", status);
	}
	
    private static Response infoResponseAsTextPlain(String msg, int status) {
        LOG.info("Response {} caused by {}", status, msg);
        return Response.status(status).entity(msg).type(
                MediaType.TEXT_PLAIN).build();
    }

    
    /**
     * Extends Thread so the same move can either be started in the background or run inline by
     * calling run.
     */
    protected class MoveTask extends Thread {

    	protected Association as;
    	protected Attributes  keys;
    	
    	public MoveTask(Association as, Attributes keys) {
    		super();
    		this.as = as;
    		this.keys = keys;
    	}
    	
    	public void run() {
    		String errorComment = null;
    		try {
	    		// The handler is registered under the association's next message ID, and
	    		// waitForFinish blocks until the final response or the timeout.
	    		MoveResponseHandler respHandler = new MoveResponseHandler( as.nextMessageID() );
	    		as.cmove(UID.StudyRootQueryRetrieveInformationModelMOVE, Priority.NORMAL, keys, null, 
	    				fallbackCMoveSCPDestination, respHandler);
	    		errorComment = respHandler.waitForFinish();
	    	}catch(Throwable th) {
	    		LOG.error("WadoFallback move failed:", th);
				throw new WebApplicationException(errResponse("WadoFallback move failed. "+th.getMessage(), Response.Status.NOT_FOUND));
	    	}finally {
	    		// The association is released whether the move succeeded or threw; errors during
	    		// release are ignored.
	    		try {as.release();}catch(Throwable th){}
	    	}
	    	// A recorded error comment, including a timeout, turns into a 404.
	    	if ( errorComment != null ) {
	    		LOG.error("WadoFallback move failed: Move response: {}",errorComment);
				throw new WebApplicationException(errResponse("WadoFallback move failed: Move response: "+errorComment, Response.Status.NOT_FOUND));
	    	}
    	}
    	
    }


    /**
     * Collects the outcome of one C-MOVE: only the final, non-pending response sets the result and
     * releases the waiter.
     */
    protected class MoveResponseHandler extends DimseRSPHandler {
    	
    	protected boolean finished = false;
    	protected String  errorComment = null;
    	
    	public MoveResponseHandler(int msgId) {
    		super(msgId);
    	}

        @Override
        public void onDimseRSP(Association asInvoked, Attributes cmd, Attributes rspData) {
            super.onDimseRSP(asInvoked, cmd, rspData);

            // Pending responses are skipped. A final failure status is stored as lower-case hex,
            // so 0xA701 becomes "a701"; a success with zero completed sub-operations is also
            // treated as a failure, while a missing count defaults to 1 and counts as success.
            int status = cmd.getInt(Tag.Status, -1);
            if (Status.isPending(status))
                return;

            if ( status != Status.Success ) {
            	errorComment = Integer.toHexString(status);
            }else {
	            int compl = cmd.getInt(Tag.NumberOfCompletedSuboperations, 1);
	            if (compl <= 0) {
	                errorComment = "0xa700 - No instances transferred.";
	            }
            }
        	// Setting the flag under the same monitor that waitForFinish waits on ensures the
        	// waiter sees it, even if the response came first.
        	synchronized (this) {
        		finished = true;
            	this.notifyAll();
            }
        }
        
        /**
         * Returns null when the move succeeded; if the final response arrived before this call,
         * the early check returns without waiting.
         */
        public synchronized String waitForFinish() {
        	if ( finished ) return errorComment;
        	// Waits at most one hour (60*60*1000 = 3,600,000 ms), waiting again after a spurious
        	// wake-up or an interrupt. On timeout the text is appended to any earlier comment.
        	long left = 60*60*1000;
        	long end  = System.currentTimeMillis() + left;
        	while ( !finished && left > 0 ) {
        		try { this.wait(left); } catch(Throwable th) {th.printStackTrace();}
        		left = end - System.currentTimeMillis();
        	}
        	if ( !finished ) {
        		errorComment = (errorComment!=null?errorComment:"") + "Timout encountered";
        	}
        	return errorComment;
        }

    }
    
    
}
