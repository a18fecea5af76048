/*
 * Supplies a fixed JNDI initial context factory class name and wraps each user name in a new
 * SurveyorLdapPrincipal.
 */
package com.sl.security;

import java.security.Principal;

import javax.naming.InvalidNameException;

public class IBMAuthFactory implements AuthFactory {

	@Override
	public String getContextFactoryName() {
		return "com.ibm.jndi.LDAPCtxFactory";
	}

	@Override
	public Principal getUserPrincipal(String name) throws InvalidNameException {
		return new SurveyorLdapPrincipal(name);
	}
}
