// Stand-in for the host archive program: its WADO-URI service, with the project's content type
// mapping and C-MOVE fallback.
package org.daldelor.arc.host;

import com.dalvelia.thirdparty.daldelor.services.web.wado.GraceFullContentTypeHandling;
import com.dalvelia.thirdparty.daldelor.services.web.wado.WadoFallback;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.daldelor.arc.conf.ArchiveAEExtension;
import org.daldelor.arc.retrieve.RetrieveContext;
import org.daldelor.arc.retrieve.RetrieveService;
import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.service.DicomServiceException;
import org.json.JSONObject;

/**
 * GET wado?requestType=WADO&amp;studyUID=&amp;seriesUID=&amp;objectUID=&amp;contentType= on the archive's
 * first AE: answers the SOP Instance UIDs that match and the mapped content type. When nothing
 * matches and a fallback is configured, the fallback C-MOVE runs first; its WebApplicationException
 * is the answer.
 */
@RequestScoped
@Path("wado")
public class WadoURI {

    /** The AE WADO requests are served by. */
    static volatile ApplicationEntity ae;

    @Inject
    RetrieveService service;
    @Inject
    IApplicationEntityCache aeCache;

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public Response retrieve(@QueryParam("requestType") String requestType, @QueryParam("studyUID") String studyUID,
            @QueryParam("seriesUID") String seriesUID, @QueryParam("objectUID") String objectUID,
            @QueryParam("contentType") String contentType) throws DicomServiceException {
        if (!"WADO".equals(requestType) || studyUID == null || seriesUID == null || objectUID == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("requestType=WADO, studyUID, seriesUID and objectUID are required").build();
        String mapped = GraceFullContentTypeHandling.mapContentType(contentType);
        RetrieveContext ctx = new RetrieveContext(ae.getAEExtension(ArchiveAEExtension.class), studyUID, seriesUID, objectUID);
        if (!service.calculateMatches(ctx)) {
            WadoFallback fallback = new WadoFallback(service, ctx, aeCache, ae);
            if (!fallback.isAvailable())
                return Response.status(Response.Status.NOT_FOUND).entity("No matches found.").build();
            fallback.invoke();
        }
        JSONObject answer = new JSONObject().put("contentType", mapped != null ? mapped : JSONObject.NULL);
        for (Attributes match : ctx.getMatches())
            answer.append("matches", match.getString(Tag.SOPInstanceUID));
        return Response.ok(answer.toString()).build();
    }
}
