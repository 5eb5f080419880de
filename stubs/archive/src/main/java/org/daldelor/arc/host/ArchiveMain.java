// Stand-in for the host archive program: starts what the project's archive parts need to run.
package org.daldelor.arc.host;

import com.dalvelia.arc.config.services.wado.WadoAEExtension;
import com.dalvelia.stubs.pacs.AECache;
import com.dalvelia.stubs.pacs.PacsStandIn;
import com.dalvelia.thirdparty.daldelor.beans.MigrationService;
import com.dalvelia.thirdparty.daldelor.beans.StatisticsService;
import com.dalvelia.thirdparty.daldelor.services.web.migration.Migration;
import com.dalvelia.thirdparty.daldelor.services.web.statistics.Statistics;

import io.undertow.Undertow;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;
import io.undertow.servlet.util.ImmediateInstanceFactory;

import java.io.File;
import java.util.Map;

import javax.enterprise.inject.literal.NamedLiteral;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.daldelor.arc.conf.ArchiveAEExtension;
import org.daldelor.arc.conf.ArchiveDeviceExtension;
import org.daldelor.arc.conf.ExporterDescriptor;
import org.daldelor.arc.exporter.Exporter;
import org.daldelor.arc.exporter.ExporterProvider;
import org.daldelor.arc.jivex.export.jivex.report.JiveXReportExporterEJB;
import org.daldelor.arc.jivex.export.jivex.report.JiveXReportExporterProvider;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Device;
import org.jboss.resteasy.cdi.CdiInjectorFactory;
import org.jboss.resteasy.cdi.ResteasyCdiExtension;
import org.jboss.resteasy.plugins.server.undertow.UndertowJaxrsServer;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.jboss.weld.environment.servlet.Listener;

/**
 * Starts the H2 file database (AUTO_SERVER, so H2's shell can add rows while it runs), the
 * persistence unit "arc", a Device with the given AEs installed, and Undertow on 127.0.0.1 with
 * RESTEasy and Weld serving the Statistics and Migration resources and WADO-URI under /arc/rs.
 * <p>
 * Usage: ArchiveMain &lt;port&gt; &lt;database file&gt; &lt;AE title&gt;... [name=value]...
 */
public final class ArchiveMain implements AutoCloseable {

    private final EntityManagerFactory emf;
    private final WeldContainer weld;
    private final UndertowJaxrsServer server;
    /** The PACS stand-in started by pacs=AET, else null. */
    PacsStandIn pacs;

    private ArchiveMain(int port, String database, String... aets) {
        Device device = new Device("archive");
        device.addDeviceExtension(new ArchiveDeviceExtension());
        for (String aet : aets)
            if (!aet.contains("="))
                device.addApplicationEntity(new ApplicationEntity(aet));
        ArchiveProducers.device = device;
        ArchiveProducers.aeCache = new AECache();
        emf = Persistence.createEntityManagerFactory("arc", Map.of("javax.persistence.jdbc.url",
                "jdbc:h2:file:" + new File(database).getAbsolutePath() + ";AUTO_SERVER=TRUE"));
        ArchiveProducers.emf = emf;
        weld = new Weld().disableDiscovery().addExtension(new ResteasyCdiExtension()).addBeanClasses(ArchiveProducers.class,
                Statistics.class, StatisticsService.class, Migration.class, MigrationService.class,
                WadoURI.class, ArchiveStore.class, JiveXReportExporterProvider.class, JiveXReportExporterEJB.class)
            .initialize();
        configureWado(device, aets);
        ResteasyDeployment deployment = new ResteasyDeployment();
        deployment.setInjectorFactoryClass(CdiInjectorFactory.class.getName());
        deployment.getActualResourceClasses().add(Statistics.class);
        deployment.getActualResourceClasses().add(Migration.class);
        deployment.getActualResourceClasses().add(WadoURI.class);
        server = new UndertowJaxrsServer();
        DeploymentInfo info = server.undertowDeployment(deployment, "/rs")
            .setContextPath("/arc").setDeploymentName("arc").setClassLoader(ArchiveMain.class.getClassLoader())
            .addListener(Servlets.listener(Listener.class,
                    new ImmediateInstanceFactory<>(Listener.using(weld.getBeanManager()))));
        server.deploy(info);
        server.start(Undertow.builder().addHttpListener(port, "127.0.0.1"));
    }

