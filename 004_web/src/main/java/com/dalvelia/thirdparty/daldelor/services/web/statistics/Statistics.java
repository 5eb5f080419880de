/*
 * Serves statistics for one application entity over REST as JSON. Four report endpoints differ
 * only in how many date parts the path carries and pass each missing part to
 * StatisticsService.getReport as -1; a separate endpoint returns storage data. Every call builds a
 * new StatisticsContextImpl from the AE title in the path, and each result is resumed on an async
 * response as indented UTF-8 JSON, while any exception is resumed instead so the container maps it
 * to an error.
 */
package com.dalvelia.thirdparty.daldelor.services.web.statistics;

import com.dalvelia.thirdparty.daldelor.beans.StatisticsService;
import com.dalvelia.thirdparty.daldelor.beans.statistics.StatisticsContextImpl;
import com.dalvelia.utils.string.ChS;

import java.io.IOException;
import java.io.OutputStream;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.json.JSONObject;

@RequestScoped
@Path("aets/{AETitle}/statistics")
public class Statistics {
	
	@Inject
    private StatisticsService service;

	/**
	 * Bound from the path for each request and used only to build the statistics context.
	 */
	@PathParam("AETitle")
	private String aet;

	
	/**
	 * Defers serialization until the runtime writes the entity, then writes the object with
	 * two-space indentation as ChS.UTF8 bytes.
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

	
	@Path("report")
	@GET
	@Produces("application/json")
	public void getReportJSON(@Suspended AsyncResponse ar) {
		try {
			// Passes -1 for year, month and day, the same value the narrower endpoints use for
			// each part absent from the path.
			JSONObject obj = this.service.getReport( new StatisticsContextImpl(aet), -1,-1,-1 );
			ar.resume(Response.ok().entity(new JSONStreamingOutput(obj)).build());
		} catch(Exception ex) {
			ar.resume(ex);
		}
		
	}

	
	@Path("report/{year}")
	@GET
	@Produces("application/json")
	public void getReportJSON(@Suspended AsyncResponse ar, @PathParam("year") String year) {
		try {
			// A non-numeric year throws NumberFormatException and a negative one is rejected
			// explicitly; both resume with the exception. For "2020" the call becomes
			// getReport(ctx, 2020, -1, -1).
			int y = Integer.parseInt(year);
			if ( y < 0 ) throw new Exception("Illeagal parameter year: "+year);
			JSONObject obj = this.service.getReport( new StatisticsContextImpl(aet), y,-1,-1 );
			ar.resume(Response.ok().entity(new JSONStreamingOutput(obj)).build());
		} catch(Exception ex) {
			ar.resume(ex);
		}
		
	}

	@Path("report/{year}/{month}")
	@GET
	@Produces("application/json")
	public void getReportJSON(@Suspended AsyncResponse ar, @PathParam("year") String year, @PathParam("month") String month) {
		try {
			int y = Integer.parseInt(year);
			// Only the year is checked for sign; the month goes to the service as parsed, and a
			// non-numeric month fails parsing and resumes with the exception.
			int m = Integer.parseInt(month);
			if ( y < 0 ) throw new Exception("Illeagal parameter year: "+year);
			JSONObject obj = this.service.getReport( new StatisticsContextImpl(aet), y,m,-1 );
			ar.resume(Response.ok().entity(new JSONStreamingOutput(obj)).build());
		} catch(Exception ex) {
			ar.resume(ex);
		}
		
	}

	@Path("report/{year}/{month}/{day}")
	@GET
	@Produces("application/json")
	public void getReportJSON(@Suspended AsyncResponse ar, @PathParam("year") String year, @PathParam("month") String month, @PathParam("day") String day) {
		try {
			int y = Integer.parseInt(year);
			int m = Integer.parseInt(month);
			int d = Integer.parseInt(day);
			if ( y < 0 ) throw new Exception("Illeagal parameter year: "+year);
			// For report/2021/3/15 the call becomes getReport(ctx, 2021, 3, 15).
			JSONObject obj = this.service.getReport( new StatisticsContextImpl(aet), y,m,d );
			ar.resume(Response.ok().entity(new JSONStreamingOutput(obj)).build());
		} catch(Exception ex) {
			ar.resume(ex);
		}
		
	}

	@Path("storage")
	@GET
	public void getStorage(@Suspended AsyncResponse ar) {
		try {
			// Storage data takes no date parts; only the AE title shapes the context.
			JSONObject obj = this.service.getStorage( new StatisticsContextImpl(aet) );
			ar.resume(Response.ok().entity(new JSONStreamingOutput(obj)).build());
		} catch(Exception ex) {
			ar.resume(ex);
		}
		
	}

}
