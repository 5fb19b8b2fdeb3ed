package com.obtevia.android.model;

/**
 * Checks a value: null when it is valid, else the message to show.
 */
public interface Validator {
	public String validate(Object value);
}
