/*
 * Exercises the Roles singleton against one test home made by setUp, so every test shares a single
 * role store and uses role names of its own to keep clear of the others. The tests cover how roles
 * and their members are created, renamed and removed, the dn-paths of LDAP groups, default
 * directories, privileges, view and group grants, and the comma-joined strings of RoleMapping.
 * Most lookups pass a name in a different case from the one stored, because role, member, group
 * and category names are all matched ignoring case.
 */
package com.sl.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.BitSet;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sl.security.Roles.UserType;
import com.sl.security.UserPrivileges.Privilege;
import com.sl.util.Pair;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/** Jobs 7 to 11 and 13: roles and their members, directories, privileges, view and group grants. */
class RolesTest {

	@BeforeAll
	static void setUp() throws Exception {
		// This must run before the first Roles.getInstance call, because it seeds
		// default_roles.xml and sets the system properties that the singleton reads.
		TestHome.create();
	}

	/**
	 * The instance is asked for on each use rather than kept in a field, so tests reach whatever
	 * getInstance gives, including after a reload.
	 */
	private static Roles roles() {
		return Roles.getInstance();
	}

	@Test
	void rolesAreCreatedRenamedAndDeletedButBuiltInsStay() throws Exception {
		roles().createRole("Admin");
		// "admin" clashes with "Admin" because role names ignore case, so creating it throws.
		assertThrows(Exception.class, () -> roles().createRole("admin"));
		roles().addToRole(UserType.LOCALUSER, "ann", "admin");
		roles().setPrivileges("Admin", EnumSet.of(Privilege.BACKUP));
		// The rename carries both the member and the BACKUP privilege over to "Admins", as the two
		// assertions that follow check.
		roles().renameRole("Admin", "Admins");
		assertEquals(Set.of("Admins"), roles().getRolesByUser(UserType.LOCALUSER, "ann"));
		assertTrue(roles().hasPriviledge("Admins", Privilege.BACKUP));

		// "SURVEYOR" is refused here and found below as "surveyor", so the built-in check ignores
		// case too.
		for (String builtIn : List.of("sa", "SURVEYOR")) {
			assertThrows(Exception.class, () -> roles().deleteRole(builtIn));
			assertThrows(Exception.class, () -> roles().renameRole(builtIn, "x"));
		}
		roles().deleteRole("Admins");
		assertFalse(roles().getRoles().contains("Admins"));
		// Deleting a role drops its privileges as well as the name.
		assertFalse(roles().hasPriviledge("Admins", Privilege.BACKUP));
		// Deleting a role that no longer exists throws rather than doing nothing.
		assertThrows(Exception.class, () -> roles().deleteRole("Admins"));
		assertTrue(roles().getRoles().containsAll(Set.of("sa", "surveyor")));
	}

