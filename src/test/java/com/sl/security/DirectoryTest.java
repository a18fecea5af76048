/*
 * Runs LDAPConfig, LDAPLoginErrors, LDAPInfo, Roles and Users against an in-memory UnboundID
 * directory that setUp starts and configures. Settings live in ldap.properties and key.inf under
 * the test WEB-INF. All tests share the directory, the audit capture and these files. A test that
 * rewrites the properties or switches the listener therefore restores them before it ends, so the
 * other tests see the setup state in any order.
 */
package com.sl.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/** Jobs 14, 15, 16, 12 and the directory side of 6: LDAP settings, queries and login errors. */
class DirectoryTest {

	private static final String BASE = "dc=example,dc=com";
	private static final String ANALYSTS = "cn=analysts,ou=groups," + BASE;
	private static final String CAROL = "uid=carol,ou=people," + BASE;

	private static File webInf;
	private static InMemoryDirectoryServer directory;
	private static StringWriter audit;

	@BeforeAll
	static void setUp() throws Exception {
		webInf = TestHome.webInf(TestHome.create());
		audit = TestHome.captureAudit();
		Users.getInstance();
		directory = TestHome.startDirectory();
		TestHome.configureLdap(directory);
	}

	@AfterAll
	static void tearDown() {
		// The argument true also closes open client connections.
		directory.shutDown(true);
	}

