/*
 * Exposes migration support for one application entity over REST: reading series information and
 * bulk-setting series creation times. Both endpoints first reject an unknown or uninstalled AE
 * with 404, then build a MigrationContext from the current servlet request and the AE, and hand
 * the real work to MigrationService. The GET path asks the service for JSON and returns it as
 * indented UTF-8 text through an async response. The POST path returns a StreamingOutput that
 * reads the CSV body only when the runtime writes the response, groups the dates by study and
 * series, and lets the service write the result directly.
 */
package com.dalvelia.thirdparty.daldelor.services.web.migration;

import com.dalvelia.thirdparty.daldelor.beans.MigrationContext;
import com.dalvelia.thirdparty.daldelor.beans.MigrationService;
import com.dalvelia.thirdparty.daldelor.beans.common.DateFormats;
import com.dalvelia.utils.string.ChS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Device;
import org.daldelor.arc.keycloak.HttpServletRequestInfo;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.json.JSONObject;

@RequestScoped
@Path("aets/{AETitle}/migration")
public class Migration {

    @Inject
    private MigrationService service;

    @Inject
    private Device device;

    /**
     * Set by each handler from RESTEasy's per-call context data just before it builds the
     * MigrationContext.
     */
    private HttpServletRequest request;

    @PathParam("AETitle")
    private String aet;

    
    /**
     * Http GET method. Returns information about series of a study.<br>
     * Parameter are<br>
     * - AETitle  (path)<br>
     * - styUid   (query)<br>
     * - serUid   (query)<br>
     */
    @Path("series")
    @GET
    public void getSeriesInfo(@Suspended AsyncResponse ar, @QueryParam("styUid") String styUid, @QueryParam("serUid") String serUid) {

        // The 404 check happens before any service call, so an unknown or uninstalled AE never
        // reaches MigrationService.
        ApplicationEntity ae = device.getApplicationEntity(aet, true);
        if ( ae == null || !ae.isInstalled() ) {
            ar.resume(Response.status(Response.Status.NOT_FOUND).build());
            return;
        }

        request = ResteasyProviderFactory.getContextData(HttpServletRequest.class);
        try {
			MigrationContext ctx = service.newMigrationContext(
					HttpServletRequestInfo.valueOf(request),
					ae);
			// buildResponse resumes the async response itself; an exception from it, or from
			// building the context, resumes with that exception so the container maps it.
			buildResponse(ar, ctx, styUid, serUid);
		} catch (Exception ex) {
			ar.resume(ex);
		}
    }

    
    
    @Path("series/created_time")
    @POST
    public Response setSeriesCreatedTime(@Context HttpServletResponse response, InputStream in) {
        ApplicationEntity ae = device.getApplicationEntity(aet, true);
        if ( ae == null || !ae.isInstalled() ) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        request = ResteasyProviderFactory.getContextData(HttpServletRequest.class);
    	try {
    		MigrationContext ctx = service.newMigrationContext(
					HttpServletRequestInfo.valueOf(request),
					ae);
			// The body is not read here but when the runtime writes the entity, so parse and
			// service errors happen inside CreationTimeProcessor.write; this catch only covers
			// context creation and returns a bare 500.
			return Response.ok().entity(new CreationTimeProcessor(ctx, in)).build();
		} catch (Exception ex) {
			return Response.serverError().build();
		}
    }


    /**
     * Holds the context and the unread request body until the runtime streams the response.
     */
    protected class CreationTimeProcessor implements StreamingOutput {

    	protected MigrationContext ctx;
    	protected InputStream in;
    	
    	public CreationTimeProcessor(MigrationContext ctx, InputStream in) {
    		this.ctx = ctx;
    		this.in  = in;
    	}
    	
		@Override
		public void write(OutputStream out) throws IOException, WebApplicationException {
			
			// Decodes the body with the platform default charset, since no charset is given.
			BufferedReader bIn = new BufferedReader( new InputStreamReader(in) );

			// Maps study UID to a map of series UID to creation date.
			Map<String, Map<String, Date>> creaDates = new HashMap<>();
			String line = bIn.readLine();
			while ( line != null ) {
				try {
					// Each line must read "study,series,date"; for "1.2,1.2.3,d" the result gains
					// {"1.2":{"1.2.3":parsed d}}. Adjacent commas are merged, extra tokens are
					// ignored, and an empty or short line throws and is skipped after printing the
					// trace.
					StringTokenizer tok = new StringTokenizer(line, ",");
					String styUid  = tok.nextToken();
					String serUid  = tok.nextToken();
					String creaDt  = tok.nextToken();
					Map<String, Date> sty = creaDates.get(styUid);
					if (sty == null) creaDates.put(styUid, sty=new HashMap<String, Date>());
					// A repeated study and series pair keeps the date from the later line; if
					// parsing throws, the line is skipped but a study map created just above
					// stays, possibly empty.
					sty.put(serUid, DateFormats.parseUpl(creaDt));
				}catch(Throwable th) {
					th.printStackTrace();
				}
				line = bIn.readLine();
			}
			// Service errors are printed and rethrown, so the client gets an error status
			// instead of a success with partial or empty output.
			try {
				// The service writes its output straight into the response stream.
				service.setSeriesCreationDates(ctx, out, creaDates);
			} catch (Throwable th) {
				th.printStackTrace();
				throw new WebApplicationException(th);
			}
		}
    	

    }
    
    
    private void buildResponse(@Suspended AsyncResponse ar, MigrationContext ctx, String styUid, String serUid) throws IOException {
    	
		JSONObject studyInfo = service.getSeriesInfo(ctx, styUid, serUid);
		
    	ar.resume(Response.ok().entity( this.entityOf(ctx, studyInfo) ).build());
	}
	

	/**
	 * Serializes the object with two-space indentation when the runtime writes the entity and
	 * writes the bytes in ChS.UTF8.
	 */
	protected static class JSONStreamingOutput implements StreamingOutput {
		
		protected JSONObject obj;
		
		public JSONStreamingOutput(JSONObject obj) {
			this.obj=obj;
		}
		
		public void write(OutputStream out) throws IOException, WebApplicationException {
			out.write( obj.toString(2).getBytes(ChS.UTF8) );
		}
		
	}

	private StreamingOutput entityOf(MigrationContext ctx, JSONObject studyInfo) {
		return new JSONStreamingOutput(studyInfo);
	}
    
}
