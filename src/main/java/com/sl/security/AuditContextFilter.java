/*
 * Puts the client IP, session ID and principal name of each non-static HTTP request into Log4j2
 * ThreadContext and matching JVM system properties, then removes them once the rest of the chain
 * returns. init builds the extension and path lists that shouldCaptureAuditContext matches against
 * the lowercased URI. doFilter calls captureRequestContext only for matching requests and always
 * pairs it with cleanupThreadContext in a finally block. A login stored earlier as session
 * attributes is written through AuditLogger.logSecurityEvent during capture, once the IP and
 * session are known, and then cleared. getClientIPAddress reads forwarding headers only when the
 * direct peer is a loopback, site-local or link-local address.
 */
package com.sl.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * Captures HTTP request context (IP address, session ID, user) and makes it available
 * to the audit logging system via ThreadContext.
 * 
 * <p>The filter extracts:
 * <ul>
 *   <li>Client IP address (handling proxies/load balancers on the local network via X-Forwarded-For)</li>
 *   <li>Session ID from HTTP session</li>
 *   <li>User ID from Java User Principal</li>
 * </ul>
 * 
 * <p>This context is then available to AuditLogger for proper request correlation.</p>
 */
public class AuditContextFilter implements Filter {

    private static final Logger logger = Logger.getLogger(AuditContextFilter.class);

    // ThreadContext keys for Log4j2 - these are the keys we put values under
    private static final String USER_ID_KEY = "userId";
    /**
     * cleanupThreadContext removes exactly these three keys and no others, so ThreadContext
     * entries put by other code survive the request.
     */
    private static final String CLIENT_IP_KEY = "ipAddress";
    private static final String SESSION_ID_KEY = "sessionId";
    
    // System property keys
    private static final String SYSTEM_USER_KEY = "surveyor.current.user";
    /**
     * Unlike ThreadContext entries, these properties are JVM-wide: they hold whatever the most
     * recently captured request wrote until cleanupThreadContext clears them.
     */
    private static final String SYSTEM_IP_KEY = "surveyor.client.ip";
    private static final String SYSTEM_SESSION_KEY = "surveyor.session.id";

    
    // Session attributes for deferred login logging
    private static final String SESSION_PENDING_LOGIN_USER_KEY = "surveyor.audit.pendingLogin.user";
    /**
     * The deferred event fires only when both the user and the component attributes are present;
     * the server attribute is optional and only adds a server= context string.
     */
    private static final String SESSION_PENDING_LOGIN_COMPONENT_KEY = "surveyor.audit.pendingLogin.component";
    private static final String SESSION_PENDING_LOGIN_SERVER_KEY = "surveyor.audit.pendingLogin.server";
    
    // Static file extensions and paths that should be excluded from audit context capture
    // These can be configured via init parameters if needed
    private String[] staticExtensions;
    /**
     * Both arrays are lowercased and trimmed in init and compared against the lowercased URI, so
     * matching ignores case; they stay null until init has run.
     */
    private String[] staticPaths;
    
