/*
 * Runs directory searches against an LDAP server to list, find and check users and groups. The
 * first constructor copies the configuration into a shared JNDI environment through init. Every
 * search method then opens its own context from that environment, searches from the base of the
 * provider URL, and closes the context when the search succeeds. init also builds a user filter
 * template holding a {USERNAME} token, a matcher over that template, and shared search controls;
 * the lookup methods fill the token through replaceUsernameToken. The second constructor only
 * proves that a bind and a search work with the given settings, and leaves the shared environment
 * empty.
 */
package com.sl.security;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/*
 * Get LDAP users and groups
 */

public class LDAPInfo {

	/**
	 * Keys for configuration properties; LDAP_SERVER_URL and USER_PROVIDER hold the same key text.
	 */
	static final String LDAP_SERVER_URL = "userProvider";

	static final String USER_PROVIDER = "userProvider";

	static final String PORT = "port";

	static final String AUTH_IDENTITY = "authIdentity";

	static final String AUTHZ_IDENTITY = "authzIdentity";
	static final String USER_FILTER = "userFilter";
	static final String BIND_PRINCIPAL = "bindPrincipal";
	static final String BIND_CREDENTIAL = "bindCredentials";
	static final String BIND_AUTH_TYPE = "bindAuthenticationType";
	static final String USE_SSL = "useSSL";
	static final String STORE_PASS = "storePass";
	static final String DEBUG = "debug";

	/**
	 * Replaced by the constructor argument; init only checks that it is non-empty, and every
	 * actual setting is read from lc instead.
	 */
	Properties ldapProps = new Properties();
	File ldapFile = null;

	/**
	 * Context opened by the first constructor; each search method declares a local context of its
	 * own and does not use this one.
	 */
	private LdapContext ctx;

	/**
	 * Set by init once ldapProps is non-empty; the first constructor opens ctx only when it is
	 * true and throws otherwise.
	 */
	private boolean isLdapConfigured = false;

	private String userProvider;
	private String bindPrincipal;
	private String bindCredentials;
	private String bindAuthenticationType;
	private String userFilter;
	private String userAttr;
	/**
	 * Attribute read as the group name in results and used in group filters; it is fixed to ou and
	 * never reassigned.
	 */
	private String groupAttr = "ou";

	private static final String USERNAME_TOKEN = "{USERNAME}";
	/**
	 * Matches the literal {USERNAME} token; the braces are escaped because they are regex
	 * metacharacters.
	 */
	private static final Pattern USERNAME_PATTERN = Pattern.compile("\\{" + "USERNAME" + "\\}");
	/**
	 * Built by init with subtree scope, returning the user and group attributes; it stays null
	 * when no user filter is configured.
	 */
	private SearchControls testConst = null;
	/**
	 * Bound to userFilter by init; replaceAll resets the matcher first, so each call rebuilds the
	 * filter from the full template rather than from the last result.
	 */
	private Matcher filterMatcher = null;

	LDAPConfig lc;
    /**
     * JNDI environment shared by every search method of an instance built by the first
     * constructor; init fills it once.
     */
    Hashtable env = new Hashtable(11);
	private AuthFactory authFactory;

	/**
	 * Order matters: authFactory must be set before init, which reads its context factory name,
	 * and init must finish before a context is built from env. A NamingException while opening the
	 * context is only printed, so the object is still built with ctx null.
	 */
	LDAPInfo(Properties property, LDAPConfig config) throws Exception {
		ldapProps = property;
		lc = config;
		authFactory =  PlatformUtil.getAuthFactory ();
		init();
		if (isLdapConfigured)
			try {
				ctx = new InitialLdapContext(env, null);
			} catch (NamingException e) {
				e.printStackTrace();
			}
		else
			throw new Exception("LDAP is not configured");
	}

