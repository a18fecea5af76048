/*
 * Keeps the LDAP login settings in a Properties set. The set is loaded from ldap.properties in the
 * webapp's WEB-INF folder under the working directory, and the whole set is written back after
 * each change. getInstance builds a fresh instance on every call, so each caller sees the file as
 * it is now. Getters read the in-memory set, while setters change one key and then call
 * tryAndSave, which persists it and records an audit event using the user, IP and session taken
 * from the log4j ThreadContext. Bind and trust-store passwords are stored encoded with a key file,
 * and login error texts are kept as numbered login.error.N entries that are parsed back into a
 * name-to-message map.
 */
package com.sl.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.logging.log4j.ThreadContext;

public class LDAPConfig {
	private static final Logger logger = Logger.getLogger(LDAPConfig.class.getName());
	/**
	 * File name resolved against the WEB-INF directory in the constructor.
	 */
	private static String LDAP_PROPERTIES = "ldap.properties";

	/**
	 * Holds the same key string as USER_PROVIDER.
	 */
	static final String LDAP_SERVER_URL = "userProvider";

	// property names
	static final String HOST = "host";
	static final String BASE = "base";
	static final String USER_PROVIDER = "userProvider";
	static final String PORT = "port";
	static final String AUTH_IDENTITY = "authIdentity";
    static final String USER_FILTER = "userFilter";
    static final String BIND_PRINCIPAL = "bindPrincipal";
    static final String BIND_CREDENTIAL = "bindCredentials";
    static final String BIND_AUTH_TYPE = "bindAuthenticationType";
    static final String USE_SSL = "useSSL";
    static final String SSL_TRUST_FILE = "sslTrustFile";
    static final String SSL_TRUST_PASSWORD = "sslTrustPassword";
    static final String DEBUG = "debug";
	static final String USER_SEARCH = "userSearch";
	static final String GROUP_SEARCH = "groupSearch";


    /**
     * Prefix of the numbered keys (login.error.0, login.error.1, ...) that each hold one error
     * name/message pair.
     */
    static final String LOGIN_ERROR_PREFIX = "login.error.";

    /**
     * Attribute names used in the stored value format "name=<error> message=<text>", which
     * setDefaultLoginErrors writes and getLoginErrors parses.
     */
    private static final String NAME_ATTR = "name";
    private static final String MESSAGE_ATTR = "message";


	/**
	 * Last instance built by getInstance or createInstance; it is replaced on every successful
	 * getInstance call.
	 */
	private static LDAPConfig singleton = null;

	/**
	 * In-memory settings shared by all getters and setters; setters change this set first and then
	 * persist a copy of all of it.
	 */
	Properties ldapProps = new Properties();
	File ldapFile = null;

	boolean enabled;
	boolean descriptiveLogin;

	/**
	 * Key file handed to StringUtils to encode and decode the bind credential and the trust-store
	 * password.
	 */
	private File encryptFile;

	/**
	 * Values returned when nothing else applies; getAuth_Identity and getBind_Auth_Type return
	 * these fields directly, whatever is stored.
	 */
	String useSSL_default = "false";		// default is 'false'
	String bind_auth_type_default = "simple";	// default is 'simple'
	String authIdentity_default = "{USERNAME}";	// default is "{USERNAME}"


	/**
	 * Builds a new instance on every call so the file is reread; if the constructor throws, the
	 * previous instance, possibly null, is returned unchanged.
	 */
	public synchronized static LDAPConfig getInstance() {

		try {
			singleton = new LDAPConfig();		// always reload the config from file
		} catch ( IOException e) {
			e.printStackTrace();
		}

		return singleton;
	}


	/**
	 * Throws once any instance exists, including one left behind by getInstance.
	 */
	public synchronized static LDAPConfig createInstance() throws Exception {
		if ( singleton != null) {
			throw new Exception("LDAP Config already exists");
		}
		singleton = new LDAPConfig( 1, "localhost");
		return null;
	}


	private LDAPConfig( int port, String host) throws IOException {

	}

