/*
 * Principal that checks its distinguished name parses as an LDAP name, then returns that text
 * unchanged from both getName and toString.
 */
package com.sl.security;

import java.security.Principal;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

/**
 * The principal of an LDAP user, named by the user's distinguished name.
 */
public class SurveyorLdapPrincipal implements Principal {

	private final String dn;

	/**
	 * @throws InvalidNameException when the DN does not parse
	 */
	public SurveyorLdapPrincipal(String dn) throws InvalidNameException {
		// The parsed name is discarded. The original text, not a normalised form, is stored, so
		// spacing and case stay as given.
		new LdapName(dn);
		this.dn = dn;
	}

	public String getName() {
		return dn;
	}

	public String toString() {
		return dn;
	}
}
