package org.daldelor.arc.retrieve;

import org.dcm4che3.net.service.DicomServiceException;

/**
 * Stand-in for the host archive's retrieve service.
 */
public interface RetrieveService {

    /** Finds the instances the context asks for on its level; true when there are any. */
    boolean calculateMatches(RetrieveContext ctx) throws DicomServiceException;
}
