package org.daldelor.arc.storage;

/**
 * Stand-in for the host archive's storage read context. No line calls a member of it.
 */
public interface ReadContext {
}