	/**
	 * Checks that a connection and a search can be made with the given settings.
	 */
	LDAPInfo(String userProv, String userName, String password, String filter, String ssl, boolean useNaiveManager) throws Exception {    
		try {
		    // A fresh local table with simple bind is used, so the shared env and ctx fields are
		    // never touched here.
		    Hashtable testenv = new Hashtable(11);
            authFactory =  PlatformUtil.getAuthFactory ();
		    testenv.put (Context.INITIAL_CONTEXT_FACTORY, authFactory.getContextFactoryName ());
			
			testenv.put(Context.PROVIDER_URL, userProv);
			testenv.put(Context.SECURITY_PRINCIPAL, userName);
			testenv.put(Context.SECURITY_CREDENTIALS, password);
			testenv.put(Context.SECURITY_AUTHENTICATION, "simple");

			// Only the exact text true, in any case, turns on SSL; useNaiveManager then sets
			// NaiveSocketManager as the socket factory.
			if ("true".equalsIgnoreCase(ssl)) {
				testenv.put(Context.SECURITY_PROTOCOL, "ssl");
				if (useNaiveManager) {
		        	testenv.put("java.naming.ldap.factory.socket", NaiveSocketManager.class.getName());
		        }
			} else
				testenv.remove(Context.SECURITY_PROTOCOL);
			LdapContext ctx = new InitialLdapContext(testenv, null);

			testConst = new SearchControls();
			testConst.setSearchScope(SearchControls.SUBTREE_SCOPE);
			testConst.setReturningObjFlag(true);
			// Requests only the named attribute and matches any entry that has it, e.g. filter uid
			// gives the search uid=*. An empty result still counts as success; only a
			// NamingException from the bind or the search fails.
			String[] ra = { filter };
			testConst.setReturningAttributes(ra);
			ctx.search("", filter + "=*", testConst);
			ctx.close();

		} catch (NamingException e) {
			// Any naming failure becomes a plain Exception carrying the server message after a
			// fixed hint.
			throw new Exception("Cannot connect to Ldap server. Check your configuration.\n" + e.getMessage());
		}

	}

	/**
	 * Builds the LDAP environment from the configuration
	 * 
	 * @throws Exception
	 */
	void init() throws Exception {
		// Null or empty properties abort before env is touched, so isLdapConfigured stays false
		// and the constructor's own check never runs.
		if (ldapProps == null || ldapProps.size() <= 0)
			throw new Exception("LDAP is not configured");
		isLdapConfigured = true;
		env.put (Context.INITIAL_CONTEXT_FACTORY, authFactory.getContextFactoryName ());
		userProvider = lc.getUser_Provider();
		if (userProvider != null) {
			env.put(Context.PROVIDER_URL, userProvider);
		}
		bindPrincipal = lc.getBind_Principal();
		bindCredentials = lc.getBind_Credential();
		env.put(Context.SECURITY_PRINCIPAL, bindPrincipal);
		env.put(Context.SECURITY_CREDENTIALS, bindCredentials);
		// A configured authentication type is applied only when both principal and credentials are
		// present; otherwise it is not read.
		if (bindPrincipal != null && bindCredentials != null) {
			bindAuthenticationType = lc.getBind_Auth_Type();
			if (bindAuthenticationType != null)
				env.put(Context.SECURITY_AUTHENTICATION, bindAuthenticationType);
		}
		if ("true".equalsIgnoreCase(lc.getUse_SSL())) {
			env.put(Context.SECURITY_PROTOCOL, "ssl");
			// With SSL on and no trust file, NaiveSocketManager becomes the socket factory; with a
			// trust file set, no socket factory is put into env.
			if (lc.getSSLTrustFile () == null || lc.getSSLTrustFile ().isEmpty()) {
			env.put("java.naming.ldap.factory.socket", NaiveSocketManager.class.getName());
			}
		}
		// follow referrals
		env.put(Context.REFERRAL, "follow");

		userAttr = lc.getUser_Filter();
		if (userAttr != null) {
			// e.g. userAttr uid gives (&(uid={USERNAME})). The template is built with the token,
			// so the check always passes and the matcher is always created here.
			userFilter = "(&(" + userAttr + "=" + USERNAME_TOKEN + "))";
			if (userFilter.indexOf(USERNAME_TOKEN) != -1) {
				filterMatcher = USERNAME_PATTERN.matcher(userFilter);
			}
			testConst = new SearchControls();
			testConst.setSearchScope(SearchControls.SUBTREE_SCOPE);
			testConst.setReturningObjFlag(true);

			// include output for group
			String[] ra = { userAttr, groupAttr };
			testConst.setReturningAttributes(ra);
		}
	}

