package org.daldelor.arc.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.arc.config.services.wado.WadoAEExtension;
import com.dalvelia.stubs.pacs.PacsStandIn;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.daldelor.arc.conf.ArchiveAEExtension;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Dimse;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The WADO-URI endpoint of the archive stand-in with the fallback C-MOVE to a PACS stand-in. */
class WadoFallbackTest {

    static ArchiveMain archive;
    static String wado;
    static ArchiveAEExtension arcAE;
    static WadoAEExtension wadoAE;
    static final List<String> moves = new CopyOnWriteArrayList<>();
    static final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        archive = ArchiveMain.start(port, dir.resolve("arc").toString(), "ARC", "pacs=PACS",
                "fallbackCMoveSCP=PACS", "fallbackCMoveSCPDestination=ARC");
        wado = "http://127.0.0.1:" + port + "/arc/rs/wado?requestType=WADO";
        ApplicationEntity ae = ApplicationEntity.findListening("ARC");
        arcAE = ae.getAEExtension(ArchiveAEExtension.class);
        wadoAE = ae.getAEExtension(WadoAEExtension.class);
        // records the calling AET and the keys of each C-MOVE the PACS gets
        PacsStandIn pacs = archive.pacs;
        pacs.getApplicationEntity().setDimseHandler((as, cmd, data, rsp) -> {
            if (cmd.getInt(Tag.CommandField, 0) == Dimse.C_MOVE_RQ.commandField())
                moves.add(as.getCallingAET() + " " + data.getString(Tag.QueryRetrieveLevel) + " "
                        + data.getString(Tag.StudyInstanceUID) + " " + data.getString(Tag.SeriesInstanceUID) + " "
                        + data.getString(Tag.SOPInstanceUID));
            pacs.onDimseRQ(as, cmd, data, rsp);
        });
    }

    @AfterAll
    static void stop() {
        archive.close();
    }

    @BeforeEach
    void reset() {
        arcAE.setFallbackCMoveSCP("PACS");
        arcAE.setFallbackCMoveSCPDestination("ARC");
        arcAE.setFallbackCMoveSCPCallingAET(null);
        arcAE.getArchiveDeviceExtension().setFallbackCMoveSCPCallingAET(null);
        wadoAE.setFallbackWadoCMoveASync(false);
        wadoAE.setFallbackWadoCMoveLevel(null);
        moves.clear();
    }

    /** Gives the PACS study sty with the instances 1 and 2 of series sty.1 and 3 of series sty.2. */
    static void pacsStudy(String sty) {
        for (String ins : new String[] { "1.1", "1.2", "2.3" }) {
            Attributes a = new Attributes();
            a.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.7");
            a.setString(Tag.StudyInstanceUID, VR.UI, sty);
            a.setString(Tag.SeriesInstanceUID, VR.UI, sty + "." + ins.charAt(0));
            a.setString(Tag.SOPInstanceUID, VR.UI, sty + "." + ins);
            archive.pacs.store(a);
        }
    }

    static HttpResponse<String> get(String sty, String ins, String contentType) throws Exception {
        String uri = wado + "&studyUID=" + sty + "&seriesUID=" + sty + "." + ins.charAt(0) + "&objectUID=" + sty + "." + ins
                + (contentType != null ? "&contentType=" + contentType : "");
        return http.send(HttpRequest.newBuilder(URI.create(uri)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static void assertAnswer(int status, String body, HttpResponse<String> rsp) {
        assertEquals(status, rsp.statusCode(), rsp.body());
        assertEquals(body, rsp.body());
    }

    /** A 200 answer with that content type (or none) and the SOP Instance UIDs sty.ins of the matches. */
    static void assertFound(String contentType, String sty, List<String> ins, HttpResponse<String> rsp) {
        assertEquals(200, rsp.statusCode(), rsp.body());
        JSONObject answer = new JSONObject(rsp.body());
        assertEquals(contentType != null ? contentType : JSONObject.NULL, answer.get("contentType"));
        assertEquals(ins.stream().map(i -> sty + "." + i).toList(), answer.getJSONArray("matches").toList());
    }

    @Test
    void syncFallbackMovesOnTheConfiguredLevelAndFindsTheObject() throws Exception {
        String[] levels = { null, "SERIES", "IMAGE", "INSTANCE", "OBJECT" };
        for (int i = 0; i < levels.length; i++) {
            String sty = "1.2.9." + i;
            pacsStudy(sty);
            wadoAE.setFallbackWadoCMoveLevel(levels[i]);
            moves.clear();
            HttpResponse<String> rsp = get(sty, "1.1", null);
            if (i == 0) {
                assertFound(null, sty, List.of("1.1", "1.2", "2.3"), rsp);
                assertEquals(List.of("ARC STUDY " + sty + " null null"), moves);
            } else if (i == 1) {
                assertFound(null, sty, List.of("1.1", "1.2"), rsp);
                assertEquals(List.of("ARC SERIES " + sty + " " + sty + ".1 null"), moves);
            } else {
                assertFound(null, sty, List.of("1.1"), rsp);
                assertEquals(List.of("ARC IMAGE " + sty + " " + sty + ".1 " + sty + ".1.1"), moves);
            }
        }
    }

    @Test
    void callingAETIsTheAESettingThenTheDeviceSettingThenTheLocalAETitle() throws Exception {
        wadoAE.setFallbackWadoCMoveLevel("IMAGE");
        pacsStudy("1.2.8");
        arcAE.getArchiveDeviceExtension().setFallbackCMoveSCPCallingAET("DEVICE");
        arcAE.setFallbackCMoveSCPCallingAET("AE");
        assertEquals(200, get("1.2.8", "1.1", null).statusCode());
        arcAE.setFallbackCMoveSCPCallingAET(null);
        assertEquals(200, get("1.2.8", "1.2", null).statusCode());
        arcAE.getArchiveDeviceExtension().setFallbackCMoveSCPCallingAET(null);
        assertEquals(200, get("1.2.8", "2.3", null).statusCode());
        assertEquals(List.of("AE", "DEVICE", "ARC"), moves.stream().map(m -> m.split(" ")[0]).toList());
    }

    @Test
    void asyncFallbackAnswersTheConfiguredStatusAndTheObjectArrivesAfterwards() throws Exception {
        wadoAE.setFallbackWadoCMoveASync(true);
        wadoAE.setFallbackWadoHttpStatus(202);
        wadoAE.setFallbackWadoCMoveLevel("IMAGE");
        pacsStudy("1.2.7");
        assertAnswer(202, "{\"Message\":\"Forwarded request to archive PACS. Please retry later.\"}", get("1.2.7", "1.1", null));
        HttpResponse<String> rsp;
        for (int i = 0; (rsp = get("1.2.7", "1.1", null)).statusCode() != 200 && i < 100; i++)
            Thread.sleep(50);
        assertFound(null, "1.2.7", List.of("1.1"), rsp);
    }

    @Test
    void failuresAnswer404WithTheirReason() throws Exception {
        pacsStudy("1.2.6");
        arcAE.setFallbackCMoveSCP("NOWHERE");
        assertAnswer(404, "{\"errorMessage\":\"WadoFallback failed. Unknown AE: NOWHERE\"}", get("1.2.6", "1.1", null));
        arcAE.setFallbackCMoveSCP("PACS");
        assertAnswer(404, "{\"errorMessage\":\"WadoFallback move failed: Move response: 0xa700 - No instances transferred.\"}",
                get("1.2.5", "1.1", null));
        arcAE.setFallbackCMoveSCPDestination("NOBODY");
        assertAnswer(404, "{\"errorMessage\":\"WadoFallback move failed: Move response: a801\"}", get("1.2.6", "1.1", null));
        // the move succeeds, but to another AE: the archive still holds nothing
        new PacsStandIn("OTHER");
        arcAE.setFallbackCMoveSCPDestination("OTHER");
        assertAnswer(404, "{\"errorMessage\":\"No matches found.\"}", get("1.2.6", "1.1", null));
        arcAE.setFallbackCMoveSCP(null);
        assertAnswer(404, "No matches found.", get("1.2.6", "1.1", null));
        assertEquals(3, moves.size());
    }

    @Test
    void contentTypeIsMappedByTheEndpoint() throws Exception {
        wadoAE.setFallbackWadoCMoveLevel("IMAGE");
        pacsStudy("1.2.4");
        assertFound("image/jpeg", "1.2.4", List.of("1.1"), get("1.2.4", "1.1", "image/jpg"));
        assertFound("image/png", "1.2.4", List.of("1.1"), get("1.2.4", "1.1", "image/png"));
        assertEquals(1, moves.size());
    }
}
