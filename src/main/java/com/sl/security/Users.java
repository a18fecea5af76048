/*
 * Loads users.xml into two maps keyed by lower-cased name, one holding each user's encoded
 * password and one holding option pairs for users and LDAP groups, and keeps the parsed JDOM
 * document. Creating, deleting, renaming and option or password updates each change the maps, edit
 * the document, write it back with saveDom and only then record an audit event, using request
 * details read from ThreadContext or system properties. getPassword decodes a stored value and
 * re-encodes any value lacking the GCM: prefix, backing the file up once first. getUserOptions
 * resolves a login's options from its own entry or from its configured LDAP groups. Deletes and
 * renames also update Roles.
 */
package com.sl.security;

import com.sl.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.logging.log4j.ThreadContext;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Provides access to local users, so we can check the configured options for a
 * particular user for a login.
 */
public class Users {
    /**
     * ATTR_USER names the attribute that ties an options element to a user or group, while
     * ELEM_USER names the user elements themselves; the two share a spelling but are used in
     * different places.
     */
    private static final String ELEM_OPTIONS = "options";
    private static final String ATTR_USER = "user";

    private static final String ELEM_USER = "user";
    private static final Logger logger = Logger.getLogger(Users.class.getName());

    /**
     * Set lazily by getInstance and replaced wholesale by reload; stays null while construction
     * keeps throwing.
     */
    private static Users singleton;

    private Roles roles;

    /**
     * Lower-cased user name to the encoded password string from the password attribute; a user
     * element without that attribute maps to an empty string.
     */
    Map<String, String> usersPasswordMap = new ConcurrentHashMap<>();
    /**
     * Lower-cased user or LDAP group name to its option-name/option-value pairs, never including
     * the user attribute itself.
     */
    Map<String, Map<String, String>> optionsMap = new ConcurrentHashMap<>();

    private File localUsersFile;
    /**
     * Parsed users.xml; the mutating methods edit it in place and then write the whole tree back
     * with saveDom.
     */
    private Document doc;
    private File encryptFile;
    /**
     * Set once the first lazy conversion has backed the file up, so later conversions skip
     * createBackup; it is written only inside the synchronized getPassword.
     */
    private volatile boolean backupCreated = false;
    private static final String BACKUP_SUFFIX = ".backup";

