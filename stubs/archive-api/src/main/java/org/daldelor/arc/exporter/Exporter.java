package org.daldelor.arc.exporter;

/**
 * Stand-in for the host archive's exporter: what an ExporterProvider builds for a descriptor. No
 * line calls a member of it.
 */
public interface Exporter {
}
