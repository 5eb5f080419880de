/*
 * Declares the JPA static metamodel for Patient: typed attribute handles that criteria queries use
 * to name Patient's columns and relations with compile-time type checks, plus string constants
 * that hold the same attribute names. The persistence provider assigns the static handles when the
 * persistence unit starts, so they are null before then, while the constants can be used at any
 * time.
 */
package org.daldelor.arc.entity;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link Patient}
 */
@StaticMetamodel(Patient.class)
public abstract class Patient_ {

    /**
     * Each handle is volatile so that a value written by the provider during bootstrap is visible
     * to threads that build queries later; root.get(Patient_.updatedTime) yields a Path<Date> that
     * works with greaterThan or lessThan.
     */
    public static volatile SingularAttribute<Patient, Date> updatedTime;
    public static volatile SingularAttribute<Patient, String> patientCustomAttribute1;
    public static volatile SingularAttribute<Patient, String> patientCustomAttribute2;
    public static volatile SingularAttribute<Patient, String> patientCustomAttribute3;
    public static volatile SingularAttribute<Patient, Integer> numberOfStudies;
    public static volatile SingularAttribute<Patient, Long> version;
    public static volatile SingularAttribute<Patient, String> patientBirthDate;
    public static volatile SingularAttribute<Patient, AttributesBlob> attributesBlob;
    public static volatile SingularAttribute<Patient, PersonName> responsiblePerson;
    public static volatile SingularAttribute<Patient, Date> createdTime;
    public static volatile SingularAttribute<Patient, Long> pk;
    /**
     * patientID, patientName and responsiblePerson point at other entity types, so a query reaches
     * their fields through a join, for example
     * root.join(Patient_.patientName).get(PersonName_.alphabeticName).
     */
    public static volatile SingularAttribute<Patient, PatientID> patientID;
    public static volatile SingularAttribute<Patient, String> patientSex;
    /**
     * Typed to the nested enum, so an equality test on this path takes a
     * Patient.VerificationStatus constant rather than a string.
     */
    public static volatile SingularAttribute<Patient, Patient.VerificationStatus> verificationStatus;
    public static volatile SingularAttribute<Patient, Date> verificationTime;
    public static volatile SingularAttribute<Patient, Integer> failedVerifications;
    public static volatile SingularAttribute<Patient, PersonName> patientName;
    /**
     * mergedWith is typed Patient itself, so joining on it yields a second Patient whose handles
     * are read again through this class.
     */
    public static volatile SingularAttribute<Patient, Patient> mergedWith;

    /**
     * Each constant equals its handle's field name, so root.get(Patient_.PATIENT_NAME) and
     * root.get(Patient_.patientName) address the same attribute, but the string form returns an
     * untyped Path and a misspelled name fails only at runtime.
     */
    public static final String UPDATED_TIME = "updatedTime";
    public static final String PATIENT_CUSTOM_ATTRIBUTE1 = "patientCustomAttribute1";
    public static final String PATIENT_CUSTOM_ATTRIBUTE2 = "patientCustomAttribute2";
    public static final String PATIENT_CUSTOM_ATTRIBUTE3 = "patientCustomAttribute3";
    public static final String NUMBER_OF_STUDIES = "numberOfStudies";
    public static final String VERSION = "version";
    public static final String PATIENT_BIRTH_DATE = "patientBirthDate";
    public static final String ATTRIBUTES_BLOB = "attributesBlob";
    public static final String RESPONSIBLE_PERSON = "responsiblePerson";
    public static final String CREATED_TIME = "createdTime";
    public static final String PK = "pk";
    public static final String PATIENT_ID = "patientID";
    public static final String PATIENT_SEX = "patientSex";
    public static final String VERIFICATION_STATUS = "verificationStatus";
    public static final String VERIFICATION_TIME = "verificationTime";
    public static final String FAILED_VERIFICATIONS = "failedVerifications";
    public static final String PATIENT_NAME = "patientName";
    public static final String MERGED_WITH = "mergedWith";
}
