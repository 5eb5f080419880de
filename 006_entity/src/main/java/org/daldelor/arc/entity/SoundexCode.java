package org.daldelor.arc.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * One phonetic code for one part of one component of a person name. Its fields match {@link SoundexCode_} attribute for attribute.
 */
@Entity
public class SoundexCode {

    @ManyToOne
    private PersonName personName;
    private org.dcm4che3.data.PersonName.Component personNameComponent;
    private Integer componentPartIndex;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long pk;
    private String codeValue;
}
