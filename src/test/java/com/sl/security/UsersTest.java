/*
 * Tests the Users singleton against a home whose users.xml is written in the older password form
 * and holds options for one user, with old1 put in an analyst role. All tests share one Users
 * store and one file, so each uses names of its own. They show that passwords are stored in GCM
 * form and read back in clear, that old entries are converted on read with one backup kept, that
 * options are replaced, renamed and dropped, and that users and LDAP groups give the options in
 * effect.
 */
package com.sl.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 5 and 6: local users and user options. */
class UsersTest {

	private static File webInf;
	/**
	 * The exact text first written, compared later with the backup file.
	 */
	private static String oldUsersXml;

	@BeforeAll
	static void setUp() throws Exception {
		webInf = TestHome.webInf(TestHome.create());
		// users.xml as an earlier version wrote it, with Blowfish-encoded passwords
		StringUtils.initEncryption(webInf);
		File key = new File(webInf, "key.inf");
		oldUsersXml = "<users>\n"
				+ "  <user name=\"sa\" password=\"" + StringUtils.encode("sa-pass", key) + "\" />\n"
				+ "  <user name=\"old1\" password=\"" + StringUtils.encode("one", key) + "\" />\n"
				+ "  <user name=\"old2\" password=\"" + StringUtils.encode("two", key) + "\" />\n"
				+ "  <options user=\"old1\" report-navigator=\"true\" end-user-desktop=\"true\" />\n"
				+ "</users>\n";
		// Written before Users.getInstance is first called in this class, so the singleton loads
		// this file.
		write("users.xml", oldUsersXml);
		Roles.getInstance().createRole("analyst");
		Roles.getInstance().addToRole(Roles.UserType.LOCALUSER, "old1", "analyst");
	}

