package com.dalvelia.arc.handler.config.arc;

import com.dalvelia.arc.handler.IArcHandlerInfoSource;
import com.dalvelia.arc.handler.xdskos.IPatientIdInfoSource;

import org.dcm4che3.net.AEExtension;

/**
 * The handler rule of an AE: its name, the domain of the patient IDs it receives and the
 * configuration views (for example the AE's KosAEExtension) its handler reads.
 */
public class ArcHandlerExtension extends AEExtension implements IArcHandlerInfoSource, IPatientIdInfoSource {

	private String commonName;
	private String patientIdDomain;
	private Object[] infoSources = new Object[0];

	@Override
	public String getCommonName() {
		return commonName;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	@Override
	public String getPatientIdDomain() {
		return patientIdDomain;
	}

	public void setPatientIdDomain(String patientIdDomain) {
		this.patientIdDomain = patientIdDomain;
	}

	public void setInfoSources(Object... infoSources) {
		this.infoSources = (infoSources != null) ? infoSources : new Object[0];
	}

	/**
	 * This extension itself when it is of the asked type, else the first configured source that is.
	 */
	@Override
	public <T> T getInfoSource(Class<T> infoClass) {
		if (infoClass.isInstance(this)) {
			return infoClass.cast(this);
		}
		for (Object src : infoSources) {
			if (infoClass.isInstance(src)) {
				return infoClass.cast(src);
			}
		}
		return null;
	}
}
