/*
 * Signs in through jaas.config from the test classpath with the helpers from LocalLoginTest,
 * against the in-memory directory with LDAP enabled and descriptive messages on. setUp gives roles
 * to a local user, to an LDAP user by name and to an LDAP group by DN. The tests check which
 * SurveyorRoles principals the Subject gets, and which message LDAPLoginErrors records for each
 * refusal.
 */
package com.sl.security;

import static com.sl.security.LocalLoginTest.login;
import static com.sl.security.LocalLoginTest.names;
import static com.sl.security.LocalLoginTest.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.URIParameter;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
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
	void ldapUserTakesRolesFromLdapUserEntryUntilLogout() throws Exception {
		// Uses login rather than signIn so the LoginContext is kept and logout can be checked on
		// the same Subject.
		LoginContext context = login("bob", "bob-pass", Configuration.getInstance("JavaLoginConfig",
				new URIParameter(LdapLoginTest.class.getResource("/jaas.config").toURI())));
		Subject subject = context.getSubject();
		assertEquals(Set.of("bob"), names(subject, SurveyorUserPrincipal.class));
		assertEquals(Set.of("analyst"), names(subject, SurveyorRoles.class));
		// After logout the same Subject must hold no role principals.
		context.logout();
		assertEquals(Set.of(), names(subject, SurveyorRoles.class));
	}

	@Test
	void bindOnlyWithoutUserFilterTakesRolesByTheSignInName() throws Exception {
		// Original bytes are kept and written back in the finally block, so the next tests read
		// the full settings even if this one fails.
		File file = new File(System.getProperty("user.dir"), "webapps/surveyor/WEB-INF/ldap.properties");
		byte[] saved = Files.readAllBytes(file.toPath());
		Properties props = new Properties();
		props.load(new ByteArrayInputStream(saved));
		// With no user filter and no service bind, the user must bind directly. The sign-in name
		// here is a full DN, and the role is given to that DN.
		props.remove("userFilter");
		props.remove("bindPrincipal");
		props.remove("bindCredentials");
		try (FileOutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		}
		try {
			String dn = "uid=dave,ou=people,dc=example,dc=com";
			Roles.getInstance().addToRole(Roles.UserType.LDAPUSER, dn, "analyst");
			assertEquals(Set.of("analyst"), names(signIn(dn, "dave-pass"), SurveyorRoles.class));
		} finally {
			Files.write(file.toPath(), saved);
		}
	}

	@Test
	void groupMemberTakesRolesFromLdapGroup() throws Exception {
		// This user has no role of its own, so the role can only come from the group.
		assertEquals(Set.of("reports"), names(signIn("carol", "carol-pass"), SurveyorRoles.class));
	}

	@Test
	void refusedUsersGetTheMappedMessage() {
		// Each refusal stores a message under the name that was typed, which getUserLoginError
		// then returns.
		assertThrows(LoginException.class, () -> signIn("bob", "wrong"));
		assertEquals("Invalid credentials", LDAPLoginErrors.getUserLoginError("bob"));

		// The right password is not enough: a directory user with no role is refused as not a
		// defined user.
		assertThrows(LoginException.class, () -> signIn("dave", "dave-pass"));
		assertEquals("Not a defined Surveyor user", LDAPLoginErrors.getUserLoginError("dave"));
	}

	@Test
	void localUsersStillSignInBesideLdap() throws Exception {
		// A local sign-in adds the __local__ role beside the assigned one, even with LDAP enabled.
		assertEquals(Set.of("analyst", "__local__"), names(signIn("alice", "Secret-1"), SurveyorRoles.class));
		assertThrows(LoginException.class, () -> signIn("alice", "wrong"));
		// A wrong local password also records a message through LDAPLoginErrors, as it does for
		// LDAP users.
		assertEquals("Invalid Password", LDAPLoginErrors.getUserLoginError("alice"));
	}

	@Test
	void ldapsWithoutTrustFileChecksTheServerAgainstTheTrustStore() throws Exception {
		// The ldaps listener must be accepted against the default trust store and the untrusted
		// one refused. The finally block restores plain ldap for the other tests.
		TestHome.useListener(directory, "ldaps");
		try {
			assertEquals(Set.of("analyst"), names(signIn("bob", "bob-pass"), SurveyorRoles.class));
			TestHome.useListener(directory, "ldaps-untrusted");
			assertThrows(LoginException.class, () -> signIn("bob", "bob-pass"));
		} finally {
			TestHome.useListener(directory, "ldap");
		}
	}
}
