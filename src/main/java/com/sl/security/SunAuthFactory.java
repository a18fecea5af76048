/*
 * Supplies the JNDI LDAP context factory class name and wraps user names as SurveyorLdapPrincipal
 * for the SUN platform.
 */
package com.sl.security;

import java.security.Principal;

import javax.naming.InvalidNameException;

public class SunAuthFactory implements AuthFactory {
	@Override
	public String getContextFactoryName() {
		return "com.sun.jndi.ldap.LdapCtxFactory";
	}

	@Override
	public Principal getUserPrincipal(String name) throws InvalidNameException {
		return new SurveyorLdapPrincipal(name);
	}
}
