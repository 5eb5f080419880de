package org.daldelor.arc.jivex.export.jivex.report;

import javax.enterprise.context.ApplicationScoped;

/**
 * The one bean every report exporter of the provider shares.
 */
@ApplicationScoped
public class JiveXReportExporterEJB {
}
