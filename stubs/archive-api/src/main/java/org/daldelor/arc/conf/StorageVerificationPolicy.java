package org.daldelor.arc.conf;

/**
 * Stand-in for the host archive's storage verification policy type. No line names a constant, so
 * it has none.
 */
public enum StorageVerificationPolicy {
}
