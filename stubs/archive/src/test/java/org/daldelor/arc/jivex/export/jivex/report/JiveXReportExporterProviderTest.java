package org.daldelor.arc.jivex.export.jivex.report;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Path;

import org.daldelor.arc.conf.ExporterDescriptor;
import org.daldelor.arc.host.ArchiveMain;
import org.dcm4che3.net.ApplicationEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The archive stand-in looks the provider up by its name and gets an exporter per descriptor. */
class JiveXReportExporterProviderTest {

    @Test
    void providerFoundByItsNameGivesANewExporterPerDescriptorSharingEJBAndDevice(@TempDir Path dir) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        try (ArchiveMain archive = ArchiveMain.start(port, dir.resolve("arc").toString(), "EXP")) {
            ExporterDescriptor d1 = new ExporterDescriptor(URI.create("jivex-report:one"));
            ExporterDescriptor d2 = new ExporterDescriptor(URI.create("jivex-report:two"));
            JiveXReportExporter e1 = (JiveXReportExporter) archive.exporter(d1);
            JiveXReportExporter e2 = (JiveXReportExporter) archive.exporter(d2);
            assertNotSame(e1, e2);
            assertSame(d1, e1.descriptor);
            assertNotNull(e1.ejb);
            assertSame(e1.ejb, e2.ejb);
            assertSame(ApplicationEntity.findListening("EXP").getDevice(), e1.device);
            assertSame(e1.device, e2.device);
        }
    }
}
