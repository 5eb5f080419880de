package org.daldelor.arc.conf;

/**
 * Stand-in for the host archive's availability type (of a study or series). No line names a
 * constant, so it has none.
 */
public enum Availability {
}
