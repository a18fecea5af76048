/*
 * Loads a role configuration XML file into a JDOM document held by a lazily created singleton,
 * then answers and edits which members belong to which role. A role element can carry member
 * children (local-user, ldap-user, ldap-group, oauth-user, oauth-group), view children naming a
 * category and optionally a view, group children, an optional default-directory child and a
 * comma-separated privileges attribute. At load time the view and group children are copied into
 * two in-memory maps, and privileges are pushed into UserPrivileges. Member queries walk the
 * document directly, while view and group checks read the maps. Mutators change the document,
 * update the maps or UserPrivileges where they touch them, rewrite the whole file through saveDom,
 * and many then write an audit event whose actor, IP and session come from log4j ThreadContext
 * with system-property fallbacks.
 */
package com.sl.security;

import com.sl.security.UserPrivileges.Privilege;
import com.sl.util.FileUtils;
import com.sl.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.logging.log4j.ThreadContext;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * The Roles that keeps track of the users and their role relationships.
 * 
 */
public class Roles {
	private static final Logger logger = Logger.getLogger(Roles.class.getName());
	
	/**
	 * Each value selects the member element name that the typed methods match: LOCALUSER is
	 * local-user, LDAPUSER is ldap-user, LDAPGROUP is ldap-group, OAUTHUSER is oauth-user and
	 * OAUTHGROUP is oauth-group.
	 */
	public static enum UserType {
		LOCALUSER, LDAPUSER, LDAPGROUP, OAUTHUSER, OAUTHGROUP
	}

	/**
	 * Element and attribute names of the roles file; NAME_ATTR and GROUP_NAME_ATTR hold the same
	 * string, so group and member children are both keyed by a name attribute.
	 */
	private final static String VIEW_ELEM = "view";
	private final static String NAME_ATTR = "name";
	/**
	 * Attribute on ldap-group elements holding the group's directory path; addToRole fills it from
	 * an existing group of the same name, or from the name itself.
	 */
	private final static String PATH_ATTR = "dn-path";
	
	/**
	 * Comma-separated Privilege enum names; loadFromFile parses it with Privilege.valueOf, and
	 * setPrivileges writes it back in the same form.
	 */
	private final static String PRIVILEGES_ATTR = "privileges";
	
	/**
	 * A view element without view-name grants its whole category; isPermttedCategory and
	 * isPermttedView rely on the resulting null second value.
	 */
	private final static String VIEW_NAME_ATTR = "view-name";
	private final static String CATEGORY_NAME_ATTR = "category-name";
	
	/**
	 * At most one such child per role is read or written, through getChild, holding a report
	 * directory in its path attribute.
	 */
	private final static String DEFAULT_DIRECTORY = "default-directory";
	private final static String DIR_PATH_ATTR = "path";
	
	/**
	 * Group children grant access to named groups; getGroupsByUser and getGroupsByRole read them
	 * through groupMap.
	 */
	private final static String GROUP_ELEM = "group";
	private final static String GROUP_NAME_ATTR = "name";
	
	/**
	 * hasPriviledge grants every privilege to a role with this name, compared case-insensitively,
	 * without consulting its bits.
	 */
	public static final String SUPERADMIN = "superadmin";
	
	/**
	 * Stays null until a construction succeeds; because a failed construction leaves it null, the
	 * next getInstance call tries to load again.
	 */
	private static Roles singleton = null;

	/**
	 * Resolved by loadFromFile, and saveDom later overwrites this same file.
	 */
	File localRolesFile;
	/**
	 * Single in-memory copy of the roles file; every member query walks it and every mutator edits
	 * it before saveDom writes it out.
	 */
	Document rolesDoc = null;
	
	/**
	 * The shared UserPrivileges instance obtained at load time; role privilege bits live there,
	 * not in this class.
	 */
	UserPrivileges up;
	// map from role to set of pair<category, view>.
	// view is a string, which is a report file name
	private Map<String, Collection<Pair<String, String>>> viewPairMap;
	/**
	 * Maps a role name, exactly as written, to its group names; only roles that had group children
	 * get an entry, so other roles map to null.
	 */
	private Map<String, Collection<String>> groupMap;

	/**
	 * Together with "sa", this name is refused by deleteRole and renameRole.
	 */
	public static final String SURVEYOR = "surveyor";
	public static final String PUBLIC = "public"; // public does not have any
													// privilege
	public static final String LOCAL = "__local__";

	/**
	 * Synchronizes on the class, so only one thread can build the first instance. A construction
	 * failure is logged and swallowed, so the result can be null and callers such as
	 * getGroupsByLdapUser check for that.
	 */
	public static synchronized Roles getInstance() {
		if (singleton == null) {
			try {
				singleton = new Roles();
			} catch (Exception e) { // Includes IOException
				logger.log(java.util.logging.Level.SEVERE, "", e);
			}
		}
		return singleton;

	}

	/**
	 * All loading happens in the constructor, so an instance is fully populated, or not returned
	 * at all, when getInstance stores it.
	 */
	private Roles() throws Exception {
		loadFromFile();
	}

	/**
	 * Locates roles.xml, seeding it from default_roles.xml on the first run, and parses it. It
	 * then rebuilds viewPairMap and groupMap from each named role's view and group children, and
	 * registers each role's parsed privileges with UserPrivileges.
	 */
	@SuppressWarnings("unchecked")
	private void loadFromFile() throws IOException, Exception {
		// The base directory comes from the tomcat.dir system property, falling back to the
		// process working directory in user.dir.
		String tomcatDir = System.getProperty("tomcat.dir");
		if (tomcatDir == null) {
			tomcatDir = System.getProperty("user.dir");
		}

		// java.io.File joins the child to the parent, so the leading slash still resolves the path
		// under the base directory.
		localRolesFile = new File(tomcatDir,
				"/webapps/surveyor/WEB-INF/roles.xml");

		// On a first run the working file is created as a copy of default_roles.xml; if both files
		// are missing, the thrown exception reaches getInstance, which logs it.
		if (!localRolesFile.exists()) {
			File defaultRolesFile = new File(tomcatDir,
					"/webapps/surveyor/WEB-INF/default_roles.xml");
			if (!defaultRolesFile.exists()) {
				String msg = "Role file not exists!";
				throw new Exception(msg);
			}
			FileUtils.copyFile(defaultRolesFile, localRolesFile);
		}
		SAXBuilder builder = new SAXBuilder();
		// A JDOMException is only printed here, so rolesDoc stays null and the getRootElement call
		// below throws a NullPointerException that aborts construction.
		try {
			rolesDoc = builder.build(localRolesFile);
		} catch (JDOMException e1) {
			e1.printStackTrace();
		}
		
		// Fresh maps on every load, so a reload through a new instance starts without stale
		// entries.
		viewPairMap = new HashMap<String, Collection<Pair<String, String>>>();
		groupMap = new HashMap<String, Collection<String>>();
		up = UserPrivileges.getInstance();

		Element rootElem = rolesDoc.getRootElement();
		List<Element> roleList = rootElem.getChildren("role");

		for (Element roleElem : roleList) {
			// Role elements without a name attribute contribute no views, groups or privileges.
			if (roleElem.getAttribute("name") != null) {
				String role = roleElem.getAttributeValue("name");
				
				List<Element> viewList = roleElem.getChildren(VIEW_ELEM);

				// Only when there are view elements, we add an entry for it.
				if(viewList !=null && viewList.size()>0) {
					// Using a set collapses repeated identical view elements; a missing attribute
					// is stored as null, so a category-only element becomes the pair (category,
					// null).
					Set<Pair<String, String>> viewPairList = new HashSet<Pair<String, String>>();
					for(Element ve : viewList) {
						String categoryName = null;
						String viewName = null;
						if(ve.getAttribute(CATEGORY_NAME_ATTR)!=null) {
							categoryName = ve.getAttributeValue(CATEGORY_NAME_ATTR);							
						}
						if(ve.getAttribute(VIEW_NAME_ATTR)!=null) {
							viewName = ve.getAttributeValue(VIEW_NAME_ATTR);
						}
						viewPairList.add(new Pair<String, String>(categoryName, viewName));
					}
					viewPairMap.put(role, viewPairList);
				}
				List<Element> groupElems = roleElem.getChildren(GROUP_ELEM);
				// A role with group children gets an entry even if none of those children has a
				// name, in which case its set is empty rather than absent.
				if(groupElems !=null && groupElems.size()>0){
					Set<String> groupList = new HashSet<String>();
					for(Element e:groupElems) {
					String groupName = e.getAttributeValue(GROUP_NAME_ATTR);
						if(groupName !=null) {
							groupList.add(groupName);
						}
					}
					groupMap.put(role, groupList);
				}
				// Get privileges, if any
				if (roleElem.getAttribute(PRIVILEGES_ATTR) != null) {
					String privileges = roleElem
							.getAttributeValue(PRIVILEGES_ATTR);
					Set<Privilege> privs = new HashSet<Privilege>();

					// Example: "P, Q" splits into "P" and " Q", and trim yields P and Q. An
					// unknown name, or an empty attribute value, makes valueOf throw
					// IllegalArgumentException, which aborts the whole load.
					String[] privArr = privileges.split(",");
					for (String priv : privArr) {
						privs.add(Privilege.valueOf(priv.trim()));
					}
					up.setPrivileges(role, privs);
				}
			}
		}
	}

