package org.daldelor.arc.conf;

import java.net.URI;

/**
 * Stand-in for the host archive's exporter configuration: the scheme of its export URI names the
 * ExporterProvider that builds the exporter.
 */
public class ExporterDescriptor {

    private final URI exportURI;

    public ExporterDescriptor(URI exportURI) {
        this.exportURI = exportURI;
    }

    public URI getExportURI() {
        return exportURI;
    }
}
