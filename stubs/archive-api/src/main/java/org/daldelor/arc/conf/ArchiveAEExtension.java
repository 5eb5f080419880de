package org.daldelor.arc.conf;

import org.dcm4che3.net.AEExtension;

/**
 * Stand-in for the host archive's per-AE configuration: the C-MOVE SCP a missed retrieve falls back
 * to, its move destination and the calling AE title (null: the device's setting applies).
 */
public class ArchiveAEExtension extends AEExtension {

    private String fallbackCMoveSCP;
    private String fallbackCMoveSCPDestination;
    private String fallbackCMoveSCPCallingAET;

    public String fallbackCMoveSCP() {
        return fallbackCMoveSCP;
    }

    public void setFallbackCMoveSCP(String fallbackCMoveSCP) {
        this.fallbackCMoveSCP = fallbackCMoveSCP;
    }

    public String fallbackCMoveSCPDestination() {
        return fallbackCMoveSCPDestination;
    }

    public void setFallbackCMoveSCPDestination(String fallbackCMoveSCPDestination) {
        this.fallbackCMoveSCPDestination = fallbackCMoveSCPDestination;
    }

    public String getFallbackCMoveSCPCallingAET() {
        return fallbackCMoveSCPCallingAET;
    }

    public void setFallbackCMoveSCPCallingAET(String fallbackCMoveSCPCallingAET) {
        this.fallbackCMoveSCPCallingAET = fallbackCMoveSCPCallingAET;
    }

    /** The archive extension of the device this AE belongs to. */
    public ArchiveDeviceExtension getArchiveDeviceExtension() {
        return getApplicationEntity().getDevice().getDeviceExtension(ArchiveDeviceExtension.class);
    }
}
