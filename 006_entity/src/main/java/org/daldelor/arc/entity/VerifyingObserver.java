package org.daldelor.arc.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A verifying observer. Its fields match {@link VerifyingObserver_} attribute for attribute.
 */
@Entity
public class VerifyingObserver {

    @ManyToOne
    private PersonName verifyingObserverName;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long pk;
    private String verificationDateTime;
}
