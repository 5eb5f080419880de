// Stand-in for the DICOM library, written from the project's callers: only the component type of a
// person name (PS3.5 6.2, VR PN), which the entity metamodel uses as an attribute type. No line names
// a component, so it has none.
package org.dcm4che3.data;

public class PersonName {

    public enum Component {
    }
}