    /**
     * Runs once before any doFilter call, and shouldCaptureAuditContext depends on both arrays
     * being set here.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Initialize static extensions (default set covers common web assets)
        String extensions = filterConfig.getInitParameter("staticExtensions");
        // A blank parameter counts as absent and the defaults apply. Example: " .CSS, .Js" is
        // lowercased to " .css, .js", split into " .css" and " .js", then trimmed to ".css" and
        // ".js".
        if (extensions != null && !extensions.trim().isEmpty()) {
            staticExtensions = extensions.toLowerCase().split(",");
            // Trim whitespace from extensions
            for (int i = 0; i < staticExtensions.length; i++) {
                staticExtensions[i] = staticExtensions[i].trim();
            }
        } else {
            // Default static file extensions to exclude from audit context
            staticExtensions = new String[] {
                ".css", ".js", ".png", ".jpg", ".jpeg", ".gif", ".ico", ".svg", 
                ".woff", ".woff2", ".ttf", ".eot", ".map", ".pdf", ".swf", 
                ".txt", ".xml", ".json", ".zip", ".tar", ".gz", ".bmp", ".tiff", ".webp"
            };
        }
        
        // Initialize static paths (default set covers common asset directories)
        String paths = filterConfig.getInitParameter("staticPaths");
        // Path entries are later matched with contains, so an entry without slashes such as
        // "favicon" matches anywhere in the URI.
        if (paths != null && !paths.trim().isEmpty()) {
            staticPaths = paths.toLowerCase().split(",");
            // Trim whitespace from paths
            for (int i = 0; i < staticPaths.length; i++) {
                staticPaths[i] = staticPaths[i].trim();
            }
        } else {
            // Default static paths to exclude from audit context
            staticPaths = new String[] {
                "/css/", "/js/", "/images/", "/img/", "/fonts/", "/static/", 
                "/assets/", "favicon", "/resources/", "/webjars/"
            };
        }
        
        logger.info("AuditContextFilter initialized - will capture request context for audit logging (excluding static resources)");
        logger.debug("Static extensions: " + String.join(", ", staticExtensions));
        logger.debug("Static paths: " + String.join(", ", staticPaths));
    }
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
            throws IOException, ServletException {
        logger.info("AuditContextFilter.doFilter() invoked");
        
        // Non-HTTP requests and skipped static requests go straight down the chain without
        // touching ThreadContext or the system properties.
        if (request instanceof HttpServletRequest) {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            
            // Only capture audit context for non-static resources
            if (shouldCaptureAuditContext(httpRequest)) {
                logger.debug("Capturing audit context for: " + httpRequest.getRequestURI());
                
                // The finally block removes the keys even when a downstream filter or servlet
                // throws, so a reused container thread does not carry this request's values into
                // the next request.
                try {
                    // Capture and set request context
                    captureRequestContext(httpRequest);
                    
                    // Continue with the filter chain
                    chain.doFilter(request, response);
                    
                } finally {
                    // Clean up thread context to prevent leaks
                    cleanupThreadContext();
                }
            } else {
                logger.trace("Skipping audit context for static resource: " + httpRequest.getRequestURI());
                // For static resources, just continue without capturing context
                chain.doFilter(request, response);
            }
        } else {
            // Non-HTTP request, just continue
            chain.doFilter(request, response);
        }
    }
    
    /**
     * Determines if audit context should be captured for this request.
     * Static resources (CSS, JS, images, etc.) are excluded to avoid noise in audit logs.
     * 
     * @param request The HTTP request to evaluate
     * @return true if audit context should be captured, false if it should be skipped
     */
    private boolean shouldCaptureAuditContext(HttpServletRequest request) {
        String requestURI = request.getRequestURI();
        // A null URI falls through to capture rather than being treated as static.
        if (requestURI == null) {
            return true; // Default to capturing if we can't determine the URI
        }
        
        // Example: "/App/Style.CSS" becomes "/app/style.css", which ends with ".css", so the
        // method returns false.
        String uri = requestURI.toLowerCase();
        
        // Check against static file extensions
        for (String extension : staticExtensions) {
            // getRequestURI excludes the query string, so "/report?format=.css" is not matched by
            // extension.
            if (uri.endsWith(extension)) {
                return false; // This is a static resource, skip audit context
            }
        }
        
        // Check against static paths
        for (String path : staticPaths) {
            // Matching anywhere in the URI means "/api/img/upload" is also skipped, because it
            // contains "/img/".
            if (uri.contains(path)) {
                return false; // This is in a static resource directory, skip audit context
            }
        }
        
        // Skip common infrastructure endpoints that don't need audit context
        if (uri.contains("/health") || uri.contains("/status") || uri.contains("/ping") || 
            uri.contains("/metrics")) {
            // These are substring checks as well, so "/statusreport" or "/pinged" are skipped too.
            return false;
        }
        
        // Default to capturing audit context for all other requests
        return true;
    }
    
