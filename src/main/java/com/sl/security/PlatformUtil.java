/*
 * Works out once, when the class loads, which of two platform security principal classes can be
 * loaded, and stores the answer in PLATFORM. getAuthFactory then uses reflection to build the
 * matching AuthFactory, so callers get a platform-specific factory without a compile-time link to
 * either one.
 */
package com.sl.security;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PlatformUtil {
	public static enum Platform { SUN, IBM }

	private static final Logger logger = Logger.getLogger(PlatformUtil.class.getName());

	private static final Platform PLATFORM;
	static {
		// The SUN probe runs first, so SUN wins if both classes exist; if neither loads, PLATFORM
		// stays null.
		Platform tempPlatform = null;
        try {
            Class.forName("com.sun.security.auth.LdapPrincipal");
            tempPlatform = Platform.SUN;
        }
        catch (ClassNotFoundException e) {
            try {
                Class.forName("com.ibm.security.auth.UsernamePrincipal");
                tempPlatform = Platform.IBM;
            }
            catch (ClassNotFoundException cnfe) {
                tempPlatform = null;
            }
        }

        PLATFORM = tempPlatform;
	}

	public static Platform getPlatform() {
		return PLATFORM;
	}

	/**
	 * Returns null when PLATFORM is null or when one of the caught loading or instantiation errors
	 * occurs, which is logged at SEVERE, so callers must check the result for null.
	 */
	public static AuthFactory getAuthFactory() {
		try {
		    if (PLATFORM == Platform.SUN) {
		        Class authFactoryClass = Class.forName("com.sl.security.SunAuthFactory");
		        return (AuthFactory) authFactoryClass.newInstance();
		    }
		    else if (PLATFORM == Platform.IBM){
		        Class authFactoryClass = Class.forName("com.sl.security.IBMAuthFactory");
		        return (AuthFactory) authFactoryClass.newInstance();
		    }
		}
		catch (ClassNotFoundException e) {
		    logger.log(Level.SEVERE, "", e);
		}
		catch (IllegalAccessException e) {
		    logger.log(Level.SEVERE, "", e);
		}
		catch (InstantiationException e) {
		    logger.log(Level.SEVERE, "", e);
		}

		return null;
	}
}
