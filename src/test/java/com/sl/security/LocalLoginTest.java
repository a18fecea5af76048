/*
 * Signs local users in through a LoginContext for the "Surveyor" entry of jaas.config, which is
 * loaded from the test classpath. A callback handler supplies the name and password. signIn, login
 * and names are package-level helpers that LdapLoginTest reuses. setUp gives one user two roles,
 * one user none and one only Roles.SURVEYOR, so both kinds of refusal can be checked.
 */
package com.sl.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.security.Principal;
import java.security.URIParameter;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 1: local sign-in through the shipped jaas.config, as Tomcat's JAASRealm runs it. */
class LocalLoginTest {

	private static StringWriter audit;

	@BeforeAll
	static void setUp() throws Exception {
		TestHome.create();
		audit = TestHome.captureAudit();
		Users users = Users.getInstance();
		Roles roles = Roles.getInstance();
		roles.createRole("analyst");
		roles.createRole("reports");
		users.createUser("alice", "Secret-1");
		roles.addToRoles(Roles.UserType.LOCALUSER, "alice", new TreeSet<String>(Set.of("analyst", "reports")));
		users.createUser("norole", "Secret-2");
		users.createUser("plain", "Secret-3");
		roles.addToRole(Roles.UserType.LOCALUSER, "plain", Roles.SURVEYOR);
	}

	static Subject signIn(String user, String password) throws Exception {
		return login(user, password, Configuration.getInstance("JavaLoginConfig",
				new URIParameter(LocalLoginTest.class.getResource("/jaas.config").toURI()))).getSubject();
	}

	static LoginContext login(String user, String password, Configuration jaas) throws Exception {
		// Assumes the module asks for the name first and the password second. Any other order
		// would cause a ClassCastException here.
		CallbackHandler handler = callbacks -> {
			((NameCallback) callbacks[0]).setName(user);
			((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
		};
		// A fresh Subject for every login keeps principals from earlier sign-ins out of the
		// assertions.
		LoginContext context = new LoginContext("Surveyor", new Subject(), handler, jaas);
		context.login();
		return context;
	}

	/**
	 * A TreeSet sorts and collapses duplicate names, so results compare directly with Set.of.
	 */
	static Set<String> names(Subject subject, Class<? extends Principal> type) {
		Set<String> names = new TreeSet<String>();
		for (Principal p : subject.getPrincipals(type)) {
			names.add(p.getName());
		}
		return names;
	}

	@Test
	void rightPasswordGivesUserAndRolePrincipals() throws Exception {
		// The name is typed with a different case and still signs in. The user principal keeps the
		// case that was typed.
		Subject subject = signIn("Alice", "Secret-1");
		assertEquals(Set.of("Alice"), names(subject, SurveyorUserPrincipal.class));
		assertEquals(Set.of("analyst", "reports", "__local__"), names(subject, SurveyorRoles.class));
	}

	@Test
	void badCredentialsAreRefusedAndAudited() {
		assertThrows(FailedLoginException.class, () -> signIn("alice", "wrong"));
		// Audit records are searched by text, so the user and action fields must stay adjacent in
		// that order.
		assertTrue(audit.toString().contains("user=alice | action=LOGIN_FAILURE"), audit.toString());
		assertTrue(audit.toString().contains("invalid password for user: alice"));

		assertThrows(FailedLoginException.class, () -> signIn("mallory", "Secret-1"));
		assertTrue(audit.toString().contains("user not found: mallory"));

		// Empty values are refused with their own messages, distinct from the not-found and
		// wrong-password cases.
		assertEquals("No Password supplied", assertThrows(FailedLoginException.class, () -> signIn("alice", "")).getMessage());
		assertEquals("No Username supplied", assertThrows(FailedLoginException.class, () -> signIn("", "x")).getMessage());
	}

	@Test
	void tryFirstPassAsksTheUserWhenNothingIsShared() throws Exception {
		// Only the local module, REQUIRED, with tryFirstPass on. No earlier module has shared a
		// password, so the module must fall back to asking the callback handler.
		Configuration jaas = new Configuration() {
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry(SurveyorLocalLoginModule.class.getName(),
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("tryFirstPass", "true")) };
			}
		};
		Subject subject = login("alice", "Secret-1", jaas).getSubject();
		assertEquals(Set.of("analyst", "reports", "__local__"), names(subject, SurveyorRoles.class));
	}

	@Test
	void userWithoutSurveyorRoleIsRefused() {
		// Having no role and having only Roles.SURVEYOR are refused with the same message.
		assertEquals("Not a defined Surveyor user", assertThrows(LoginException.class, () -> signIn("norole", "Secret-2")).getMessage());
		assertEquals("Not a defined Surveyor user", assertThrows(LoginException.class, () -> signIn("plain", "Secret-3")).getMessage());
	}
}
