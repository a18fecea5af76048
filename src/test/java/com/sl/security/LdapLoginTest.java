package com.sl.security;

import static com.sl.security.LocalLoginTest.names;
import static com.sl.security.LocalLoginTest.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/** Job 2 (and job 1 beside it): sign-in through the shipped jaas.config with LDAP enabled. */
class LdapLoginTest {

	private static InMemoryDirectoryServer directory;

	@BeforeAll
	static void setUp() throws Exception {
		TestHome.create();
		directory = TestHome.startDirectory();
		Users.getInstance().createUser("alice", "Secret-1");
		TestHome.configureLdap(directory);
		LDAPConfig.getInstance().setDescriptiveLogin(true);
		Roles roles = Roles.getInstance();
		roles.createRole("analyst");
		roles.createRole("reports");
		roles.addToRole(Roles.UserType.LOCALUSER, "alice", "analyst");
		roles.addToRole(Roles.UserType.LDAPUSER, "bob", "analyst");
		roles.addToRole(Roles.UserType.LDAPGROUP, "cn=analysts,ou=groups,dc=example,dc=com", "reports");
	}

	@AfterAll
	static void tearDown() {
		directory.shutDown(true);
	}

	@Test
	void ldapUserTakesRolesFromLdapUserEntry() throws Exception {
		Subject subject = signIn("bob", "bob-pass");
		assertEquals(Set.of("bob"), names(subject, SurveyorUserPrincipal.class));
		assertEquals(Set.of("analyst"), names(subject, SurveyorRoles.class));
	}

	@Test
	void groupMemberTakesRolesFromLdapGroup() throws Exception {
		assertEquals(Set.of("reports"), names(signIn("carol", "carol-pass"), SurveyorRoles.class));
	}

	@Test
	void refusedUsersGetTheMappedMessage() {
		assertThrows(LoginException.class, () -> signIn("bob", "wrong"));
		assertEquals("Invalid credentials", LDAPLoginErrors.getUserLoginError("bob"));

		assertThrows(LoginException.class, () -> signIn("dave", "dave-pass"));
		assertEquals("Not a defined Surveyor user", LDAPLoginErrors.getUserLoginError("dave"));
	}

	@Test
	void localUsersStillSignInBesideLdap() throws Exception {
		assertEquals(Set.of("analyst", "__local__"), names(signIn("alice", "Secret-1"), SurveyorRoles.class));
		assertThrows(LoginException.class, () -> signIn("alice", "wrong"));
		assertEquals("Invalid Password", LDAPLoginErrors.getUserLoginError("alice"));
	}

	@Test
	void ldapsWithoutTrustFileGoesThroughNaiveSocketManager() throws Exception {
		TestHome.useLdaps(directory, true);
		try {
			assertEquals(Set.of("analyst"), names(signIn("bob", "bob-pass"), SurveyorRoles.class));
		} finally {
			TestHome.useLdaps(directory, false);
		}
	}
}
