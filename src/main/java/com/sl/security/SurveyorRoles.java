/*
 * Wraps a role name, which must not be null, as a java.security.Principal; getName and toString
 * both return that name unchanged.
 */
package com.sl.security;

import java.security.Principal;

/**
 * Surveyor Principal object.
 */
public class SurveyorRoles implements Principal {

	private final String nameString;

	public SurveyorRoles(String name) {
        if (name == null) {
            throw new NullPointerException("null name is illegal");
        }
		this.nameString = name;
	}

	public String getName() {
		return nameString;
	}

	public String toString() {
		return nameString;
	}
}
