/*
 * Static metamodel for RejectedInstance, with handles for four UID strings, a creation time, a key
 * and a CodeEntity link, and constants holding the same names.
 */
package org.daldelor.arc.entity;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link RejectedInstance}
 */
@StaticMetamodel(RejectedInstance.class)
public abstract class RejectedInstance_ {

    public static volatile SingularAttribute<RejectedInstance, String> seriesInstanceUID;
    public static volatile SingularAttribute<RejectedInstance, String> studyInstanceUID;
    public static volatile SingularAttribute<RejectedInstance, String> sopClassUID;
    public static volatile SingularAttribute<RejectedInstance, Date> createdTime;
    public static volatile SingularAttribute<RejectedInstance, Long> pk;
    /**
     * Typed CodeEntity, so filtering on the code's own fields needs
     * root.join(RejectedInstance_.rejectionNoteCode) first.
     */
    public static volatile SingularAttribute<RejectedInstance, CodeEntity> rejectionNoteCode;
    public static volatile SingularAttribute<RejectedInstance, String> sopInstanceUID;

    /**
     * The UID constants are spelled SERIES_INSTANCE_UI_D and so on, yet their values are the plain
     * field names such as "seriesInstanceUID", so callers must use the constant names exactly as
     * spelled.
     */
    public static final String SERIES_INSTANCE_UI_D = "seriesInstanceUID";
    public static final String STUDY_INSTANCE_UI_D = "studyInstanceUID";
    public static final String SOP_CLASS_UI_D = "sopClassUID";
    public static final String CREATED_TIME = "createdTime";
    public static final String PK = "pk";
    public static final String REJECTION_NOTE_CODE = "rejectionNoteCode";
    public static final String SOP_INSTANCE_UI_D = "sopInstanceUID";

}
