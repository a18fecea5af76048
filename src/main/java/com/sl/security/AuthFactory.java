package com.sl.security;

import java.security.Principal;

import javax.naming.InvalidNameException;

/**
 * Creates the LDAP user principal and names the initial context factory
 * for a particular LDAP provider.
 */
public interface AuthFactory {

	/**
	 * Return a Principal for a user name
	 * @param name the user name
	 * @return appropriate ldap user principal
	 * @throws InvalidNameException
	 */
	public Principal getUserPrincipal(String name) throws InvalidNameException;
	
	/**
	 * Return the initial context factory class name.
	 * @return the context factory class name
	 */
	public String getContextFactoryName();
}
