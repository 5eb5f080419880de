package com.dalvelia.ihe.dicom.kos;

import org.dcm4che3.net.Association;

/**
 * Opens associations to one DICOM peer.
 */
public interface IAssociationSource {

	/**
	 * The AE title of the peer.
	 */
	public String getAETitle();

	/**
	 * An association to the peer proposing the SOP classes, each with Implicit VR Little Endian. The
	 * caller releases it.
	 */
	public Association open(String... sopClassUids) throws Exception;
}
