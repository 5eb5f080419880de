package org.daldelor.arc.entity;

/**
 * Held by Study and Series in their completeness attribute. No line names a
 * constant, so it has none.
 */
public enum Completeness {
}