    /**
     * Gives each AE the archive's and the WADO settings and lets it receive C-STOREs; the first AE
     * serves WADO-URI. The name=value arguments set the first AE's fallback through the setters
     * named so (fallbackCMoveSCP, fallbackCMoveSCPDestination, fallbackCMoveSCPCallingAET,
     * fallbackWadoCMoveASync, fallbackWadoCMoveLevel, fallbackWadoHttpStatus); pacs=AET starts a
     * PACS stand-in listening as AET, known to the AE cache.
     */
    private void configureWado(Device device, String... args) {
        ArchiveStore store = weld.select(ArchiveStore.class).get();
        for (String aet : args) {
            ApplicationEntity ae = device.getApplicationEntity(aet, false);
            if (ae != null) {
                ae.addAEExtension(new ArchiveAEExtension());
                ae.addAEExtension(new WadoAEExtension());
                ae.setDimseHandler(store);
            }
        }
        WadoURI.ae = device.getApplicationEntity(args[0], false);
        ArchiveAEExtension arcAE = WadoURI.ae.getAEExtension(ArchiveAEExtension.class);
        WadoAEExtension wadoAE = WadoURI.ae.getAEExtension(WadoAEExtension.class);
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            switch (kv.length < 2 ? "" : kv[0]) {
            case "" -> { }
            case "pacs" -> {
                pacs = new PacsStandIn(kv[1]);
                ArchiveProducers.aeCache.add(pacs.getApplicationEntity());
            }
            case "fallbackCMoveSCP" -> arcAE.setFallbackCMoveSCP(kv[1]);
            case "fallbackCMoveSCPDestination" -> arcAE.setFallbackCMoveSCPDestination(kv[1]);
            case "fallbackCMoveSCPCallingAET" -> arcAE.setFallbackCMoveSCPCallingAET(kv[1]);
            case "fallbackWadoCMoveASync" -> wadoAE.setFallbackWadoCMoveASync(Boolean.parseBoolean(kv[1]));
            case "fallbackWadoCMoveLevel" -> wadoAE.setFallbackWadoCMoveLevel(kv[1]);
            case "fallbackWadoHttpStatus" -> wadoAE.setFallbackWadoHttpStatus(Integer.parseInt(kv[1]));
            default -> throw new IllegalArgumentException("Unknown setting: " + arg);
            }
        }
    }

    /** The exporter of descriptor, from the ExporterProvider named by the scheme of its export URI. */
    public Exporter exporter(ExporterDescriptor descriptor) {
        return weld.select(ExporterProvider.class, NamedLiteral.of(descriptor.getExportURI().getScheme())).get()
            .getExporter(descriptor);
    }

    public static ArchiveMain start(int port, String database, String... aets) {
        return new ArchiveMain(port, database, aets);
    }

    @Override
    public void close() {
        server.stop();
        weld.shutdown();
        emf.close();
    }

    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("Usage: ArchiveMain <port> <database file> <AE title>... [name=value]...");
            System.exit(2);
        }
        String[] aets = new String[args.length - 2];
        System.arraycopy(args, 2, aets, 0, aets.length);
        ArchiveMain archive = start(Integer.parseInt(args[0]), args[1], aets);
        Runtime.getRuntime().addShutdownHook(new Thread(archive::close));
        System.out.println("Archive running: http://127.0.0.1:" + args[0] + "/arc/rs/aets/" + aets[0] + "/statistics/report");
    }
}
