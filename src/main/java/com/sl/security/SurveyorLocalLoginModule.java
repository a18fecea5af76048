/*
 * Authenticates a user against the local user list as one JAAS login module, then attaches the
 * user and role principals to the Subject. login gets a name and password, either from the shared
 * state left by an earlier module or through the callback handler, and compares them with the
 * entry from Users. commit then asks Roles for the user's roles, adds principals and marks the
 * HTTP session as a local login. The container must call initialize before login, and commit,
 * abort or logout afterwards; the succeeded and commitSucceeded flags carry the outcome between
 * these calls. Failures go to a rotating file log, to LDAPLoginErrors and to AuditLogger.
 */
package com.sl.security;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.ThreadContext;

public class SurveyorLocalLoginModule implements LoginModule {

	private static Logger logger;

	/**
	 * Standard JAAS shared-state keys; getUsernamePassword reads the name and password under these
	 * when the first-pass options ask for it.
	 */
	private static final String USERNAME_KEY = "javax.security.auth.login.name";
	private static final String PASSWORD_KEY = "javax.security.auth.login.password";
	private static String tomcatDir;

	static {

		// Read once per class load, so every instance uses the same directory for both the log
		// file and the users file path.
		tomcatDir = System.getProperty("catalina.home");

		if (tomcatDir != null && !tomcatDir.isEmpty()) {
			// Switch back-slashes to forward slashes to avoid having to handle them
			// everywhere.
			tomcatDir = tomcatDir.replaceAll("\\\\", "/");
		} else {
			System.err.println("ERROR: catalina.home must be set");
		}

		boolean append = true;
		// Rotation keeps at most two files of about one million bytes each, and append means a
		// restart continues the existing file rather than truncating it.
		int limit = 1000000; // 1 Mb
		int numLogFiles = 2;

		// Set up logger
		try {
			logger = Logger.getLogger("securityModule");
			// With parent handlers off, records go only to the file handler added below, not to
			// the console or the container log.
			logger.setUseParentHandlers(false);
			logger.setLevel(Level.ALL);
			String logFileName = tomcatDir + "/logs/surveyor-security.log";
			FileHandler handler = new FileHandler(logFileName, limit, numLogFiles, append);
			handler.setFormatter(new Formatter() {

				@Override
				public String format(LogRecord rec) {
					StringBuffer buf = new StringBuffer(1000);
					Date now = new Date();
					// Each line holds day, month, year and time with milliseconds, then the level,
					// the source class and the formatted message, ended by CRLF.
					SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy HH:mm:ss.SSS");
					// date and time
					buf.append(sdf.format(now));
					buf.append(' ');
					// level
					buf.append(rec.getLevel());
					buf.append(' ');
					buf.append(rec.getSourceClassName());
					buf.append(": ");
					buf.append(formatMessage(rec));
					buf.append("\r\n");
					return buf.toString();
				}
			});
			logger.addHandler(handler);
			logger.info("Security logger initialized successfully at: " + logFileName);
		} catch (SecurityException e) {
			System.err.println("Security exception setting up logger: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println("IO exception setting up logger: " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Get the client IP address from the shared state HTTP request
	 */
	private String getClientIP() {
		// Sources are tried in a fixed order and the first non-blank value wins: the request
		// stored in shared state, the surveyor.login.clientIP property, the ThreadContext keys
		// ipAddress then clientIP, the surveyor.client.ip property, and finally the
		// clientIpAddress field. Any exception along the way also yields the field, which no code
		// here changes from "unknown".
		try {
			// First, try to get from shared state request object
			if (sharedState != null) {
				Object requestObj = sharedState.get("javax.security.auth.login.LoginContext.request");
				if (requestObj == null) {
					requestObj = sharedState.get("javax.servlet.http.HttpServletRequest");
				}

				if (requestObj instanceof HttpServletRequest) {
					HttpServletRequest request = (HttpServletRequest) requestObj;
					String ip = getIPFromRequest(request);
					if (ip != null && !ip.trim().isEmpty()) {
						return ip;
					}
				}
			}

			// Second, try to get from login system properties
			String loginIP = System.getProperty("surveyor.login.clientIP");
			if (loginIP != null && !loginIP.trim().isEmpty()) {
				return loginIP;
			}

			// Third, try ThreadContext as fallback
			String ip = ThreadContext.get("ipAddress");
			if (ip != null && !ip.trim().isEmpty()) {
				return ip;
			}

			ip = ThreadContext.get("clientIP");
			if (ip != null && !ip.trim().isEmpty()) {
				return ip;
			}

			// Fourth, try system property as general fallback
			String systemIP = System.getProperty("surveyor.client.ip");
			if (systemIP != null && !systemIP.trim().isEmpty()) {
				return systemIP;
			}

			// Final fallback
			return clientIpAddress;
		} catch (Exception e) {
			return clientIpAddress;
		}
	}

	/**
	 * Extract IP address from HTTP request.
	 * Delegates to the AuditLogger.getClientIpAddress() method
	 */
	private String getIPFromRequest(HttpServletRequest request) {
		// The address rules live in AuditLogger, so local login audit entries report the client
		// address the same way as its other callers.
		return AuditLogger.getClientIpAddress(request);
	}

	/**
	 * Get the current session ID
	 */
	private String getSessionId() {
		// Same first-non-blank rule as getClientIP: ThreadContext sessionId, then session, then
		// the surveyor.session.id property; since no code here sets the sessionId field, the
		// fallback is "no-session".
		try {
			// Try to get session ID if available in context
			String session = ThreadContext.get("sessionId");
			if (session != null && !session.trim().isEmpty()) {
				return session;
			}

			session = ThreadContext.get("session");
			if (session != null && !session.trim().isEmpty()) {
				return session;
			}

			// Check if it's available as a system property
			String systemSessionId = System.getProperty("surveyor.session.id");
			if (systemSessionId != null && !systemSessionId.trim().isEmpty()) {
				return systemSessionId;
			}

			return sessionId != null ? sessionId : "no-session";
		} catch (Exception e) {
			return sessionId != null ? sessionId : "no-session";
		}
	}

	// State
	private boolean useFirstPass = false;
	/**
	 * Both are set from options in initialize; login temporarily rewrites them while retrying and
	 * restores them in a finally block.
	 */
	private boolean tryFirstPass = false;
	/**
	 * Set true only by a password match in login; commit and abort use it to tell whether this
	 * module took part, and logout clears it.
	 */
	private boolean succeeded = false;
	/**
	 * Set only at the end of a commit that added principals; abort uses it to choose between
	 * dropping state and a full logout.
	 */
	private boolean commitSucceeded = false;

	// initial state
	private Subject subject;
	private CallbackHandler callbackHandler;
	/**
	 * Shared among the modules of one LoginContext; it may carry the name, the password and the
	 * servlet request.
	 */
	private Map<String, Object> sharedState;
	private Map<String, Object> options;

	// the authentication status
	private String username;
	/**
	 * Held only between login and commit; cleanUpLoginState overwrites it before dropping the
	 * reference.
	 */
	private char[] password;

	// Client tracking for audit logging
	private String clientIpAddress = "unknown";
	private String sessionId = null;

	/**
	 * Created by a successful login and added to the Subject by commit; logout needs its roles to
	 * find the role principals to remove.
	 */
	private SurveyorUserPrincipal userPrincipal;

	File localUsersFile;
 
	private boolean isLdapConfigured = false;
	private boolean isDescriptiveLogin = false;
	/**
	 * Receives the user-visible error text for each failure path; initialize builds it and
	 * getUsernamePassword tells it which user the messages belong to.
	 */
	private LDAPLoginErrors ldapLoginErrors = null;

	/**
	 * Abort user authentication. This method is called by
	 * <code>LoginContext.abort</code> if the <code>LoginContext</code>'s overall authentication failed.
	 * If this module's login failed, it returns false. If login succeeded but commit did not, the
	 * login state is cleaned up. If commit also succeeded, the <code>logout</code> method is called.
	 */
	public boolean abort() throws LoginException {
		// Three cases: this module never succeeded, so it returns false to be ignored; it
		// succeeded but never committed, so only local state is dropped; or it committed while
		// another module failed, so its principals come back out of the Subject through logout.
		if (succeeded == false) {
			return false;
		} else if (commitSucceeded == false) {
			// login succeeded but overall authentication failed
			succeeded = false;
			userPrincipal = null;
			cleanUpLoginState();
		} else {
			// overall authentication succeeded and commit succeeded,
			// but someone else's commit failed
			logout();
		}
		return true;
	}

	/*
	 * This method is called if the LoginContext's overall authentication succeeded. If this LoginModule's own authentication
	 * attempt succeeded, this method associates the SurveyorUserPrincipal and its role principals with the Subject. If the
	 * user has no roles (or only the "surveyor" role), the login state is cleaned up and a LoginException is thrown.
	 */
	public boolean commit() throws LoginException {
		if (succeeded == false) {
			return false;
		} else {
			// The contains checks keep repeated commits on one Subject from adding duplicate
			// principals.
			if (subject.getPrincipals().contains(userPrincipal) == false) {
				subject.getPrincipals().add(userPrincipal);
			}
			
			Set<String> roleSet = new HashSet<String>();
			Roles roles = Roles.getInstance();
			// Roles are looked up by the principal's string form, built from the name that login
			// gave it.
			Collection<String> rolesByUser = roles.getRolesByUser(Roles.UserType.LOCALUSER, userPrincipal.toString());
			if ( rolesByUser != null) {
				roleSet.addAll(rolesByUser);
			}
			
			// A user is accepted with at least one role other than "surveyor" alone; for example
			// {"surveyor"} is rejected, while {"surveyor","admin"} is accepted and becomes three
			// roles once "__local__" is added. An empty or missing role set is rejected too.
			if ((roleSet != null) && (roleSet.size() > 0) && 
				 ( (roleSet.size() != 1) || !roleSet.contains("surveyor") ) ){

				// The extra "__local__" role becomes a principal like any other and is stored on
				// the user principal, so logout removes it with the rest.
				roleSet.add("__local__");

					// Add roles to the current principal
  				for ( String s : roleSet) {
  				 SurveyorRoles rolePrincipal = new SurveyorRoles(s);
  				 if (subject.getPrincipals().contains(rolePrincipal) == false) {
   					subject.getPrincipals().add(rolePrincipal);
  				 }
  			}
 				 userPrincipal.setRoles(roleSet);
 			}
			else {
				// State is cleared before throwing so the password does not stay in memory after a
				// rejected commit; succeeded stays true, so a later abort takes its second case.
				cleanUpLoginState();
  			 logger.warning("User-Action=" + userPrincipal.toString() + ": login: Not a defined Surveyor user. No roles.");
         ldapLoginErrors.saveLoginErrorMessage("Not a defined Surveyor user");
				throw new LoginException("Not a defined Surveyor user"); 
				
			}

			// The credentials are no longer needed once the principals are attached.
			cleanUpLoginState();
			
			// Set session attribute to indicate this was a local login
			try {
				// This lookup tries the servlet request key before the LoginContext key, the
				// reverse of the order in getClientIP.
				Object requestObj = sharedState.get("javax.servlet.http.HttpServletRequest");
				if (requestObj == null) {
					requestObj = sharedState.get("javax.security.auth.login.LoginContext.request");
				}
				if (requestObj instanceof HttpServletRequest) {
					HttpServletRequest request = (HttpServletRequest) requestObj;
					HttpSession session = request.getSession();
					if (session != null) {
						// Clean OAuth session attributes so local login takes precedence
						try {
							// Try to use OAuthAutoLoginFilter if available
							Class<?> filterClass = Class.forName("com.sl.surveyor.filters.OAuthAutoLoginFilter");
							Method clearMethod = filterClass.getMethod("clearOAuthSessionAttributes", HttpSession.class);
							clearMethod.invoke(null, session);
						} catch (Exception e) {
							// If OAuthAutoLoginFilter is not available, manually clear OAuth attributes
							Enumeration<String> names = session.getAttributeNames();
							// Names are gathered first and removed afterwards, so the session is
							// not changed while its attribute names are being enumerated.
							List<String> toRemove = new ArrayList<>();
							while (names.hasMoreElements()) {
								String name = names.nextElement();
								if (name.startsWith("oauth.")) {
									toRemove.add(name);
								}
							}
							for (String name : toRemove) {
								session.removeAttribute(name);
							}
							session.removeAttribute("surveyor.auth.type");
						}
						
						// NOW set local login attributes AFTER clearing OAuth
						session.setAttribute("surveyor.auth.type", "local");
						// Store pending local login audit info
						session.setAttribute("surveyor.audit.pendingLogin.user", userPrincipal.getName());
						session.setAttribute("surveyor.audit.pendingLogin.component", AuditLogger.AuditComponent.AUTHENTICATION_LOCAL.getDisplayName());
						// Any server value left from an earlier pending login is removed, so the
						// pending entry describes only this local login.
						session.removeAttribute("surveyor.audit.pendingLogin.server");
					}
				}
			} catch (Exception e) {
				// Non-fatal - the login still works without the session attributes
			}
			
			// Reached only after the principals are added, so a later abort will call logout for
			// this module.
			commitSucceeded = true;
			return true;
		}
	}

	/*
	 * Initialize state in preparation for user authentication. Each LoginModule is initialized once
	 * for each LoginContext in which it is used. This method is passed the parameters specified in the configuration.
	 */
	public void initialize(Subject aSubject,
						   CallbackHandler aCallbackHandler,
						   Map<String, ?> aSharedState,
						   Map<String, ?> aOptions) {
		
		// Called once per LoginContext before login; everything stored here is reused by the later
		// phases.
		subject = aSubject;
		callbackHandler = aCallbackHandler;
		
		// Unchecked cast of the shared state map
		@SuppressWarnings("unchecked")
		Map<String, Object> tmpSharedState = (Map<String,Object>)aSharedState;
		sharedState = tmpSharedState;
		
		// Unchecked cast of the options map
		@SuppressWarnings("unchecked")
		Map<String, Object> tmpOptions = (Map<String,Object>)aOptions;
		options = tmpOptions;

		// With no LDAPConfig both LDAP flags stay false, and those are what LDAPLoginErrors then
		// receives.
		LDAPConfig ldapConfig = LDAPConfig.getInstance();
		// Is LDAP configured?
		if ( ldapConfig != null ) {
			if ( ldapConfig.isEnabled() ) {
				isLdapConfigured = true;
			}
		}

		// Has descriptive login been enabled?
		if ( ldapConfig != null ) {
			if ( ldapConfig.isDescriptiveLogin() ) {
				isDescriptiveLogin = true;
			}
		}

		// Initialize LDAP login error messages support
		try {
			// If the descriptive variant throws, descriptive mode is turned off and construction
			// is tried once more without it.
			ldapLoginErrors = new LDAPLoginErrors(isLdapConfigured, isDescriptiveLogin, ldapConfig);
		} catch (Exception e) {
			isDescriptiveLogin = false;
			// Retry without descriptive login error messages
			try {
				ldapLoginErrors = new LDAPLoginErrors(isLdapConfigured, false, ldapConfig);
			} catch ( Exception f) {
			}
		}
		
		localUsersFile = new File(tomcatDir, "/webapps/surveyor/WEB-INF/users.xml");
		
		// Options are read as strings; a missing option or any value other than "true", in any
		// case, leaves the flag false.
		tryFirstPass = "true".equalsIgnoreCase((String)options.get("tryFirstPass"));
		useFirstPass = "true".equalsIgnoreCase((String)options.get("useFirstPass"));
	}

	/*
	 * Authenticate the user by obtaining a username and password, then verifying the password against the local users.
	 */
	public boolean login() throws LoginException {
		
		// With tryFirstPass, login calls itself at most twice: first with useFirstPass forced true
		// so it reads the shared state, then, on FailedLoginException, with useFirstPass false so
		// it prompts. Clearing tryFirstPass first stops the recursion, and the finally restores
		// both flags so a later call behaves the same. Other LoginExceptions from the first try
		// are not caught and end the attempt.
		if ( tryFirstPass ) {
			// The shared credentials are tried first; when they are missing or fail, the user is
			// asked through the callback handler.
			boolean sharedOnly = useFirstPass;
			tryFirstPass = false;
			useFirstPass = true;
			try {
				return login();
			} catch (FailedLoginException e) {
				useFirstPass = false;
				return login();
			} finally {
				tryFirstPass = true;
				useFirstPass = sharedOnly;
			}
		}
		// tryFirstPass is always false here because the branch above returns or throws, so this
		// reduces to useFirstPass.
		if ( tryFirstPass || useFirstPass ) {
			getUsernamePassword(true);
		}
		else {
			getUsernamePassword(false);
		}
		// Basic error-handling and privilege checking here

		if ((username == null) || (username.isEmpty())) {
			// The checks run in order, so a blank name is reported even when the password is also
			// missing; both are FailedLoginException, which lets a tryFirstPass attempt fall back
			// to prompting.
			ldapLoginErrors.saveLoginErrorMessage("No Username supplied");
			logger.warning("User-Action=Missing username: login: No Username supplied");

			throw new FailedLoginException("No Username supplied");
		} else if (password == null || password.length == 0) {
			ldapLoginErrors.saveLoginErrorMessage("No Password supplied");
			logger.warning("User-Action=" + username + ": login: No Password supplied");

			throw new FailedLoginException("No Password supplied");
		} else {

			Users users = Users.getInstance();
			Roles roles = Roles.getInstance();
			// Roles are looked up for the typed name only for the log lines below.
			Collection<String> rolesByUser = roles.getRolesByUser(Roles.UserType.LOCALUSER, username);		
			String strTime =  Instant.now().toString();
		
			Set<String> nodelist = users.getUsers();
			boolean userIsFound = false;
		
			if ( nodelist != null ) {
				String passwd = new String(password);
				// Names match ignoring case, so typing "Alice" finds an entry "alice"; the loop
				// stops at the first match.
				for ( String s : nodelist) {
					if (s.equalsIgnoreCase(username)) {
						userIsFound = true;
						String passwordFromFile = users.getPassword(username);

						// Make sure the passwords match
						if ( passwordFromFile != null && MessageDigest.isEqual(passwordFromFile.getBytes(StandardCharsets.UTF_8),
								passwd.getBytes(StandardCharsets.UTF_8)) ) {
							// Only here does the module succeed; the user principal takes the name
							// as typed.
							succeeded = true;
							userPrincipal = new SurveyorUserPrincipal(username);
							
						} else {
							logger.info("timestamp=" + strTime + " : application=Automated Analytics : " + "username=" +
										 username + " : local login=failure : id=1001 : role(s)=" + rolesByUser.toString());
							ldapLoginErrors.saveLoginErrorMessage("Invalid Password");
							logger.warning("User-Action=" + username + ": login: Invalid Password");
							// Audit: Log failed login - invalid password (local authentication)
							AuditLogger.logSecurityEvent(
								username,
								AuditLogger.AuditAction.LOGIN_FAILURE,
								getClientIP(),
								getSessionId(),
								AuditLogger.AuditComponent.AUTHENTICATION_LOCAL,
								"Local authentication failed - invalid password for user: " + username
							);

							// Throwing inside the loop ends login at once, so the not-found and
							// success steps below never run for a wrong password.
							throw new FailedLoginException("Invalid Password");
						}
						break;
					}
				}
			}
			if ( !userIsFound ) {
				// An error message already saved for this user is kept, so only the first reason
				// is shown; the audit event below is written either way.
				if (! ldapLoginErrors.userAlreadyHasLoginErrorMessage() ) { 
					ldapLoginErrors.saveLoginErrorMessage("Not a defined Surveyor user");
					logger.warning("User-Action=" + username + ": login: Not a defined Surveyor user");
					logger.info("timestamp=" + strTime + " : application=Automated Analytics : username=" +
									username + " : local login=failure : id=1001 : role(s)=" + rolesByUser.toString());

				}
				// Audit: Log failed login - user not found (local authentication)
				AuditLogger.logSecurityEvent(
					username,
					AuditLogger.AuditAction.LOGIN_FAILURE,
					getClientIP(),
					getSessionId(),
					AuditLogger.AuditComponent.AUTHENTICATION_LOCAL,
					"Local authentication failed - user not found: " + username
				);
				throw new FailedLoginException("Username not found.");
			}
			// Reaching this point means a user was found and matched, so succeeded is true and
			// login returns true.
			if (succeeded) { // We won't output anything if it failed -- that was already covered above.
				logger.info("timestamp=" + strTime + " : application=Automated Analytics : " + "username=" + username +
								 " : local login=success : id=1000 : role(s)=" + rolesByUser.toString());
			}
			return succeeded;
		}

	}

	/*
	 * Logout the user. (Remove the Principals remembered in the commit phase
	 */
	public boolean logout() throws LoginException {

		// The Subject refuses a null principal, so there is nothing to remove when this module did
		// not sign the user in; else the role principals that commit added go too.
		if (userPrincipal != null) {
			// Only SurveyorRoles principals whose names are in the set that commit stored on the
			// user principal are removed.
			subject.getPrincipals().remove(userPrincipal);
			Set<String> roleSet = userPrincipal.getRoles();
			if (roleSet != null) {
				subject.getPrincipals().removeIf(p -> p instanceof SurveyorRoles && roleSet.contains(p.getName()));
			}
		}
		// The flags are reset so a later abort on this instance returns false.
		succeeded = false;
		commitSucceeded = false;
		userPrincipal = null;
		cleanUpLoginState();
		return true;

	}

	/**
	 * Called after commit, on rejection, on abort and on logout, so the credentials live only from
	 * login to one of these.
	 */
	private void cleanUpLoginState() {
		// in any case, clean out state
		username = null;
		if (password != null) {
			for (int i = 0; i < password.length; i++) {
				// The array is blanked in place; when it came from the shared state it is the same
				// array stored there, so that entry is blanked too.
				password[i] = ' ';
			}
			password = null;
		}
	}

	/*
	 * Obtain a username and password, either from the shared state or by prompting through the callback handler.
	 * This method does not return any values.
	 */
	private void getUsernamePassword(boolean getPasswdFromSharedState) throws LoginException {

		if (getPasswdFromSharedState) {
			// use the password saved by the first module in the stack
			username = (String)sharedState.get(USERNAME_KEY);
			// Both values are used as stored, so the password array is the one held in the shared
			// state, not a copy.
			password = (char[])sharedState.get(PASSWORD_KEY);
		} else {

			// Get the password from the username/password presented
			if (callbackHandler == null) {
				// A missing handler matters only when prompting; reads from the shared state never
				// reach this check.
				throw new LoginException("No CallbackHandler available to acquire authentication information " + "from the user");
			}

			Callback[] callbacks = new Callback[2];
			callbacks[0] = new NameCallback("username: ");
			callbacks[1] = new PasswordCallback("password: ", false);

			try {
				callbackHandler.handle(callbacks);
				username = ((NameCallback)callbacks[0]).getName();
				char[] tmpPassword = ((PasswordCallback)callbacks[1]).getPassword();
				// A handler that supplies no password yields an empty array, which login then
				// rejects as "No Password supplied".
				if (tmpPassword == null) {
					tmpPassword = new char[0];
				}
				// The password is copied into this module's own array, and the callback's stored
				// copy is cleared afterwards.
				password = new char[tmpPassword.length];
				System.arraycopy(tmpPassword, 0, password, 0, tmpPassword.length);
				((PasswordCallback)callbacks[1]).clearPassword();

				// Only the name is logged, at FINE level.
				logger.fine("getUsernamePassword() Username: " + username);

			} catch (IOException ioe) {
				logger.warning("getUsernamePassword() ioe");

				throw new LoginException(ioe.toString());
			} catch (UnsupportedCallbackException uce) {
				logger.warning("getUsernamePassword() uce");
				throw new LoginException("Error: " + uce.getCallback().toString()
										 + " not available to acquire authentication information" + " from the user");
			}
		}
	
		// Runs on both paths, so later error messages are tied to the name just obtained, even
		// when it is null or empty.
		ldapLoginErrors.setLoginErrorUser(username);

	}

}
