package org.daldelor.arc.jivex.export.jivex.report;

import org.dcm4che3.net.Device;
import org.daldelor.arc.conf.ExporterDescriptor;
import org.daldelor.arc.exporter.Exporter;

/**
 * The report exporter of one exporter descriptor, working through the shared EJB on the archive's
 * device.
 */
public class JiveXReportExporter implements Exporter {

    final ExporterDescriptor descriptor;
    final JiveXReportExporterEJB ejb;
    final Device device;

    public JiveXReportExporter(ExporterDescriptor descriptor, JiveXReportExporterEJB ejb, Device device) {
        this.descriptor = descriptor;
        this.ejb = ejb;
        this.device = device;
    }
}