	/**
	 * Return all the users in the Ldap server
	 */
	public List<String> getAllUsers() {

		List<String> users = new ArrayList<String>();
		LdapContext ctx;
		try {
			ctx = new InitialLdapContext(env, null);
			// Filling the token with * matches every entry that has the user attribute, e.g.
			// (&(uid=*)). A NamingException, even one thrown during iteration, is printed and the
			// users collected so far are returned.
			NamingEnumeration<SearchResult> answer = ctx.search("", replaceUsernameToken(filterMatcher, userFilter, "*"),
					testConst);
			while (answer.hasMore()) {
				SearchResult sr = answer.next();
				users.add(sr.getAttributes().get(userAttr).get().toString());
			}
			ctx.close();
		} catch (NamingException e) {
			e.printStackTrace();
		}
		return users;
	}

	//check to see if specified LDAP user is in the LDAP group mapped to the role,
	//using the 'member' or 'uniqueMember' attribute of the group
	public boolean isUserInGroup(String roleLdapGroup, String user) {
		// Resolves the role to a group DN, searches for entries matching the configured group
		// search and any one component of that DN, then reads the members of the entry whose DN
		// equals it. The user must equal a member value exactly, so a full DN is expected rather
		// than a short name.
		boolean userIsInGroup = false;
		
		LdapContext ctx ;

		try {
			//gets the group DN path for this LDAP Group
			Roles roles = Roles.getInstance();
			String group = roles.getLdapGroupDnPath(roleLdapGroup);
			ctx = new InitialLdapContext(env, null);
			
		
		SearchControls constraintsOu = new SearchControls();
		constraintsOu.setSearchScope(SearchControls.SUBTREE_SCOPE);
        constraintsOu.setReturningObjFlag (true);
        
        String defaultGroupFindStr = LDAPConfig.getInstance().getGroupSearch();
        // Each comma-separated part of the DN becomes one OR term, e.g. cn=admins,ou=groups gives
        // (|(cn=admins)(ou=groups)), which is ANDed with the group search filter.
        String[] sf = group.split(",");
        String filterTerms = "";
        
        for (String s : sf) {
            filterTerms = filterTerms + "(" + s + ")";
        }

        String findStr = "(&" + defaultGroupFindStr + "(|" + filterTerms + "))";
        
        // include output for group and its members
        String[] ra = { userAttr,groupAttr, "member", "uniqueMember" }; // AD uses 'member', others may use 'uniqueMember'
        constraintsOu.setReturningAttributes(ra);
        
     NamingEnumeration<SearchResult> answer = ctx.search("", findStr, constraintsOu);
     // The OR filter can match other entries, so each result's full DN is compared with group; the
     // loop stops at the first confirmed member.
     while (answer.hasMore() && ! userIsInGroup) {
            SearchResult sr = answer.next();
                if(sr.getNameInNamespace().equals(group))
                {
                    //get a list of all users in the group;
                    //try the alternate attribute when 'member' is missing
                    Attribute userAttrib = sr.getAttributes().get("member");
                    if (userAttrib == null) {
                        // Fall back to 'uniqueMember'
                        userAttrib = sr.getAttributes().get("uniqueMember");
                        if (userAttrib == null) {
                            // A matching group that has neither member attribute is skipped and
                            // the search continues with the next result.
                            continue;
                        }
                    }
                    {
                        NamingEnumeration<?> uids = userAttrib.getAll();  // Returns "cn=XXX,[...]" strings
                        while(uids.hasMore()) {
                           // Values are cast to String and compared case-sensitively, so a DN that
                           // differs only in letter case does not match.
                           String uidMember = (String) uids.next();
                            if(uidMember.equals(user))
                           	 {
                           	 	userIsInGroup = true; 
                           	 	break;
                           	 }
                        }
                    }
                }

        }
        ctx.close();
    }
    catch (NamingException e) {
		// Failures are printed and the method returns false, the same answer as for a non-member.
		e.printStackTrace();
	}
	return userIsInGroup;
}