	@Test
	void membersOfEveryKindJoinAndLeaveRoles() throws Exception {
		roles().createRole("r1");
		roles().createRole("r2");
		roles().addToRoles(UserType.LOCALUSER, "bea", new TreeSet<String>(Set.of("r1", "r2")));
		roles().addToRole(UserType.LDAPUSER, "lou", "r1");
		roles().addToRole(UserType.LDAPGROUP, "cn=staff,dc=example,dc=com", "r1");
		roles().addToRole(UserType.OAUTHUSER, "ola@example.com", "r1");
		roles().addToRole(UserType.OAUTHGROUP, "Analyst", "r2");
		// "BEA" counts as the same local user already in r1 and is refused; a role that does not
		// exist is refused too.
		assertThrows(Exception.class, () -> roles().addToRole(UserType.LOCALUSER, "BEA", "r1"));
		assertThrows(Exception.class, () -> roles().addToRole(UserType.LOCALUSER, "bea", "ghost"));

		// The expected set holds only the local and LDAP members, so the OAuth user added to r1 is
		// not among the items; the role is looked up as "R1".
		assertEquals(Set.of(new Pair<String, UserType>("bea", UserType.LOCALUSER), new Pair<String, UserType>("lou", UserType.LDAPUSER),
				new Pair<String, UserType>("cn=staff,dc=example,dc=com", UserType.LDAPGROUP)), roles().getRoleItems("R1"));
		assertTrue(roles().getLocalUsers().contains("bea") && roles().isLocalUser("BEA"));
		assertTrue(roles().getLdapUsers().contains("lou") && roles().isLdapUser("Lou"));
		assertTrue(roles().getLdapGroups().contains("cn=staff,dc=example,dc=com"));
		assertEquals(Set.of("r1"), roles().getRolesByUser(UserType.OAUTHUSER, "OLA@example.com"));
		assertEquals(Set.of("r2"), roles().getRolesByOAuthGroup("analyst"));
		// This form takes a bare name with no UserType and finds both local memberships.
		assertEquals(Set.of("r1", "r2"), roles().getRolesByUser("bea"));

		roles().renameUserInAllRoles("bea", "bee");
		assertEquals(Set.of("r1", "r2"), roles().getRolesByUser(UserType.LOCALUSER, "bee"));
		roles().removeFromRole(UserType.LOCALUSER, "bee", "r1");
		assertEquals(Set.of("r2"), roles().getRolesByUser(UserType.LOCALUSER, "bee"));
		// Removing a membership that is already gone throws.
		assertThrows(Exception.class, () -> roles().removeFromRole(UserType.LOCALUSER, "bee", "r1"));
		roles().removeUserFromAllRoles(UserType.LOCALUSER, "bee");
		roles().removeUserFromAllRoles("ola@example.com");
		assertTrue(roles().getRolesByUser("bee").isEmpty());
		assertTrue(roles().getRolesByUser("ola@example.com").isEmpty());
		// "analyst" finds the OAuth group stored as "Analyst" and clears it from every role.
		roles().removeUserFromAllRoles(UserType.OAUTHGROUP, "analyst");
		assertTrue(roles().getRolesByOAuthGroup("Analyst").isEmpty());
	}

	@Test
	void ldapGroupsKeepTheirDnPath() throws Exception {
		roles().createRole("g1");
		roles().createRole("g2");
		roles().addToRole(UserType.LDAPGROUP, "cn=sales,ou=groups,dc=example,dc=com", "g1");
		// The group gets a short name, and the role keeps the dn-path it was added under.
		roles().renameLdapGroupInAllRoles("cn=sales,ou=groups,dc=example,dc=com", "Sales");
		// the same name in another role reuses the dn-path already stored
		roles().addToRole(UserType.LDAPGROUP, "sales", "g2");
		// Both lookups ignore case: "SALES" finds the dn-path, and a dn written with "CN=" finds
		// the short name.
		assertEquals("cn=sales,ou=groups,dc=example,dc=com", roles().getLdapGroupDnPath("SALES"));
		assertEquals("Sales", roles().getLdapGroupName("CN=sales,ou=groups,dc=example,dc=com"));
		// a group path matches every role whose dn-path it contains
		assertEquals(Set.of("g1", "g2"), roles().getRolesByLdapGroup(" cn=team,CN=Sales,ou=groups,dc=example,dc=com"));
		// This path lacks ou=groups, so it holds no stored dn-path and no role matches.
		assertTrue(roles().getRolesByLdapGroup("cn=other,dc=example,dc=com").isEmpty());
	}

	@Test
	void defaultDirectoryPerRoleAndUser() throws Exception {
		roles().createRole("d1");
		roles().addToRole(UserType.LOCALUSER, "dina", "d1");
		// A user whose roles set no directory gets null.
		assertNull(roles().getDirectoryPathByUser("dina"));
		roles().setDirectoryPathByRole("d1", "a/b/report");
		// Setting the path again under "D1" replaces the earlier one instead of adding a second.
		roles().setDirectoryPathByRole("D1", "a/c/report");
		assertEquals("a/c/report", roles().getDirectoryPathByRole("d1"));
		assertEquals("a/c/report", roles().getDirectoryPathByUser("dina"));
		roles().clearDirectoryPathByRole("d1");
		assertNull(roles().getDirectoryPathByRole("d1"));

		// through an LDAP group, also once the group has a name of its own
		Users.getInstance();
		// The server runs only inside the try, so the finally block shuts it down even when an
		// assertion fails.
		InMemoryDirectoryServer directory = TestHome.startDirectory();
		try {
			TestHome.configureLdap(directory);
			String analysts = "cn=analysts,ou=groups,dc=example,dc=com";
			roles().addToRole(UserType.LDAPGROUP, analysts, "d1");
			roles().setDirectoryPathByRole("d1", "team/reports");
			roles().renameLdapGroupInAllRoles(analysts, "Analysts");
			// The directory user holds no role of his own; the path reaches him through his LDAP
			// group, still matched by its dn-path after the rename.
			assertEquals("team/reports", roles().getDirectoryPathByUser("carol"));
		} finally {
			// Passing true also closes any connections that are still open.
			directory.shutDown(true);
		}
	}