    /**
     * Synchronized so concurrent first calls build one instance. If the constructor throws, the
     * error is logged and null is returned, and the next call tries again.
     */
    public synchronized static Users getInstance() {
        if (singleton == null) {
            try {
                singleton = new Users();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "", e);
            }
        }
        return singleton;
    }

    private Users() throws Exception {
        // Paths resolve under tomcat.dir, or under the working directory when that property is
        // unset; for example, tomcat.dir=/opt/t gives /opt/t/webapps/surveyor/WEB-INF/users.xml.
        String tomcatDir = System.getProperty("tomcat.dir");
        if (tomcatDir == null) {
            tomcatDir = System.getProperty("user.dir");
        }
        localUsersFile = new File(tomcatDir, "/webapps/surveyor/WEB-INF/users.xml");
        // A missing users.xml is seeded from default_users.xml; if neither exists the constructor
        // throws and getInstance returns null.
        if (!localUsersFile.exists()) {
            File defaultUsersFile = new File(tomcatDir, "/webapps/surveyor/WEB-INF/default_users.xml");
            if (!defaultUsersFile.exists()) {
                String msg = "Local User file not exists!";
                logger.warning(msg);
                throw new Exception(msg);
            }
            FileUtils.copyFile(defaultUsersFile, localUsersFile);
        }
        encryptFile = new File(tomcatDir, "/webapps/surveyor/WEB-INF/key.inf");
        File appDir = new File(tomcatDir, "/webapps/surveyor/WEB-INF");
        // Encryption is initialised from WEB-INF before any password is decoded or encoded through
        // StringUtils.
        StringUtils.initEncryption(appDir);

        SAXBuilder builder = new SAXBuilder();
        // Do not resolve external entities or DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        doc = null;
        try {
            doc = builder.build(localUsersFile);
        } catch (JDOMException e1) {
            e1.printStackTrace();
        }

        List<Element> userlist = doc.getRootElement().getChildren(ELEM_USER);

        // A user element with no name is skipped. Names are lower-cased, so if two elements differ
        // only in case, the later one's password is kept.
        if (userlist != null) {
            for (Element e : userlist) {
                String username = null;
                String password = "";
                if (e.getAttribute("name") != null) {
                    username = e.getAttributeValue("name");
                }
                if (e.getAttribute("password") != null) {
                    password = e.getAttributeValue("password");
                }

                if (username != null) {
                    usersPasswordMap.put(username.toLowerCase(), password);
                }
            }
        }

        List<Element> optionsList = doc.getRootElement().getChildren(ELEM_OPTIONS);

        if (optionsList != null) {
            for (Element e : optionsList) {
                Map<String, String> options = new HashMap<String, String>();
                String username = e.getAttributeValue(ATTR_USER);
                // An options element without a user attribute belongs to nobody and is skipped.
                if (username == null)
                    continue;
                // Every attribute except the user one becomes an option; for example, <options
                // user="Ann" a="1"/> stores ann -> {a=1}. A later options element for the same
                // name replaces the earlier map.
                for (Attribute attr : (List<Attribute>) e.getAttributes()) {
                    if (attr.getName().equals(ATTR_USER))
                        continue;
                    options.put(attr.getName(), attr.getValue());
                }
                optionsMap.put(username.toLowerCase(), options);
            }
        }

        // Roles is obtained after the file has parsed, and is used by deletes, renames and option
        // lookups.
        roles = Roles.getInstance();
    }

    /**
     * Get a full list of user names.
     *
     * @return A Set of user names
     */
    public Set<String> getUsers() {
        // Returns a copy of the lower-cased names, so callers can change it without touching the
        // map.
        return new HashSet<String>(usersPasswordMap.keySet());
    }

    /**
     * Returns the decoded password, or null when the user is unknown or decoding throws; both of
     * those cases are audited as PERMISSION_DENIED. The lookup ignores case, and a null user
     * throws.
     */
    public synchronized String getPassword(String user) {
        String password = null;
        String decodePass = null;
        if (usersPasswordMap.containsKey(user.toLowerCase())) {
            password = usersPasswordMap.get(user.toLowerCase());
            try {
                decodePass = StringUtils.decode(password);
                
                // Lazy-convert Blowfish ciphertext to AES-GCM format
                if (!password.startsWith("GCM:")) {
                    logger.info("Lazy-converting password for user '" + user + "' from Blowfish to AES-256-GCM");
                    // Conversion runs only after decoding succeeded, so the plaintext is
                    // re-encoded. Any failure here is logged, and the decoded password is still
                    // returned.
                    try {
                        // Create backup before first modification
                        if (!backupCreated) {
                            // createBackup throws when the copy fails, which skips the rest of the
                            // conversion and leaves backupCreated false, so the next call tries
                            // the backup again.
                            createBackup();
                            backupCreated = true;
                        }
                        
                        // Re-encrypt with AES-GCM
                        String gcmEncrypted = StringUtils.encode(decodePass);
                        
                        // Update in-memory map
                        usersPasswordMap.put(user.toLowerCase(), gcmEncrypted);
                        
                        // Update DOM
                        List<Element> userList = doc.getRootElement().getChildren(ELEM_USER);
                        // Only the first element whose name matches, ignoring case, gets the new
                        // value.
                        if (userList != null && userList.size() > 0) {
                            for (Element e : userList) {
                                if (e.getAttribute("name") != null && 
                                    e.getAttributeValue("name").equalsIgnoreCase(user)) {
                                    e.setAttribute("password", gcmEncrypted);
                                    break;
                                }
                            }
                        }
                        
                        // Persist to disk
                        saveDom();
                        
                        logger.info("Successfully converted password for user '" + user + "' to AES-256-GCM format");
                    } catch (Exception conversionError) {
                        logger.log(Level.WARNING, "Failed to convert password for user '" + user + 
                                  "' to AES-256-GCM: " + conversionError.getMessage(), conversionError);
                        // Continue - don't fail authentication due to conversion issue
                    }
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "", e);
                AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.PERMISSION_DENIED, getClientIP(), getSessionId(), AuditLogger.AuditComponent.USER_MANAGEMENT, "Failed to decrypt password for user: " + user + " - " + e.getMessage());
            }
        } else {
            // User not found - audit this access attempt
            AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.PERMISSION_DENIED, getClientIP(), getSessionId(), AuditLogger.AuditComponent.USER_MANAGEMENT, "Password access attempt for non-existent user: " + user);
        }
        return decodePass;
    }

    /**
     * Rejects a name that exists in any letter case; for example, adding 'ADMIN' when 'admin'
     * exists throws. The map key is lower-cased, but the new element keeps the name as given.
     */
    public synchronized void createUser(String newUser, String password) throws Exception {
        if (usersPasswordMap.containsKey(newUser.toLowerCase())) {
            throw new Exception("The user '" + newUser + "' already exists.");
        }

        // Store in internal users map
        String encPass = StringUtils.encode(password);
        usersPasswordMap.put(newUser.toLowerCase(), encPass);

        // Now write to persistent storage (XML file)
        Element rootElem = doc.getRootElement();
        Element newRole = new Element("user");
        newRole.setAttribute("name", newUser);
        newRole.setAttribute("password", encPass);
        rootElem.addContent(newRole);
        saveDom();
        
        // Audit user creation
        AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.USER_CREATED, getClientIP(), getSessionId(), AuditLogger.AuditComponent.USER_MANAGEMENT, "User created: " + newUser);
    }

    public synchronized void deleteUser(String user) throws Exception {
        // The check ignores case, so 'SA' is refused as well.
        if (user.equalsIgnoreCase("sa")) {
            throw new Exception("The super-user 'sa' cannot be deleted.");
        }
        if (!usersPasswordMap.containsKey(user.toLowerCase())) {
            throw new Exception("The user '" + user + "' does not exist.");
        }

        // Both in-memory maps are cleared before the document is edited and saved. Roles and the
        // audit log are touched only after saveDom returns.
        usersPasswordMap.remove(user.toLowerCase());
        optionsMap.remove(user.toLowerCase());

        List<Element> userList = doc.getRootElement().getChildren(ELEM_USER);
        if (userList != null && userList.size() > 0) {
            for (Element e : userList) {
                if (e.getAttribute("name") != null && e.getAttributeValue("name").equalsIgnoreCase(user)) {
                    // JDOM child lists are live, so removing from this list deletes the element
                    // from the document; the break ends the loop right after the list has changed.
                    userList.remove(e);
                    break;
                }
            }
        }
        List<Element> optionsList = doc.getRootElement().getChildren(ELEM_OPTIONS);
        if (optionsList != null && optionsList.size() > 0) {
            for (Element e : optionsList) {
                if (e.getAttribute(ATTR_USER) != null && e.getAttributeValue(ATTR_USER).equalsIgnoreCase(user)) {
                    // Same pattern for the user's options element: only the first match is
                    // removed.
                    optionsList.remove(e);
                    break;
                }
            }
        }
        saveDom();

        roles.removeUserFromAllRoles(user);
        
        // Audit user deletion
        AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.USER_DELETED, getClientIP(), getSessionId(), AuditLogger.AuditComponent.USER_MANAGEMENT, "User deleted: " + user);
    }

    /**
     * Replaces the stored value with a fresh encoding of the given plain password. An unknown
     * user, looked up ignoring case, throws before anything changes.
     */
    public synchronized void updatePassword(String user, String password) throws Exception {
        if (!usersPasswordMap.containsKey(user.toLowerCase())) {
            throw new Exception("The user '" + user + "' does not exist.");
        }

        String encPass = StringUtils.encode(password);
        usersPasswordMap.put(user.toLowerCase(), encPass);

        List<Element> userList = doc.getRootElement().getChildren(ELEM_USER);
        if (userList != null && userList.size() > 0) {
            for (Element e : userList) {
                if (e.getAttribute("name") != null && e.getAttributeValue("name").equalsIgnoreCase(user)) {
                    e.setAttribute("password", encPass);
                    break;
                }
            }
        }
        saveDom();
        // Audit password change
        AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.PASSWORD_CHANGE, getClientIP(), getSessionId(), AuditLogger.AuditComponent.USER_MANAGEMENT, "Password updated for user: " + user);
    }

    public synchronized void renameUser(String user, String newName) throws Exception {
        if (!usersPasswordMap.containsKey(user.toLowerCase())) {
            throw new Exception("The user '" + user + "' does not exist.");
        }
        // A rename that changes only the case is allowed even though the lower-cased key already
        // exists. For example, 'bob' to 'Bob' keeps the key 'bob' after the remove and put, while
        // the XML name becomes 'Bob'.
        if (!user.equalsIgnoreCase(newName) && usersPasswordMap.containsKey(newName.toLowerCase())) {
            throw new Exception("The user '" + newName + "' already exists.");
        }
        // The encoded password moves over unchanged, so it keeps whatever encoding it had.
        String password = usersPasswordMap.get(user.toLowerCase());
        usersPasswordMap.remove(user.toLowerCase());
        usersPasswordMap.put(newName.toLowerCase(), password);
        Map<String, String> options = optionsMap.remove(user.toLowerCase());
        if (options != null) {
            optionsMap.put(newName.toLowerCase(), options);
        }

        List<Element> userList = doc.getRootElement().getChildren(ELEM_USER);
        if (userList != null && userList.size() > 0) {
            for (Element e : userList) {
                if (e.getAttribute("name") != null && e.getAttributeValue("name").equalsIgnoreCase(user)) {
                    e.setAttribute("name", newName);
                    break;
                }
            }
        }
        List<Element> optionsList = doc.getRootElement().getChildren(ELEM_OPTIONS);
        if (optionsList != null && optionsList.size() > 0) {
            for (Element e : optionsList) {
                // Calling equalsIgnoreCase on user rather than on the attribute value copes with
                // options elements that lack the user attribute, since a null argument just
                // compares false.
                if (user.equalsIgnoreCase(e.getAttributeValue(ATTR_USER))) {
                    e.setAttribute(ATTR_USER, newName);
                    break;
                }
            }
        }
        saveDom();

        // Roles is updated with the old and new spellings after the file has been saved.
        roles.renameUserInAllRoles(user, newName);
        // Audit user rename
        AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.USER_MODIFIED, getClientIP(), getSessionId(), AuditLogger.AuditComponent.USER_MANAGEMENT, "User renamed from '" + user + "' to '" + newName + "'");
    }

    /**
     * Moves only the options entry of an LDAP group and makes no check that the group exists. When
     * the group has no options, the maps stay as they are, but the document is still saved and the
     * rename audited.
     */
    public synchronized void renameLdapGroup(String group, String newName) throws Exception {
        Map<String, String> options = optionsMap.remove(group.toLowerCase());
        if (options != null) {
            optionsMap.put(newName.toLowerCase(), options);
        }

        List<Element> optionsList = doc.getRootElement().getChildren(ELEM_OPTIONS);
        if (optionsList != null && optionsList.size() > 0) {
            for (Element e : optionsList) {
                if (group.equalsIgnoreCase(e.getAttributeValue(ATTR_USER))) {
                    e.setAttribute(ATTR_USER, newName);
                    break;
                }
            }
        }
        saveDom();
        // Audit LDAP group rename
        AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.USER_MODIFIED, getClientIP(), getSessionId(), AuditLogger.AuditComponent.USER_MANAGEMENT, "LDAP group renamed from '" + group + "' to '" + newName + "'");
    }

    /**
     * User (or Group) options are stored as attributes of the user's options element. An empty Map
     * will be returned if no options are registered for the user.
     *
     * @param user The user (or group) name
     *
     * @return A map of options (option-name=option-value)
     */
    public Map<String, String> getOptions(String user) {
        // The result is a copy, so changes to it do not reach optionsMap.
        HashMap<String, String> ret = new HashMap<String, String>();
        Map<String, String> userOptions = optionsMap.get(user.toLowerCase());
        if (userOptions != null) {
            ret.putAll(userOptions);
        }
        return ret;
    }

    /**
     * Returns a list of options for the given user, or for the LDAP groups the user belongs to.
     *
     * @param user The user name
     * @param memberOfAttr The user's memberOf attribute, or null to look the groups up
     *
     * @return A map of options for the user
     */
    public Map<String, String> getUserOptions(String user, String memberOfAttr) {
        // Local and LDAP users get only their own entry and return early, so the report-navigator
        // rule at the end applies only to options merged from groups.
        HashMap<String, String> userOptions = new HashMap<String, String>();

        Map<String, String> tempUserOptions = null;
        if (roles.isLocalUser(user)) {
            tempUserOptions = getInstance().getOptions(user);
            if (tempUserOptions != null) {
                userOptions.putAll(tempUserOptions);
            }
            return userOptions;
        } else if (roles.isLdapUser(user)) {
            tempUserOptions = getOptions(user);
            if (tempUserOptions != null) {
                userOptions.putAll(tempUserOptions);
            }
            return userOptions;
        } else {
            // Merge the options of every configured LDAP group the user belongs to.
            Collection<String> configuredLdapGroups = roles.getLdapGroups();

            if ((configuredLdapGroups != null) && (!configuredLdapGroups.isEmpty())) {
                Collection<String> loginLdapGroups = null;
                if (memberOfAttr != null) {
                    // The 'memberOf: ' prefix is stripped and the rest is split on comma-space.
                    // For example, 'memberOf: cn=A,dc=x, cn=B,dc=x' yields 'cn=A,dc=x' and
                    // 'cn=B,dc=x', because the commas inside each name have no following space.
                    String memberGroups = memberOfAttr.replaceFirst("memberOf: ", "");
                    loginLdapGroups = Arrays.asList(memberGroups.split(", "));
                } else {
                    loginLdapGroups = roles.getGroupsByLdapUser(user);
                }

                if ((loginLdapGroups != null) && (!loginLdapGroups.isEmpty())) {
                    // groups configured under their full name
                    for (String item : loginLdapGroups) {
                        if (configuredLdapGroups.contains(item)) {
                            tempUserOptions = getInstance().getOptions(item);
                            userOptions.putAll(tempUserOptions);
                        }
                    }
                    // groups configured under their short name
                    for (String path : loginLdapGroups) {
                        // A path with no short name gives null and is skipped.
                        String name = roles.getLdapGroupName(path);
                        if (name != null && configuredLdapGroups.contains(name)) {
                            tempUserOptions = getInstance().getOptions(name);
                            userOptions.putAll(tempUserOptions);
                        }
                    }

                }
            }
        }

        // When both options are present, report-navigator takes precedence and end-user-desktop is
        // dropped.
        if (userOptions.containsKey("report-navigator") && userOptions.containsKey("end-user-desktop")) {
            userOptions.remove("end-user-desktop");
        }

        return userOptions;
    }

    public synchronized void updateOptions(String user, Map<String, String> newOptions) throws Exception {
        // The input is copied, so later changes to the caller's map do not alter the stored
        // options.
        Map<String, String> copy = new HashMap<String, String>(newOptions);
        optionsMap.put(user.toLowerCase(), copy);

        List<Element> optionsList = doc.getRootElement().getChildren(ELEM_OPTIONS);
        Element userElem = null;
        if (optionsList != null) {
            for (Element e : optionsList) {
                if (e.getAttribute(ATTR_USER) != null && e.getAttributeValue(ATTR_USER).equalsIgnoreCase(user)) {
                    userElem = e;
                    break;
                }
            }
            // A user without an options element gets a new one appended to the root.
            if (userElem == null) {
                userElem = new Element(ELEM_OPTIONS);
                doc.getRootElement().addContent(userElem);
            }
            // All attributes are cleared first, so options missing from newOptions are removed
            // rather than kept. The user attribute is then rewritten in lower case; for example,
            // 'Ann' is stored as user="ann".
            userElem.getAttributes().clear();
            userElem.setAttribute(ATTR_USER, user.toLowerCase());
            for (Map.Entry<String, String> entry : copy.entrySet()) {
                userElem.setAttribute(entry.getKey(), entry.getValue());
            }
        }
        saveDom();
        // Audit user options update
        AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.USER_MODIFIED, getClientIP(), getSessionId(), AuditLogger.AuditComponent.USER_MANAGEMENT, "User options updated for: " + user, "options=" + newOptions.toString());
    }

    /**
     * Removes the in-memory entry and the first matching options element. A name with no options
     * still causes a save and an audit entry.
     */
    public synchronized void removeOptions(String user) throws Exception {
        optionsMap.remove(user.toLowerCase());
        List<Element> optionsList = doc.getRootElement().getChildren(ELEM_OPTIONS);
        for (Element e : optionsList) {
            if (user.equalsIgnoreCase(e.getAttributeValue(ATTR_USER))) {
                optionsList.remove(e);
                break;
            }
        }
        saveDom();
        AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.USER_DELETED, getClientIP(), getSessionId(), AuditLogger.AuditComponent.USER_MANAGEMENT, "User options removed for: " + user);
    }

    /**
     * Writes two-space indented UTF-8. Write errors are thrown, so callers do not audit a change
     * that was not written.
     */
    private synchronized void saveDom() throws IOException {
        // The true argument turns on new lines between elements, which gives the indented layout.
        XMLOutputter out = new XMLOutputter("  ", true);
        out.setEncoding("UTF-8");
        // try-with-resources closes the stream whether or not output throws. Opening the stream
        // truncates the existing file.
        try (FileOutputStream fw = new FileOutputStream(localUsersFile)) {
            out.output(doc, fw);
        }
    }

    /**
     * Reloads the users.xml file, and references to it.
     *
     * @throws IOException If something goes wrong while reloading the data
     * @throws Exception If something goes wrong while reloading the data
     */
    public synchronized void reload() throws IOException, Exception {
        // If either step throws, singleton is not reassigned, so getInstance keeps returning the
        // current instance; the failure is audited and rethrown.
        try {
            roles.reload();
            // The new instance rereads users.xml. Callers must fetch it again through getInstance,
            // since this object keeps its old maps and document.
            singleton = new Users();
            AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.USER_MODIFIED, getClientIP(), getSessionId(), AuditLogger.AuditComponent.USER_MANAGEMENT, "Users configuration reloaded successfully");
        } catch (Exception e) {
            AuditLogger.logSecurityEvent(getCurrentUser(), AuditLogger.AuditAction.PERMISSION_DENIED, getClientIP(), getSessionId(), AuditLogger.AuditComponent.USER_MANAGEMENT, "Failed to reload users configuration: " + e.getMessage());
            throw e;
        }
    }
    
    // Helper method to get current user ID for audit logging
    private String getCurrentUser() {
        // Each source is tried in order and the first non-blank value wins; a ThreadContext value
        // of 'unknown' is passed over. 'system' is returned when nothing matches, and 'unknown'
        // only when a lookup throws.
        try {
            // 1. Primary: Get user from ThreadContext
            String user = ThreadContext.get("userId");
            if (user != null && !user.trim().isEmpty() && !"unknown".equals(user)) {
                return user;
            }
            
            // 2. Try to get from system properties
            String systemUser = System.getProperty("surveyor.current.user");
            if (systemUser != null && !systemUser.trim().isEmpty()) {
                return systemUser;
            }
            
            // 3. Try to get the session user
            try {
                String sessionUser = getSessionUser();
                if (sessionUser != null && !sessionUser.trim().isEmpty()) {
                    return sessionUser;
                }
            } catch (Exception e) {
                // Session access failed, continue to next method
            }
            
            // 4. Try to get from security context
            String contextUser = getSecurityContextUser();
            if (contextUser != null && !contextUser.trim().isEmpty()) {
                return contextUser;
            }
            
            return "system"; // Default for system operations when no user context
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to get current user", e);
            return "unknown";
        }
    }
    
    // Session user as published in a system property
    private String getSessionUser() {
        try {
            return System.getProperty("surveyor.session.user");
        } catch (Exception e) {
            return null;
        }
    }
    
    // No security context is available, so there is never a user from it
    private String getSecurityContextUser() {
        return null;
    }
    
    // Helper method to get client IP for audit logging
    private String getClientIP() {
        // Takes the first non-blank of ipAddress, clientIP and the surveyor.client.ip property,
        // otherwise localhost, which is also returned on any exception.
        try {
            // 1. Check ThreadContext for IP
            String ip = ThreadContext.get("ipAddress");
            if (ip != null && !ip.trim().isEmpty()) {
                return ip;
            }
            
            // 2. Check for clientIP in ThreadContext
            ip = ThreadContext.get("clientIP");
            if (ip != null && !ip.trim().isEmpty()) {
                return ip;
            }
            
            // 3. Try to get from system properties
            String systemIP = System.getProperty("surveyor.client.ip");
            if (systemIP != null && !systemIP.trim().isEmpty()) {
                return systemIP;
            }
            
            // 4. Default for local operations
            return "localhost";
        } catch (Exception e) {
            return "localhost";
        }
    }
    
    // Helper method to get session ID for audit logging
    private String getSessionId() {
        // Takes the first non-blank of sessionId, session and the surveyor.session.id property,
        // otherwise no-session, which is also returned on any exception.
        try {
            // 1. Check ThreadContext for session ID
            String sessionId = ThreadContext.get("sessionId");
            if (sessionId != null && !sessionId.trim().isEmpty()) {
                return sessionId;
            }
            
            // 2. Check for session in ThreadContext
            sessionId = ThreadContext.get("session");
            if (sessionId != null && !sessionId.trim().isEmpty()) {
                return sessionId;
            }
            
            // 3. Try to get from system properties
            String systemSessionId = System.getProperty("surveyor.session.id");
            if (systemSessionId != null && !systemSessionId.trim().isEmpty()) {
                return systemSessionId;
            }
            
            // 4. Placeholder for local operations
            return "no-session";
        } catch (Exception e) {
            return "no-session";
        }
    }
    
    /**
     * Creates a backup of users.xml before the first password conversion.
     * Backup is named users.xml.backup; an existing backup is left untouched.
     */
    private void createBackup() throws IOException {
        // The backup sits beside users.xml, for example WEB-INF/users.xml.backup.
        File backupFile = new File(localUsersFile.getParent(), 
                                   localUsersFile.getName() + BACKUP_SUFFIX);
        
        // Skip if backup already exists (only backup once)
        if (backupFile.exists()) {
            logger.info("Backup already exists, skipping: " + backupFile.getName());
            return;
        }
        
        try {
            FileUtils.copyFile(localUsersFile, backupFile);
            logger.info("Created backup file: " + backupFile.getAbsolutePath());
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to create backup file: " + 
                      backupFile.getAbsolutePath(), e);
            // Rethrown so that getPassword abandons the conversion rather than rewriting users.xml
            // without a backup.
            throw new IOException("Failed to create backup file", e);
        }
    }

}
