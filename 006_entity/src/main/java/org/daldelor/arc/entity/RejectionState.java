package org.daldelor.arc.entity;

/**
 * Series holds this type in its rejectionState attribute; see Series_.rejectionState.
 */
public enum RejectionState {
    /**
     * Series are NOT rejected.
     */
    NONE,
    /**
     * At least one of the instances in the series has been rejected (but not all).
     */
    PARTIAL,
    /**
     * All instances in the series have been rejected.
     */
    COMPLETE,
    EMPTY
}