	@Test
	void privilegesAreSavedOrKeptInMemory() throws Exception {
		roles().createRole("p1");
		roles().setPrivileges("p1", EnumSet.of(Privilege.EDIT_USERS, Privilege.BACKUP));
		BitSet bits = new BitSet();
		// Bit positions are Privilege ordinals, so this BitSet means RESTORE alone.
		bits.set(Privilege.RESTORE.ordinal());
		roles().setPrivileges(Roles.SURVEYOR, bits);
		assertEquals(Set.of(Privilege.EDIT_USERS, Privilege.BACKUP), new HashSet<Privilege>(roles().getPrivilegeSet("p1")));
		assertTrue(roles().getPrivileges("p1").get(Privilege.BACKUP.ordinal()));
		// The list form is true when any listed role holds the privilege; an unknown name such as
		// "nobody" is passed over, not an error.
		assertTrue(roles().hasPriviledge(List.of("nobody", "p1"), Privilege.EDIT_USERS));
		assertFalse(roles().hasPriviledge("p1", Privilege.RESTORE));
		assertTrue(roles().hasPriviledge(Roles.SURVEYOR, Privilege.RESTORE));
		// SuperAdmin holds SYSTEM_MODE although no test grants it.
		assertTrue(roles().hasPriviledge("SuperAdmin", Privilege.SYSTEM_MODE));

		// After reload, p1's privileges set from an EnumSet are still there, but the RESTORE bit
		// given to SURVEYOR through a BitSet is gone, so that call changed memory only.
		roles().reload();
		assertEquals(Set.of(Privilege.EDIT_USERS, Privilege.BACKUP), new HashSet<Privilege>(roles().getPrivilegeSet("p1")));
		assertFalse(roles().hasPriviledge(Roles.SURVEYOR, Privilege.RESTORE));
	}