    /**
     * Extracts request context information and makes it available via ThreadContext
     */
    private void captureRequestContext(HttpServletRequest request) {
        // Any exception is logged and swallowed, so the request still proceeds; keys set before
        // the failure stay until cleanupThreadContext removes them.
        try {
            // Extract client IP address
            String clientIP = getClientIPAddress(request);
            // Null only when the container reports no remote address, since every header branch
            // returns a non-null string.
            if (clientIP != null) {
                ThreadContext.put(CLIENT_IP_KEY, clientIP);
                // Also set system property for compatibility
                System.setProperty(SYSTEM_IP_KEY, clientIP);
            }
            
            // Extract session ID
            HttpSession session = request.getSession(false); // Don't create new session
            // getSession(false) avoids creating a session; without one, no session key is set and
            // no pending login is processed.
            if (session != null) {
                String sessionId = session.getId();
                ThreadContext.put(SESSION_ID_KEY, sessionId);
                // Also set system property for compatibility
                System.setProperty(SYSTEM_SESSION_KEY, sessionId);
                
                // Check for pending LOGIN_SUCCESS event to log after context is set
                String pendingUser = (String) session.getAttribute(SESSION_PENDING_LOGIN_USER_KEY);
                String pendingComponent = (String) session.getAttribute(SESSION_PENDING_LOGIN_COMPONENT_KEY);
                String pendingServer = (String) session.getAttribute(SESSION_PENDING_LOGIN_SERVER_KEY);
                
                // The attributes are cast to String, so a value of another type throws
                // ClassCastException, which the outer catch logs.
                if (pendingUser != null && pendingComponent != null) {
                    // Resolve component from stored display name
                    AuditLogger.AuditComponent component = AuditLogger.AuditComponent.fromDisplayName(pendingComponent);
                    
                    // Create descriptive message based on authentication source
                    String message;
                    // Identity comparison on the resolved component: anything other than
                    // AUTHENTICATION_LDAP, including whatever fromDisplayName returns for an
                    // unmatched name, gets the generic message.
                    if (component == AuditLogger.AuditComponent.AUTHENTICATION_LDAP) {
                        message = "LDAP authentication successful for user: " + pendingUser;
                    } else {
                        message = "User login successful";
                    }
                    
                    // Pass server as additional context if available
                    String additionalContext = (pendingServer != null && !pendingServer.trim().isEmpty()) 
                        ? "server=" + pendingServer : null;
                    
                    // Log the LOGIN_SUCCESS event with complete context
                    AuditLogger.logSecurityEvent(
                        pendingUser,
                        AuditLogger.AuditAction.LOGIN_SUCCESS,
                        clientIP != null ? clientIP : "unknown",
                        sessionId,
                        component,
                        message,
                        additionalContext
                    );
                    
                    // Clear all pending login attributes to prevent re-logging
                    session.removeAttribute(SESSION_PENDING_LOGIN_USER_KEY);
                    // Removing the attributes is what keeps the event to one log entry: the next
                    // captured request on this session finds no pending user.
                    session.removeAttribute(SESSION_PENDING_LOGIN_COMPONENT_KEY);
                    session.removeAttribute(SESSION_PENDING_LOGIN_SERVER_KEY);
                    // This filter sets the flag but does not read it.
                    session.setAttribute("surveyor.audit.loginLogged", "true");
                    
                    logger.debug("Logged deferred LOGIN_SUCCESS event for user: " + pendingUser);
                }
            }
            
            // Extract user ID from Java Principal
            Principal principal = request.getUserPrincipal();
            // The principal is read after the pending-login step, so USER_ID_KEY is not yet set
            // when logSecurityEvent runs; the pending user is passed to it directly instead.
            if (principal != null && principal.getName() != null) {
                String userName = principal.getName();
                ThreadContext.put(USER_ID_KEY, userName);
                // Also set system property for compatibility
                System.setProperty(SYSTEM_USER_KEY, userName);
            }
            
            // Log debug information about what was captured
            logger.debug("Captured audit context - IP: " + clientIP + 
                        ", Session: " + (session != null ? session.getId() : "no-session") +
                        ", User: " + (principal != null ? principal.getName() : "anonymous"));
            
        } catch (Exception e) {
            logger.warn("Failed to capture request context for audit logging", e);
        }
    }
    
