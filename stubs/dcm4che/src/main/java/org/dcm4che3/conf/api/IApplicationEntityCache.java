// Stand-in for the DICOM library, written from the project's callers: the configured Application
// Entities by AE title. The host program hands an implementation in.
package org.dcm4che3.conf.api;

import org.dcm4che3.net.ApplicationEntity;

public interface IApplicationEntityCache {

    /** The configured AE with that title, null when none is configured. */
    ApplicationEntity get(String aet) throws ConfigurationException;

    /** The configured AE with that title; throws ConfigurationException when none is configured. */
    ApplicationEntity findApplicationEntity(String aet) throws ConfigurationException;
}
