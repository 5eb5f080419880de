package org.daldelor.arc.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * An encoded UID map. Its fields match {@link UIDMap_} attribute for attribute.
 */
@Entity
public class UIDMap {

    private byte[] encodedMap;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long pk;
}