	/**
	 * Reads the file on disk, not the configuration object, so assertions show what was persisted.
	 */
	private static Properties saved() throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(new File(webInf, "ldap.properties"))) {
			props.load(in);
		}
		return props;
	}

	@Test
	void settingsAreSavedAuditedAndKeptEncoded() throws Exception {
		// Counting split pieces before and after means only the difference matters: a single
		// setter call must add exactly one CONFIGURATION_CHANGED record.
		int changes = audit.toString().split("action=CONFIGURATION_CHANGED", -1).length;
		LDAPConfig ldap = LDAPConfig.getInstance();
		ldap.setSSLTrustPassword("trust-pass");
		assertEquals(changes + 1, audit.toString().split("action=CONFIGURATION_CHANGED", -1).length);

		Properties props = saved();
		assertEquals("localhost", props.getProperty("host"));
		assertEquals("true", props.getProperty("enabled"));
		File key = new File(webInf, "key.inf");
		// Secrets are stored encoded and come back only through StringUtils.decode with the key
		// file. Both the bind credential and the trust password are checked that way.
		assertNotEquals("service-pass", props.getProperty("bindCredentials"));
		assertEquals("service-pass", StringUtils.decode(props.getProperty("bindCredentials"), key));
		assertEquals("trust-pass", StringUtils.decode(props.getProperty("sslTrustPassword"), key));

		LDAPConfig reread = LDAPConfig.getInstance();
		assertEquals("service-pass", reread.getBind_Credential());
		assertEquals("trust-pass", reread.getSSLTrustPassword());
		String port = "" + directory.getListenPort("ldap");
		assertEquals("ldap://localhost:" + port + "/" + BASE, reread.getUser_Provider());
		assertTrue(reread.isEnabled());
	}

	@Test
	void descriptiveLoginAddsTheDefaultMessagesOnlyWhereNoneAre() throws Exception {
		LDAPConfig ldap = LDAPConfig.getInstance();
		ldap.setDescriptiveLogin(true);
		Map<String, String> errors = LDAPConfig.getInstance().getLoginErrors();
		// The defaults hold 25 mappings. Entries whose message is empty are kept with an empty
		// string rather than left out.
		assertEquals(25, errors.size());
		assertEquals("Invalid Password", errors.get("LDAP 49, AD 52e"));
		assertEquals("", errors.get("No Password supplied"));

		// messages set by hand are kept
		Properties props = saved();
		// Removes every login.error key and writes one entry in the name=... message=... form. The
		// message part may itself contain a comma.
		props.keySet().removeIf(k -> k.toString().startsWith("login.error."));
		props.setProperty("login.error.0", "name=LDAP 51 message=Busy, try later");
		try (FileOutputStream out = new FileOutputStream(new File(webInf, "ldap.properties"))) {
			props.store(out, null);
		}
		assertTrue(LDAPConfig.getInstance().isDescriptiveLogin());
		// Once any entry exists, the defaults are not merged in, so the map holds only the
		// hand-set message.
		assertEquals(Map.of("LDAP 51", "Busy, try later"), LDAPConfig.getInstance().getLoginErrors());
		// Puts the default messages back so later tests in the class see the full mapping.
		LDAPConfig restored = LDAPConfig.getInstance();
		restored.setDefaultLoginErrors();
		restored.setDescriptiveLogin(true);
	}

	@Test
	void loginErrorsAreMappedToTheConfiguredMessages() throws Exception {
		LDAPConfig ldap = LDAPConfig.getInstance();
		ldap.setDescriptiveLogin(true);
		LDAPLoginErrors errors = new LDAPLoginErrors(true, true, LDAPConfig.getInstance());
		// One template with %s for the data code: the same error code 49 maps to different
		// messages by data code, and an unlisted code falls back to "Invalid credentials".
		String ad = "[LDAP: error code 49 - 80090308: LdapErr: DSID-0C09042F, comment: AcceptSecurityContext error, data %s, v2580]";
		Object[][] cases = {
			{ String.format(ad, "52e"), "Invalid Password" },
			{ String.format(ad, "775"), "Account locked" },
			{ String.format(ad, "999"), "Invalid credentials" },
			{ "[LDAP: error code 51 - LDAP_BUSY]", "LDAP server busy" },
			{ "[LDAP: error code 49 - password expired!]", "Password expired" },
			{ "Cannot reach the server", "Cannot reach the server" },
		};
		// Every case saves under the same user, so each check also shows that the newest message
		// replaces the previous one.
		for (Object[] c : cases) {
			errors.setLoginErrorUser("erin");
			errors.saveLoginErrorMessage((String) c[0]);
			assertEquals(c[1], LDAPLoginErrors.getUserLoginError("erin"), (String) c[0]);
		}
		assertTrue(errors.userAlreadyHasLoginErrorMessage());
		errors.removeUserLoginErrorMessageFile();
		// With the user's file removed, the generic message is returned. An empty user name gives
		// the no-username message instead.
		assertEquals("Invalid Username/Password", LDAPLoginErrors.getUserLoginError("erin"));
		assertEquals("No Username supplied", LDAPLoginErrors.getUserLoginError(""));

		// each sign-in keeps its own user's file
		LDAPLoginErrors first = new LDAPLoginErrors(true, true, ldap);
		first.setLoginErrorUser("fay");
		new LDAPLoginErrors(true, true, ldap).setLoginErrorUser("gus");
		first.saveLoginErrorMessage("Invalid Password");
		assertEquals("Invalid Password", LDAPLoginErrors.getUserLoginError("fay"));

		// With the second flag false, saving writes no file under logs/loginerrors in the working
		// directory.
		LDAPLoginErrors quiet = new LDAPLoginErrors(true, false, ldap);
		quiet.setLoginErrorUser("erin");
		quiet.saveLoginErrorMessage("Invalid Password");
		assertFalse(new File(System.getProperty("user.dir"), "logs/loginerrors/erin.log").exists());
	}

	@Test
	void connectionTestWithLdapAndLdaps() throws Exception {
		LDAPConfig ldap = LDAPConfig.getInstance();
		String service = "cn=service," + BASE;
		String plain = "ldap://localhost:" + directory.getListenPort("ldap") + "/" + BASE;
		String secure = "ldaps://localhost:" + directory.getListenPort("ldaps") + "/" + BASE;
		String untrusted = "ldaps://localhost:" + directory.getListenPort("ldaps-untrusted") + "/" + BASE;
		// Both the plain and the secure listener accept the service bind. A wrong password fails
		// with a "Cannot connect to Ldap server" message, and the untrusted listener fails
		// whatever the final flag is.
		ldap.getTestLDAPInfo(plain, service, "service-pass", "uid", "false", false);
		ldap.getTestLDAPInfo(secure, service, "service-pass", "uid", "true", true);
		Exception refused = assertThrows(Exception.class, () -> ldap.getTestLDAPInfo(plain, service, "wrong", "uid", "false", false));
		assertTrue(refused.getMessage().startsWith("Cannot connect to Ldap server"));
		assertThrows(Exception.class, () -> ldap.getTestLDAPInfo(untrusted, service, "service-pass", "uid", "true", false));
		assertThrows(Exception.class, () -> ldap.getTestLDAPInfo(untrusted, service, "service-pass", "uid", "true", true));
	}

	@Test
	void directoryQueries() throws Exception {
		LDAPInfo info = LDAPConfig.getInstance().getLDAPInfo();
		// The directory built by TestHome holds three people, so any other name shows the search
		// base or filter is off.
		assertEquals(Set.of("bob", "carol", "dave"), new HashSet<String>(info.getAllUsers()));
		assertTrue(info.findUser("bob"));
		assertThrows(Exception.class, () -> info.findUser("zed"));
		assertEquals(CAROL, info.getUserFullname("carol"));
		// The filter string is passed to the directory as it is. The two-argument form takes a
		// name pattern plus comma-separated attribute=value conditions.
		assertEquals(List.of("carol"), info.findUsers("(uid=c*)"));
		assertEquals(List.of("dave"), info.findUsers("*", "objectClass=inetOrgPerson,sn=Driver"));
		// Returns the names of the organisational units under the base, not group DNs.
		assertEquals(Set.of("people", "groups"), new HashSet<String>(info.getAllgroups()));
		assertEquals(List.of(ANALYSTS), info.findGroups("(objectClass=groupOfNames)"));
		assertEquals(List.of("groups"), info.findGroups("gr*", "objectClass=organizationalUnit"));

		Roles.getInstance().createRole("reports");
		Roles.getInstance().addToRole(Roles.UserType.LDAPGROUP, ANALYSTS, "reports");
		// Membership is checked by group DN and user DN. The non-member listed under people must
		// be refused.
		assertTrue(info.isUserInGroup(ANALYSTS, CAROL));
		assertFalse(info.isUserInGroup(ANALYSTS, "uid=bob,ou=people," + BASE));
	}

	@Test
	void rolesAndOptionsThroughGroupMembership() throws Exception {
		Roles roles = Roles.getInstance();
		roles.createRole("viewers");
		roles.addToRole(Roles.UserType.LDAPGROUP, ANALYSTS, "viewers");
		// Options are given to the group DN. A member's options then hold only report-navigator,
		// so end-user-desktop set on the group does not reach the member.
		Users.getInstance().updateOptions(ANALYSTS, Map.of("end-user-desktop", "true", "report-navigator", "true"));

		assertEquals(Set.of(ANALYSTS), roles.getGroupsByLdapUser("carol"));
		assertTrue(roles.getGroupsByLdapUser("bob").isEmpty());
		assertTrue(roles.getRolesByLdapGroupUser(CAROL).contains("viewers"));
		assertEquals(Map.of("report-navigator", "true"), Users.getInstance().getUserOptions("carol", null));
	}

	@Test
	void queriesGoOverLdapsWithoutTrustFile() throws Exception {
		// Switched in try/finally, so the plain listener is back even when an assertion fails.
		TestHome.useListener(directory, "ldaps");
		try {
			LDAPConfig ldap = LDAPConfig.getInstance();
			assertTrue(ldap.getUser_Provider().startsWith("ldaps://"));
			assertEquals(3, ldap.getLDAPInfo().getAllUsers().size());
		} finally {
			TestHome.useListener(directory, "ldap");
		}
	}
}