	/**
	 * Both paths are resolved from the user.dir system property, which is the process working
	 * directory. A missing file leaves the set empty rather than failing, and a read error is
	 * logged but not rethrown. The close in finally can throw IOException, which is what the
	 * constructor declares.
	 */
	private LDAPConfig() throws IOException {

		String tomcatDir = System.getProperty("user.dir");

		ldapFile = new File( tomcatDir + "/webapps/surveyor/WEB-INF/", LDAP_PROPERTIES );

		// this is where we find the encode/decode key file
		encryptFile = new File( tomcatDir, "/webapps/surveyor/WEB-INF/key.inf");

		FileInputStream in = null;

		try {
			if ( ldapFile.exists()) {
				in = new FileInputStream( ldapFile);
				ldapProps.load( in);
				in.close();
			}
		}
		catch( FileNotFoundException e) {
			logger.warning("Could not find file " + ldapFile.getName() + " file");
			ldapProps.clear();
		}
		catch ( IOException e) {
			e.printStackTrace();
			logger.warning("Error loading " + ldapFile.getName());
		}
		finally {
			if ( in != null)
				in.close();
		}
	}


	public Properties getProperty() {
		return ldapProps;
	}


	/**
	 * Builds the URL from host, port and base rather than reading the userProvider key that
	 * setUser_Provider writes. The scheme is ldaps only when useSSL is exactly "true". A missing
	 * host, port or base appears as the text "null", because string concatenation turns null into
	 * that word.
	 */
	public synchronized String getUser_Provider() {
		String ldap = "ldap";		// default

		if ( "true".equals( ldapProps.getProperty( USE_SSL))) {
			ldap = "ldaps";
		}

		String userProv = ldap + "://" + ldapProps.getProperty( HOST) + ":" +
			ldapProps.getProperty( PORT) + "/" + ldapProps.getProperty( BASE);

		return userProv;
	}


	/**
	 * Like every setter, this rewrites the whole file through tryAndSave; Properties rejects a
	 * null value with NullPointerException before any save happens.
	 */
	public synchronized void  setUser_Provider( String user_provider) {
		ldapProps.setProperty( USER_PROVIDER, user_provider);
		tryAndSave();
	}

	/**
	 * Returns the field default; the authIdentity key written by the setter is not read here.
	 */
	public synchronized String getAuth_Identity() {
		return this.authIdentity_default;
	}


	public synchronized void  setAuth_Identity( String auth_identity) {
		ldapProps.setProperty( AUTH_IDENTITY, auth_identity);
		tryAndSave();
	}

	public synchronized String getUser_Filter() {
        return ldapProps.getProperty( USER_FILTER);	
	}


	public synchronized void  setUser_Filter( String user_filter) {
		ldapProps.setProperty( USER_FILTER, user_filter);
		tryAndSave();
	}

	public synchronized String getBind_Principal() {
        return ldapProps.getProperty( BIND_PRINCIPAL);	
	}


	public synchronized void  setBind_Principal( String bind_principal) {
		ldapProps.setProperty( BIND_PRINCIPAL, bind_principal);
		tryAndSave();
	}


	/**
	 * Returns the stored value decoded with the key file, or null when the key is absent or
	 * decoding throws (in which case the stack trace is printed).
	 */
	public synchronized String getBind_Credential() {
		// if the bind credential can not be found, then just return null
       String password = ldapProps.getProperty( BIND_CREDENTIAL);
       String decodePass = null;

       if ( password == null)
    	   return decodePass;

		try {
			decodePass = StringUtils.decode( password, encryptFile);
	    }
	    catch( Exception e) {
	    	e.printStackTrace();
	    }

       return decodePass;
	}


