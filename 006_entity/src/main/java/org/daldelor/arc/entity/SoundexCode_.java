/*
 * Static metamodel for SoundexCode, with handles for a PersonName link, a name component, a part
 * index, a code value string and a key, plus constants holding the same names.
 */
package org.daldelor.arc.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link SoundexCode}
 */
@StaticMetamodel(SoundexCode.class)
public abstract class SoundexCode_ {

    public static volatile SingularAttribute<SoundexCode, PersonName> personName;
    /**
     * Typed to the nested Component enum of the dcm4che3 PersonName, not the entity PersonName in
     * this package; the fully qualified name keeps the two apart.
     */
    public static volatile SingularAttribute<SoundexCode, org.dcm4che3.data.PersonName.Component> personNameComponent;
    public static volatile SingularAttribute<SoundexCode, Integer> componentPartIndex;
    public static volatile SingularAttribute<SoundexCode, Long> pk;
    public static volatile SingularAttribute<SoundexCode, String> codeValue;

    public static final String PERSON_NAME = "personName";
    public static final String PERSON_NAME_COMPONENT = "personNameComponent";
    public static final String COMPONENT_PART_INDEX = "componentPartIndex";
    public static final String PK = "pk";
    public static final String CODE_VALUE = "codeValue";
}
