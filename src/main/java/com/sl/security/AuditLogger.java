/*
 * Builds one pipe-separated line per security event and writes it at info level to a log4j logger
 * named after this class, so the log configuration can send the audit trail to its own appender.
 * Callers pick an action and a component from the two enums. The record shows the component's
 * display name, not the constant, and fromDisplayName maps such a name back. Client addresses are
 * taken from AuditContextFilter, so audit records and the request's logging context report the
 * same address.
 */
package com.sl.security;

import java.time.Instant;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes the audit trail: one record per security event (logins, refusals, configuration, role
 * and user changes), with the user, action, client IP, session, component and message.
 */
public class AuditLogger {

    /**
     * Every record goes through this one logger, so an appender bound to this class's name
     * receives the whole trail and nothing else from this class.
     */
    private static final Logger auditLogger = LogManager.getLogger(AuditLogger.class);

    public enum AuditAction {
        LOGIN_SUCCESS,
        LOGIN_FAILURE,
        CONFIGURATION_CHANGED,
        SYSTEM_ERROR,
        ROLE_ASSIGNED,
        ROLE_REMOVED,
        ROLE_CREATED,
        ROLE_DELETED,
        ROLE_MODIFIED,
        USER_CREATED,
        USER_MODIFIED,
        USER_DELETED,
        PASSWORD_CHANGE,
        PERMISSION_DENIED
    }

    public enum AuditComponent {
        AUTHENTICATION_LOCAL("Local Authentication"),
        AUTHENTICATION_LDAP("LDAP Authentication"),
        LDAP_CONFIGURATION("LDAP Configuration"),
        ROLE_MANAGEMENT("Role Management"),
        USER_MANAGEMENT("User Management");

        /**
         * This text is written into records and kept in sessions, so changing it breaks
         * fromDisplayName for names already stored.
         */
        private final String displayName;

        AuditComponent(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * The login modules keep the display name in the session; this turns it back into the
         * component. Returns null for a name no component has.
         */
        public static AuditComponent fromDisplayName(String displayName) {
            // Linear scan over the five constants. equals is called on the constant's own name, so
            // a null argument matches nothing and yields null rather than throwing.
            for (AuditComponent component : values()) {
                if (component.displayName.equals(displayName)) {
                    return component;
                }
            }
            return null;
        }
    }

    private AuditLogger() {
    }

    public static void logSecurityEvent(String user, AuditAction action, String clientIp, String sessionId,
            AuditComponent component, String message) {
        // A null context makes the record end after the message field, with no context field at
        // all.
        logSecurityEvent(user, action, clientIp, sessionId, component, message, null);
    }

    public static void logSecurityEvent(String user, AuditAction action, String clientIp, String sessionId,
            AuditComponent component, String message, String additionalContext) {
        StringBuilder record = new StringBuilder(256);
        // Instant.now() prints as ISO-8601 in UTC. A null user, address, session or message is
        // appended as the text null, so every field keeps its place, e.g. "... | clientIP=null |
        // sessionId=S1 | ...".
        record.append("timestamp=").append(Instant.now())
              .append(" | user=").append(user)
              .append(" | action=").append(action)
              .append(" | clientIP=").append(clientIp)
              .append(" | sessionId=").append(sessionId)
              .append(" | component=").append(component != null ? component.getDisplayName() : null)
              .append(" | message=").append(message);
        // The context field is the only optional one and always comes last, after the message.
        if (additionalContext != null) {
            record.append(" | context=").append(additionalContext);
        }
        auditLogger.info(record.toString());
    }

    /**
     * Extracts the real client IP address, proxy headers first.
     */
    public static String getClientIpAddress(HttpServletRequest request) {
        // Delegating keeps one rule for picking the client address among X-Real-IP,
        // X-Forwarded-For, Forwarded and the remote address.
        return AuditContextFilter.getClientIPAddress(request);
    }
}
