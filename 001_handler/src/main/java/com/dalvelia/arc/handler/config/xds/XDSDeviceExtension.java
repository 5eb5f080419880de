package com.dalvelia.arc.handler.config.xds;

import java.util.HashMap;
import java.util.Map;

import org.dcm4che3.net.DeviceExtension;

/**
 * XDS configuration of the device: the IHE services by name and the IHE codes by name.
 */
public class XDSDeviceExtension extends DeviceExtension {

	private final Map<String, IHEService> services = new HashMap<String, IHEService>();
	private final Map<String, IHECode> codes = new HashMap<String, IHECode>();

	public void addIHEService(IHEService service) {
		services.put(service.getName(), service);
	}

	/**
	 * @return the service, or null when none is configured under this name
	 */
	public IHEService getIHEService(String name) {
		return services.get(name);
	}

	public void addIHECode(IHECode code) {
		codes.put(code.name, code);
	}

	/**
	 * @return the code, or null when none is configured under this name
	 */
	public IHECode getIHECode(String name) {
		return codes.get(name);
	}
}