	public boolean findUser(String user) throws Exception {
		// The user name is escaped before it fills the token, so *, parentheses or backslash in it
		// match literally. A missing user throws, whereas a NamingException is printed and yields
		// false.
		boolean found = false;

		try {
			LdapContext ctx = new InitialLdapContext(env, null);

			NamingEnumeration<SearchResult> answer = ctx.search("",
					replaceUsernameToken(filterMatcher, userFilter, escapeFilterValue(user)), testConst);

			if (!answer.hasMore())
				throw new Exception("The Ldap user '" + user + "' does not exist.");
			else
				found = true;
			ctx.close();

		} catch (NamingException e) {
			e.printStackTrace();
		}
		return found;
	}

	/**
	 * 
	 * @param user
	 * @return the full name
	 * @throws Exception
	 */
	public String getUserFullname(String user) throws Exception {
		// Holds the full DN of the first matching entry; it stays null if nothing matches or the
		// search fails.
		String fullName = null;
		try {
			LdapContext ctx = new InitialLdapContext(env, null);

			NamingEnumeration<SearchResult> answer = ctx.search("",
					replaceUsernameToken(filterMatcher, userFilter, escapeFilterValue(user)), testConst);

			if (answer.hasMore()) {
				SearchResult sr = answer.next();
				fullName = sr.getNameInNamespace();
			}
			ctx.close();

		} catch (NamingException e) {
			e.printStackTrace();
		}
		return fullName;
	}

	/**
	 * 
	 * @param expr
	 *            search string for the users
	 */
	public Collection<String> findUsers(String expr) {
		// expr is used as the whole filter, without the user template; entries lacking the user
		// attribute are skipped, and any Exception is printed and the partial list returned.
		List<String> users = new ArrayList<String>();
		try {
			LdapContext ctx = new InitialLdapContext(env, null);

			NamingEnumeration<SearchResult> answer = ctx.search("", expr, testConst);
			while (answer.hasMoreElements()) {
				SearchResult sr = answer.next();

				if (sr.getAttributes().get(userAttr) != null) {
					users.add(sr.getAttributes().get(userAttr).get().toString());
				}
			}
			ctx.close();
		} catch (Exception e) {

			e.printStackTrace();
		}
		return users;
	}

	/**
	 * Find the users that are in the /groups listed in filter
	 * 
	 * @param expr
	 * @param filter
	 * @return A list of usernames that belong to a group named in the filter
	 */
	public Collection<String> findUsers(String expr, String filter) {

		List<String> users = new ArrayList<String>();
		LdapContext ctx;
		try {

			ctx = new InitialLdapContext(env, null);
            // expr fills the token unescaped, so wildcards in it still act as wildcards; this
            // needs a configured user filter.
            String usernameFilter = replaceUsernameToken(filterMatcher, userFilter, expr);

            String[] sf = filter.split(",");
            String filterTerms = "";
            for (String s : sf) {
                filterTerms = filterTerms + "(" + s + ")";
            }
            // Drops the template's final ) and appends each comma-separated term before closing
            // again, e.g. (&(uid=jo*)) with filter ou=a,ou=b becomes (&(uid=jo*)(ou=a)(ou=b)), so
            // a user must match every term.
            String newSearchStr = usernameFilter.substring(0, usernameFilter.length()-1) + filterTerms + ")";
            NamingEnumeration<SearchResult> answer = ctx.search("", newSearchStr, testConst);
            while (answer.hasMore()) {
                SearchResult sr = answer.next();
                users.add(sr.getAttributes().get(userAttr).get().toString());
            }
            ctx.close();

        } catch (NamingException e) {
			e.printStackTrace();
		}
		return users;
	}

