/*
 * Principal with a name fixed at construction. Roles and the memberOf value are set afterwards by
 * the code that authenticates the user.
 */
package com.sl.security;

import java.security.Principal;
import java.util.Set;

/**
 * The user principal the login modules put on the Subject, and the one the realm takes as the
 * user. It also carries the user's Surveyor roles and, for LDAP users, the memberOf attribute.
 */
public class SurveyorUserPrincipal implements Principal {

	/**
	 * equals is not overridden, so two principals with the same name are separate members of a
	 * Subject's principal set.
	 */
	private final String name;
	/**
	 * Stays null until setRoles is called. The set is kept by reference, so the caller's later
	 * changes show through getRoles.
	 */
	private Set<String> roles;
	private String memberOfAttr;

	public SurveyorUserPrincipal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setRoles(Set<String> roles) {
		this.roles = roles;
	}

	public Set<String> getRoles() {
		return roles;
	}

	public void setMemberOfAttr(String memberOfAttr) {
		this.memberOfAttr = memberOfAttr;
	}

	public String toString() {
		return name;
	}
}
