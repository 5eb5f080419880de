package org.daldelor.arc.conf;

import org.dcm4che3.net.DeviceExtension;

/**
 * Stand-in for the host archive's device configuration: the device-wide calling AE title of the
 * fallback C-MOVE, used where an AE sets none.
 */
public class ArchiveDeviceExtension extends DeviceExtension {

    private String fallbackCMoveSCPCallingAET;

    public String getFallbackCMoveSCPCallingAET() {
        return fallbackCMoveSCPCallingAET;
    }

    public void setFallbackCMoveSCPCallingAET(String fallbackCMoveSCPCallingAET) {
        this.fallbackCMoveSCPCallingAET = fallbackCMoveSCPCallingAET;
    }
}
