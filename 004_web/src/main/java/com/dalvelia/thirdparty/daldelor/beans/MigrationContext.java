package com.dalvelia.thirdparty.daldelor.beans;

import org.daldelor.arc.keycloak.HttpServletRequestInfo;
import org.dcm4che3.net.ApplicationEntity;

/**
 * One migration call: the AE it is addressed to and the HTTP request that made it.
 */
public class MigrationContext {

    private final HttpServletRequestInfo requestInfo;
    private final ApplicationEntity ae;

    public MigrationContext(HttpServletRequestInfo requestInfo, ApplicationEntity ae) {
        this.requestInfo = requestInfo;
        this.ae = ae;
    }

    @Override
    public String toString() {
        return ae.getAETitle() + " (" + requestInfo + ")";
    }
}