	@Test
	void viewGrantsFollowRenamesMovesAndDeletions() throws Exception {
		roles().createRole("v1");
		roles().createRole("v2");
		// A pair with a null view grants the whole category; a pair with a view name grants that
		// one view.
		roles().setViewsToRole("v1", new HashSet<Pair<String, String>>(Set.of(
				new Pair<String, String>("Sales", null), new Pair<String, String>("Finance", "q1"))));
		roles().setViewsToRole("v2", new HashSet<Pair<String, String>>(Set.of(new Pair<String, String>("Finance", "q1"))));

		assertTrue(roles().isPermttedCategory("v1", "sales"));
		// Finance is granted only in part, so isPermttedCategory is false for it while
		// isPriviledgeCategory is true.
		assertFalse(roles().isPermttedCategory("v1", "Finance"));
		assertTrue(roles().isPriviledgeCategory("v1", "Finance"));
		// The whole of Sales is granted, so any view name passes.
		assertTrue(roles().isPermttedView("v1", "Sales", "anything"));
		assertTrue(roles().isPermttedView("v1", "finance", "Q1"));
		assertFalse(roles().isPermttedView("v1", "Finance", "q2"));
		assertTrue(roles().isPriviledgeView(List.of("v2", "v1"), "Sales", "x"));

		// The rename reaches the grants of every role and matches "finance" to "Finance".
		roles().renameCategoryName("finance", "Money");
		roles().renameViewName("Money", "q1", "q1b");
		assertTrue(roles().isPermttedView("v2", "Money", "q1b"));
		// v1 holds the whole target category: its single-view grant goes; v2's grant moves
		roles().moveView("q1b", "Money", "Sales");
		// v1 already grants the whole of Sales, so its moved single-view grant is dropped instead
		// of being kept beside it.
		assertEquals(Set.of(new Pair<String, String>("Sales", null)), roles().getViewPrivileges("v1"));
		assertEquals(Set.of(new Pair<String, String>("Sales", "q1b")), roles().getViewPrivileges("v2"));

		// The deleted view is matched ignoring case in both the category and the view name.
		roles().deleteView(new Pair<String, String>("sales", "Q1B"));
		assertTrue(roles().getViewPrivileges("v2").isEmpty());
		roles().deleteCategory("Sales");
		assertTrue(roles().getViewPrivileges("v1").isEmpty());
		roles().reload();
		// Once reloaded, a role without grants gives null instead of the empty set returned
		// before, so callers must handle both.
		assertNull(roles().getViewPrivileges("v1"));

		// single views inside a category that the role also grants whole
		roles().createRole("v3");
		roles().setViewsToRole("v3", new HashSet<Pair<String, String>>(Set.of(new Pair<String, String>("Ops", null),
				new Pair<String, String>("Ops", "o1"), new Pair<String, String>("Ops", "o9"))));
		roles().renameViewName("Ops", "o1", "o2");
		roles().moveView("o2", "Ops", "Hr");
		roles().deleteView(new Pair<String, String>("Ops", "o9"));
		// The single-view grants inside Ops still follow the rename, move and delete, and the
		// whole-category Ops grant stays as it was.
		assertEquals(Set.of(new Pair<String, String>("Ops", null), new Pair<String, String>("Hr", "o2")), roles().getViewPrivileges("v3"));
	}

	@Test
	void groupGrantsAndAllGroups() throws Exception {
		roles().createRole("k1");
		roles().createRole("k2");
		roles().addToRole(UserType.LOCALUSER, "kim", "k1");
		roles().addToRole(UserType.LOCALUSER, "kai", "k2");
		roles().setGroupPrivileges("k1", new HashSet<String>(Set.of("north", "south")));
		roles().setGroupPrivileges("k2", new HashSet<String>(Set.of("south")));
		roles().renameRole("k2", "k3");
		assertEquals(Set.of("south"), new HashSet<String>(roles().getGroupPrivileges("k3")));
		// Both calls reach every role: "north" becomes "east" in k1, and "south" leaves k1 and k3.
		roles().groupRenamed("north", "east");
		roles().groupDeleted("south");

		assertEquals(Set.of("east"), new HashSet<String>(roles().getGroupPrivileges("k1")));
		assertEquals(Set.of("east"), roles().getGroupsByUser("kim"));
		// A member whose only role lost its one group gets an empty set, while a user in no role
		// gets null.
		assertEquals(Set.of(), roles().getGroupsByUser("kai"));
		assertNull(roles().getGroupsByUser("stranger"));
		assertEquals(Set.of("east"), roles().getGroupsByRole(List.of("k1", "k3")));
		// Groups map back to roles as a single string; only k1 grants "east".
		assertEquals("k1", RoleMapping.getRolesByGroup("east"));

		// Once k3 holds ALL_GROUPS, every lookup that reaches it gives null, the same value a user
		// in no role gets.
		roles().setPrivileges("k3", EnumSet.of(Privilege.ALL_GROUPS));
		assertNull(roles().getGroupsByUser("kai"));
		assertNull(roles().getGroupsByRole(List.of("k1", "k3")));
	}

	@Test
	void roleMappingFileGivesCommaJoinedRoles() throws Exception {
		roles().createRole("m1");
		roles().createRole("m2");
		roles().addToRole(UserType.LOCALUSER, "mia", "m1");
		roles().addToRole(UserType.LOCALUSER, "mia", "m2");
		// A user's roles are joined with a bare comma, and a user in no role gets an empty string,
		// not null.
		assertEquals("m1,m2", RoleMapping.getRolesByUser("mia"));
		assertEquals("", RoleMapping.getRolesByUser("nobody"));
	}
}
