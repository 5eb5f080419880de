/*
 * Static metamodel for PersonName, with typed handles for three name strings, a key and a
 * collection of SoundexCode rows, and constants holding the same names.
 */
package org.daldelor.arc.entity;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link PersonName}
 */
@StaticMetamodel(PersonName.class)
public abstract class PersonName_ {

    public static volatile SingularAttribute<PersonName, String> phoneticName;
    /**
     * As a collection attribute, root.join(PersonName_.soundexCodes) yields one row per code, so a
     * PersonName can appear several times unless the query is distinct.
     */
    public static volatile CollectionAttribute<PersonName, SoundexCode> soundexCodes;
    public static volatile SingularAttribute<PersonName, Long> pk;
    public static volatile SingularAttribute<PersonName, String> alphabeticName;
    public static volatile SingularAttribute<PersonName, String> ideographicName;

    public static final String PHONETIC_NAME = "phoneticName";
    public static final String SOUNDEX_CODES = "soundexCodes";
    public static final String PK = "pk";
    public static final String ALPHABETIC_NAME = "alphabeticName";
    public static final String IDEOGRAPHIC_NAME = "ideographicName";
}
