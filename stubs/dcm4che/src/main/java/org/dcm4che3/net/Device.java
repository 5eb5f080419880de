// Stand-in for the DICOM library, written from the project's callers: a device with its Application
// Entities and configuration extensions.
package org.dcm4che3.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class Device {

    private final String deviceName;
    private final Map<String, ApplicationEntity> aes = new LinkedHashMap<>();
    private final Map<Class<? extends DeviceExtension>, DeviceExtension> extensions = new LinkedHashMap<>();

    public Device(String deviceName) {
        this.deviceName = deviceName;
    }

    /** Adds ae to this device, replacing an AE with the same title. */
    public void addApplicationEntity(ApplicationEntity ae) {
        ae.setDevice(this);
        aes.put(ae.getAETitle(), ae);
    }

    /** The AE of this device with that title; null when the device has none. */
    public ApplicationEntity getApplicationEntity(String aet, boolean matchOtherAETs) {
        return aes.get(aet);
    }

    /** Attaches ext, replacing an extension of the same class. */
    public void addDeviceExtension(DeviceExtension ext) {
        extensions.put(ext.getClass(), ext);
    }

    /** The attached extension of exactly that class; null when none is attached. */
    public <T extends DeviceExtension> T getDeviceExtension(Class<T> clazz) {
        return clazz.cast(extensions.get(clazz));
    }

    @Override
    public String toString() {
        return "Device[" + deviceName + ", AEs=" + aes.keySet() + "]";
    }
}
