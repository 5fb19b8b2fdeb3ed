package com.obtevia.enigma.entity;

import java.io.Serializable;

/**
 * What the app keeps between runs: the table's +/- amount.
 */
public class ApplicationStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    public Integer incOrDecValue;
}
