package org.daldelor.arc.entity;

import java.util.Collection;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;

/**
 * A person name in its alphabetic, ideographic and phonetic forms, with soundex codes for phonetic search. Its fields match {@link PersonName_} attribute for attribute.
 */
@Entity
public class PersonName {

    private String phoneticName;
    @OneToMany(mappedBy = "personName")
    private Collection<SoundexCode> soundexCodes;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long pk;
    private String alphabeticName;
    private String ideographicName;
}
