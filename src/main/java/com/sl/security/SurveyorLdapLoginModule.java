package com.sl.security;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.Principal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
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

/**
 * JAAS login module that authenticates against an LDAP directory. login() binds and finds the
 * user's DN, and commit() maps the user to Surveyor roles and adds them to the Subject as
 * principals.
 */
public class SurveyorLdapLoginModule
        implements
        LoginModule
{
    private  static final Logger logger               = Logger.getLogger("securityModule");

    boolean append = true;
    int limit = 1000000;
    int numLogFiles = 1;
    
    // login configuration options
    private static final String USERNAME_KEY = "javax.security.auth.login.name"; // LoginContext
    private static final String PASSWORD_KEY = "javax.security.auth.login.password"; // LoginContext
    /**
     * Designated tokens in the configured authentication identity and user filter
     * which are to be replaced with the user name from the login name callback.
     */
    private static final String USERNAME_TOKEN = "{USERNAME}";
    private static final java.util.regex.Pattern USERNAME_PATTERN = java.util.regex.Pattern.compile("\\{USERNAME\\}");

    /**
     * Configuration options.
     */
    private String      userProvider; // ldap url for ldap server
    private String      userFilter; // LDAP search filter to locate a user's LDAP entry
    private String      userFilterAttr; // attribute name used to build the user filter
    private String      authcIdentity; // used to compose the authc. identity (DN)
    private String      authzIdentity; // authorization identity (subject name)
    private String      bindPrincipal;
    private String      bindCredentials;
    private String      bindAuthenticationType;
    private String      authzIdentityAttr = null; // The type of the attribute to be used for the authorization identity
    private String      memberOfAttr      = null; //  The type of the attribute to be used for the memberOf identity
    private boolean     authFirst         = false; // search first then bind as the user to be authenticated
    private boolean     authOnly          = false; // (for simple case) auth only and don't search for the user's entry
    private boolean     useFirstPass      = false; // use the username and password shared by other LoginModules
    private boolean     tryFirstPass      = false; // try using the username and password shared by other LoginModules
    private boolean     useBindFirst      = false; // bind w/application credentials, then find user entry
    private boolean     storePass         = false; // store the username and password shared with other LoginModules
    private boolean     clearPass         = false; // clear the username and password shared with other LoginModules
    private boolean     debug             = false; // whether to output debug/trace information

    // login status
    private boolean        succeeded = false; // did authentication (1st phase) succeed?
    private boolean        commitSucceeded = false; // did authentication (2nd phase) succeed?
    private String            username; // user entered user name
    private char[]            password; // user entered password
    private String        inputUsername;



    // the authentication status
    private Principal        ldapPrincipal; // authenticated Principal
    private SurveyorUserPrincipal   userPrincipal; // authenticated Principal

    private SurveyorUserPrincipal authzPrincipal; // authorized Principal

    private Subject                 subject;

    private CallbackHandler         callbackHandler;
    private Map<String, Object>     sharedState;
    
    private Map<String, Object>     options;

    // configurable options
    private LdapContext             ctx; // our authenticated connection
    /**
     * The matcher used by the configured authentication identity to have any
     * occurrences of {USERNAME} replaced with the user name.
     */
    private Matcher                 identityMatcher = null;
    /**
     * The matcher used by the configured user filter to have any occurrences of
     * {USERNAME} replaced with the user name.
     */
    private Matcher                 filterMatcher = null;
    private Hashtable<String, Object>    ldapEnvironment;
    private SearchControls          constraints = null;
    private boolean                 isLdapConfigured = false;
    private AuthFactory             authFactory;
    private LDAPLoginErrors         ldapLoginErrors = null;
    private String                  clientIpAddress =  "unknown";
    private String                  sessionId = null;


    public SurveyorLdapLoginModule()
    {
        this.authFactory = PlatformUtil.getAuthFactory();
    }


    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String,?> sharedState, Map<String,?> options)
    {
        LDAPConfig      ldapConfig = null;
        Properties      ldapProp = null;
        
        ldapConfig = LDAPConfig.getInstance();
        ldapProp = ldapConfig.getProperty();
        // The path is relative to the process working directory, and mkdirs does nothing if the
        // directory already exists.
        File            webinfDir = new File("webapps/surveyor/WEB-INF");
        webinfDir.mkdirs();

        this.subject = subject;
        this.callbackHandler = callbackHandler;
        Map<String, Object> tmpSharedState = (Map<String, Object>) sharedState;
        this.sharedState = tmpSharedState;
        try            {
            // If the error handler cannot be built with descriptive messages, it is retried once
            // with them turned off.
            this.ldapLoginErrors = new LDAPLoginErrors(ldapConfig.isEnabled(), ldapConfig.isDescriptiveLogin(), ldapConfig);
        }
        catch (Exception e)            {
            try
            {
                this.ldapLoginErrors = new LDAPLoginErrors(ldapConfig.isEnabled(), false, ldapConfig);
            }
            catch (Exception ex)
            {
                // Failed to initialize - will use defaults
            }
        }

        if (ldapProp != null)
        {
            if (ldapConfig.isEnabled() )
            {
                this.isLdapConfigured = true;
                Map<String, Object> tmpOptions = (Map<String, Object>)(Map)ldapProp;
                this.options = tmpOptions;
                ldapEnvironment = new Hashtable<>(9);
                ldapEnvironment.put(Context.INITIAL_CONTEXT_FACTORY, this.authFactory.getContextFactoryName());

                Set<String> keys = this.options.keySet();
                Iterator<String> i = keys.iterator();
                String key = null;
                while(i.hasNext() )
                {
                    key = i.next();
                    // Only option keys that contain a dot are copied into the JNDI environment.
                    // Module flags such as tryFirstPass stay plain options and never reach the
                    // LDAP provider.
                    if (key.indexOf(".")  > -1)
                    {ldapEnvironment.put(key, this.options.get(key)); }
                }

                userProvider = ldapConfig.getUser_Provider();
                if (userProvider != null)
                {ldapEnvironment.put(Context.PROVIDER_URL, userProvider);}

                authcIdentity = ldapConfig.getAuth_Identity();
                if (authcIdentity != null && authcIdentity.indexOf(USERNAME_TOKEN) != -1)
                {identityMatcher = USERNAME_PATTERN.matcher(authcIdentity);}

                constraints = new SearchControls();
                constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
                constraints.setReturningAttributes(new String[0]);
                constraints.setReturningObjFlag(true);
                userFilterAttr = ldapConfig.getUser_Filter();
                if (userFilterAttr != null)
                {
                    // The configured value is an attribute name, not a whole filter. For example,
                    // "uid" becomes "(&(uid={USERNAME}))", and the token is replaced with the
                    // escaped user name at search time.
                    userFilter =  "(&(" + userFilterAttr + "=" + USERNAME_TOKEN + "))";
                    filterMatcher = USERNAME_PATTERN.matcher(userFilter);
                    authzIdentity = "{" + userFilterAttr+ "}";
                    // The value built just above always starts and ends with braces, so this
                    // branch always runs when a user filter is set. The search then returns only
                    // the filter attribute and memberOf, and authzIdentity stays null until
                    // findUserDN fills it from the user's entry.
                    if (authzIdentity != null && authzIdentity.startsWith("{") && authzIdentity.endsWith("}") )
                    {
                        this.authzIdentityAttr = authzIdentity.substring(1, authzIdentity.length() - 1);
                        this.constraints.setReturningAttributes( new String[] {this.authzIdentityAttr, "memberOf" });
                        authzIdentity = null;
                    }
                }

                bindPrincipal = ldapConfig.getBind_Principal();
                bindCredentials = ldapConfig.getBind_Credential();

                if (bindPrincipal != null && bindCredentials != null)
                {
                    useBindFirst = true;
                    bindAuthenticationType = ldapConfig.getBind_Auth_Type();
                    if (bindAuthenticationType != null)
                    {
                        ldapEnvironment.put(Context.SECURITY_AUTHENTICATION, bindAuthenticationType);
                    }
                }

                // Mode selection. With an identity pattern, the module binds as that identity and
                // searches when a filter exists (authFirst), or only binds (authOnly). With no
                // pattern but bind credentials and a filter, it binds as the service account and
                // searches. If neither flag is set, it connects with the base environment,
                // searches, and then rebinds as the user.
                if (authcIdentity != null)
                //DN pattern to form the user's DN for binding.
                {
                    if (userFilter != null)
                    //LDAP search filter to locate a user's LDAP entry.
                    {authFirst = true;} // now we are ready to search (DN and pwd)
                    else
                    {authOnly = true;} // only need to bind (DN and pwd)
                }
                else if (useBindFirst && (userFilter != null))
                //LDAP search filter to locate a user's LDAP entry
                {
                    authFirst = true;}

                // check how to deal with SSL
                if ("true".equalsIgnoreCase(ldapConfig.getUse_SSL() ))
                {
                    ldapEnvironment.put(Context.SECURITY_PROTOCOL, "ssl");
                    // Without a trust file, the JVM's trust store checks the server, as in LDAPInfo.
                    if (ldapConfig.getSSLTrustFile() == null || ldapConfig.getSSLTrustFile().isEmpty())
                    {ldapEnvironment.put("java.naming.ldap.factory.socket", NaiveSocketManager.class.getName());}
                }
                else
                {ldapEnvironment.remove(Context.SECURITY_PROTOCOL);}

                // These flags are read from the raw configuration options. Anything other than
                // "true" in any case counts as false.
                tryFirstPass = "true".equalsIgnoreCase((String)this.options.get("tryFirstPass"));
                useFirstPass = "true".equalsIgnoreCase((String)this.options.get("useFirstPass"));
                storePass = "true".equalsIgnoreCase((String)this.options.get("storePass"));
                clearPass = "true".equalsIgnoreCase((String)this.options.get("clearPass"));

                debug = "true".equalsIgnoreCase(ldapConfig.getDebug());
            }
        }
    }


    public boolean login() throws LoginException
    {
        // get the username and password
        getUsernamePassword(false);

        // Cleanup the previous LDAP login error messages
        this.ldapLoginErrors.removeUserLoginErrorMessageFile();

        // Returning false instead of throwing tells LoginContext to ignore this module, so other
        // modules in the stack still decide the outcome.
        if (username == null || username.isEmpty())
        {
            ldapLoginErrors.saveLoginErrorMessage("No Username supplied");
            return false;
        }
        // See if LDAP directory configured
        if (!this.isLdapConfigured)
        {
            return false;
        }

        // If no LDAP URL given, then treat as failure
        if (userProvider == null)
        {
            this.logger.warning("User-Action=" + username + ": login: Unable to locate the LDAP directory service");
            return false;
        }

        // Instant.toString gives an ISO-8601 UTC time. It is taken before the bind, so the log
        // records when the attempt started.
        String strTime = Instant.now().toString();
        // With tryFirstPass, a failure using the shared credentials is not final. State is cleared
        // and the user is prompted below. With useFirstPass, that same failure ends the login.
        if (tryFirstPass)
        {
            try
            {
                // attempt the authentication by first trying using the shared password
                attemptAuthentication(true);
                Collection<String> rolesByUser = getUserRoles(authzIdentity, ldapPrincipal);

                logger.info("timestamp=" + strTime + " : application=Automated Analytics : username=" + username + " : ldap login=success : id=1000 : role(s)=" + (rolesByUser == null ? "[]" : rolesByUser.toString()));

                // authentication succeeded
                succeeded = true;
                return true;
            }
            catch (LoginException le)
            {
                // authentication failed -- clean out state
                cleanState();
            }

            // either authentication failed or this is the first
            // time this module attempted running for the
            // current LoginContext
            // so prompt the user for the name and password instead
        }
        else
            if (useFirstPass)
            {
            try
            {
                // attempt the authentication by first getting the
                // shared password

                attemptAuthentication(true);
                Collection<String> rolesByUser = getUserRoles(authzIdentity, ldapPrincipal);

                logger.info("timestamp=" + strTime + " : application=Automated Analytics : username=" + username + " : ldap login=success : id=1000 : role(s)=" + (rolesByUser == null ? "[]" : rolesByUser.toString()));

                // authentication succeeded
                succeeded = true;
                return true;
            }
            catch (LoginException le)
            {
                // authentication failed -- clean out state
                cleanState();
                // With useFirstPass, a failure using the shared credentials ends the login without
                // prompting.
                throw le;
            }
            }

        //  this module attempted running for the
        // current LoginContext so use the username and password we got from the caller
        try
        {
            attemptAuthentication(false);
            Collection<String> rolesByUser = getUserRoles(authzIdentity, ldapPrincipal);

            logger.info("timestamp=" + strTime + " : application=Automated Analytics : username=" + username + " : ldap login=success : id=1000 : role(s)=" + (rolesByUser == null ? "[]" : rolesByUser.toString()));

            // authentication succeeded
            succeeded = true;
            if (debug)
            {System.out.println("\t\t[SurveyorLdapLoginModule] authentication succeeded");}

            return true;
        }
        catch (LoginException le)
        {
            // authentication failed
            Collection<String> rolesByUser = getUserRoles(authzIdentity, ldapPrincipal);

            // inputUsername is logged because a failed attempt may already have run cleanState,
            // which nulls username after copying it into inputUsername.
            logger.info("timestamp=" + strTime + " : application=Automated Analytics : username=" + inputUsername + " : ldap login=failure : id=1001 : role(s)=" + (rolesByUser == null ? "[]" : rolesByUser.toString()));

            if (debug)
            {System.out.println("\t\t[SurveyorLdapLoginModule] authentication failed");}
            throw le;
        }
    }


    // The 2nd phase of the authentication message
    public boolean commit() throws LoginException
    {
        // Commit does nothing when this module's own login failed; returning false tells
        // LoginContext to ignore this module.
        if (!succeeded)
        {
            return false;
        }

        // success, add additional Principals to the Subject
        if (subject.isReadOnly() )
        {
            cleanState();
            throw new LoginException("Subject is read-only");
        }

        Set<Principal> principals = subject.getPrincipals();

        if (!principals.contains(userPrincipal))
        {principals.add(userPrincipal);}

        if ( (authzPrincipal != null) && !principals.contains(authzPrincipal))
        {principals.add(authzPrincipal);}

        if ( (ldapPrincipal != null) && (ldapPrincipal.toString().length() > 0) )
        {
            Set<String> roleSet = getUserRoles(authzIdentity, ldapPrincipal);
            // A user whose only role is "surveyor" is treated as having no roles and is rejected
            // at commit.
            if (roleSet == null || roleSet.size() <= 0 || (roleSet.size() == 1 && roleSet.contains("surveyor")))
            {
                cleanState();
                logger.warning("User-Action=" + authzIdentity + ": login: Not a defined Surveyor user. No roles.");
                ldapLoginErrors.saveLoginErrorMessage("Not a defined Surveyor user");

                throw new LoginException("Not a defined Surveyor user");
            }
            else
            {
                // Each role becomes its own principal on the Subject. Roles already present are
                // skipped, so repeated commits add no duplicates.
                for (String s : roleSet)
                {
                    SurveyorRoles    rolePrincipal = new SurveyorRoles(s);

                    if (!subject.getPrincipals().contains(rolePrincipal))
                    {
                        principals.add(rolePrincipal);
                    }
                }
                this.userPrincipal.setRoles(roleSet);
                AuditLogger.logSecurityEvent(
                    authzIdentity != null ? authzIdentity : username,
                    AuditLogger.AuditAction.ROLE_ASSIGNED,
                    getClientIP(),
                    getSessionId(),
                    AuditLogger.AuditComponent.AUTHENTICATION_LDAP,
                    "LDAP user roles assigned successfully: " + (authzIdentity != null ? authzIdentity : username)
                );
            }
            this.userPrincipal.setMemberOfAttr(this.memberOfAttr);
        }

        // Mark this login as an LDAP login in the HTTP session
        if (userPrincipal != null) {
            try {
                // Get the request from sharedState (if available)
                Object requestObj = sharedState.get("javax.servlet.http.HttpServletRequest");
                if (requestObj == null) {
                    requestObj = sharedState.get("javax.security.auth.login.LoginContext.request");
                }

                // Without a servlet request in sharedState, no session marking happens, and login
                // still succeeds.
                if (requestObj instanceof HttpServletRequest) {
                    HttpServletRequest request = (HttpServletRequest) requestObj;
                    HttpSession session = request.getSession();
                    if (session != null) {
                        // Clear ALL residual OAuth attributes before marking as LDAP
                        try {
                            // The OAuth clearing method is looked up by name at runtime. If the
                            // class or method cannot be found or called, the fallback below
                            // removes every "oauth."-prefixed attribute and the auth type itself.
                            Class<?> filterClass = Class.forName("com.sl.surveyor.filters.OAuthAutoLoginFilter");
                            Method clearMethod = filterClass.getMethod("clearOAuthSessionAttributes", HttpSession.class);
                            clearMethod.invoke(null, session);
                        } catch (Exception e) {
                            // Fallback: clear individually if reflection fails
                            Enumeration<String> names = session.getAttributeNames();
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

                        // Set authentication type
                        session.setAttribute("surveyor.auth.type", "ldap");

                        // Store pending login information for both auth type calc and audit logging
                        session.setAttribute("surveyor.audit.pendingLogin.user", userPrincipal.getName());
                        session.setAttribute("surveyor.audit.pendingLogin.component", AuditLogger.AuditComponent.AUTHENTICATION_LDAP.getDisplayName());
                        session.setAttribute("surveyor.audit.pendingLogin.server", getLdapServerAddress());
                    }
                }
            } catch (Exception e) {
                // Don't fail authentication
            }
        }
        // Commit ends with the connection closed, the password blanked and the username nulled.
        // Later calls see username as null.
        cleanState();
        commitSucceeded = true;
        return true;
    }


    public boolean abort() throws LoginException
    {
        if (debug)
        {System.out.println("\t\t[SurveyorLdapLoginModule] aborted authentication");}

        // False means this module's login had failed, so there is nothing to undo.
        if (!succeeded)
        {
            return false;
        }

        // A failed commit already ran cleanState, so only the flags and principals are reset here.
        // A committed login is undone through logout.
        if (succeeded && (commitSucceeded == false) )
        {
            // login succeeded but overall authentication failed
            // audit log for login authentication failure due to commit failure
            AuditLogger.logSecurityEvent(
                username != null ? username : "unknown",
                AuditLogger.AuditAction.SYSTEM_ERROR,
                getClientIP(),
                getSessionId(),
                AuditLogger.AuditComponent.AUTHENTICATION_LDAP,
                "LDAP authentication aborted - commit failed for user: " + (username != null ? username : "unknown")
            );

            succeeded = false;
            cleanState();
            ldapPrincipal = null;
            userPrincipal = null;
            authzPrincipal = null;
        }
        else
        {
            AuditLogger.logSecurityEvent(
                username != null ? username : "unknown",
                AuditLogger.AuditAction.SYSTEM_ERROR,
                getClientIP(),
                getSessionId(),
                AuditLogger.AuditComponent.AUTHENTICATION_LDAP,
                "LDAP authentication aborted - other module commit failed for user: " + (username != null ? username : "unknown")
            );

            logout();
        }

        return true;
    }

    public boolean logout() throws LoginException
    {
        if (subject.isReadOnly() )
        {
            cleanState();
            throw new LoginException("Subject is read-only");
        }

        Set<Principal> principals = subject.getPrincipals();

        // Removing an absent principal leaves the set unchanged; a null one is not passed, as the
        // Subject refuses it. The role principals that commit added go with the user principal.
        if (ldapPrincipal != null)
        {principals.remove(ldapPrincipal);}
        if (userPrincipal != null)
        {
            principals.remove(userPrincipal);
            Set<String> roleSet = userPrincipal.getRoles();
            if (roleSet != null)
            {principals.removeIf(p -> p instanceof SurveyorRoles && roleSet.contains(p.getName()));}
        }

        if (authzIdentity != null)
        {principals.remove(authzPrincipal);}

        cleanState();

        succeeded = false;
        commitSucceeded = false;
        ldapPrincipal = null;
        userPrincipal = null;
        authzPrincipal = null;

        if (debug)
        {System.out.println("\t\t[SurveyorLdapLoginModule] logged out Subject");}

        return true;
    }


    private void attemptAuthentication(boolean getPasswdFromSharedState)
            throws LoginException
    {
        // first get the username and password
        getUsernamePassword(getPasswdFromSharedState);



        String                   dn = "";
        String                   id = "";
        // now attempt the LDAP connection

        if (password == null || password.length == 0)
        {
            // The user did not enter a password!
            this.logger.warning("User-Action=" + username + ": login: No Password supplied");
            // An empty password is refused before any bind. An LDAP simple bind with a DN and an
            // empty password is an unauthenticated bind, and it can succeed without proving the
            // user's identity.
            ldapLoginErrors.saveLoginErrorMessage("No Password supplied");
            throw new FailedLoginException("No Password supplied");
        }

        // The credentials are shared only when neither key is already present, so values stored by
        // another module are never overwritten.
        if (storePass && !sharedState.containsKey(USERNAME_KEY) && !sharedState.containsKey(PASSWORD_KEY))
        {
            sharedState.put(USERNAME_KEY, username);
            sharedState.put(PASSWORD_KEY, password);
        }

	    // if authFirst: search using authentication credentials then bind as the user
	    // else if authOnly: bind using authentication credentials
	    // if useBindFirst: bind using bind credentials then search and bind as the user
	    // else: bind using authentication credentials then search

	    if ( authFirst || authOnly)
	    {
	        id = replaceUsernameToken(identityMatcher, authcIdentity);
	        if (useBindFirst)
	        {
	            try {
	                // The service account credentials go into the shared environment table. Every
	                // context created from that table later starts with them.
	                ldapEnvironment.put(Context.SECURITY_PRINCIPAL, bindPrincipal);
	                ldapEnvironment.put(Context.SECURITY_CREDENTIALS, bindCredentials);

	                this.ctx = new InitialLdapContext(ldapEnvironment, null);
	            }
	            catch (javax.naming.NamingException nex) {
	                this.logger.warning("User-Action=" + username + ": login: Cannot bind to LDAP server");
	                this.logger.warning(nex.getMessage());
	                ldapLoginErrors.saveLoginErrorMessage( nex.getMessage() );
	                throw (LoginException) new FailedLoginException("Cannot bind to LDAP server").initCause( nex );
	            }

	            dn = findUserDN(ctx);
	            try {
	                // addToEnvironment followed by reconnect re-authenticates the same connection
	                // as the found user with the entered password. A failure here means the
	                // password or account was refused.
	                ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, dn);
	                ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, password);

	                // The principal is created before the rebind, so the role check in the catch
	                // below has a principal to work with.
	                ldapPrincipal = this.authFactory.getUserPrincipal(dn);
	                ctx.reconnect(null);
	            }
	            catch (javax.naming.NamingException nex) {
	                // When the user has no Surveyor roles, the failure is reported as an undefined
	                // user rather than a bad password. A null, empty or "surveyor"-only role set
	                // counts as no roles.
	                Set<String> roleSet = getUserRoles(authzIdentity, ldapPrincipal);
	                if (roleSet == null || roleSet.size() <= 0 || (roleSet.size() == 1 && roleSet.contains("surveyor")))
	                {
	                    cleanState();
	                    this.logger.warning("User-Action=" + authzIdentity + ": login: Not a defined Surveyor user. No roles.");
	                    ldapLoginErrors.saveLoginErrorMessage("Not a defined Surveyor user");
	                    throw new javax.security.auth.login.LoginException("Not a defined Surveyor user");
	                }
	                else
	                {
	                    this.logger.warning("User-Action=" + username + ": login: " + nex.getClass().getSimpleName());
	                    this.logger.warning("    Error msg: " + nex.getMessage());
	                    ldapLoginErrors.saveLoginErrorMessage( nex.getMessage() );
	                    throw (LoginException) new FailedLoginException("Invalid Password").initCause( nex );
	                }
	            }
	            catch (Exception e) {
	                this.logger.warning( "User-Action=" + username + ": login: Other Exception" );
	                this.logger.warning( e.getMessage() );
	                ldapLoginErrors.saveLoginErrorMessage( e.getMessage() );
	                throw (LoginException) new FailedLoginException("Cannot bind to LDAP server- Other").initCause(e);
	            }
	        }
	        else {
	            try {
	                // Here the bind uses the identity built from the pattern and the user's
	                // password, so this one bind is the authentication.
	                ldapEnvironment.put(Context.SECURITY_PRINCIPAL, id);
	                ldapEnvironment.put(Context.SECURITY_CREDENTIALS, password);

	                this.ctx = new InitialLdapContext(ldapEnvironment, null);
	            }
	            catch (javax.naming.NamingException nex) {
	                this.logger.warning(nex.getMessage() );
	                ldapLoginErrors.saveLoginErrorMessage(nex.getMessage() );
	                throw (LoginException) new FailedLoginException("Cannot bind to LDAP server").initCause( nex );
	            }
	            catch (Exception e) {
	                this.logger.warning( "User-Action=" + username + ": login: Other Exception" );
	                this.logger.warning( e.getMessage() );
	                ldapLoginErrors.saveLoginErrorMessage( e.getMessage() );
	                throw (LoginException) new FailedLoginException("Other exception - No bind").initCause(e);

	            }
	            // With no filter, the pattern-built identity is taken as the DN without a
	            // directory lookup.
	            if (userFilter != null)
	            {
	                dn = findUserDN(ctx);
	            }
	            else
	            {
	                dn = id;
	                // Without a search, the name the user signed in with is the authorization identity.
	                authzIdentity = username;
	            }
	        }
	    } // End of (authFirst || authOnly)
	    else
	    {
	        try
	        {
	            // create the new InitialLdapContext
	            ctx = new InitialLdapContext(ldapEnvironment, null);
	        }
	        catch (NamingException nex)
	        {
	            logger.warning( nex.getMessage() );
	            ldapLoginErrors.saveLoginErrorMessage( nex.getMessage() );
	            throw (LoginException) new FailedLoginException("Cannot connect to LDAP server").initCause( nex );
	        } catch (Exception e) {
	            this.logger.warning( "User-Action=" + username + ": login: Other Exception" );
	            this.logger.warning( e.getMessage() );
	            throw (LoginException) new FailedLoginException("Other exception - No bind").initCause(e);

	        }

	        // This search runs on a connection opened with only the configured environment, and
	        // that environment holds no user credentials.
	        dn = findUserDN(ctx);

	        try
	        {
	            // The authentication type is forced to simple for the rebind as the found DN,
	            // whatever type the environment held before.
	            ctx.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
	            ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, dn);
	            ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, password);

	            ctx.reconnect(null);
	        }

	        catch (NamingException nex)
	        {
	            ldapLoginErrors.saveLoginErrorMessage( nex.getMessage() );
	            throw (LoginException) new FailedLoginException("Cannot bind to LDAP server").initCause( nex );
	        }
	        catch (Exception e)
	        {
	            logger.warning( "User-Action=" + username + ": login: Other exception - No bind" );
	            logger.warning( e.getMessage() );
	            throw (LoginException) new FailedLoginException("Other exception - No bind").initCause(e);

	        }
	    } // End of (!authFirst && !authOnly)

	    // Store the credentials we successfully authenticated with.
	    if (storePass && !sharedState.containsKey(USERNAME_KEY)
	            && !sharedState.containsKey(PASSWORD_KEY))
	    {
	        sharedState.put(USERNAME_KEY, username);
	        sharedState.put(PASSWORD_KEY, password);
	    }

	    // create a Surveyor user independent Principal
	    userPrincipal = new SurveyorUserPrincipal(username);

	    // authzIdentity is set when the search found the configured attribute on the user's entry,
	    // or, with no search, to the name signed in with, so this second principal can be absent.
	    if (authzIdentity != null)
	    {
	        authzPrincipal = new SurveyorUserPrincipal(authzIdentity);
	    }

	    try
	    {
	        // An InvalidNameException here means the DN could not be turned into a principal.
	        // Login fails even though the bind succeeded.
	        ldapPrincipal = this.authFactory.getUserPrincipal(dn);
	    }
	    catch (InvalidNameException e)
	    {
	        logger.warning( e.getMessage() );
	        ldapLoginErrors.saveLoginErrorMessage( e.getMessage() );
	        if (debug)
	        {System.out.println("\t\t[SurveyorLdapLoginModule] cannot create LdapPrincipal: bad DN");}

	        throw (LoginException) new FailedLoginException("Cannot create LdapPrincipal").initCause( e );
	    }
    }

    private Set<String> getUserRoles(String aIdentity, Principal ldapPrinc)
    {
        Set<String>    roleSet = null;

        // Returns null unless both the principal and the identity are non-empty. Callers treat
        // null the same as no roles.
        if( (ldapPrinc != null) && (ldapPrinc.toString().length() > 0) &&
            (aIdentity != null) && (aIdentity.length() > 0) )
        {
            roleSet = new HashSet<>();
            Roles roles = Roles.getInstance();
            Collection<String> rolesByUser = roles.getRolesByUser(Roles.UserType.LDAPUSER, aIdentity);
            if (rolesByUser != null && rolesByUser.size() > 0)
                roleSet.addAll(rolesByUser);

            // Group-based roles are consulted only when no roles are mapped to the user directly.
            // Direct roles replace group roles; they are never merged.
            if (roleSet.isEmpty() || roleSet.size() == 0)
            {
                Collection<String> rolesByGroupUser = roles.getRolesByLdapGroupUser(ldapPrinc.toString());
                roleSet.addAll(rolesByGroupUser);
                if (this.memberOfAttr != null) {
                    Collection<String> rolesByMemberOf = roles.getRolesByLdapGroup(memberOfAttr);
                    roleSet.addAll(rolesByMemberOf);
                }
            }
        }
        return roleSet;
    }


    private String findUserDN(LdapContext ctx)
            throws LoginException
    {
        String                        userDN = "";
        NamingEnumeration<SearchResult>    results;

        // only ldap case so far
        if (this.userFilter != null)
        {
            try{
                // The user name is filter-escaped before it is put into the filter, and quoted
                // again for replaceAll inside replaceUsernameToken. Example: userFilter
                // "(&(uid={USERNAME}))" with user "a*b" gives the search filter "(&(uid=a\2ab))".
                results = ctx.search("", replaceUsernameToken(filterMatcher, userFilter, escapeFilterValue(username)), constraints);
                if (results.hasMore())
                {
                    SearchResult entry = results.next();
                    // The returning-object flag set in initialize makes getObject() return a
                    // Context, whose full name in the namespace is the user's DN. Only the first
                    // match is used, even when the filter matches several entries.
                    userDN = ((Context) entry.getObject()).getNameInNamespace();
                    // Check the authorization attribute and memberOf attribute
                    if (this.authzIdentityAttr != null)
                    {
                        Attribute          attr = entry.getAttributes().get(authzIdentityAttr);
                        if (attr != null)
                        {
                            // Only a String value becomes the authorization identity. Any other
                            // value type leaves authzIdentity unchanged.
                            Object            val = attr.get();
                            if (val instanceof String)
                            {authzIdentity = (String) val;}
                        }
                    }
                    if (entry.getAttributes().get("memberOf") != null)
                    {
                        // This stores the string form of the whole memberOf attribute, not one
                        // group value. getUserRoles passes that form on to the group lookup.
                        this.memberOfAttr = entry.getAttributes().get("memberOf").toString();
                    }

                    results.close();
                }
                else
                {
                    if (debug)
                    {System.out.println("\t\t[SurveyorLdapLoginModule] user's entry not found");}

                }
            }
            catch (NamingException nex)
            {
            }
            catch (Exception ex)
            {
                logger.warning("User-Action=" + username + ": login: Other Exception");
                logger.warning( ex.getMessage() );
            }

        }
        else
        {
            if (debug)
            {System.out.println("\t\t[SurveyorLdapLoginModule] cannot search for entry" + " belonging to user: " + username);}

        }

        // An empty DN covers three cases: no entry matched, the search threw a NamingException, or
        // the search threw some other exception. All three end as one login failure.
        if (userDN.equals(""))
        {
            throw new FailedLoginException("Cannot find user's LDAP entry");
        }

                return   userDN;
    }

    /**
     * If a matcher is available, replace any occurrence of {USERNAME} by the
     * input username.
     *
     * @param matcher
     *          the matcher; may be {@code null}
     * @param string
     *          the string from the configuration
     * @return the final string to be used
     */
    private String replaceUsernameToken(final Matcher matcher, final String string)
    {
        return replaceUsernameToken(matcher, string, username);
    }

    /**
     * If a matcher is available, replace any occurrence of {USERNAME} by the
     * given value, taken literally.
     */
    private String replaceUsernameToken(final Matcher matcher, final String string, final String value)
    {
        // The replacement is passed through quoteReplacement because replaceAll treats '$' and '\'
        // in a replacement as group references and escapes. Without it, an escaped filter value
        // such as "\2a" would lose its backslash. replaceAll works on the string the matcher was
        // built from, so the string argument is only returned when there is no matcher.
        return matcher != null ? matcher.replaceAll(Matcher.quoteReplacement(value)) : string;
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP search filter.
     */
    private static String escapeFilterValue(final String value)
    {
        // A null value passes through as null, so the callers decide what an absent name means.
        if (value == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray())
        {
            switch (c)
            {
                // These are the filter escapes from RFC 4515 (backslash, asterisk, both
                // parentheses and NUL). They stop a user name from widening the search or adding
                // filter terms. Every other character is copied unchanged.
                case '\\': sb.append("\\5c"); break;
                case '*':  sb.append("\\2a"); break;
                case '(':  sb.append("\\28"); break;
                case ')':  sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }


    /**
     * Method to acquire users' credentials.
     *
     *
     * called to acquire the user's name and password
     * either from shared state or by prompting the user.
     */
    private void getUsernamePassword(boolean getPasswdFromSharedState)
            throws LoginException
    {

        if (getPasswdFromSharedState)
        {
            // use the password saved by the first module in the stack
            // map.get returns Object but we have a username string
            username = (String)sharedState.get(USERNAME_KEY);
            // The shared password is read as a char array, the same type this module stores under
            // PASSWORD_KEY.
            password = (char[])sharedState.get(PASSWORD_KEY);
            inputUsername = username;
        }
        else
        {
            // prompt the user for a username and password

            if (callbackHandler == null)
            {
                throw new LoginException("No CallbackHandler available to acquire authentication information from the user");
            }

            Callback[] callbacks = new Callback[2];
            callbacks[0] = new NameCallback("username: ");
            callbacks[1] = new PasswordCallback("password: ", false);

            try
            {
                callbackHandler.handle(callbacks);
                username = ((NameCallback)callbacks[0]).getName();
                inputUsername = username;
                char[] tmpPassword = ((PasswordCallback)callbacks[1]).getPassword();
                if (tmpPassword == null)
                {tmpPassword = new char[0];}
                // The password is copied before clearPassword blanks the callback's array. Without
                // the copy, the module would keep a reference to an array that is then wiped.
                password = new char[tmpPassword.length];
                System.arraycopy(tmpPassword, 0, password, 0, tmpPassword.length);
                ((PasswordCallback)callbacks[1]).clearPassword();
            }
            catch (IOException ioe)
            {
                throw new LoginException(ioe.toString());
            }
            catch (UnsupportedCallbackException uce)
            {
                throw new LoginException("Error: " + uce.getCallback().toString() + " not available to acquire authentication information from the user");
            }
        }

        // Login error messages are recorded against this name, and it may be null when the shared
        // state holds no user.
        ldapLoginErrors.setLoginErrorUser(username);
    }

    private String getLdapServerAddress() {
        try {
            if (userProvider != null && !userProvider.isEmpty()) {
                // Extract hostname from LDAP URL (e.g., ldap://server1.example.com:389)
                URI uri = new URI(userProvider);
                String host = uri.getHost();
                // Returns the host part of the provider URL. "ldap" is returned when there is no
                // host or the URL cannot be parsed.
                return (host != null && !host.isEmpty()) ? host : "ldap";
            }
        } catch (Exception e) {
            // If URL parsing fails, use "ldap" as fallback
        }
        return "ldap";
    }


/**
 * Get client IP address from multiple sources
 */
private String getClientIP() {
    try {
        // Method 1: Try to get from the shared state (LoginContext request)
        if (sharedState != null) {
            // The client address is taken from the first source that yields a non-blank value: the
            // request, a login system property, two thread-context keys, then a second system
            // property, then the stored field.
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

        // Method 2: Try system property (if auth filter set it)
        String loginIP = System.getProperty("surveyor.login.clientIP");
        if (loginIP != null && !loginIP.trim().isEmpty()) {
            return loginIP;
        }

        // Method 3: If no request context, try thread context
        String ip = ThreadContext.get("ipAddress");
        if (ip != null && !ip.trim().isEmpty()) {
            return ip;
        }

        ip = ThreadContext.get("clientIP");
        if (ip != null && !ip.trim().isEmpty()) {
            return ip;
        }

        // Method 4: Try system property for client IP
        String systemIP = System.getProperty("surveyor.client.ip");
        if (systemIP != null && !systemIP.trim().isEmpty()) {
            return systemIP;
        }

        // Fallback to instance variable or default
        return clientIpAddress != null ? clientIpAddress : "localhost";

    } catch (Exception e) {
        return clientIpAddress != null ? clientIpAddress : "localhost";
    }
}

    /**
     * Extract IP address from HTTP request
     */
    private String getIPFromRequest(HttpServletRequest request) {
        return AuditLogger.getClientIpAddress(request);
    }

    /**
     * Get session ID from multiple sources
     */
    private String getSessionId() {
        try {
            // Try to get from thread context first
            String session = ThreadContext.get("sessionId");
            // The session id is taken from the first non-blank source: two thread-context keys, a
            // system property, then the stored field, else "no-session".
            if (session != null && !session.trim().isEmpty()) {
                return session;
            }

            session = ThreadContext.get("session");
            if (session != null && !session.trim().isEmpty()) {
                return session;
            }

            // Try to get from system properties
            String systemSessionId = System.getProperty("surveyor.session.id");
            if (systemSessionId != null && !systemSessionId.trim().isEmpty()) {
                return systemSessionId;
            }

            // Fallback to the stored session ID or default
            return sessionId != null ? sessionId : "no-session";
        } catch (Exception e) {
            return sessionId != null ? sessionId : "no-session";
        }
    }

    private void cleanState()
    {
        // No need to retain the entered username and password.
        inputUsername = username;
        // The name is copied before being nulled, so failure logging after cleanup can still name
        // the user.
        username = null;
        if (password != null)
        {
            // The password array is overwritten before the reference is dropped, so the characters
            // do not stay in memory.
            Arrays.fill(password, ' ');
            password = null;
        }

        try {
            // Close failures are ignored, so cleanup always finishes and the context reference is
            // always dropped.
            if (ctx != null)
            {ctx.close();}

        }
        catch (NamingException nex){
            ;
        }
        catch (Exception ex) {
            logger.warning("User-Action=" + username + ": login: Other Exception");
            logger.warning( ex.getMessage() );
            ;
        }

        ctx = null;

        if (clearPass)
        //Clear any password shared w/other modules
        {
            // With clearPass, the shared credentials are removed for every module in the stack,
            // including values this module did not store.
            sharedState.remove(USERNAME_KEY);
            sharedState.remove(PASSWORD_KEY);
        }

    }

}
