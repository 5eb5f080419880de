/*
 * Supplies report exporters through CDI under the name jivex-report, building each one from the
 * given descriptor plus the injected EJB and device.
 */
package org.daldelor.arc.jivex.export.jivex.report;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.dcm4che3.net.Device;
import org.daldelor.arc.conf.ExporterDescriptor;
import org.daldelor.arc.exporter.Exporter;
import org.daldelor.arc.exporter.ExporterProvider;

@ApplicationScoped
@Named("jivex-report")
public class JiveXReportExporterProvider implements ExporterProvider {
    @Inject
    JiveXReportExporterEJB ejb;
    @Inject
    private Device device;

    @Override
    public Exporter getExporter(ExporterDescriptor descriptor) {
        // Nothing is cached, so every call returns a new exporter that shares the same injected
        // EJB and device.
        return new JiveXReportExporter(descriptor, ejb, device);
    }
}