	/**
	 * For each role, picks the member children of the requested type and adds the role's name when
	 * any child's name matches the user case-insensitively; the result is a new set that callers
	 * may modify.
	 */
	public synchronized Collection<String> getRolesByUser(UserType type,
			String user) {
		Set<String> roles = new HashSet<String>();
		List<Element> nodelist = rolesDoc.getRootElement().getChildren("role");
		for (Element e : nodelist) {
			List<Element> userList = null;
			String roleValue = e.getAttributeValue("name");

			if (type.equals(UserType.LOCALUSER)) {
				userList = e.getChildren("local-user");
			} else if (type.equals(UserType.LDAPGROUP)) {
				userList = e.getChildren("ldap-group");
			} else if (type.equals(UserType.LDAPUSER)) {
				userList = e.getChildren("ldap-user");
			}
			else if(type.equals(UserType.OAUTHUSER))
			{
				userList = e.getChildren("oauth-user"); 
			}
			if (userList !=null && userList.size()>0) {
				for (Element userElem : userList) {

					if (userElem.getAttribute("name")!=null) {
						if (userElem.getAttributeValue("name")
								.equalsIgnoreCase(user)) {
							roles.add(roleValue);
							// One match is enough to include this role, so the rest of its members
							// are skipped.
							break;
						}
					}
				}
			}
		}
		return roles;
	}
	/**
	 * to get the names of all roles
	 * @return
	 */
	public synchronized Collection<String> getRoles() {
		// Names are taken exactly as written; a role element without a name attribute adds a null
		// entry, and names that differ only in case stay separate.
		Set<String> roles = new HashSet<String>();
		List<Element> nodelist = rolesDoc.getRootElement().getChildren("role");
		if(nodelist!=null && nodelist.size()>0) {
			for (Element e : nodelist) {
	
				String roleValue = e.getAttributeValue("name");
				
				roles.add(roleValue);
			}
		}
		return roles;
	}


