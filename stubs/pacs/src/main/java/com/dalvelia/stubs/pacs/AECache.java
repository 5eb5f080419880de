package com.dalvelia.stubs.pacs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.net.ApplicationEntity;

/**
 * Stand-in (part of the host programs, the DICOM proxy and the archive): their configured remote AEs by
 * AE title.
 */
public class AECache implements IApplicationEntityCache
{
	private final Map<String, ApplicationEntity> aes = new ConcurrentHashMap<>();

	public void add(ApplicationEntity ae) { aes.put(ae.getAETitle(), ae); }

	@Override
	public ApplicationEntity get(String aet) { return aes.get(aet); }

	@Override
	public ApplicationEntity findApplicationEntity(String aet) throws ConfigurationException
	{
		ApplicationEntity ae = aes.get(aet);
		if (ae == null) throw new ConfigurationException("Unknown AE: " + aet);
		return ae;
	}
}
