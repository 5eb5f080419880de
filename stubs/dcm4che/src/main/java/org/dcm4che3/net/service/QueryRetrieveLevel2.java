// Stand-in for the DICOM library, written from the project's callers: the Query/Retrieve levels of
// (0008,0052) the project retrieves at.
package org.dcm4che3.net.service;

public enum QueryRetrieveLevel2 {
    STUDY, SERIES, IMAGE
}