	/**
	 * Match groups for the 'expr' of the 'groupAttribute'
	 * 
	 * @param expr
	 * @param filter
	 */
	public Collection<String> findGroups(String expr, String filter) {
		List<String> groups = new ArrayList<String>();

		try {

			LdapContext ctx = new InitialLdapContext(env, null);

			SearchControls constraintsOu = new SearchControls();
			constraintsOu.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			// filter = (&(a=1)(b=2)(...))
            String[] sf = filter.split(",");
            String filterTerms = "";
            for (String s : sf) {
                filterTerms = filterTerms + "(" + s + ")";
            }
            // Builds (&(ou=expr)(term)...) from the comma-separated filter, e.g. expr sales and
            // filter objectClass=x gives (&(ou=sales)(objectClass=x)); the search uses the shared
            // testConst.
            NamingEnumeration<SearchResult> answer = ctx.search("", "(&(" + groupAttr + "=" + expr + ")" + filterTerms + ")", testConst);

			while (answer.hasMore()) {
				SearchResult sr = answer.next();

				// Only entries that carry ou contribute, each adding its first ou value.
				if (sr.getAttributes().get(groupAttr) != null) {
					groups.add(sr.getAttributes().get(groupAttr).get().toString());
				}
			}
			ctx.close();
		} catch (NamingException e) {
			e.printStackTrace();
		}
		return groups;
	}

	/**
	 * return a list of groups matching the 'expr' expression
	 * 
	 * @param expr
	 */
	public Collection<String> findGroups(String expr) {

		List<String> groups = new ArrayList<String>();
		try {

			LdapContext ctx = new InitialLdapContext(env, null);
			SearchControls constraintsOu = new SearchControls();
			constraintsOu.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// expr is the whole filter, and results are returned as full DNs rather than attribute
			// values.
			NamingEnumeration<SearchResult> answer = ctx.search("", expr, constraintsOu);
			while (answer.hasMoreElements()) {
				SearchResult sr = answer.next();
				groups.add(sr.getNameInNamespace());
			}
			ctx.close();
		} catch (NamingException ne) {
			ne.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}
		return groups;

	}

	/**
	 * Return a list containing all the groups on attribute 'groupAttr'
	 */
	public List<String> getAllgroups() {
		LdapContext ctx;
		List<String> groups = new ArrayList<String>();
		try {

			ctx = new InitialLdapContext(env, null);

			SearchControls constraintsOu = new SearchControls();
			constraintsOu.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			// One-level search for any entry with ou below the provider URL base; each entry's
			// first ou value is added, and duplicates are kept.
			NamingEnumeration<SearchResult> answer = ctx.search("", groupAttr + "=*", constraintsOu);

			while (answer.hasMore()) {
				SearchResult sr = answer.next();
				groups.add(sr.getAttributes().get(groupAttr).get().toString());

			}
			ctx.close();
		} catch (NamingException e) {
			e.printStackTrace();
		}
		return groups;
	}

	/**
	 * Replaces every {USERNAME} token in the filter expression the matcher
	 * was created on.
	 * 
	 * @param username
	 *            The username to insert into the filter expression
	 * @return The populated filter expression if there is a matcher,
	 *         otherwise the original expression.
	 */
	private String replaceUsernameToken(Matcher matcher, String string,
			String username) {
		// quoteReplacement keeps $ and backslash in the name literal in the regex replacement. A
		// null matcher only occurs when no user filter is configured, and the string passed in is
		// then returned unchanged.
		return matcher != null ? matcher.replaceAll(Matcher.quoteReplacement(username)) : string;
	}

	/**
	 * Escapes the characters that have a special meaning in an LDAP search
	 * filter value.
	 */
	private static String escapeFilterValue(String value) {
		// Null passes through. Each special character becomes a backslash and two hex digits, e.g.
		// a*b becomes a\2ab; every other character is copied as is.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
