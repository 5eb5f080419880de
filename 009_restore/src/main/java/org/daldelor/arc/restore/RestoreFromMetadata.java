/*
 * Defines one restore contract that takes a storage read context, a list of DICOM attribute sets
 * and request details.
 */
package org.daldelor.arc.restore;

import java.util.List;

import org.dcm4che3.data.Attributes;
import org.daldelor.arc.keycloak.HttpServletRequestInfo;
import org.daldelor.arc.storage.ReadContext;

public interface RestoreFromMetadata {

    void restore(ReadContext readCtx, List<Attributes> attributesList, HttpServletRequestInfo requestInfo);
}
