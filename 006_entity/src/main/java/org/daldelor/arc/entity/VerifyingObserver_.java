/*
 * Typed Criteria API handles and name constants for VerifyingObserver. The observer's name is a
 * PersonName-typed attribute.
 */
package org.daldelor.arc.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value = VerifyingObserver.class)
public abstract class VerifyingObserver_ {
    public static volatile SingularAttribute<VerifyingObserver, PersonName>verifyingObserverName;
    public static volatile SingularAttribute<VerifyingObserver, Long>pk;
    /**
     * verificationDateTime is typed String, so ordering or range filters on it compare text rather
     * than time values.
     */
    public static volatile SingularAttribute<VerifyingObserver, String>verificationDateTime;
    public static final String VERIFYING_OBSERVER_NAME = "verifyingObserverName";
    public static final String PK = "pk";
    public static final String VERIFICATION_DATE_TIME = "verificationDateTime";
}