	private static void write(String name, String text) throws Exception {
		Files.write(new File(webInf, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(webInf, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void usersAreCreatedChangedRenamedAndDeleted() throws Exception {
		Users users = Users.getInstance();
		Roles roles = Roles.getInstance();
		users.createUser("Alice", "pw-1");
		// The file keeps "Alice" as given, but getUsers reports the name in lower case and
		// getPassword finds it in any case.
		assertTrue(users.getUsers().contains("alice"));
		assertTrue(read("users.xml").matches("(?s).*<user name=\"Alice\" password=\"GCM:[^\"]+\" />.*"));
		assertEquals("pw-1", users.getPassword("ALICE"));
		// A name that differs only in case is refused.
		assertThrows(Exception.class, () -> users.createUser("alice", "again"));

		users.updatePassword("alice", "pw-2");
		assertEquals("pw-2", users.getPassword("alice"));

		roles.addToRole(Roles.UserType.LOCALUSER, "alice", "analyst");
		users.renameUser("alice", "alicia");
		assertEquals("pw-2", users.getPassword("alicia"));
		// renameUser also carries the user's role membership to the new name.
		assertEquals(Set.of("analyst"), roles.getRolesByUser(Roles.UserType.LOCALUSER, "alicia"));

		users.deleteUser("alicia");
		assertFalse(users.getUsers().contains("alicia"));
		assertNull(users.getPassword("alicia"));
		assertTrue(roles.getRolesByUser("alicia").isEmpty());
		// sa cannot be deleted, whatever its case, and deleting an unknown user throws.
		assertThrows(Exception.class, () -> users.deleteUser("SA"));
		assertThrows(Exception.class, () -> users.deleteUser("nobody"));

		users.createUser("bert", "pw-3");
		assertThrows(Exception.class, () -> users.renameUser("bert", "SA"));
		users.reload();
		// The password is read through getInstance again after reload, which proves that it was
		// saved to the file.
		assertEquals("pw-3", Users.getInstance().getPassword("bert"));

		// a change that cannot be written is refused, not audited as done
		File file = new File(webInf, "users.xml");
		File aside = new File(webInf, "users.xml.aside");
		file.renameTo(aside);
		// A directory at the path of users.xml makes the next save fail.
		file.mkdir();
		try {
			assertThrows(IOException.class, () -> Users.getInstance().updatePassword("bert", "pw-4"));
		} finally {
			// The real file is put back in finally because the other tests read the same home.
			file.delete();
			aside.renameTo(file);
		}
	}

	@Test
	void blowfishPasswordsTurnToGcmOnReadWithOneBackup() throws Exception {
		Users users = Users.getInstance();
		// Reading an old-form password returns it in clear and rewrites that entry in GCM form.
		assertEquals("one", users.getPassword("old1"));
		assertTrue(read("users.xml").matches("(?s).*<user name=\"old1\" password=\"GCM:.*"));
		// The backup holds the file as it was before the first conversion.
		assertEquals(oldUsersXml, read("users.xml.backup"));

		assertEquals("two", users.getPassword("old2"));
		assertEquals("two", users.getPassword("old2"));
		assertTrue(read("users.xml").matches("(?s).*<user name=\"old2\" password=\"GCM:.*"));
		// The backup still holds the original text, so a later conversion does not overwrite it.
		assertEquals(oldUsersXml, read("users.xml.backup"));
	}

	@Test
	void optionsAreKeptUpdatedRemovedAndRenamed() throws Exception {
		Users users = Users.getInstance();
		users.updateOptions("Bob", Map.of("theme", "dark", "lang", "en"));
		// The second call replaces the whole map instead of merging, so "lang" is gone.
		users.updateOptions("bob", Map.of("theme", "light"));
		assertEquals(Map.of("theme", "light"), users.getOptions("BOB"));

		users.updateOptions("Sales", Map.of("end-user-desktop", "true"));
		// Options kept under a group name move to the new name, found ignoring case.
		users.renameLdapGroup("sales", "Sales EU");
		assertEquals(Map.of("end-user-desktop", "true"), users.getOptions("sales eu"));

		users.removeOptions("bob");
		// options that name no user are passed over
		write("users.xml", read("users.xml").replace("</users>", "<options theme=\"dark\" /></users>"));
		users.reload();
		// Removed options give an empty map, not null.
		assertEquals(Map.of(), Users.getInstance().getOptions("bob"));
		assertEquals(Map.of("end-user-desktop", "true"), Users.getInstance().getOptions("Sales EU"));
	}

	@Test
	void effectiveOptionsComeFromTheUserOrHisLdapGroups() throws Exception {
		Users users = Users.getInstance();
		Roles roles = Roles.getInstance();
		// a local user keeps his own options as they are
		assertEquals(Map.of("report-navigator", "true", "end-user-desktop", "true"), users.getUserOptions("old1", null));

		roles.addToRole(Roles.UserType.LDAPGROUP, "cn=g1,ou=groups,dc=example,dc=com", "analyst");
		roles.addToRole(Roles.UserType.LDAPGROUP, "cn=g2,ou=groups,dc=example,dc=com", "analyst");
		roles.renameLdapGroupInAllRoles("cn=g2,ou=groups,dc=example,dc=com", "Group Two");
		// The group without a short name is keyed by its full dn, and the renamed group by its
		// short name.
		users.updateOptions("cn=g1,ou=groups,dc=example,dc=com", Map.of("end-user-desktop", "true", "theme", "g1"));
		users.updateOptions("Group Two", Map.of("report-navigator", "true"));

		// groups are taken by their full name and by the short name their dn-path has
		assertEquals(Map.of("report-navigator", "true", "theme", "g1"), users.getUserOptions("carol",
				"memberOf: cn=g1,ou=groups,dc=example,dc=com, cn=g2,ou=groups,dc=example,dc=com"));
		// With only g1, the user gets g1's options unchanged; with Group Two's report-navigator
		// added above, end-user-desktop is absent from the result.
		assertEquals(Map.of("end-user-desktop", "true", "theme", "g1"),
				users.getUserOptions("carol", "memberOf: cn=g1,ou=groups,dc=example,dc=com"));
	}
}
