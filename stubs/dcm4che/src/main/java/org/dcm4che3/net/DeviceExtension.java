// Stand-in for the DICOM library, written from the project's callers: the base class of the
// configuration extensions attached to a Device.
package org.dcm4che3.net;

public class DeviceExtension {
}
