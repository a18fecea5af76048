/*
 * Keeps one descriptive login error per user as a text file under logs/loginerrors in the working
 * directory, and turns raw LDAP error strings into display messages. A caller builds an instance
 * with the LDAP and descriptive-login flags, then calls setLoginErrorUser before any file method,
 * and then checks, saves or removes that user's file. The static getUserLoginError later reads the
 * file back, joining its lines into one string. Saving passes the raw message through
 * getDisplayMessage, which reduces it to a key such as LDAP 49, AD 52e. lookupMessage then finds
 * the configured text by trimming that key to the bare code and finally to a default.
 */
package com.sl.security;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LDAPLoginErrors {
	
    private static final Logger logger = Logger.getLogger( LDAPLoginErrors.class.getName() );
    private String username = null;
    private boolean isLdapConfigured = false;
    private boolean isDescriptiveLogin = false;
    /**
     * The directory path is fixed when the class loads, as <user.dir>/logs/loginerrors, so later
     * changes to user.dir have no effect.
     */
    private static String file_separator = System.getProperty("file.separator");
	private static String tomcatDir = System.getProperty("user.dir");
	private static String loginErrorDir = tomcatDir + file_separator + "logs" + file_separator + "loginerrors";
    private String userNameFile = null;
    /**
     * Replaced by the configured map only when both flags are set; otherwise it stays empty and
     * every key is returned as its own message.
     */
    private Map<String, String> loginErrorLookup = new HashMap<String, String>();
    
    static String defaultLoginError = "Invalid Username/Password";
	static String noUserName= "No Username supplied";
    
	/**
	 * The directory is created only when both flags are true. A creation failure is logged and
	 * rethrown, so in that mode no instance exists without the directory.
	 */
	public LDAPLoginErrors (boolean isLdapConfigured, boolean isDescriptiveLogin, LDAPConfig ldapConfig) throws Exception {
		this.isLdapConfigured = isLdapConfigured;
		this.isDescriptiveLogin = isDescriptiveLogin;
        
		if (isDescriptiveLogin && isLdapConfigured) {
			loginErrorLookup = ldapConfig.getLoginErrors();
			File directory = new File(String.valueOf(loginErrorDir));

			try {
				if (!directory.exists() && !directory.mkdirs()) {
					throw new IOException("Cannot create " + directory);
	    		}
			} catch (Exception e) {
				logger.warning("Unable to create loginerrors directory. No descriptive login errors.");
				throw e;
			}
		}
    }
    public void setLoginErrorUser (String username)  {
    	// Null or empty names share no.username.log. Other names use the sanitized but untrimmed
    	// name for the file, while the stored username is trimmed.
    	if (username == null || username.isEmpty()) {
        	this.username = "";
        	userNameFile = loginErrorDir + file_separator + "no.username.log";
    	} else {
	    	this.username = username.trim();
	    	userNameFile = loginErrorDir + file_separator + safeFileName(username) + ".log";
    	}
    }
    /**
     * Needs setLoginErrorUser first, because new File with a null path throws. It deletes whatever
     * the flags say, and a failed delete is ignored.
     */
    public void removeUserLoginErrorMessageFile () {

    	final File file = new File(userNameFile);
		if (file.exists()) {
			if(file.isFile()) {
				file.delete();
			}
		}
   }
    /**
     * Only an existing, non-empty regular file counts; with either flag off the answer is always
     * false.
     */
    public boolean userAlreadyHasLoginErrorMessage () {
        boolean alreadyHasError = false;
    	if (isDescriptiveLogin && isLdapConfigured) {
	    	final File file = new File(userNameFile);
			if (file.exists()) {
				if(file.isFile() && file.length() > 0) {
					alreadyHasError = true;
				}
			}
    	} else {
    		return false;
    	}
    	return alreadyHasError;
    }
    /**
     * FileWriter truncates the file, so only the latest message is kept; a write error is logged,
     * not thrown.
     */
    public void saveLoginErrorMessage (String loginErrorMessage) {

    	if (isDescriptiveLogin && isLdapConfigured) {
           	String saveMessage = getDisplayMessage(loginErrorMessage);
            try {
                BufferedWriter writer = new BufferedWriter(new FileWriter(userNameFile));
                writer.write(saveMessage);
                writer.close();
            } catch (IOException ioe) {
                logger.warning("Unable to save user " + username + " login error message: "+loginErrorMessage+"\n"+ioe.getMessage());
            }
        }
    }
    
    /**
     * Rebuilds the same path that setLoginErrorUser uses. A missing file or a read error gives
     * defaultLoginError, or noUserName when no name was supplied; an empty file gives
     * defaultLoginError.
     */
    public static String getUserLoginError (String username) {

    	String userNameFile;
    	if (username == null || username.isEmpty()) {
        	userNameFile = loginErrorDir + file_separator + "no.username.log";
    	} else {
	    	userNameFile = loginErrorDir + file_separator + safeFileName(username) + ".log";
    	}
    	String ret = "";
    	try (BufferedReader br = new BufferedReader(new FileReader(userNameFile))) {
    		boolean addBreak = false;
    		String line;
    	    while ((line = br.readLine()) != null) {
    	    	// Lines are joined with <br>, e.g. lines a and b give a<br>b with no trailing
    	    	// break.
    	    	if (addBreak) {
    	    		ret = ret + "<br>";
    	    	}
    	        ret = ret + line;
    	        addBreak = true;
    	    }
    	    if (ret.isEmpty()) {
    	    	ret = defaultLoginError;
    	    }
    	} catch (Exception e) {
    		if (username != null && !username.isEmpty()) {
    			ret = defaultLoginError;
    		} else {
    			ret = noUserName;
    		}
    	}
    	return ret;
    }

    // keeps the user name from leaving the loginerrors directory
    private static String safeFileName (String username) {
    	return username.replace('/', '_').replace('\\', '_');
    }
    
    private String getDisplayMessage (String inputMessage) {
    	String cleanedMessage = null;
    	
    	// Empty input is looked up under the key Invalid credentials.
    	if (inputMessage == null || inputMessage.isEmpty()) {
    		cleanedMessage = "Invalid credentials";
            logger.warning("Processing an empty message. Using " + cleanedMessage);
    		return lookupMessage(cleanedMessage);
    	}
    	/*
    	 * Here are the types of error messages we can expect to receive
    	 * 
    	 * 		[LDAP: error code 8 - LDAP_STRONG_AUTH_REQUIRED]
    	 * 		[LDAP: error code 13 - LDAP_CONFIDENTIALITY_REQUIRED]
    	 * 		[LDAP: error code 32 - LDAP_NO_SUCH_OBJECT]
    	 * 		[LDAP: error code 19 - Exceed password retry limit. Account locked.]
    	 * 		[LDAP: error code 49 - Invalid Credentials]
    	 * 		[LDAP: error code 49 - password expired!]
    	 * 		[LDAP: error code 49 - 80090308: LdapErr: DSID-0C09042F, comment: AcceptSecurityContext error, data 52e, v2580]
    	 * 		[LDAP: error code 51 - LDAP_BUSY]
    	 * 		[LDAP: error code 52 - LDAP_UNAVAILABLE]
    	 * 		[LDAP: error code 53 - Account inactivated. Contact system administrator.]
    	 * 		[LDAP: error code 91 - LDAP_CONNECT_ERROR]
    	 * 
    	**/
    	
    	String ldapErrorStart = "[LDAP: error code";
    	String ldapErrorMsgSeperator = " - ";
    	// Messages not starting with the [LDAP: error code prefix are looked up exactly as given.
    	boolean isLDAPError = inputMessage.startsWith(ldapErrorStart);
    	
    	if (!isLDAPError) {
    		return lookupMessage(inputMessage);
    	}

    	String errorText = inputMessage;
    	int errorCode = -1;
    	int startOfErrorMessage = 0;
    	int endOfErrorMessage = inputMessage.length();
    	// For [LDAP: error code 49 - Invalid Credentials] the number runs from just after the
    	// space that follows the prefix to the next space, giving 49. The text runs from after the
    	// separator up to the first ], giving Invalid Credentials.
    	int startNumber = inputMessage.indexOf(" ", ldapErrorStart.length())+1;
    	int endNumber = inputMessage.indexOf(" ", startNumber);
    	String errorNumberStr = inputMessage.substring(startNumber, endNumber);
    	try {
    		errorCode = Integer.parseInt(errorNumberStr);
    		startOfErrorMessage = inputMessage.indexOf(ldapErrorMsgSeperator, endNumber);
        	if (startOfErrorMessage < 0) {
        		startOfErrorMessage = 0;
        	} else {
        		startOfErrorMessage += ldapErrorMsgSeperator.length();
        	}
        	if (startOfErrorMessage > inputMessage.length()) {
        		startOfErrorMessage = 0;
        	}
        	endOfErrorMessage = inputMessage.indexOf("]");
        	if (endOfErrorMessage < 0) {
        		endOfErrorMessage = inputMessage.length();
        	}
    		errorText = inputMessage.substring(startOfErrorMessage, endOfErrorMessage);
    	} catch (NumberFormatException e) {
    		logger.warning("Processing an LDAP message with invalid number. Message was "+inputMessage);
    		cleanedMessage = "Invalid credentials";
    		return lookupMessage(cleanedMessage);
    	}
    	
    	// if it's error 49, lets do some additional processing
    	if (errorCode == 49) {
	    	//[LDAP: error code 49 - 80090308: LdapErr: DSID-0C09042F, comment: AcceptSecurityContext error, data 52e, v2580]
	    	int idxActDirData = errorText.indexOf("data");
	    	if (idxActDirData >= 0) {
	    		//find and extract the value in data
		    	startNumber = errorText.indexOf(" ",idxActDirData+1);
	    		endNumber = errorText.indexOf(",",startNumber+1);
	    		if (endNumber < 0) {
	    			endNumber = errorText.length();
	    		}
		    	errorNumberStr = errorText.substring(startNumber+1, endNumber);
            	errorText = "AD " + errorNumberStr;
	    	}
    	}
    	
        // Key format is LDAP <code>, <text>, e.g. LDAP 49, AD 52e or LDAP 49, Invalid Credentials.
        cleanedMessage = "LDAP " + errorCode + ", "+errorText;
        logger.fine("cleanedMessage        = " + cleanedMessage);
		return lookupMessage (cleanedMessage);

    }
    
    private String lookupMessage (String messageKey) {
    	String errorMessage = null;
    	if (messageKey == null || messageKey.isEmpty()) {
    		messageKey = "Invalid credentials";
    	}
    	// Keys starting with LDAP are retried in shorter forms; any other key with no configured
    	// text is returned as the message itself.
    	String ldapErrorStart = "LDAP";
    	boolean isLDAPError = messageKey.startsWith(ldapErrorStart);
    	boolean errorMsgFound = false;
    	
    	// Each pass either finds configured text or shortens the key: LDAP 49, AD 52e is tried,
    	// then LDAP 49, then Invalid credentials. That last key is not an LDAP key, so the loop
    	// ends with its configured text or with the key itself.
    	do {
        	String lookupMessage = null;
        	try {
        		// A failing lookup is treated like a missing entry rather than stopping the login
        		// path.
        		lookupMessage = loginErrorLookup.getOrDefault(messageKey, "Not found");
        	} catch (Exception e) {
        		lookupMessage = "Not found";
        	}
    		if (lookupMessage != null && !lookupMessage.isEmpty() && !lookupMessage.equals("Not found")) {
    			errorMessage = lookupMessage;
    			errorMsgFound = true;
    		} else {
    			if (!isLDAPError && (lookupMessage == null || lookupMessage.isEmpty() || lookupMessage.equals("Not found"))) {
    				errorMessage = messageKey;
    				errorMsgFound = true;
    			} else {
    				//chop off the error text and try again with the error code only
        	    	//LDAP 49, AD 52e
        	    	//becomes
        	    	//LDAP 49
    				int commaIndex = messageKey.indexOf(",");
    				// A key with no comma is already the bare code, so the last fallback Invalid
    				// credentials is tried next.
    				if (commaIndex <= 0) {
        	    		messageKey = "Invalid credentials";
            			isLDAPError = false;
    					errorMsgFound = false;
    				} else {
        	        	// The text after the comma and space is only inspected, to log AD codes
        	        	// that have no configured text, before the key is cut down to the code
        	        	// alone.
        	        	String errorText = messageKey.substring(commaIndex + 2);
        	    		if (errorText.startsWith("AD")) {
        	    			logger.warning("Unhandled specific Active Directory LDAP error - "+messageKey);
        	    		}
        				messageKey = messageKey.substring(0,commaIndex);
    				}
    			}
    		}
    	} while (! errorMsgFound);
    	return errorMessage;
    }

    // just a unit test
    private void testDisplayMessage () {
    	
    	// Runs sample messages through getDisplayMessage at FINE level and logs each input with
    	// its output, then restores the earlier logger level.
    	Level saveLevel = logger.getLevel();
    	logger.setLevel(Level.FINE);
    	
    	String displayMessage = null;
    	List<String> testErrors = new ArrayList<>();
    	
    	testErrors.add("[LDAP: error code 49 - Invalid Credentials]");
    	testErrors.add("[LDAP: error code 49 - password expired!]");
    	testErrors.add("[LDAP: error code 19 - Exceed password retry limit. Account locked.]");
    	testErrors.add("[LDAP: error code 53 - Account inactivated. Contact system administrator.]");
    	testErrors.add("[LDAP: error code 49 - 80090308: LdapErr: DSID-0C09042F, comment: AcceptSecurityContext error, data 525, v2580]");
    	testErrors.add("[LDAP: error code 49 - 80090308: LdapErr: DSID-0C09042F, comment: AcceptSecurityContext error, data 52e, v2580]");
    	testErrors.add("[LDAP: error code 49 - 80090308: LdapErr: DSID-0C09042F, comment: AcceptSecurityContext error, data 52f, v2580]");
    	testErrors.add("[LDAP: error code 49 - 80090308: LdapErr: DSID-0C09042F, comment: AcceptSecurityContext error, data 530, v2580]");
    	testErrors.add("[LDAP: error code 49 - 80090308: LdapErr: DSID-0C09042F, comment: AcceptSecurityContext error, data 531, v2580]");
    	testErrors.add("[LDAP: error code 49 - 80090308: LdapErr: DSID-0C09042F, comment: AcceptSecurityContext error, data 532, v2580]");
    	testErrors.add("[LDAP: error code 49 - 80090308: LdapErr: DSID-0C09042F, comment: AcceptSecurityContext error, data 533, v2580]");
    	testErrors.add("[LDAP: error code 49 - 80090308: LdapErr: DSID-0C09042F, comment: AcceptSecurityContext error, data 568, v2580]");
    	testErrors.add("[LDAP: error code 49 - 80090308: LdapErr: DSID-0C09042F, comment: AcceptSecurityContext error, data 701, v2580]");
    	testErrors.add("[LDAP: error code 49 - 80090308: LdapErr: DSID-0C09042F, comment: AcceptSecurityContext error, data 773, v2580]");
    	testErrors.add("[LDAP: error code 49 - 80090308: LdapErr: DSID-0C09042F, comment: AcceptSecurityContext error, data 775, v2580]");
    	testErrors.add("[LDAP: error code 49 - 80090308: LdapErr: DSID-0C09042F, comment: AcceptSecurityContext error, data 000, v2580]");
    	testErrors.add("[LDAP: error code 13 - LDAP_CONFIDENTIALITY_REQUIRED]");
    	testErrors.add("[LDAP: error code 32 - LDAP_NO_SUCH_OBJECT]");
    	testErrors.add("[LDAP: error code 51 - LDAP_BUSY]");
    	testErrors.add("[LDAP: error code 52 - LDAP_UNAVAILABLE]");
    	testErrors.add("[LDAP: error code 91 - LDAP_CONNECT_ERROR]");
    	testErrors.add("[LDAP: error code 8 - LDAP_STRONG_AUTH_REQUIRED]");
    	testErrors.add("We have a problem");
    	testErrors.add("");

    	for (String inputMessage: testErrors) {
	    	displayMessage = getDisplayMessage(inputMessage);
	    	logger.warning("\n-------------------------------------------------------------------------------------\n"+
	    					"inputMessage           = "+inputMessage+"\n"+
	    					"outputMessage          = "+displayMessage+
	    					"\n-------------------------------------------------------------------------------------");
    	}
    	logger.setLevel(saveLevel);
    }
}
