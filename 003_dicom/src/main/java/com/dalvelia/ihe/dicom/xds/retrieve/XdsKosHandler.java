package com.dalvelia.ihe.dicom.xds.retrieve;

import com.dalvelia.ihe.xds.retrieve.XdsRetrieveHandler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.io.DicomInputStream;

/**
 * Collects the DICOM objects (the KOS) of the documents a retrieve returns.
 */
public class XdsKosHandler implements XdsRetrieveHandler {

	public static final String MimeTypeDicom = "application/dicom";

	private final List<Attributes> dcmObjs = new ArrayList<>();

	/**
	 * Reads the document as a DICOM Part-10 object; documents of another MIME type are refused.
	 */
	@Override
	public void handleDocument(String documentUniqueId, String mimeType, byte[] document) throws Exception {
		if ((mimeType != null) && !MimeTypeDicom.equalsIgnoreCase(mimeType)) {
			throw new Exception("Document " + documentUniqueId + " is " + mimeType + ", not " + MimeTypeDicom);
		}
		try (DicomInputStream in = new DicomInputStream(new ByteArrayInputStream(document))) {
			dcmObjs.add(in.readDataset());
		}
	}

	/**
	 * The DICOM objects in the order the documents came.
	 */
	public Iterator<Attributes> getDcmObjItr() {
		return dcmObjs.iterator();
	}
}
