/*
 * Typed Criteria handles and name constants for UIDMap. Its encodedMap attribute is a byte array,
 * read or written as a single value.
 */
package org.daldelor.arc.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(UIDMap.class)
public abstract class UIDMap_ {
    public static volatile SingularAttribute<UIDMap, byte[]> encodedMap;
    public static volatile SingularAttribute<UIDMap, Long> pk;
    public static final String ENCODED_MAP = "encodedMap";
    public static final String PK = "pk";
}
