/*
 * Keeps one lazily created shared instance holding a map from role name to a BitSet, where bit i
 * set means the Privilege whose ordinal is i is granted. Roles are filled from a collection of
 * privileges or from a ready BitSet, and are read back either as that BitSet or as a set of
 * Privilege values. clearInstance drops the instance so the next getInstance starts empty.
 */
package com.sl.security;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class UserPrivileges {
	
	private static UserPrivileges singleton = null;
	
	public static synchronized UserPrivileges getInstance() {
		if (singleton == null) {
			singleton = new UserPrivileges();
		}
		return singleton;
	}
	
	static synchronized void clearInstance() {
		singleton = null;
	}

	/**
	 * Bit positions come from ordinal(), so reordering or inserting constants changes which stored
	 * bit means which privilege.
	 */
	public enum Privilege {
		EDIT_USERS, EDIT_JOBS, EDIT_VIEWS, EDIT_MODULES, EDIT_DATASOURCES, EDIT_GROUPS, IMPORT_SETTINGS, CHANGE_PASSWORD, BACKUP, RESTORE, LICENSING, TROUBLESHOOT, CONFIGURE_OPTIONS, PUBLISHER_ADMIN, PUBLISHER_REPORTS, ALL_VIEWS, ALL_GROUPS, IMPORT_GROUPS, EDIT_LIBRARIES, EDIT_SPREADSHEETS, SYSTEM_MODE
	}
	
	private Map<String,BitSet> privs = new HashMap<String,BitSet>();
	
	private UserPrivileges() {
		
	}
	
	private void set(BitSet p, Privilege priv) throws Exception {
		try {
			p.set(priv.ordinal());
		} catch (Exception e) {
			throw e;
		}
	}
	
	public void setPrivileges(String role, Collection<Privilege> privileges) throws Exception {
		BitSet p = new BitSet();
		for (Privilege priv: privileges) {
			set(p, priv);
		}
		privs.put(role, p);
	}
	
	/**
	 * The caller's BitSet is stored itself, so later changes to it alter this role's privileges.
	 */
	public void setPrivileges(String role, BitSet p) throws Exception {
		try {
			privs.put(role, p);
		} catch (Exception e) {
			throw e;
		}
	}

	public void removeRoles(String role) throws Exception {
		try {
			privs.remove(role);
		} catch (Exception e) {
			throw e;
		}
	}

	public BitSet getPrivileges(String role) throws Exception {
		BitSet privileges;
		try {
			privileges = getInstance().privs.get(role);
		} catch (Exception e) {
			throw e;
		}
		return privileges;
	}
	
	public Collection<Privilege> getPrivilegeSet(String role) {
		Collection<Privilege> s = new HashSet<Privilege>();
		BitSet p = getInstance().privs.get(role);
		if (p != null) {
			for (Privilege priv: Privilege.values()) {
				if (p.get(priv.ordinal())) {
					s.add(priv);
				}
			}
		}
		return s;
	}
}