	/**
	 * Encodes before storing, so the property holds the encoded form; if encoding throws, nothing
	 * is stored or saved.
	 */
	public synchronized void  setBind_Credential( String bind_credential) {
		try {
			String encPass = StringUtils.encode( bind_credential, encryptFile);
			ldapProps.setProperty( BIND_CREDENTIAL, encPass);
			tryAndSave();
		}
		catch ( Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns the field default "simple"; the stored bindAuthenticationType is not read here.
	 */
	public synchronized String getBind_Auth_Type() {
        return this.bind_auth_type_default;	
	}


	public synchronized void  setBind_Auth_Type( String bind_auth_type) {
		ldapProps.setProperty( BIND_AUTH_TYPE, bind_auth_type);
		tryAndSave();
	}



	/**
	 * A missing key yields "false"; any stored value, even an empty one, is returned as it is.
	 */
	public synchronized String getUse_SSL() {
		if ( ldapProps.getProperty( USE_SSL) == null)
			return this.useSSL_default;
		else
	        return ldapProps.getProperty( USE_SSL);
	}


	public synchronized void  setUse_SSL( String use_ssl) {
		ldapProps.setProperty( USE_SSL, use_ssl);
		tryAndSave();
	}


	public synchronized String getSSLTrustFile() {
        return ldapProps.getProperty( SSL_TRUST_FILE);	
	}


	public synchronized void setSSLTrustFile( String sslTrustFile) {
		ldapProps.setProperty( SSL_TRUST_FILE, sslTrustFile);
		tryAndSave();
	}

	/**
	 * Follows the same decode path as getBind_Credential: it returns null when the key is unset or
	 * when decoding fails.
	 */
	public synchronized String getSSLTrustPassword() {
       if ( ldapProps.getProperty( SSL_TRUST_PASSWORD) == null)
    	   return null;

       String password = ldapProps.getProperty( SSL_TRUST_PASSWORD);
       String decodePass = null;
		try {
			decodePass = StringUtils.decode( password, encryptFile);
	    }
	    catch( Exception e) {
	    	e.printStackTrace();
	    }

       return decodePass;
	}


	/**
	 * Mirrors setBind_Credential: the value is encoded before storing, and nothing is saved if
	 * encoding throws.
	 */
	public synchronized void  setSSLTrustPassword( String sslTrustPassword) {
		try {
			String encPass = StringUtils.encode( sslTrustPassword, encryptFile);
			ldapProps.setProperty( SSL_TRUST_PASSWORD, encPass);
			tryAndSave();
		}
		catch ( Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized String  getDebug() {
		return ldapProps.getProperty( DEBUG);
	}


	public synchronized void  setDebug( String debug) {
		ldapProps.setProperty( DEBUG, debug);
		tryAndSave();
	}

	/**
	 * Picks the acting user for audit records: the ThreadContext userId unless it is blank or
	 * "unknown", then the surveyor.current.user system property, then "system". Any exception also
	 * yields "system".
	 */
	private String getCurrentUser() {
		try {
			String user = ThreadContext.get("userId");
			if (user != null && !user.trim().isEmpty() && !"unknown".equals(user)) {
				return user;
			}
			// fall back to the system property, then to "system"
			String systemUser = System.getProperty("surveyor.current.user");
			if (systemUser == null || systemUser.trim().isEmpty()) {
				return "system";
			}
			return systemUser;
		} catch (Exception e) {
			return "system";
		}
	}
	
	/**
	 * Checks ipAddress, then clientIP in the ThreadContext, then the surveyor.client.ip system
	 * property, and falls back to "localhost".
	 */
	private String getClientIP() {
		try {
			String ip = ThreadContext.get("ipAddress");
			if (ip != null && !ip.trim().isEmpty()) {
				return ip;
			}
			ip = ThreadContext.get("clientIP");
			if (ip != null && !ip.trim().isEmpty()) {
				return ip;
			}
			String systemIP = System.getProperty("surveyor.client.ip");
			if (systemIP == null || systemIP.trim().isEmpty()) {
				return "localhost";
			}
			return systemIP;
		} catch (Exception e) {
			return "localhost";
		}
	}
	
	/**
	 * Uses the same order of fallbacks: sessionId, then session, then the surveyor.session.id
	 * property, then "no-session".
	 */
	private String getSessionId() {
		try {
			String session = ThreadContext.get("sessionId");
			if (session != null && !session.trim().isEmpty()) {
				return session;
			}
			session = ThreadContext.get("session");
			if (session != null && !session.trim().isEmpty()) {
				return session;
			}
			String systemSessionId = System.getProperty("surveyor.session.id");
			if (systemSessionId == null || systemSessionId.trim().isEmpty()) {
				return "no-session";
			}
			return systemSessionId;
		} catch (Exception e) {
			return "no-session";
		}
	}
	
	/**
	 * Writes a copy of all settings over ldapFile, then records a CONFIGURATION_CHANGED audit
	 * event. A write failure is logged and audited as SYSTEM_ERROR but not rethrown, so the
	 * calling setter returns normally while the in-memory value stays changed.
	 */
	private void tryAndSave() {
		try {
			// create a new copy
			Properties userProps = new Properties();
			userProps.putAll( this.ldapProps);

			FileOutputStream out = new FileOutputStream( ldapFile);
			userProps.store(out, "User updates to ldap config settings");
			out.close();

			// Log configuration change
			AuditLogger.logSecurityEvent(
				getCurrentUser(),
				AuditLogger.AuditAction.CONFIGURATION_CHANGED,
				getClientIP(),
				getSessionId(),
				AuditLogger.AuditComponent.LDAP_CONFIGURATION,
				"LDAP configuration updated by user: " + getCurrentUser(),
				"configFile=" + ldapFile.getAbsolutePath() + ", clientIP=" + getClientIP()
			);
		} catch( IOException ioe) {
			ioe.printStackTrace();
			logger.info("Could not save ldap config props: " + ioe.getMessage());

			// Log configuration error
			AuditLogger.logSecurityEvent(
				getCurrentUser(),
				AuditLogger.AuditAction.SYSTEM_ERROR,
				getClientIP(),
				getSessionId(),
				AuditLogger.AuditComponent.LDAP_CONFIGURATION,
				"LDAP configuration save failed for user: " + getCurrentUser() +
														   ", error: " + ioe.getMessage(),
				"configFile=" + ldapFile.getAbsolutePath() + ", clientIP=" + getClientIP() +
				", error=" + ioe.getMessage()
			);
		}
	}


	/**
	 * Hands the live Properties set, not a copy, together with this config to LDAPInfo.
	 */
	public LDAPInfo getLDAPInfo() throws Exception {
		return new LDAPInfo( getProperty(), this);
	}


	/**
	 * Builds LDAPInfo from the given arguments only; the stored settings are neither read nor
	 * changed.
	 */
	public LDAPInfo getTestLDAPInfo( String userProv, String userName, String password, String filter, String ssl, boolean useNaiveManager) throws Exception {
		return new LDAPInfo( userProv, userName, password, filter, ssl, useNaiveManager);
	}


	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		// Only the exact string "true" counts; a missing key or "TRUE" means disabled.
		return "true".equals( ldapProps.getProperty("enabled"));
	}


	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled( boolean enabled) {
		// Stored as "true" or "false", which isEnabled reads back.
		ldapProps.setProperty("enabled", "" + enabled); 
		tryAndSave();
	}

	/**
	 * @return the descriptiveLogin
	 */
	public boolean isDescriptiveLogin() {
		// Reading this flag can also write: when it is true and no login.error.* key exists, the
		// default messages are added and the file is saved.
		boolean isDescriptiveLogin = "true".equals( ldapProps.getProperty("descriptiveLogin"));
		if (isDescriptiveLogin && !containsLoginErrors()) {
			setDefaultLoginErrors();
			tryAndSave();
		}

		return isDescriptiveLogin;
	}


	/**
	 * @param isDescriptiveLogin the descriptiveLogin to set
	 */
	public void setDescriptiveLogin( boolean isDescriptiveLogin) {
		ldapProps.setProperty("descriptiveLogin", "" + isDescriptiveLogin); 
		// Defaults are added only when none exist, so edited messages are kept; the single save
		// covers both the flag and any defaults.
		if (isDescriptiveLogin && !containsLoginErrors()) {
			setDefaultLoginErrors();
		}
		tryAndSave();

	}


	/**
	 * @return the host
	 */
	public String getHost() {
		return ldapProps.getProperty( HOST);
	}


	/**
	 * @param host the host to set
	 */
	public synchronized void setHost(String host) {
		ldapProps.setProperty( HOST, host); 
		tryAndSave();
	}

	/**
	 * @return the base
	 */
	public String getBase() {
		return ldapProps.getProperty( BASE);
	}


	/**
	 * @param base the base to set
	 */
	public synchronized void setBase(String base) {
		ldapProps.setProperty( BASE, base); 
		tryAndSave();
	}

	/**
	 * @return the port
	 */
	public synchronized String getPort() {
		return ldapProps.getProperty( PORT);
	}


	/**
	 * @param port the port to set
	 */
	public synchronized void setPort(String port) {
		ldapProps.setProperty( PORT, port); 
		tryAndSave();
	}

	/**
	 * @return the userSearch
	 */
	public synchronized String getUserSearch() {
		return ldapProps.getProperty( USER_SEARCH);
	}


	/**
	 * @param userSearch the userSearch to set
	 */
	public synchronized void setUserSearch(String userSearch) {
		ldapProps.setProperty( USER_SEARCH, userSearch); 
		tryAndSave();
	}
	
	
	/**
	 * @return the groupSearch
	 */
	public synchronized String getGroupSearch() {
		return ldapProps.getProperty( GROUP_SEARCH);
	}


	/**
	 * @param groupSearch the groupSearch to set
	 */
	public synchronized void setGroupSearch(String groupSearch) {
		ldapProps.setProperty( GROUP_SEARCH, groupSearch); 
		tryAndSave();
	}
	
	/**
	 * Tells whether the login errors are already set
	 */
	public synchronized boolean containsLoginErrors() {
		boolean ret = false;
		// Stops at the first key with the login.error. prefix; an empty set gives false.
		for ( Map.Entry<Object, Object> e : ldapProps.entrySet()) {
			String p = (String) e.getKey();
			if ( p.startsWith( LOGIN_ERROR_PREFIX)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Returns a map of login errors that are shown to the user
	 */
	public synchronized Map<String, String> getLoginErrors() {
		
		Map<String, String> ret = new HashMap<String, String>();
		
		for ( Map.Entry<Object, Object> e : ldapProps.entrySet()) {
			String p = (String) e.getKey();
			
			if ( p.startsWith( LOGIN_ERROR_PREFIX)) {
			
				// For example, "name=LDAP 49, AD 52e message=Invalid Password" splits on
				// "message=" into "name=LDAP 49, AD 52e " and "Invalid Password". The first part
				// sets the name "LDAP 49, AD 52e", and the second is stored as its message. A
				// value such as "name=No Password supplied message=" splits into only one part,
				// because split drops trailing empty strings, so that name maps to "".
				String loginErrorStr=((String)e.getValue()).trim();
			
				String [] properties = loginErrorStr.split("message=");
				String name = "";
				String message = "";
	
				for(String property : properties) {
					if (property.startsWith(NAME_ATTR)){
						String[] keyAndValue = property.split("=");
						// Takes the text between the first and second "=", trims it, and removes
						// leading and trailing double quotes.
						name = keyAndValue[1].trim().replaceAll("^\"+|\"+$", "");
					}
					
					// Runs for the message part, or for a lone name part when no message text
					// followed it.
					if (!property.startsWith(NAME_ATTR) || properties.length < 2){
						if (properties.length < 2) {
							message = "";
						}
						else {
							message = property.trim().replaceAll("^\"+|\"+$", "");
						}
						logger.fine("Login errors: name= " + name + " message= " + message);
						// A later entry with the same name replaces an earlier one in the map.
						ret.put(name, message);					
					}
				}
				
			}
	
		}

		return ret;
	}
	
	/**
	 * Populates the properties with our default error/message pairs.
	 */
	public synchronized void setDefaultLoginErrors() {
		
		// Keys are numbered from 0 in HashMap iteration order, so which number holds which error
		// is not fixed. Existing entries with those numbers are overwritten, and nothing is saved
		// here, so callers follow this with tryAndSave.
		int index = 0;
		for ( Map.Entry<String, String> e : getDefaultLoginErrorMessages().entrySet()) {
			String name = e.getKey();
			String message = e.getValue();
			String propertyName = LOGIN_ERROR_PREFIX + index;
			String propertyValue =  NAME_ATTR + "=" + name + " " + MESSAGE_ATTR + "=" + message;
			ldapProps.setProperty(propertyName, propertyValue);
			index++;
		}
	}
	
	
	/**
	 * Returns a map of default login errors that are shown to the user
	 */
	private Map<String, String> getDefaultLoginErrorMessages() {
		
		// Keys are error names and values are the messages shown to the user; several names have
		// an empty message, which getLoginErrors reads back as "".
		Map<String, String> ret = new HashMap<String, String>();

 	 	ret.put("LDAP 49, AD 525", "Username not found");
		ret.put("LDAP 49, AD 52e", "Invalid Password");
		ret.put("LDAP 49, AD 52f", "Account restricted");
		ret.put("LDAP 49, AD 530", "No log on at this time");
		ret.put("LDAP 49, AD 531", "No log on from this workstation");
		ret.put("LDAP 49, AD 532", "Password expired");
		ret.put("LDAP 49, AD 533", "Account disabled");
		ret.put("LDAP 49, AD 568", "User has too many security IDs");
		ret.put("LDAP 49, AD 701", "Account expired");
		ret.put("LDAP 49, AD 773", "Must reset Password");
		ret.put("LDAP 49, AD 775", "Account locked");
		ret.put("LDAP 13", "LDAP requires SSL");
		ret.put("LDAP 19, Exceed password retry limit. Account locked.", "Password attempts exceeded");
		ret.put("LDAP 32", "Username not found");
		ret.put("LDAP 49, Invalid Credentials", "Invalid credentials");
		ret.put("LDAP 49, password expired!", "Password expired");
		ret.put("LDAP 51", "LDAP server busy");
		ret.put("LDAP 52", "LDAP server unavailable");
		ret.put("LDAP 53, Account inactivated. Contact system administrator.", "Account inactivated");
		ret.put("LDAP 91", "LDAP server unavailable");
		ret.put("No Password supplied", "");
		ret.put("Invalid Password", "");
		ret.put("Invalid credentials", "");
		ret.put("No Username supplied", "");
		ret.put("Not a defined Surveyor user", "");

		return ret;
	}

}
