package org.daldelor.arc.exporter;

import org.daldelor.arc.conf.ExporterDescriptor;

/**
 * Stand-in for the host archive's exporter SPI: implementations are CDI beans looked up by their
 * {@code @Named} name.
 */
public interface ExporterProvider {

    Exporter getExporter(ExporterDescriptor descriptor);
}
