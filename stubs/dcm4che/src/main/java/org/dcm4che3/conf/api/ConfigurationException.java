// Stand-in for the DICOM library, written from the project's callers: the checked error of a
// configuration lookup or a configuration value.
package org.dcm4che3.conf.api;

public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(Throwable cause) {
        super(cause);
    }
}