    /**
     * Extracts the real client IP address, handling various proxy scenarios
     */
    static String getClientIPAddress(HttpServletRequest request) {
        // Proxy headers are taken only from a proxy on this host or the local network; a client
        // that connects directly could write any address into them
        if (!isInternalAddress(request.getRemoteAddr())) {
            return request.getRemoteAddr();
        }

        // Check X-Forwarded-For header (most common)
        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if (xForwardedFor != null && !xForwardedFor.trim().isEmpty() && !"unknown".equalsIgnoreCase(xForwardedFor)) {
            // X-Forwarded-For can contain multiple IPs (client, proxy1, proxy2, ...)
            // Each proxy appends the address it was called from, so the client is the last
            // address that is not one of our own proxies
            String[] ips = xForwardedFor.split(",");
            int i = ips.length - 1;
            // The loop stops at index 0, so when every entry is internal the first entry is
            // returned.
            while (i > 0 && isInternalAddress(ips[i].trim())) {
                i--;
            }
            return ips[i].trim();
        }
        
        // Check X-Real-IP header
        String xRealIP = request.getHeader("X-Real-IP");
        // The remaining headers are tried in order only when X-Forwarded-For is missing, blank or
        // "unknown"; the first usable value wins and is returned trimmed, without parsing.
        if (xRealIP != null && !xRealIP.trim().isEmpty() && !"unknown".equalsIgnoreCase(xRealIP)) {
            return xRealIP.trim();
        }
        
        // Check X-Forwarded header
        String xForwarded = request.getHeader("X-Forwarded");
        if (xForwarded != null && !xForwarded.trim().isEmpty() && !"unknown".equalsIgnoreCase(xForwarded)) {
            return xForwarded.trim();
        }
        
        // Check Forwarded header
        String forwarded = request.getHeader("Forwarded");
        if (forwarded != null && !forwarded.trim().isEmpty() && !"unknown".equalsIgnoreCase(forwarded)) {
            // Parse Forwarded header format: "for=203.0.113.60;proto=http;by=203.0.113.43"
            String[] parts = forwarded.split(";");
            for (String part : parts) {
                // Only the first for= parameter is used; if none exists, the method falls through
                // to the remote address.
                if (part.trim().startsWith("for=")) {
                    String forValue = part.trim().substring(4).trim();
                    // Remove quotes if present
                    if (forValue.startsWith("\"") && forValue.endsWith("\"")) {
                        forValue = forValue.substring(1, forValue.length() - 1);
                    }
                    return forValue;
                }
            }
        }
        
        // Fall back to remote address (direct connection)
        return request.getRemoteAddr();
    }
    
    /**
     * True for a loopback, site-local or link-local IP address. Only literal addresses are
     * considered, so no name is looked up.
     */
    private static boolean isInternalAddress(String ip) {
        // The pattern admits only hex digits, dots and colons, so a host name such as "localhost"
        // or a bracketed IPv6 form returns false before getByName is called.
        if (ip == null || !ip.matches("[0-9a-fA-F.:]+")) {
            return false;
        }
        try {
            InetAddress address = InetAddress.getByName(ip);
            return address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress();
        } catch (UnknownHostException e) {
            // A value getByName cannot turn into an address counts as external, so the caller
            // returns the remote address or keeps that forwarded entry.
            return false;
        }
    }

    /**
     * Cleans up ThreadContext to prevent memory leaks and ensure clean state
     */
    private void cleanupThreadContext() {
        // The catch keeps a cleanup failure from masking an exception already thrown by the chain
        // in doFilter.
        try {
            ThreadContext.remove(USER_ID_KEY);
            ThreadContext.remove(CLIENT_IP_KEY);
            ThreadContext.remove(SESSION_ID_KEY);
            // Clean up system properties
            System.clearProperty(SYSTEM_USER_KEY);
            System.clearProperty(SYSTEM_IP_KEY);
            System.clearProperty(SYSTEM_SESSION_KEY);
        } catch (Exception e) {
            logger.debug("Error cleaning up ThreadContext", e);
        }
    }
    
    /**
     * Nothing is released here; the arrays built in init stay as they are.
     */
    @Override
    public void destroy() {
        logger.info("AuditContextFilter destroyed");
    }
}
