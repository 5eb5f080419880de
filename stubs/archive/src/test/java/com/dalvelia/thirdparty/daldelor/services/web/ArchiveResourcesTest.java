package com.dalvelia.thirdparty.daldelor.services.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.daldelor.arc.host.ArchiveMain;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Statistics and Migration resources over HTTP, against the started archive stand-in. */
class ArchiveResourcesTest {

    static ArchiveMain archive;
    static String base;
    static String url;
    static final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed before start so the
        // archive can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String db = dir.resolve("arc").toString();
        archive = ArchiveMain.start(port, db, "ARC1", "MIG");
        base = "http://127.0.0.1:" + port + "/arc/rs/aets/";
        // AUTO_SERVER lets this second connection open the file the archive already holds open.
        url = "jdbc:h2:file:" + db + ";AUTO_SERVER=TRUE";
        try (Connection c = DriverManager.getConnection(url, "sa", "");
             Statement st = c.createStatement()) {
            // Study 3 is in fs1, but its series were received by MIG, so it adds nothing to any
            // ARC1 statistic.
            st.execute("INSERT INTO Study (pk, studyInstanceUID, storageIDs) VALUES"
                    + " (1, '1.1', 'fs1'), (2, '1.2', 'fs2'), (3, '1.3', 'fs1')");
            // Only 1.2.2 names OTHER, so the ARC1 counts leave it out; 1.1.2 sits on the last
            // second of March 2024 and 1.2.1 on the first second of 2025, at the edges of the
            // periods asked for; 1.3.2 is inserted before 1.3.1.
            st.execute("INSERT INTO Series (study_pk, seriesInstanceUID, seriesNumber, modality, receivingAET,"
                    + " createdTime, size) VALUES"
                    + " (1, '1.1.1', 1, 'CT', 'ARC1', TIMESTAMP '2024-03-05 10:00:00', 100),"
                    + " (1, '1.1.2', 2, 'CT', 'ARC1', TIMESTAMP '2024-03-31 23:59:59', 20),"
                    + " (2, '1.2.1', 1, 'MR', 'ARC1', TIMESTAMP '2025-01-01 00:00:00', 3),"
                    + " (2, '1.2.2', 2, 'MR', 'OTHER', TIMESTAMP '2024-03-05 10:00:00', 1000),"
                    + " (3, '1.3.2', 2, 'US', 'MIG', TIMESTAMP '2024-01-01 00:00:00', 5),"
                    + " (3, '1.3.1', 1, 'US', 'MIG', TIMESTAMP '2024-01-01 00:00:00', 5)");
        }
    }

    @AfterAll
    static void stop() {
        archive.close();
    }

    static HttpResponse<String> send(String path, String postBody) throws Exception {
        HttpRequest.Builder rq = HttpRequest.newBuilder(URI.create(base + path));
        // Without a body the builder sends its default, GET.
        if (postBody != null)
            rq.header("Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofString(postBody));
        return http.send(rq.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String counts(String path) throws Exception {
        HttpResponse<String> rsp = send("ARC1/statistics/" + path, null);
        // The body is the failure message, so a server error shows its text.
        assertEquals(200, rsp.statusCode(), rsp.body());
        JSONObject o = new JSONObject(rsp.body());
        return o.get("studies") + "/" + o.get("series") + "/" + o.get("size");
    }

    @Test
    void statisticsReportCountsTheSeriesTheAEReceivedInThePeriod() throws Exception {
        // All three ARC1 series in studies 1 and 2, sizes 100+20+3=123.
        assertEquals("2/3/123", counts("report"));
        // 2024 drops 1.2.1, created in 2025, leaving study 1 with 100+20=120.
        assertEquals("1/2/120", counts("report/2024"));
        // 23:59:59 on 31 March still counts as March.
        assertEquals("1/2/120", counts("report/2024/3"));
        assertEquals("1/1/100", counts("report/2024/3/5"));
        assertEquals("0/0/0", counts("report/2024/4"));
        // A negative year and a non-numeric month both come back as 500, not 400.
        assertEquals(500, send("ARC1/statistics/report/-1", null).statusCode());
        assertEquals(500, send("ARC1/statistics/report/2024/x", null).statusCode());
    }

    @Test
    void statisticsStorageGroupsByStorageID() throws Exception {
        HttpResponse<String> rsp = send("ARC1/statistics/storage", null);
        assertEquals(200, rsp.statusCode());
        JSONArray storages = new JSONObject(rsp.body()).getJSONArray("storages");
        assertEquals(2, storages.length());
        for (int i = 0; i < 2; i++) {
            JSONObject o = storages.getJSONObject(i);
            // fs1 holds only study 1 (100+20), since study 3's series are MIG's; fs2 holds study
            // 2's ARC1 series of size 3; fs1 must come first.
            assertEquals(i == 0 ? "fs1 1 120" : "fs2 1 3",
                    o.get("storageID") + " " + o.get("studies") + " " + o.get("size"));
        }
    }

    static JSONArray series(String query) throws Exception {
        HttpResponse<String> rsp = send("MIG/migration/series?" + query, null);
        assertEquals(200, rsp.statusCode(), rsp.body());
        return new JSONObject(rsp.body()).getJSONArray("series");
    }

    @Test
    void migrationSeriesListsTheSeriesOfTheStudy() throws Exception {
        JSONArray all = series("styUid=1.3");
        assertEquals(2, all.length());
        // 1.3.1 comes first although it was inserted after 1.3.2, so the list does not follow
        // insertion order.
        assertEquals("1.3.1", all.getJSONObject(0).getString("seriesInstanceUID"));
        assertEquals("US", all.getJSONObject(1).getString("modality"));
        assertEquals(1, series("styUid=1.3&serUid=1.3.2").length());
        // An unknown study and, below, an unknown AE title both give 404.
        assertEquals(404, send("MIG/migration/series?styUid=9.9", null).statusCode());
        assertEquals(404, send("NONE/migration/series?styUid=1.3", null).statusCode());
    }

    @Test
    void migrationCreatedTimeSetsTheDatesOfTheWellFormedLines() throws Exception {
        // Only the first of the four lines is applied: "malformed" has no fields, 2023-01-02 is
        // not in the first line's form, and series 9.9 is not in study 1.3.
        HttpResponse<String> rsp = send("MIG/migration/series/created_time",
                "1.3,1.3.1,20230102030405\nmalformed\n1.3,1.3.2,2023-01-02\n1.3,9.9,20230102030405\n");
        assertEquals(200, rsp.statusCode());
        JSONObject result = new JSONObject(rsp.body());
        assertEquals(1, result.getInt("updated"));
        assertEquals("9.9", result.getJSONArray("notFound").getJSONObject(0).getString("seriesInstanceUID"));
        JSONArray all = series("styUid=1.3");
        assertEquals("20230102030405", all.getJSONObject(0).getString("createdTime"));
        // 1.3.2 keeps its seeded 2024-01-01 00:00:00.
        assertEquals("20240101000000", all.getJSONObject(1).getString("createdTime"));
        assertEquals(404, send("NONE/migration/series/created_time", "1.3,1.3.1,20230102030405\n").statusCode());

        // another transaction holds the series, so the update fails and the client is told so
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
            // Without auto-commit the lock taken by the no-op update stays held while the request
            // runs; it is never committed and ends when the block closes the connection.
            c.setAutoCommit(false);
            st.execute("UPDATE Series SET size = size WHERE seriesInstanceUID = '1.3.1'");
            assertEquals(500, send("MIG/migration/series/created_time", "1.3,1.3.1,20220102030405\n").statusCode());
        }
    }
}