	/**
	 * Finds the role case-insensitively, refuses a member of the same type that already has that
	 * name, and appends a new member element. It then saves the file and records an audit event;
	 * both happen only when no exception was thrown.
	 */
	public synchronized void addToRole(UserType type, String user, String role)
			throws Exception {
		boolean isNewUser = false;
		
		if (type.equals(UserType.LDAPUSER)) {
        	
			Collection<String> existingRoles = getRolesByUser(UserType.LDAPUSER, user);

			isNewUser = existingRoles == null || existingRoles.isEmpty();
		}

		try {
			Element rootElem = rolesDoc.getRootElement();
			List<Element> roleList = rootElem.getChildren("role");

			boolean foundRole = false;
			boolean foundUser = false;

			// An empty role list and an unknown role both end in exceptions, which the catch below
			// rewraps.
			if (roleList != null && roleList.size() > 0) {
				for (Element e : roleList) {
					if (e.getAttribute("name") != null) {
						// Only the first role matching case-insensitively is changed, because of
						// the break after the type branch.
						if (e.getAttributeValue("name").equalsIgnoreCase(role)) {
							List<Element> userList = null;
							if (type.equals(UserType.LOCALUSER)) {
								userList = e.getChildren("local-user");

								for (Element ue : userList) {
									if (ue.getAttribute("name") != null) {
										if (ue.getAttributeValue("name")
												.equalsIgnoreCase(user)) {
											foundUser = true;
											break;
										}
									}
								}
								// Duplicates are checked only within the same member type, so the
								// same name may appear as both local-user and ldap-user in one
								// role.
								if (foundUser == false) {
									Element newUser = new Element(
											"local-user");
									newUser.setAttribute("name", user);
									e.addContent(newUser);
								} else {
									throw new Exception("The user '" + user
											+ "' already exist in the role.");
								}
							} else if (type.equals(UserType.LDAPGROUP)) {
								userList = e.getChildren("ldap-group");

								for (Element ge : userList) {
									if (ge.getAttribute("name") != null) {
										if (ge.getAttributeValue("name")
												.equalsIgnoreCase(user)) {
											foundUser = true;
											break;
										}
									}
								}
								if (foundUser == false) {
									Element newGroup = new Element(
											"ldap-group");
									newGroup.setAttribute("name", user);
									// The dn-path is copied from the first ldap-group of this name
									// found in any role. Example: if group "ops" already has a
									// path in another role, the new element reuses it; otherwise
									// the name itself is stored as the path.
									if (getLdapGroupDnPath(user) != null) {
										newGroup.setAttribute(PATH_ATTR,
												getLdapGroupDnPath(user));
									} else {
										newGroup.setAttribute(PATH_ATTR,
												user);
									}
									e.addContent(newGroup);
								} else {
									throw new Exception("The group '" + user
											+ "' already exist in the role.");
								}

							}

							else if (type.equals(UserType.LDAPUSER)) {
								userList = e.getChildren("ldap-user");

								for (Element ge : userList) {
									if (ge.getAttribute("name") != null) {
										if (ge.getAttributeValue("name")
												.equalsIgnoreCase(user)) {
											foundUser = true;
											break;
										}
									}
								}
								if (foundUser == false) {
									Element newLdapuser = new Element(
											"ldap-user");
									newLdapuser.setAttribute("name", user);
									e.addContent(newLdapuser);
								} else {
									throw new Exception("The group '" + user
											+ "' already exist in the role.");
								}

							} else if (type.equals(UserType.OAUTHUSER)) {
	                            userList = e.getChildren("oauth-user");
	                            
	                            for (Element ge : userList) {
	                                if (ge.getAttribute("name") != null) {
	                                    if (ge.getAttributeValue("name").equalsIgnoreCase(user)) {
	                                        foundUser = true;
	                                        break;
	                                    }
	                                }
	                            }
	                            if (foundUser == false) {
	                                Element newOauthUser = new Element("oauth-user");
	                                newOauthUser.setAttribute("name", user);
	                                e.addContent(newOauthUser);
	                            } else {
	                                throw new Exception("The OAuth user '" + user + "' already exist in the role.");
	                            }
	                        } 
	                        else if (type.equals(UserType.OAUTHGROUP)) {
	                            userList = e.getChildren("oauth-group");
	                            
	                            for (Element ge : userList) {
	                                if (ge.getAttribute("name") != null) {
	                                    if (ge.getAttributeValue("name").equalsIgnoreCase(user)) {
	                                        foundUser = true;
	                                        break;
	                                    }
	                                }
	                            }
	                            
	                            if (foundUser == false) {
	                                Element newOauthGroup = new Element("oauth-group");
	                                newOauthGroup.setAttribute("name", user);
	                                e.addContent(newOauthGroup);
	                            } else {
	                                throw new Exception("The OAuth group '" + user + "' already exist in the role.");
	                            }
	                        }
							
							foundRole = true;

							break;
						}
					}
				}
				if (foundRole == false) {
					throw new Exception("The role '" + role
							+ "' does not exist.");
				}
			} else // empty case
			{
				throw new Exception("No role is available.");
			}
		} catch (Exception e) { // Includes IOException
			throw new Exception("Cannot add the user '" + user
					+ "' to the role." + e.getMessage());
		}
		// The file is written only after the DOM change succeeded, since any exception above
		// leaves the method first.
		saveDom();
		
		// Label for the audit text; LOCALUSER is the value that falls through to "local user".
		String userTypeStr = type.equals(UserType.LDAPUSER) ? "LDAP user" : 
		                    (type.equals(UserType.LDAPGROUP) ? "LDAP group" : 
		                    (type.equals(UserType.OAUTHUSER) ? "OAuth user" :
		                    (type.equals(UserType.OAUTHGROUP) ? "OAuth group" : "local user")));
		AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.ROLE_ASSIGNED, getClientIP(), getSessionId(), AuditLogger.AuditComponent.ROLE_MANAGEMENT,
				userTypeStr + " '" + user + "'" + " added to role '" + role + "' by user: " + getCurrentUser(), 
				"userType=" + type.name() + ", clientIP=" + getClientIP());
	}
	
	/*------------------------- API to add user into multiple roles -------------------------------*/
	public synchronized void addToRoles(UserType type, String user, Set<String> roles)
            throws Exception {
        // Applies the add to each requested role in the set's iteration order. If a later role
        // fails, elements added for earlier roles stay in the in-memory document without being
        // saved here, and the next saveDom from any method writes them out.
        try {
            Element rootElem = rolesDoc.getRootElement();
            // The role list is fetched once and reused for every requested role; it is JDOM's live
            // child list.
            List<Element> roleList = rootElem.getChildren("role");

            // The found flags are reset per role, so each requested role gets its own duplicate
            // and existence checks.
            for(String role : roles) {  
                boolean foundRole = false;
                boolean foundUser = false;

                if (roleList != null && roleList.size() > 0) {
                    for (Element e : roleList) {
                        if (e.getAttribute("name") != null) {
                            if (e.getAttributeValue("name").equalsIgnoreCase(role)) {
                                List<Element> userList = null;
                                if (type.equals(UserType.LOCALUSER)) {
                                    userList = e.getChildren("local-user");

                                    for (Element ue : userList) {
                                        if (ue.getAttribute("name") != null) {
                                            if (ue.getAttributeValue("name").equalsIgnoreCase(user)) {
                                                foundUser = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (foundUser == false) {
                                        Element newUser = new Element("local-user");
                                        newUser.setAttribute("name", user);
                                        e.addContent(newUser);
                                    } else {
                                        throw new Exception("The user '" + user + "' already exist in the role.");
                                    }
                                } else if (type.equals(UserType.LDAPGROUP)) {
                                    userList = e.getChildren("ldap-group");

                                    for (Element ge : userList) {
                                        if (ge.getAttribute("name") != null) {
                                            if (ge.getAttributeValue("name").equalsIgnoreCase(user)) {
                                                foundUser = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (foundUser == false) {
                                        Element newGroup = new Element("ldap-group");
                                        newGroup.setAttribute("name", user);
                                        if (getLdapGroupDnPath(user) != null) {
                                            newGroup.setAttribute(PATH_ATTR, getLdapGroupDnPath(user));
                                        } else {
                                            newGroup.setAttribute(PATH_ATTR, user);
                                        }
                                        e.addContent(newGroup);
                                    } else {
                                        throw new Exception("The group '" + user + "' already exist in the role.");
                                    }

                                }

                                else if (type.equals(UserType.LDAPUSER)) {
                                    userList = e.getChildren("ldap-user");

                                    for (Element ge : userList) {
                                        if (ge.getAttribute("name") != null) {
                                            if (ge.getAttributeValue("name").equalsIgnoreCase(user)) {
                                                foundUser = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (foundUser == false) {
                                        Element newLdapuser = new Element("ldap-user");
                                        newLdapuser.setAttribute("name", user);
                                        e.addContent(newLdapuser);
                                    } else {
                                        throw new Exception("The group '" + user + "' already exist in the role.");
                                    }

                                }
   
                                foundRole = true;
                                break;
                            }
                        }
                    }
                    if (foundRole == false) {
                        throw new Exception("The role '" + role + "' does not exist.");
                    }
                } else // empty case
                {
                    throw new Exception("No role is available.");
                }
            }
        } catch (Exception e) { // Includes IOException
            // Same message wrapping as addToRole; no audit event is written for this bulk add.
            throw new Exception("Cannot add the user '" + user + "' to the role." + e.getMessage());
        }
        saveDom();
    }
    /*------------------------- API to add user into multiple roles -------------------------------*/

	public synchronized void removeFromRole(UserType type, String user,
			String role) throws Exception {
		// Locates the role case-insensitively, takes the member children of the given type, and
		// removes the first child whose name matches; an unknown role or a missing member throws.
		// The wrapped exception is logged at WARNING before it is rethrown.
		try {
			Element rootElem = rolesDoc.getRootElement();
			List<Element> roleList = rootElem.getChildren("role");

			boolean foundRole = false;
			boolean foundUser = false;

			if (roleList != null && roleList.size() > 0) {
				for (Element e : roleList) {
					if (e.getAttribute("name") != null) {
						if (e.getAttributeValue("name").equalsIgnoreCase(role)) {
							List<Element> userList = null;
							if (type.equals(UserType.LOCALUSER)) {
								userList = e.getChildren("local-user");
							} else if (type.equals(UserType.LDAPGROUP)) {
								userList = e.getChildren("ldap-group");
							}

							else if (type.equals(UserType.LDAPUSER)) {
								userList = e.getChildren("ldap-user");
							}
							else if(type.equals(UserType.OAUTHUSER)) {
							    userList =e.getChildren("oauth-user");
							}
							else if(type.equals(UserType.OAUTHGROUP)) {
							    userList =e.getChildren("oauth-group");
							}
							if (userList != null && userList.size() > 0) {
								for (Element ue : userList) {

									if (ue.getAttribute("name") != null) {
										if (ue.getAttributeValue("name")
												.equalsIgnoreCase(user)) {
											foundUser = true;
											// The loop breaks right after removeContent, so it
											// does not go on iterating a live child list that has
											// just changed.
											e.removeContent(ue);
											break;
										}
									}
								}
							}
							if (foundUser == false) {
								throw new Exception("The user '" + user
										+ "' does not exist in the role.");
							}

							foundRole = true;
							break;
						}
					}
				}
				if (foundRole == false) {
					throw new Exception("The role '" + role
							+ "' does not exist.");
				}
			} else // empty case
			{
				throw new Exception("No role is available.");
			}
		} catch (Exception e) { 
            logger.log(Level.WARNING, "Failed to remove user/group from role - DOM manipulation error", e);
			throw new Exception("Cannot delete the user '" + user + "' from the role '" + role + "'. " + e.getMessage());
        }
        // Saving and auditing happen only on success, because the catch above always rethrows.
        saveDom();
        
        String userTypeStr = type.equals(UserType.LDAPUSER) ? "LDAP user" : 
                            (type.equals(UserType.LDAPGROUP) ? "LDAP group" : 
                            (type.equals(UserType.OAUTHUSER) ? "OAuth user" :
                            (type.equals(UserType.OAUTHGROUP) ? "OAuth group" : "local user")));
        AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.ROLE_REMOVED, getClientIP(), getSessionId(), AuditLogger.AuditComponent.ROLE_MANAGEMENT,
                userTypeStr + " '" + user + "'" + " removed from role '" + role + "'");
	}

	/**
	 * Rejects a name that matches an existing role case-insensitively, then appends a bare role
	 * element with no members, views, groups or privileges. The wrapper message joins the role
	 * name directly to the inner message.
	 */
	public synchronized void createRole(String role) throws Exception {
		try {
			Element rootElem = rolesDoc.getRootElement();
			List<Element> roleList = rootElem.getChildren("role");

			for (Element e : roleList) {
				if (e.getAttribute("name") != null) {
					if (e.getAttributeValue("name").equalsIgnoreCase(role)) {
						throw new Exception("cannot create the role, " + role
								+ ". Already exist.");
					}
				}
			}
			Element newRole = new Element("role");
			newRole.setAttribute("name", role);
			rootElem.addContent(newRole);
		} catch (Exception e) { // Includes IOException
			throw new Exception("cannot create the role, " + role
					+ e.getMessage());
		}
		saveDom();
		AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.ROLE_CREATED, getClientIP(), getSessionId(), AuditLogger.AuditComponent.ROLE_MANAGEMENT,
				"Role created: " + role, "roleName=" + role);
	}

	/**
	 * The protected names are compared case-insensitively, so "SA" and "Surveyor" are refused as
	 * well.
	 */
	public synchronized void deleteRole(String role) throws Exception {
		// cannot delete sa or surveyor
		if ((role.equalsIgnoreCase("sa"))
				|| (role.equalsIgnoreCase(SURVEYOR))) {
			throw new Exception("cannot delete this role");
		}

		Element rootElem = rolesDoc.getRootElement();
		List<Element> roleList = rootElem.getChildren("role");

		boolean found = false;
		if (roleList != null && roleList.size() > 0) {
			for (Element e : roleList) {
				if (e.getAttribute("name") != null) {
					if (e.getAttributeValue("name").equalsIgnoreCase(role)) {
						// Removing through the live list detaches the element from the document;
						// the immediate break avoids continuing the iteration over the changed
						// list.
						roleList.remove(e);
						found = true;
						break;
					}
				}
			}
		}
		if (found == false) {
			throw new Exception("The role '" + role + "' does not exist.");
		}

		// After the element is gone, the role's privilege bits are dropped from UserPrivileges and
		// its view entry from viewPairMap, before the file is saved.
		up.removeRoles(role);
		viewPairMap.remove(role);
		saveDom();
		AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.ROLE_DELETED, getClientIP(), getSessionId(), AuditLogger.AuditComponent.ROLE_MANAGEMENT,
				"Role deleted: " + role);
	}

	/**
	 * Scans every child element of every role, whatever its element name, and removes the first
	 * child per role whose name attribute matches case-insensitively. Nothing is audited, and the
	 * file is rewritten even when nothing matched.
	 */
	public synchronized void removeUserFromAllRoles(String user)
			throws Exception {
		Element rootElem = rolesDoc.getRootElement();
		List<Element> roleList = rootElem.getChildren("role");

		if (roleList != null && roleList.size() > 0) {
			for (Element e : roleList) {
				List<Element> userList = null;
				userList = e.getChildren();

				if (userList != null && userList.size() > 0) {
					for (Element ue : userList) {

						if (ue.getAttribute("name") != null) {
							if (ue.getAttributeValue("name").equalsIgnoreCase(
									user)) {
								e.removeContent(ue);
								break;
							}
						}
					}
				}
			}
		}
		saveDom();
	}

	/**
	 * Typed variant: it only looks at children of the chosen member type and removes at most one
	 * matching child per role before saving.
	 */
	public synchronized void removeUserFromAllRoles(UserType type, String user)
			throws Exception {
		Element rootElem = rolesDoc.getRootElement();
		List<Element> roleList = rootElem.getChildren("role");

		if (roleList != null && roleList.size() > 0) {
			for (Element e : roleList) {
				List<Element> userList = null;
				if (type.equals(UserType.LOCALUSER)) {
					userList = e.getChildren("local-user");
				} else if (type.equals(UserType.LDAPGROUP)) {
					userList = e.getChildren("ldap-group");
				} else if (type.equals(UserType.LDAPUSER)) {
					userList = e.getChildren("ldap-user");
				} else if (type.equals(UserType.OAUTHUSER)) {
					userList = e.getChildren("oauth-user");
				} else if (type.equals(UserType.OAUTHGROUP)) {
					userList = e.getChildren("oauth-group");
				}

				if (userList != null && userList.size() > 0) {
					for (Element ue : userList) {

						if (ue.getAttribute("name") != null) {
							if (ue.getAttributeValue("name").equalsIgnoreCase(
									user)) {
								e.removeContent(ue);
								break;
							}
						}
					}
				}
			}
		}
		saveDom();
	}

	/**
	 * Renames the first matching local-user in each role, leaving other member types untouched;
	 * the file is saved even when no role held the user.
	 */
	public synchronized void renameUserInAllRoles(String user, String newName)
			throws Exception {
		// Track affected roles for audit logging
		Collection<String> userRoles = getRolesByUser(UserType.LOCALUSER, user);
		
		// The affected roles are captured above, before renaming, because getRolesByUser would no
		// longer find the old name once the attributes change.
		Element rootElem = rolesDoc.getRootElement();
		List<Element> roleList = rootElem.getChildren("role");

		if (roleList != null && roleList.size() > 0) {
			for (Element e : roleList) {
				List<Element> userList = null;
				userList = e.getChildren("local-user");

				if (userList != null && userList.size() > 0) {
					for (Element ue : userList) {

						if (ue.getAttribute("name") != null) {
							if (ue.getAttributeValue("name").equalsIgnoreCase(
									user)) {
								ue.setAttribute("name", newName);
								break;
							}
						}
					}
				}
			}
		}
		saveDom();
		
		// Audit log the user rename operation
		AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.USER_MODIFIED, getClientIP(), getSessionId(), AuditLogger.AuditComponent.ROLE_MANAGEMENT,
				"User renamed in roles from '" + user + "' to '" + newName + "'", 
				"affectedRoles=" + userRoles.toString());
	}

	/**
	 * Given a name, tells if the username is one of the ldap users.
	 * 
	 * @param user
	 * @return
	 */
	public boolean isLdapUser(String user) {
		// Case-insensitive scan over getLdapUsers; this method is not synchronized itself, but the
		// collection it reads is built under the lock.
		for (String ldapUser : getLdapUsers()) {
			if (ldapUser.equalsIgnoreCase(user)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gathers the names of ldap-user children across all roles into a case-sensitive set, so "Bob"
	 * and "bob" both appear; an element without a name adds null.
	 */
	public synchronized Collection<String> getLdapUsers() {
		Set<String> ldapUsers = new HashSet<String>();
		List<Element> nodelist = rolesDoc.getRootElement().getChildren("role");
		if (nodelist != null && nodelist.size() > 0) {
			for (Element e : nodelist) {
				List<Element> userList = null;
				userList = e.getChildren("ldap-user");

				if (userList != null && userList.size() > 0) {
					for (Element ue : userList) {
						ldapUsers.add(ue.getAttributeValue(NAME_ATTR));
					}
				}
			}
		}
		return ldapUsers;
	}

	/**
	 * Given a username, tells if a local user with that username exists.
	 * 
	 * @param user
	 * @return
	 */
	public boolean isLocalUser(String user) {
		// Case-insensitive counterpart of isLdapUser over the local-user names.
		for (String localUser : getLocalUsers()) {
			if (localUser.equalsIgnoreCase(user)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same collection as getLdapUsers but for local-user children; unnamed elements add null.
	 */
	public synchronized Collection<String> getLocalUsers() {
		Set<String> localUsers = new HashSet<String>();
		List<Element> nodelist = rolesDoc.getRootElement().getChildren("role");
		if (nodelist != null && nodelist.size() > 0) {
			for (Element e : nodelist) {
				List<Element> userList = null;
				userList = e.getChildren("local-user");

				if (userList != null && userList.size() > 0) {
					for (Element ue : userList) {
						localUsers.add(ue.getAttributeValue(NAME_ATTR));
					}
				}
			}
		}
		return localUsers;
	}

	/**
	 * Unlike getLdapUsers, unnamed ldap-group elements are skipped, so the result holds no null;
	 * getGroupsByLdapUser relies on this when it copies the set into a TreeSet.
	 */
	public synchronized Collection<String> getLdapGroups() {
		Set<String> ldapGroups = new HashSet<String>();
		List<Element> nodelist = rolesDoc.getRootElement().getChildren("role");
		if (nodelist != null && nodelist.size() > 0) {
			for (Element e : nodelist) {
				List<Element> userList = null;
				userList = e.getChildren("ldap-group");

				if (userList != null && userList.size() > 0) {
					for (Element ue : userList) {
						if (ue.getAttribute("name") != null) {
							ldapGroups.add(ue.getAttributeValue("name"));
						}
					}
				}
			}
		}
		return ldapGroups;
	}

	/**
	 * Returns the dn-path of the first ldap-group, in document order, whose name matches
	 * case-insensitively. The found flag ends the outer role loop once the inner loop breaks; null
	 * means either no such group or a group without a path.
	 */
	public synchronized String getLdapGroupDnPath(String name) {
		String ret = null;
		boolean found = false;
		List<Element> nodelist = rolesDoc.getRootElement().getChildren("role");
		if (nodelist != null && nodelist.size() > 0) {
			for (Element e : nodelist) {
				if (found) {
					break;
				}
				List<Element> userList = null;
				userList = e.getChildren("ldap-group");

				if (userList != null && userList.size() > 0) {
					for (Element ue : userList) {

						if (ue.getAttribute(NAME_ATTR) != null) {
							if (ue.getAttributeValue(NAME_ATTR)
									.equalsIgnoreCase(name)) {
								ret = ue.getAttributeValue(PATH_ATTR);
								found = true;
								break;
							}
						}
					}
				}
			}
		}

		return ret;
	}

	// returns the name of the first ldap group with the given dn-path
	public synchronized String getLdapGroupName(String path) {
		// Reverse lookup of getLdapGroupDnPath: it requires the dn-path to equal the argument
		// (ignoring case), whereas getRolesByLdapGroup accepts containment.
		String ret = null;
		boolean found = false;
		List<Element> nodelist = rolesDoc.getRootElement().getChildren("role");
		if (nodelist != null && nodelist.size() > 0) {
			for (Element e : nodelist) {
				if (found) {
					break;
				}

				List<Element> userList = null;
				userList = e.getChildren("ldap-group");

				if (userList != null && userList.size() > 0) {
					for (Element ue : userList) {

						if (ue.getAttribute(PATH_ATTR) != null) {
							if (ue.getAttributeValue(PATH_ATTR)
									.equalsIgnoreCase(path)) {
								ret = ue.getAttributeValue(NAME_ATTR);
								found = true;
								break;
							}
						}
					}
				}
			}
		}
		return ret;

	}

	/**
	 * Returns (name, type) pairs for local-user, ldap-group and ldap-user children; every other
	 * child kind is skipped. With no break after a match, several role elements matching the name
	 * case-insensitively all contribute.
	 */
	public synchronized Set<Pair<String, UserType>> getRoleItems(String role) {
		Set<Pair<String, UserType>> items = new HashSet<Pair<String, UserType>>();
		Element rootElem = rolesDoc.getRootElement();
		List<Element> roleList = rootElem.getChildren("role");

		if (roleList != null && roleList.size() > 0) {
			for (Element e : roleList) {
				if (e.getAttribute("name") != null) {
					if (e.getAttributeValue("name").equalsIgnoreCase(role)) {
						List<Element> users = e.getChildren();
						for (Element u : users) {
							UserType ut = null;
							if (u.getName().equalsIgnoreCase("local-user")) {
								ut = UserType.LOCALUSER;
							} else if (u.getName()
									.equalsIgnoreCase("ldap-group")) {
								ut = UserType.LDAPGROUP;
							} else if (u.getName().equalsIgnoreCase("ldap-user")) {
								ut = UserType.LDAPUSER;
							}

							if (ut != null) {
								Pair<String, UserType> p = new Pair<String, UserType>(
										u.getAttributeValue(NAME_ATTR), ut);
								items.add(p);
							}
						}
					}
				}
			}
		}

		return items;
	}

	/**
	 * This method retuns roles linked to user name It iterates through ALL user
	 * irrespective of their type
	 * 
	 * @param user
	 *            name
	 * @return list of roles
	 */
	public synchronized Collection<String> getRolesByUser(String user) {
		// Matches the name attribute of every child element, so the result does not depend on the
		// member type; group children with a matching name count as well.
		Set<String> roles = new HashSet<String>();
		List<Element> nodelist = rolesDoc.getRootElement().getChildren("role");
		for (Element e : nodelist) {
			List<Element> userList = null;
			String roleValue = e.getAttributeValue(NAME_ATTR);

			userList = e.getChildren();

			if (userList != null && userList.size() > 0) {
				for (Element userElem : userList) {

					if (userElem.getAttribute(NAME_ATTR) != null) {
						if (userElem.getAttributeValue(NAME_ATTR)
								.equalsIgnoreCase(user)) {
							roles.add(roleValue);
							break;
						}
					}
				}
			}
		}
		return roles;
	}

	/**
	 * Returns the first role element whose name matches case-insensitively, or null; elements
	 * without a name are passed over.
	 */
	private Element findRoleElement(String roleName) {
		List<Element> rolelist = rolesDoc.getRootElement().getChildren("role");
		for (Element roleElem : rolelist) {
			String roleElemName = roleElem.getAttributeValue(NAME_ATTR);

			if (null != roleElemName) {
				if (roleElemName.equalsIgnoreCase(roleName)) {
					return roleElem;
				}
			}
		}
		return null;
	}

	/**
	 * Sets the default directory for a given role
	 * 
	 * @param roleName
	 * @param path
	 *            - Name of the report directory and relative path starting from
	 *            category/report directory. E.g a/b/report
	 */
	public synchronized void setDirectoryPathByRole(final String roleName,
			final String path) {
		// Unknown roles are ignored silently. This method does not call saveDom, so the new path
		// stays in memory until another mutator writes the file.
		Element roleElem = findRoleElement(roleName);
		if (null != roleElem) {
			Element defaultDirectoryElem = roleElem.getChild(DEFAULT_DIRECTORY);
			if (null == defaultDirectoryElem) {
				defaultDirectoryElem = new Element(DEFAULT_DIRECTORY);
				roleElem.addContent(defaultDirectoryElem);
			}
			defaultDirectoryElem.setAttribute(DIR_PATH_ATTR, path);
		}
	}

	/**
	 * removeChild drops the first default-directory child; like the setter, it does not save the
	 * file.
	 */
	public synchronized void clearDirectoryPathByRole(final String roleName) {
		Element roleElem = findRoleElement(roleName);
		if (null != roleElem) {
			roleElem.removeChild(DEFAULT_DIRECTORY);
		}
	}

	/**
	 * Gets the default directory for a given role
	 * 
	 * @param roleName
	 * @return
	 */
	public synchronized String getDirectoryPathByRole(final String roleName) {
		// Null when the role is unknown, has no default-directory child, or that child lacks a
		// path.
		String defaultDirectory = null;
		Element roleElem = findRoleElement(roleName);
		if (null != roleElem) {
			Element defaultDirectoryElem = roleElem.getChild(DEFAULT_DIRECTORY);
			if (null != defaultDirectoryElem) {
				defaultDirectory = defaultDirectoryElem
						.getAttributeValue(DIR_PATH_ATTR);
			}
		}
		return defaultDirectory;
	}

	/**
	 * Gets the default directory for a given user. This is done by first
	 * retrieving its role by user and then its default directory. This is
	 * because the default directory is set for roles. If the user is a member
	 * of multiple roles only one of the default directory will be returned
	 * 
	 * @param userName
	 * @return
	 */
	public synchronized String getDirectoryPathByUser(final String userName) {
		// Given local user, get local roles first
		for (String roleName : getRolesByUser(userName)) {
			// The first role in the set's iteration order that has a directory wins; that order is
			// not defined, so a member of several roles can get any one of their directories.
			String defaultDirectory = getDirectoryPathByRole(roleName);
			if (null != defaultDirectory) {
				return defaultDirectory;
			}
		}

		// In case user is part of ldap group
		for (String grpName : getGroupsByLdapUser(userName)) {
			// find roles by group user is part of, using its dn_path
			for (String roleName : getRolesByLdapGroup(getLdapGroupDnPath(grpName))) {
				// Second pass for users who are in no role directly: each LDAP group the directory
				// reports for the user is turned into its dn-path, and roles are matched by
				// containment as in getRolesByLdapGroup.
				String defaultDirectory = getDirectoryPathByRole(roleName);
				if (null != defaultDirectory) {
					return defaultDirectory;
				}
			}
		}

		return null;
	}

	/**
	 * Stores the privileges on the role element as a comma-separated attribute, creating the role
	 * element if none matches, then pushes the same collection into UserPrivileges, saves and
	 * audits.
	 */
	public synchronized void setPrivileges(String role,
			Collection<Privilege> privs) throws Exception {
		boolean found = false;
		Element rootElem = rolesDoc.getRootElement();
		List<Element> roleList = rootElem.getChildren("role");
		String privStr = "";
		// Builds a string with a trailing comma that is cut off below. Example: privileges P and Q
		// give "P,Q," and then "P,Q"; an empty collection leaves "" and removes the attribute.
		for (Privilege priv : privs) {
			privStr += priv.toString() + ",";
		}

		for (Element e : roleList) {
			if (e.getAttribute("name") != null) {
				if (e.getAttributeValue("name").equalsIgnoreCase(role)) {
					if (privStr.length() > 0) {
						e.setAttribute(PRIVILEGES_ATTR,
								privStr.substring(0, privStr.length() - 1));
					} else {
						if (e.getAttribute(PRIVILEGES_ATTR) != null) {
							e.removeAttribute(PRIVILEGES_ATTR);
						}
					}

					found = true;
					break;
				}
			}
		}

		// Unlike addToRole, an unknown role here is created rather than rejected.
		if (found == false) {
			Element newRole = new Element("role");
			newRole.setAttribute("name", role);
			if (privStr.length() > 0) {
				newRole.setAttribute(PRIVILEGES_ATTR,
						privStr.substring(0, privStr.length() - 1));
			}
			rootElem.addContent(newRole);
		}

		up.setPrivileges(role, privs);
		saveDom();
		
		// Audit log the privilege modification
		java.lang.StringBuilder privilegesStr = new java.lang.StringBuilder();
		for (Privilege priv : privs) {
			if (privilegesStr.length() > 0) {
				privilegesStr.append(",");
			}
			privilegesStr.append(priv.toString());
		}
		AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.ROLE_MODIFIED, getClientIP(), getSessionId(), AuditLogger.AuditComponent.ROLE_MANAGEMENT,
				"Privileges set for role '" + role + "': " + privilegesStr.toString());
	}

	/**
	 * Sets the privileges for a given role in the user privileges only;
	 * roles.xml is not updated.
	 * 
	 * @param role
	 *            - the role, e.g. one of the builtin roles such as Roles.SURVEYOR.
	 * @param privs
	 *            - The BitSet for the given role. Instead of privileges in an array, BitSet is utilized and the bits are turned on based on ordinal of the privilege
	 * @throws Exception
	 */
	public synchronized void setPrivileges(String role, BitSet privs)
			throws Exception {
		// Only the in-memory bits change; the file keeps its old privileges attribute, so the next
		// load restores them.
		up.setPrivileges(role, privs);
	}

	/**
	 * Gets the privileges BitSet for a given role
	 * 
	 * @param role
	 * @return user privileges for given role.
	 * @throws Exception
	 */
	public synchronized BitSet getPrivileges(String role) throws Exception {
		return up.getPrivileges(role);
	}

	/**
	 * Gets a set of enum of privileges for a given role
	 * 
	 * @param role
	 * @return
	 */
	public synchronized Collection<Privilege> getPrivilegeSet(String role) {
		return up.getPrivilegeSet(role);
	}

	/**
	 * check role based authorization on privileges
	 * 
	 * @param role
	 * @param priv
	 * @return
	 */
	public boolean hasPriviledge(String role, Privilege priv){
		// The superadmin check comes first, so that role passes even if it has no bits stored.
		if (role.equalsIgnoreCase(SUPERADMIN)) {
			return true;
		}
		BitSet b = null;
		try {
			// Any exception is printed and treated as having no privileges, so the check fails
			// closed.
			b = getPrivileges(role);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (b == null) {
			return false;
		} else {
			// The bit index is the enum ordinal; a privilege with ordinal 3 is granted exactly
			// when bit 3 is set.
			return b.get(priv.ordinal());
		}
	}

	/**
	 * Checks a set of roles for authorization based on privileges
	 * 
	 * @param roles
	 * @param priv
	 * @return
	 */
	public boolean hasPriviledge(Collection<String> roles, Privilege priv) {
		// True as soon as any role grants the privilege; an empty collection yields false.
		for (String role : roles) {
			if (hasPriviledge(role, priv)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * rename a role. Everything is same except it is now identified by different name
	 * @param role
	 * @param newName
	 * @throws Exception
	 */
	public synchronized void renameRole(String role, String newName) throws Exception{
		// cannot rename sa or surveyor
		if ((role.equalsIgnoreCase("sa"))
				|| (role.equalsIgnoreCase(SURVEYOR))) {
			// Protected names are compared case-insensitively, matching deleteRole.
			throw new Exception("cannot rename this role");
		}

		Element rootElem = rolesDoc.getRootElement();
		List<Element> roleList = rootElem.getChildren("role");

		boolean found = false;
		if (roleList != null && roleList.size() > 0) {
			for (Element e : roleList) {
				if (e.getAttribute("name") != null) {
					if (e.getAttributeValue("name").equalsIgnoreCase(role)) {
						// Renaming the attribute in place keeps the role's members, views, groups
						// and default directory attached under the new name.
						e.setAttribute("name", newName);
						found = true;
						break;
					}
				}
			}
		}
		if (found == false) {
			throw new Exception("The role '" + role + "' does not exist.");
		}

		// The bits must be read under the old name before removeRoles discards them; they are then
		// stored under the new name in memory only, and the file keeps its privileges attribute on
		// the renamed element.
		BitSet b = getPrivileges(role);
		setPrivileges(newName, b);
		up.removeRoles(role);
		
		//move views as well.
		Collection<Pair<String, String>> viewPair = viewPairMap.get(role);
		// Map entries are re-keyed; a role that had no view or group entry gets null under the new
		// name, which getViewPrivileges and getGroupPrivileges already treat as "none".
		viewPairMap.put(newName, viewPair);
		viewPairMap.remove(role);
		//and group grants.
		groupMap.put(newName, groupMap.remove(role));
		saveDom();
		AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.ROLE_MODIFIED, getClientIP(), getSessionId(), AuditLogger.AuditComponent.ROLE_MANAGEMENT,
				"Role renamed from '" + role + "' to '" + newName + "'");
	}
	/**
	 * Matches by containment: a role counts when its stored dn-path, trimmed and lowercased,
	 * appears inside the argument. Example: stored "ou=ops" matches the query "cn=x,OU=ops,dc=y".
	 * The argument must not be null, since it is trimmed unconditionally.
	 */
	public synchronized Collection<String> getRolesByLdapGroup(String lgroup) {
		Set<String> groupRoles = new HashSet<String>();
		List<Element> nodelist = rolesDoc.getRootElement().getChildren("role");
		for (Element e : nodelist) {
			List<Element> userList = null;
			String roleValue = e.getAttributeValue(NAME_ATTR);

			userList = e.getChildren("ldap-group");

			if (userList != null && userList.size() > 0) {
				for (Element userElem : userList) {

					if (userElem.getAttribute(PATH_ATTR) != null) {
						// Just check for contains, also case insensitive
						String tmpGroup = userElem
								.getAttributeValue(PATH_ATTR).trim()
								.toLowerCase();
						String tmpLgroup = lgroup.trim().toLowerCase();
						if (tmpLgroup.contains(tmpGroup)) {
							groupRoles.add(roleValue);
							break;
						}

					}

				}
			}
		}
		return groupRoles;
	}
	
	/**
	 * Exact case-insensitive name match on oauth-group children; the role is added once, and its
	 * other groups are not checked after the first match.
	 */
	@SuppressWarnings("unchecked")
	public synchronized Collection<String> getRolesByOAuthGroup(String oauthGroup) {
	    Set<String> groupRoles = new HashSet<String>();
	    List<Element> nodelist = rolesDoc.getRootElement().getChildren("role");
	    
	    for (Element e : nodelist) {
	        String roleValue = e.getAttributeValue(NAME_ATTR);
	        List<Element> groupList = e.getChildren("oauth-group");
	        
	        if (groupList != null && groupList.size() > 0) {
	            for (Element groupElem : groupList) {
	                if (groupElem.getAttribute(NAME_ATTR) != null) {
	                    String groupName = groupElem.getAttributeValue(NAME_ATTR);
	                    if (groupName.equalsIgnoreCase(oauthGroup)) {
	                        groupRoles.add(roleValue);
	                        break;
	                    }
	                }
	            }
	        }
	    }
	    
	    return groupRoles;
	}
	

	/**
	 * Asks the directory which of the configured ldap-group names contain the user. The user's
	 * full name is looked up first, and membership is tested against that full name, not the login
	 * name.
	 */
	public synchronized Collection<String> getGroupsByLdapUser(String lUser) {

		Set<String> foundGroups = new HashSet<String>();

		// Look in LDAP
		LDAPConfig ldapConfig = LDAPConfig.getInstance();
		// If the LDAP configuration cannot be obtained, an empty set is returned rather than an
		// exception.
		LDAPInfo ldapInfo;
		try {
			ldapInfo = ldapConfig.getLDAPInfo();
		} catch (Exception e) {
			return foundGroups;
		}

		// Reads the group names from the singleton rather than from this instance; both are
		// normally the same object.
		Roles roles = Roles.getInstance();
		if (roles != null) {
			// When the full-name lookup fails, the failure is logged and fullName stays null, so
			// the method returns an empty set.
			String fullName = null;
			try {
				// ldap groups are matched against the user's full name
				fullName = ldapInfo.getUserFullname(lUser);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Failed to get LDAP user fullname for: " + lUser, e);
				e.printStackTrace();
			}
			if (fullName != null) {
				Collection<String> surveyorLdapGroups = new TreeSet<String>();
				surveyorLdapGroups = roles.getLdapGroups();
				// The copy into a TreeSet queries the directory in sorted name order;
				// getLdapGroups never returns null names, which the TreeSet could not hold.
				for (String roleLdapGroup : new TreeSet<String>(
						surveyorLdapGroups)) {
					boolean isUserInGroup = ldapInfo.isUserInGroup(
							roleLdapGroup, fullName);

					if (isUserInGroup) {
						foundGroups.add(roleLdapGroup);
					}
				}
			}

		}

		return foundGroups;
	}

	/**
	 * Resolves roles for an LDAP user through group membership. Unlike getGroupsByLdapUser, it
	 * passes the given name straight to isUserInGroup; each matching group's dn-path is then
	 * resolved to roles by containment.
	 */
	public synchronized Collection<String> getRolesByLdapGroupUser(String lUser) {
		Set<String> foundRoles = new HashSet<String>();

		LDAPConfig ldapConfig = LDAPConfig.getInstance();
		LDAPInfo ldapInfo;
		try {
			ldapInfo = ldapConfig.getLDAPInfo();
		} catch (Exception e) {
			return foundRoles;
		}

		Roles roles = Roles.getInstance();
		if (roles != null) {

			Collection<String> surveyorLdapGroups = new TreeSet<String>();
			surveyorLdapGroups = roles.getLdapGroups();

			for (String roleLdapGroup : new TreeSet<String>(surveyorLdapGroups)) {
				boolean isUserInGroup = ldapInfo.isUserInGroup(roleLdapGroup,
						lUser);

				if (isUserInGroup == true) {
					logger.log(Level.FINE,	"Found User "
									+ lUser + " in Group = " + roleLdapGroup);

					// Need to get LDAP Group using dn_path so
					// getRolesbyLDAPGroup can be used

					String lgroup = roles.getLdapGroupDnPath(roleLdapGroup);
					Collection<String> rolesByGroup = roles
							.getRolesByLdapGroup(lgroup);
					foundRoles.addAll(rolesByGroup);
				}

			}
		}
		return foundRoles;
	}
	/**
	 * Only the name attribute of matching ldap-group children changes (the first match per role);
	 * their dn-path stays as it was, so lookups by path still find the group.
	 */
	public synchronized void renameLdapGroupInAllRoles(String user, String newName)
			throws Exception {
		Element rootElem = rolesDoc.getRootElement();
		List<Element> roleList = rootElem.getChildren("role");

		if (roleList != null && roleList.size() > 0) {
			for (Element e : roleList) {
				List<Element> userList = null;
				userList = e.getChildren("ldap-group");

				if (userList != null && userList.size() > 0) {
					for (Element ue : userList) {

						if (ue.getAttribute("name") != null) {
							if (ue.getAttributeValue("name").equalsIgnoreCase(
									user)) {
								ue.setAttribute("name", newName);
								break;
							}
						}
					}
				}
			}
		}
		saveDom();
		AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.ROLE_MODIFIED, getClientIP(), getSessionId(), AuditLogger.AuditComponent.ROLE_MANAGEMENT,
				"LDAP group renamed in all roles from '" + user + "' to '" + newName + "' by user: " + getCurrentUser(),
				"oldName=" + user + ", newName=" + newName + ", clientIP=" + getClientIP());
	}
	
	/**
	 * Rewrites the entire file from the in-memory document, indented with two spaces, with new
	 * lines, in UTF-8. Write errors are only printed, so callers carry on and audit as if the save
	 * succeeded.
	 */
	private synchronized void saveDom() {
		// save this document to a file
		try {
			XMLOutputter out = new XMLOutputter("  ", true);
			out.setEncoding("UTF-8");

			try (FileOutputStream fw = new FileOutputStream(localRolesFile)) {
				out.output(rolesDoc, fw);
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}

	// Clears the user privileges and reloads the roles from roles.xml.
	synchronized void reload() throws IOException, Exception {
		// Clears UserPrivileges first so that the new instance's load repopulates it from scratch;
		// the new instance then replaces the singleton, while code holding this instance keeps its
		// older document and maps.
		try {
			// Clear existing privileges
			UserPrivileges.clearInstance();
			
			// Reload roles configuration
			singleton = new Roles();
			
			AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.CONFIGURATION_CHANGED, getClientIP(), getSessionId(), AuditLogger.AuditComponent.ROLE_MANAGEMENT,
					"Roles configuration reloaded successfully");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Critical failure during roles configuration reload - system may be in inconsistent state", e);
			AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.SYSTEM_ERROR, getClientIP(), getSessionId(), AuditLogger.AuditComponent.ROLE_MANAGEMENT,
					"Failed to reload roles configuration: " + e.getMessage());
			// The failure is audited and rethrown; by this point UserPrivileges has already been
			// cleared.
			throw e;
		}
	}

	/**
	 * Returns the stored collection itself, not a copy, or null for a role with no view entry; the
	 * key must match the role name exactly as it was stored.
	 */
	public synchronized Collection<Pair<String, String>> getViewPrivileges(
			String role) {
		return viewPairMap.get(role);
	}

	/**
	 * Unlike getViewPrivileges, callers get a read-only view, so they cannot alter groupMap
	 * through it.
	 */
	public synchronized Collection<String> getGroupPrivileges(String role) {
		if (groupMap.get(role) != null) {
			return Collections.unmodifiableCollection(groupMap.get(role));
		}
		return null;
	}

	/**
	 * @function: setViewsToRole
	 * @parameter: role, views
	 * 
	 *             This method is to find and keep each role has authority to
	 *             access the view via roles.xml
	 * 
	 **/
	public synchronized void setViewsToRole(String role,
			Collection<Pair<String, String>> views) throws Exception {
		// Replaces all view children of the matching role with one element per pair, then stores
		// the caller's collection as the role's map entry. The later rename and delete methods
		// mutate that same collection in place.
		try {
			Element rootElem = rolesDoc.getRootElement();
			List<Element> roleList = rootElem.getChildren("role");

			boolean foundRole = false;

			if (roleList != null && roleList.size() > 0) {
				// Iterating over a copy of the role list keeps the loop independent of the live
				// JDOM list.
				for (Element e : new ArrayList<Element>(roleList)) {
					if (e.getAttribute("name") != null) {
						if (e.getAttributeValue("name").equalsIgnoreCase(role)) {
						    List<Element> viewChildrens = e.getChildren(VIEW_ELEM);
						    if(viewChildrens !=null && !viewChildrens.isEmpty()) {
						        // The view children are copied before removal, because removing
						        // them while iterating the live list would disturb the iteration.
						        for(Element ve: new ArrayList<Element>(viewChildrens))
						        {
						            e.removeContent(ve);
						        }
						        
						        }
						    for (Pair<String, String> p : views) {
						                Element view = new Element(VIEW_ELEM);
						                view.setAttribute(CATEGORY_NAME_ATTR, p.getFirst());
						                // A pair with a null second value is written without
						                // view-name, which reloads as a whole-category grant.
						                if(p.getSecond() != null) {
						                    view.setAttribute(VIEW_NAME_ATTR, p.getSecond());
						                }
						                e.addContent(view);
						            }
						    foundRole = true;
						    break;
						    }
					}
				}

				if (foundRole == false) {
					throw new Exception("The role '" + role
							+ "' does not exist.");
				}
			} else // empty case
			{
				throw new Exception("No role is available.");
			}
		} catch (Exception e) { // Includes IOException
			throw new Exception("Cannot add the view to the role."
					+ e.getMessage());
		}

		// renew keeper
		viewPairMap.put(role, views);
		// The map key is the role argument as given, while the document match ignores case, so
		// callers should pass the name exactly as stored to keep both in step.
		saveDom();
		AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.ROLE_MODIFIED, getClientIP(), getSessionId(), AuditLogger.AuditComponent.ROLE_MANAGEMENT,
				"View privileges set for role '" + role + "' (" + views.size() + " views)");
	}
	
	/**
	 * Same replace-all pattern as setViewsToRole, applied to group children and groupMap; group
	 * names are written as given, and the caller's collection becomes the map entry.
	 */
	public synchronized void setGroupPrivileges(String role, Collection<String> groups) throws Exception {
		try {
            Element rootElem = rolesDoc.getRootElement();
            List<Element> roleList = rootElem.getChildren("role");

            boolean foundRole = false;

            if (roleList != null && roleList.size() > 0) {
                for (Element e : new ArrayList<Element>(roleList)) {
                    if (e.getAttribute("name") != null) {
                        if (e.getAttributeValue("name").equalsIgnoreCase(role)) {
                            List<Element> groupElems = e.getChildren(GROUP_ELEM);
                            if(groupElems !=null && !groupElems.isEmpty()) {
                                for(Element groupElem: new ArrayList<Element>(groupElems))
                                {
                                    e.removeContent(groupElem);
                                }  
                            }
                            for (String group : groups) {
                                Element groupElem = new Element(GROUP_ELEM);
                                groupElem.setAttribute(GROUP_NAME_ATTR, group);
                                e.addContent(groupElem);
                            }
                            foundRole = true;
                            break;
                        }
                    }
                }

                if (foundRole == false) {
                    throw new Exception("The role '" + role
                            + "' does not exist.");
                }
            } else // empty case
            {
                throw new Exception("No role is available.");
            }
        } catch (Exception e) { // Includes IOException
            throw new Exception("Cannot add the group to the role."
                    + e.getMessage());
        }

        // renew keeper
        groupMap.put(role, groups);
        // Saved only after the document edit succeeded; the map was updated just before.
        saveDom();
        
        AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.ROLE_MODIFIED, getClientIP(), getSessionId(), AuditLogger.AuditComponent.ROLE_MANAGEMENT,
                "Group privileges set for role '" + role + "' (" + groups.size() + " groups)");
    }
	

	/**
	 * Renames a category in every view element of every role and re-keys the matching pairs in
	 * viewPairMap; the file is saved once after all roles, and only if any role exists. Example:
	 * (A, null) and (A, r1) become (B, null) and (B, r1).
	 */
	public synchronized void renameCategoryName(String from, String to)  {
		Element rootElem = rolesDoc.getRootElement();
		List<Element> roleList = rootElem.getChildren("role");

		if (roleList != null && roleList.size() > 0) {
			for (Element e : roleList) {
				List<Element> viewList = e.getChildren(VIEW_ELEM);

				if (viewList != null && viewList.size() > 0) {
					for (Element ve : viewList) {
						if (ve.getAttribute(CATEGORY_NAME_ATTR) != null) {
							if (ve.getAttributeValue(CATEGORY_NAME_ATTR)
									.equalsIgnoreCase(from)) {
								ve.setAttribute(CATEGORY_NAME_ATTR, to);
								Collection<Pair<String, String>> viewSet = viewPairMap
										.get(e.getAttributeValue(NAME_ATTR));
								// Iterating a copy lets the loop add the renamed pair and remove
								// the old one from the live set; the role must already have a map
								// entry.
								for (Pair<String, String> p : new HashSet<Pair<String, String>>(
										viewSet)) {
									if (p.getFirst().equalsIgnoreCase(from)) {
										viewSet.add(new Pair<String, String>(to,
												p.getSecond()));
										viewSet.remove(p);
									}
								}
							}
							
						}
					}
				}
			}
			saveDom();
		}
	}
	
	/**
	 * Renames one view within one category across all roles; every matching view element is
	 * updated in the document, but in the map only the first matching pair per element pass is
	 * re-keyed before the break.
	 */
	public synchronized void renameViewName(String category, String from, String to)  {
		Element rootElem = rolesDoc.getRootElement();
		List<Element> roleList = rootElem.getChildren("role");

		if (roleList != null && roleList.size() > 0) {
			for (Element e : roleList) {
				List<Element> viewList = e.getChildren(VIEW_ELEM);

				if (viewList != null && viewList.size() > 0) {
					for (Element ve : viewList) {
						if (ve.getAttribute(CATEGORY_NAME_ATTR) != null && ve.getAttributeValue(CATEGORY_NAME_ATTR)
									.equalsIgnoreCase(category) ) {
							if(ve.getAttribute(VIEW_NAME_ATTR) != null && ve.getAttributeValue(VIEW_NAME_ATTR).equalsIgnoreCase(from))
							{
								ve.setAttribute(VIEW_NAME_ATTR, to);
								Collection<Pair<String, String>> viewSet = viewPairMap
										.get(e.getAttributeValue(NAME_ATTR));
								for (Pair<String, String> p : new HashSet<Pair<String, String>>(
										viewSet)) {
									if (p.getFirst().equalsIgnoreCase(category) && from.equalsIgnoreCase(p.getSecond())) {
										viewSet.add(new Pair<String, String>(category,
												to));
										viewSet.remove(p);
										break;
									}
								}
								
							}
							
							
						}
							
							
					}
				}
			}
			saveDom();
		}
	}
	
	/**
	 * For each role, removes the first group child whose name matches case-insensitively, from the
	 * live list and from groupMap. The file is rewritten once per role element, not once overall.
	 */
	public synchronized void groupDeleted(String deletedGroup)  {
		Element rootElem = rolesDoc.getRootElement();
		List<Element> roleList = rootElem.getChildren("role");
		String role;
		for(Element roleElem: roleList) {
			role = roleElem.getAttributeValue(NAME_ATTR);
			List<Element> groupElems = roleElem.getChildren(GROUP_ELEM);
			for(Element groupElem: groupElems) {
				if(deletedGroup.equalsIgnoreCase(groupElem.getAttributeValue(GROUP_NAME_ATTR))) {
					groupElems.remove(groupElem);
					groupMap.get(role).remove(deletedGroup);
					break;
				}
			}
			saveDom();
		}
	}
	
	/**
	 * A case-sensitive equality check returns early, so a rename that only changes letter case
	 * still goes through the loop below.
	 */
	public synchronized void groupRenamed(String fromName, String toName)  {
		if(fromName.equals(toName)){
			return;
		}
		Element rootElem = rolesDoc.getRootElement();
		List<Element> roleList = rootElem.getChildren("role");
		String role;
		for(Element roleElem: roleList) {
			role = roleElem.getAttributeValue(NAME_ATTR);
			List<Element> groupElems = roleElem.getChildren(GROUP_ELEM);
			for(Element groupElem: groupElems) {
				if(fromName.equalsIgnoreCase(groupElem.getAttributeValue(GROUP_NAME_ATTR))) {
					groupElem.setAttribute(GROUP_NAME_ATTR, toName);
					groupMap.get(role).remove(fromName);
					groupMap.get(role).add(toName);
					break;
				}
			}
			saveDom();
		}
	}
	
	/**
	 * Removes, in each role, the first view element matching both category and view name, and
	 * drops the matching pair from the map; the break right after the removal stops the iteration
	 * over the changed live list.
	 */
	public synchronized void deleteView(Pair<String, String> deleted) {
		Element rootElem = rolesDoc.getRootElement();
		List<Element> roleList = rootElem.getChildren("role");

		if (roleList != null && roleList.size() > 0) {
			for (Element e : roleList) {
				List<Element> viewList = e.getChildren(VIEW_ELEM);

				if (viewList != null && viewList.size() > 0) {
					for (Element ve : viewList) {
						if (ve.getAttribute(CATEGORY_NAME_ATTR) != null && ve.getAttributeValue(CATEGORY_NAME_ATTR)
									.equalsIgnoreCase(deleted.getFirst()) && ve.getAttribute(VIEW_NAME_ATTR) != null &&
									ve.getAttributeValue(VIEW_NAME_ATTR).equalsIgnoreCase(deleted.getSecond())			) {
							viewList.remove(ve);
							Collection<Pair<String, String>> viewSet = viewPairMap
									.get(e.getAttributeValue(NAME_ATTR));
							for (Pair<String, String> p : new HashSet<Pair<String, String>>(
									viewSet)) {
								if (p.getFirst().equalsIgnoreCase(deleted.getFirst()) && deleted.getSecond().equalsIgnoreCase(p.getSecond())) {
									viewSet.remove(p);
									break;
								}
							}
							break;
						}
					}
				}
			}
			saveDom();
		}
	}
	
	/**
	 * Removes every view element of the category, including a whole-category grant, and every pair
	 * with that category from the role's map entry; iterating a copy of the view list allows
	 * several removals per role.
	 */
	public synchronized void deleteCategory(String deleted) {
		Element rootElem = rolesDoc.getRootElement();
		List<Element> roleList = rootElem.getChildren("role");

		if (roleList != null && roleList.size() > 0) {
			for (Element e : roleList) {
				List<Element> viewList = e.getChildren(VIEW_ELEM);

				if (viewList != null && viewList.size() > 0) {
					for (Element ve : new ArrayList<Element>(viewList)) {
						if (ve.getAttribute(CATEGORY_NAME_ATTR) != null && ve.getAttributeValue(CATEGORY_NAME_ATTR)
									.equalsIgnoreCase(deleted)) {
							viewList.remove(ve);
							Collection<Pair<String, String>> viewSet = viewPairMap
									.get(e.getAttributeValue(NAME_ATTR));
							for (Pair<String, String> p : new HashSet<Pair<String, String>>(
									viewSet)) {
								if (p.getFirst().equalsIgnoreCase(deleted)) {
									viewSet.remove(p);
								}
							}
							
						}
					}
				}
			}
			saveDom();
		}
	}
	
	/**
	 * True only for a whole-category grant, a pair whose second value is null; a grant of a single
	 * view in the category does not count.
	 */
	public boolean isPermttedCategory(String role, String name) {
		boolean ret = false;
		Collection<Pair<String, String>> permittedViews = getViewPrivileges(role);
		
		if(permittedViews!=null && !permittedViews.isEmpty()) {
			for(Pair<String, String> p: permittedViews) {
				if(p.getFirst().equalsIgnoreCase(name) && p.getSecond() == null) {
					ret = true;
					break;
				}
			}
		}
		
		return ret;
	}

	/**
	 * A whole-category grant or an exact view match (both case-insensitive) permits the view; a
	 * role without a map entry permits nothing.
	 */
	public boolean isPermttedView(String role, String category,
			String view) {
		boolean ret = false;
		Collection<Pair<String, String>> permittedViews = getViewPrivileges(role);
		
		if(permittedViews!=null && !permittedViews.isEmpty()) {
			for(Pair<String, String> p: permittedViews) {
				if(p.getFirst().equalsIgnoreCase(category) && (p.getSecond() == null || p.getSecond().equalsIgnoreCase(view))) {
					ret = true;
					break;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Weaker than isPermttedCategory: any grant in the category, even of one view, makes it true.
	 */
	public boolean isPriviledgeCategory(String role, String name) {
		boolean ret = false;
		Collection<Pair<String, String>> permittedViews = getViewPrivileges(role);
		
		if(permittedViews!=null && !permittedViews.isEmpty()) {
			for(Pair<String, String> p: permittedViews) {
				if(p.getFirst().equalsIgnoreCase(name)) {
					ret = true;
					break;
				}
			}
		}
		
		return ret;
	}
	
	public boolean isPriviledgeCategory(Collection<String> roles, String name) {
		boolean ret = false;
		for(String role: roles) {
			if(isPriviledgeCategory(role, name)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * True when any of the roles permits the view; this uses isPermttedView, so category-wide
	 * grants count.
	 */
	public boolean isPriviledgeView(Collection<String> roles, String category, String view) {
		boolean ret = false;
		for(String role: roles) {
			if(isPermttedView(role, category, view)) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Moves an explicit view grant from one category to another in every role. If the role already
	 * has a whole-category grant for the target, the explicit grant is deleted, since the target
	 * grant covers it; otherwise its category is rewritten. Example: with (B, null) present, (A,
	 * r1) disappears; without it, it becomes (B, r1).
	 */
	public synchronized void moveView(String viewName, String from, String to) {
		Element rootElem = rolesDoc.getRootElement();
		List<Element> roleList = rootElem.getChildren("role");
		
		if(roleList != null && roleList.size()>0) {
			for(Element e: roleList) {
				List<Element> viewList = e.getChildren(VIEW_ELEM);
				boolean foundNewCatIsPermitted = false;
				boolean foundView = false;
				Element viewElem = null;
				if(viewList!=null && viewList.size()>0) {
					for(Element ve: viewList) {
						// The continue keeps a target category grant from also being tested as the
						// view being moved.
						if(ve.getAttribute(CATEGORY_NAME_ATTR)!=null && ve.getAttributeValue(CATEGORY_NAME_ATTR).equalsIgnoreCase(to) && ve.getAttribute(VIEW_NAME_ATTR) == null) {
							foundNewCatIsPermitted = true;
							continue;
						}
						if(ve.getAttribute(CATEGORY_NAME_ATTR) != null && ve.getAttributeValue(CATEGORY_NAME_ATTR).equalsIgnoreCase(from) && ve.getAttribute(VIEW_NAME_ATTR) != null && ve.getAttributeValue(VIEW_NAME_ATTR).equalsIgnoreCase(viewName)) {
							foundView = true;
							viewElem = ve;
						}
					}
					if(foundView) {
                        if(!foundNewCatIsPermitted) {
                            viewElem.setAttribute(CATEGORY_NAME_ATTR, to);
                            Collection<Pair<String, String>> viewSet = viewPairMap
                                    .get(e.getAttributeValue(NAME_ATTR));
                            for (Pair<String, String> p : new HashSet<Pair<String, String>>(
                                    viewSet)) {
                                if (p.getFirst().equalsIgnoreCase(from) && viewName.equalsIgnoreCase(p.getSecond())) {
                                    viewSet.add(new Pair<String, String>(to,
                                            viewName));
                                    viewSet.remove(p);
                                    break;
                                }
                            }
                        }
                        else {
                            if(foundView) {
                                viewList.remove(viewElem);
                                Collection<Pair<String, String>> viewSet = viewPairMap
                                        .get(e.getAttributeValue(NAME_ATTR));
                                for (Pair<String, String> p : new HashSet<Pair<String, String>>(
                                        viewSet)) {
                                    if (p.getFirst().equalsIgnoreCase(from) && viewName.equalsIgnoreCase(p.getSecond())) {
                                        viewSet.remove(p);
                                        break;
                                    }
                                }
                            }
                        }
					}
				}
			}
			// One save after all roles, and only when at least one role exists.
			saveDom();
		}
	}

	/**
	 * A method to get groups for the user
	 * @param user
	 * @return
	 */
	public Collection<String> getGroupsByUser(String user) {
		// Null is returned both for an unknown or null user and when any of the user's roles holds
		// ALL_GROUPS; otherwise the result is the union of the roles' group grants, possibly
		// empty. The membership test here is case-sensitive, unlike getRolesByUser.
		HashSet<String> ret = new HashSet<String>();
		if(user==null || !(getLdapUsers().contains(user) || getLocalUsers().contains(user))) {
			return null;
		}
		for(String role: this.getRolesByUser(user)) {
			if(hasPriviledge(role, Privilege.ALL_GROUPS)) {
				return null;
			}
			Collection<String> gp = getGroupPrivileges(role);
			if(gp!=null) {
				ret.addAll(gp);
			}
		}
		return ret;	
	}
	/**
	 * A method to take roles and return groups 
	 * @param userRoles
	 */
	public Collection<String> getGroupsByRole(Collection<String> userRoles) {
		// Same rules as getGroupsByUser, but starting from given roles: null or empty input, and
		// any role with ALL_GROUPS, both give null.
		HashSet<String> ret = new HashSet<String>();
		if(userRoles==null || userRoles.isEmpty()) {
			return null;
		}
		for(String role: userRoles) {
			if(hasPriviledge(role, Privilege.ALL_GROUPS)) {
				return null;
			}
			Collection<String> gp = getGroupPrivileges(role);
			if(gp!=null) {
				ret.addAll(gp);
			}
		}
		return ret;
	}
	
	/**
	 * Resolves the audit actor in order: ThreadContext userId (ignored when blank or "unknown"),
	 * the surveyor.current.user property, getSessionUser, getSecurityContextUser, and finally
	 * "system". An exception anywhere yields "unknown".
	 */
	private String getCurrentUser() {
		try {
        	String user = ThreadContext.get("userId");
        	if (user == null || user.trim().isEmpty() || "unknown".equals(user)) {
        		// Try multiple fallback strategies
        		user = System.getProperty("surveyor.current.user");
        		if (user == null || user.trim().isEmpty()) {
        			// Try to get from session context
        			user = getSessionUser();
        			if (user == null || user.trim().isEmpty()) {
        				// Try to get from security context
        				user = getSecurityContextUser();
        				if (user == null || user.trim().isEmpty()) {
        					user = "system"; // For system operations
        				}
        			}
        		}
        	}
        	return user;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to determine current user from any available context (ThreadContext, system properties, session, security context)", e);
            return "unknown";
        }
	}
	
	/**
	 * Get current user from the surveyor.session.user system property
	 */
	private String getSessionUser() {
		try {
			// System.getProperty can throw SecurityException under a security manager; the catch
			// turns that into null so the caller's fallback chain continues.
			return System.getProperty("surveyor.session.user"); // Return null if not set
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Get current user from security context; none is available, so always null
	 */
	private String getSecurityContextUser() {
		try {
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * The IP comes from ThreadContext ipAddress, then the surveyor.client.ip property, and falls
	 * back to "localhost" when both are blank or on any exception.
	 */
	private String getClientIP() {
		try {
        	String ip = ThreadContext.get("ipAddress");
        	if (ip == null || ip.trim().isEmpty()) {
        		// Fall back to system properties
        		ip = System.getProperty("surveyor.client.ip");
        		if (ip == null || ip.trim().isEmpty()) {
        			ip = "localhost";
        		}
        	}
        	return ip;
        } catch (Exception e) {
            logger.log(Level.FINE, "Failed to retrieve client IP from ThreadContext or system properties", e);
            return "localhost";
        }
	}
	
	/**
	 * The session ID comes from ThreadContext sessionId, then the surveyor.session.id property,
	 * and falls back to "no-session" when both are blank or on any exception.
	 */
	private String getSessionId() {
		try {
        	String sessionId = ThreadContext.get("sessionId");
        	if (sessionId == null || sessionId.trim().isEmpty()) {
        		// Fall back to system properties
        		sessionId = System.getProperty("surveyor.session.id");
        		if (sessionId == null || sessionId.trim().isEmpty()) {
        			sessionId = "no-session";
        		}
        	}
        	return sessionId;
        } catch (Exception e) {
            logger.log(Level.FINE, "Failed to retrieve session ID from ThreadContext or system properties", e);
            return "no-session";
        }
	}
	
}
