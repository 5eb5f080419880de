// Stand-in for the DICOM library, written from the project's callers: the A-ASSOCIATE-AC of an
// association (PS3.8 9.3.3): the accepted presentation contexts.
package org.dcm4che3.net.pdu;

public class AAssociateAC extends AAssociateRQAC {
}
