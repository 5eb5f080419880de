/*
 * Static metamodel for SeriesRequestAttributes, with handles for procedure, step and service ID
 * strings, a study UID, an accession number and its issuer, the requesting physician and a key,
 * plus constants holding the same names.
 */
package org.daldelor.arc.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link SeriesRequestAttributes}
 */
@StaticMetamodel(SeriesRequestAttributes.class)
public abstract class SeriesRequestAttributes_ {

    public static volatile SingularAttribute<SeriesRequestAttributes, String> requestedProcedureID;
    /**
     * Typed PersonName, the same entity Patient_ links for names, so name filters reuse
     * PersonName_ after a join:
     * root.join(SeriesRequestAttributes_.requestingPhysician).get(PersonName_.alphabeticName).
     */
    public static volatile SingularAttribute<SeriesRequestAttributes, PersonName> requestingPhysician;
    public static volatile SingularAttribute<SeriesRequestAttributes, String> scheduledProcedureStepID;
    public static volatile SingularAttribute<SeriesRequestAttributes, String> requestingService;
    public static volatile SingularAttribute<SeriesRequestAttributes, String> studyInstanceUID;
    /**
     * Typed IssuerEntity; a join with JoinType.LEFT keeps requests that have no issuer, while an
     * inner join drops them.
     */
    public static volatile SingularAttribute<SeriesRequestAttributes, IssuerEntity> issuerOfAccessionNumber;
    public static volatile SingularAttribute<SeriesRequestAttributes, Long> pk;
    public static volatile SingularAttribute<SeriesRequestAttributes, String> accessionNumber;

    public static final String REQUESTED_PROCEDURE_ID = "requestedProcedureID";
    public static final String REQUESTING_PHYSICIAN = "requestingPhysician";
    public static final String SCHEDULED_PROCEDURE_STEP_ID = "scheduledProcedureStepID";
    public static final String REQUESTING_SERVICE = "requestingService";
    /**
     * STUDY_INSTANCE_UI_D is spelled as shown, yet its value is the field name "studyInstanceUID".
     */
    public static final String STUDY_INSTANCE_UI_D = "studyInstanceUID";
    public static final String ISSUER_OF_ACCESSION_NUMBER = "issuerOfAccessionNumber";
    public static final String PK = "pk";
    public static final String ACCESSION_NUMBER = "accessionNumber";
}
