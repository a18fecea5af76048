/*
 * Talks to an OAuth agent over HTTPS for a servlet request in order to refresh tokens, check
 * whether the user's session is still live, and read who the user is. Each public call picks a
 * path from what the request carries: a logout bridge token in the session, the agent's own
 * cookies forwarded from the browser, or tokens stored in the session for a direct token-endpoint
 * grant or userinfo probe. Cookie-mode calls first POST to the login status endpoint to get an
 * antiforgery token and any rotated cookies, then send both to the refresh or userinfo endpoint.
 * The HTTP session is shared state: it caches the CSRF token and cookie map between refreshes, and
 * it holds the access, refresh and login-time attributes that the fallback paths read and rewrite.
 * Every remote call opens its own connection and disconnects in a finally block, and every failure
 * is logged and mapped to a return value instead of being thrown.
 */
package com.sl.security;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Helper class to refresh OAuth access tokens when they expire.
 * 
 * This class calls the OAuth Agent's refresh endpoint and forwards the
 * OAuth-related cookies it returns to the browser.
 */
public class OAuthTokenRefresher {
    
    private static final Logger logger = Logger.getLogger(OAuthTokenRefresher.class);
    /**
     * Session attribute names. refreshTokens writes the CSRF token and cookie map as a cache of
     * the last login-status reply. The refresh-token grant reads and rewrites the oauth.* token
     * keys, and the bearer-token status check reads them.
     */
    private static final String SESSION_CSRF_TOKEN = "OAUTH_CSRF_TOKEN";
    /**
     * Request header that carries the bridge token on both calls to the logout bridge status
     * endpoint. configureLogoutBridgeStatusRequest is the only place that sets it.
     */
    private static final String LOGOUT_BRIDGE_TOKEN_HEADER_NAME = "X-OAUTHAGENT-LOGOUT-BRIDGE";
    private static final String SESSION_UPDATED_COOKIES = "OAUTH_UPDATED_COOKIES";
    /**
     * Only read in this class, by resolveLogoutBridgeToken. When it holds a non-blank string,
     * status checks go through the bridge endpoint instead of cookies.
     */
    private static final String SESSION_LOGOUT_BRIDGE_TOKEN = "oauth.vcmLogoutBridgeToken";
    private static final String SESSION_ACCESS_TOKEN = "oauth.access_token";
    private static final String SESSION_REFRESH_TOKEN = "oauth.refresh_token";
    private static final String SESSION_TOKEN_TYPE = "oauth.token_type";
    private static final String SESSION_EXPIRES_IN = "oauth.expires_in";
    private static final String SESSION_SCOPE = "oauth.scope";
    /**
     * Fallback userinfo path, used by deriveAuthUserInfoEndpoint when the configured login status
     * endpoint does not end with /login/status. Because it starts with a slash, buildEndpointUrl
     * joins it to the agent's origin, not to its full base URL.
     */
    private static final String DEFAULT_AUTH_USERINFO_ENDPOINT = "/auth/userinfo";

    /**
     * Result of a successful login-status call: the antiforgery token to send in the CSRF header,
     * and the OAuth cookies taken from that reply's Set-Cookie headers. getCsrfTokenFromOAuthAgent
     * only builds one with a non-empty token and a non-null map that may be empty.
     */
    private static class LoginStatusResult {
        String csrfToken;
        Map<String, String> updatedCookies;

        LoginStatusResult(String csrfToken, Map<String, String> updatedCookies) {
            this.csrfToken = csrfToken;
            this.updatedCookies = updatedCookies;
        }
    }

    /**
     * Outcome of checkSessionStatus. LOGGED_OUT comes from a 401 or 403, from an isLoggedIn of
     * false, or from a missing session or token in bearer mode. TRANSIENT_ERROR covers network
     * errors, 5xx, unparsable bodies, a missing isLoggedIn and any other status, so callers can
     * retry instead of logging the user out.
     */
    public enum SessionStatusCheckResult {
        ACTIVE,
        LOGGED_OUT,
        TRANSIENT_ERROR
    }

    /**
     * Immutable snapshot of who the agent says the user is. The identifier set is copied on the
     * way in and on the way out, so callers cannot change it, and a blank stable key collapses to
     * null. EMPTY means nothing is known, and every failure path of the resolve methods returns
     * it.
     */
    public static final class CurrentAuthAgentState {
        public static final CurrentAuthAgentState EMPTY = new CurrentAuthAgentState(
                Collections.<String>emptySet(), null, null);

        private final Set<String> identifiers;
        private final String effectiveAccessFingerprint;
        private final String stableIdentityKey;

        /**
         * Two-argument form for payloads that carry no stable identity key, such as claim arrays;
         * the key is left null.
         */
        public CurrentAuthAgentState(Set<String> identifiers, String effectiveAccessFingerprint) {
            this(identifiers, effectiveAccessFingerprint, null);
        }

        public CurrentAuthAgentState(Set<String> identifiers, String effectiveAccessFingerprint,
                String stableIdentityKey) {
            // Copies the given set, and null becomes an empty set, so isEmpty and getIdentifiers
            // never meet a null set.
            this.identifiers = identifiers == null ? Collections.<String>emptySet() : new HashSet<String>(identifiers);
            this.effectiveAccessFingerprint = effectiveAccessFingerprint;
            this.stableIdentityKey = normalizeStableIdentityKey(stableIdentityKey);
        }

        public Set<String> getIdentifiers() {
            // Returns a fresh copy on each call, so a caller that mutates the result leaves this
            // state unchanged.
            return new HashSet<String>(identifiers);
        }

        public String getEffectiveAccessFingerprint() {
            return effectiveAccessFingerprint;
        }

        public String getStableIdentityKey() {
            return stableIdentityKey;
        }

        /**
         * True only when all three parts are absent; a single identifier, fingerprint or stable
         * key makes the state non-empty. The bridge identity path uses this to swap an empty
         * result for the shared EMPTY instance.
         */
        public boolean isEmpty() {
            return identifiers.isEmpty() && effectiveAccessFingerprint == null && stableIdentityKey == null;
        }

        /**
         * Trims the key, and null or all-whitespace input yields null. So "  abc " becomes "abc"
         * and "   " becomes null, which keeps isEmpty from counting a blank key as present.
         */
        private static String normalizeStableIdentityKey(String value) {
            if (value == null) {
                return null;
            }

            String trimmed = value.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }
    }

    // Configuration
    private final OAuthConfig config;
    /**
     * Endpoint settings are read once from OAuthConfig when the object is built. Each may be an
     * absolute URL, a path starting with "/" or a relative path, and buildEndpointUrl turns it
     * into a full URL for each request's host.
     */
    private final String refreshEndpoint;
    private final String loginStatusEndpoint;
    private final String logoutBridgeStatusEndpoint;
    /**
     * Header that carries the antiforgery token on the refresh and cookie-mode userinfo calls.
     */
    private final String csrfHeaderName;
    /**
     * Cookie name let through by isOAuthCookieName alongside the OAUTHAGENT- and antiforgery
     * prefixes.
     */
    private final String csrfCookieName;
    /**
     * Connect timeout in milliseconds, applied to every connection. Read timeouts are fixed at
     * 10000 ms in each method instead.
     */
    private final int connectionTimeout;
    private final boolean trustAllCertificates;

    /**
     * Takes its settings from the OAuthConfig singleton. Per-host URLs and client credentials are
     * still fetched from config on each call, so only the fields below are fixed for the life of
     * this object.
     */
    public OAuthTokenRefresher() {
        this.config = OAuthConfig.getInstance();
        this.refreshEndpoint = config.getRefreshEndpoint();
        this.loginStatusEndpoint = config.getLoginStatusEndpoint();
        this.logoutBridgeStatusEndpoint = config.getLogoutBridgeStatusEndpoint();
        this.csrfHeaderName = config.getCsrfHeaderName();
        this.csrfCookieName = config.getCsrfCookieName();
        this.connectionTimeout = config.getConnectionTimeout();
        this.trustAllCertificates = config.isTrustAllCertificates();
        
        if (trustAllCertificates) {
            logger.info("OAuthTokenRefresher using trust-all SSL (self-signed certificates accepted)");
        }
        
        logger.info("OAuthTokenRefresher initialized - refresh endpoint: " + refreshEndpoint + ", status endpoint: " + loginStatusEndpoint);
    }

    /**
     * Resolve the user identifiers and access fingerprint associated with the current OAuth Agent session.
     */
    public CurrentAuthAgentState resolveCurrentAuthAgentState(HttpServletRequest request) {
        // Without agent cookies there is no agent session to ask about, so the method returns
        // EMPTY without any network call.
        if (request == null || !hasOAuthCookies(request)) {
            return CurrentAuthAgentState.EMPTY;
        }

        HttpsURLConnection conn = null;

        try {
            // First of two calls. The login status POST supplies the antiforgery token that the
            // userinfo call needs, plus any cookies the agent rotated in its reply.
            LoginStatusResult loginStatus = getCsrfTokenFromOAuthAgent(request);
            if (loginStatus == null || loginStatus.csrfToken == null) {
                logger.debug("Current auth-agent identity unavailable - login status did not return CSRF token");
                return CurrentAuthAgentState.EMPTY;
            }

            // The userinfo path is derived from the login status path so that both share one
            // prefix; see deriveAuthUserInfoEndpoint.
            String fullUserInfoUrl = buildEndpointUrl(deriveAuthUserInfoEndpoint(), request);
            if (fullUserInfoUrl == null) {
                logger.warn("Unable to resolve auth-agent userinfo endpoint");
                return CurrentAuthAgentState.EMPTY;
            }

            URL url = new URL(fullUserInfoUrl);
            // The cast needs an https URL. An http endpoint makes it throw, and the catch below
            // turns that into EMPTY.
            conn = (HttpsURLConnection) url.openConnection();
            if (trustAllCertificates) {
                configureTrustAllSSL(conn);
            }

            conn.setRequestMethod("GET");
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(10000);
            // Redirects are not followed. A redirect comes back as a 3xx status and lands in the
            // unexpected-status branch, which logs the Location header.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");

            // Merges the request's OAuth cookies with those rotated by the login-status call, the
            // rotated values winning, so userinfo sees the cookies the agent just issued.
            String cookieHeader = buildCookieHeaderFromMap(request, loginStatus.updatedCookies);
            if (cookieHeader != null && !cookieHeader.isEmpty()) {
                conn.setRequestProperty("Cookie", cookieHeader);
            }
            // Set even if no Cookie header was added. The token is non-null here because a null
            // token returned EMPTY above.
            conn.setRequestProperty(csrfHeaderName, loginStatus.csrfToken);

            int statusCode = conn.getResponseCode();
            logger.debug("Auth-agent userinfo response: " + statusCode);

            if (statusCode == 200) {
                // Handles both a claim array and a flat JSON object; see
                // extractCurrentAuthAgentState.
                CurrentAuthAgentState state = extractCurrentAuthAgentState(readResponseBody(conn));
                if (logger.isDebugEnabled()) {
                    // Guarded so that the identifier set copy and the string building only happen
                    // at debug level.
                    logger.debug("Resolved auth-agent state: identifiers=" + state.getIdentifiers()
                            + ", accessFingerprint=" + state.getEffectiveAccessFingerprint());
                }
                return state;
            }

            // Rejection is a normal outcome here and returns EMPTY without a warning, unlike other
            // statuses.
            if (statusCode == 401 || statusCode == 403) {
                return CurrentAuthAgentState.EMPTY;
            }

            // readResponseBody prefers the error stream, so the preview shows the server's error
            // body when there is one.
            logger.warn("Auth-agent userinfo endpoint returned unexpected status: " + statusCode
                    + ", Content-Type: " + conn.getContentType()
                    + ", Location: " + conn.getHeaderField("Location")
                    + ", body preview: " + getBodyPreview(readResponseBody(conn)));
            return CurrentAuthAgentState.EMPTY;

        } catch (Exception e) {
            logger.warn("Failed to resolve current auth-agent identity", e);
            return CurrentAuthAgentState.EMPTY;

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Public view of the private cookie filter: true when at least one request cookie passes
     * isOAuthCookieName.
     */
    public boolean hasOAuthAgentCookies(HttpServletRequest request) {
        return hasOAuthCookies(request);
    }

    /**
     * Resolves the same state as resolveCurrentAuthAgentState but authenticates with the session's
     * logout bridge token instead of cookies, using a single POST to the bridge status endpoint.
     * No session, no token or a blank token returns EMPTY without a call.
     */
    public CurrentAuthAgentState resolveCurrentAuthAgentStateViaLogoutBridgeToken(HttpServletRequest request) {
        String logoutBridgeToken = resolveLogoutBridgeToken(request);
        if (logoutBridgeToken == null) {
            return CurrentAuthAgentState.EMPTY;
        }

        HttpsURLConnection conn = null;
        try {
            String fullStatusUrl = buildLogoutBridgeStatusUrl(request);
            if (fullStatusUrl == null) {
                logger.warn("Invalid logout bridge status endpoint configuration for auth-context resolution");
                return CurrentAuthAgentState.EMPTY;
            }

            URL url = new URL(fullStatusUrl);
            conn = (HttpsURLConnection) url.openConnection();
            if (trustAllCertificates) {
                configureTrustAllSSL(conn);
            }

            // Sets POST, the timeouts, no redirects and the bridge token header, the same as the
            // bridge status check.
            configureLogoutBridgeStatusRequest(conn, logoutBridgeToken);

            int statusCode = conn.getResponseCode();
            logger.debug("OAuth logout bridge auth-context response: " + statusCode);

            if (statusCode == 200) {
                String responseText = readResponseBody(conn);
                // Parsed here only to read isLoggedIn. extractCurrentAuthAgentState parses the
                // same text again, and since it is an object, reads flat claims from it.
                Object parsed = new JSONParser().parse(responseText);
                if (!(parsed instanceof JSONObject)) {
                    logger.warn("OAuth logout bridge auth-context payload had unexpected JSON type");
                    return CurrentAuthAgentState.EMPTY;
                }

                JSONObject json = (JSONObject) parsed;
                // isLoggedIn may be a Boolean or a string such as "true". Any other value,
                // including a missing field, counts as logged out and yields EMPTY.
                if (!isLoggedIn(json.get("isLoggedIn"))) {
                    return CurrentAuthAgentState.EMPTY;
                }

                CurrentAuthAgentState state = extractCurrentAuthAgentState(responseText);
                // A reply with isLoggedIn true but no identifiers, fingerprint or stable key still
                // maps to the shared EMPTY instance.
                return state.isEmpty() ? CurrentAuthAgentState.EMPTY : state;
            }

            if (statusCode == 401 || statusCode == 403) {
                return CurrentAuthAgentState.EMPTY;
            }

            logger.warn("OAuth logout bridge auth-context endpoint returned unexpected status: " + statusCode
                    + ", Content-Type: " + conn.getContentType()
                    + ", Location: " + conn.getHeaderField("Location")
                    + ", body preview: " + getBodyPreview(readResponseBody(conn)));
            return CurrentAuthAgentState.EMPTY;

        } catch (Exception e) {
            logger.warn("Failed to resolve auth-agent state via logout bridge token", e);
            return CurrentAuthAgentState.EMPTY;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Each of these shortcuts runs the full resolution of two agent calls, so a caller that uses
     * both makes four requests.
     */
    public Set<String> resolveCurrentAuthAgentUserIdentifiers(HttpServletRequest request) {
        return resolveCurrentAuthAgentState(request).getIdentifiers();
    }

    public String resolveCurrentAuthAgentAccessFingerprint(HttpServletRequest request) {
        return resolveCurrentAuthAgentState(request).getEffectiveAccessFingerprint();
    }
    
    /**
     * Configure a trust-all SSL context on the connection.
     * This accepts self-signed certificates.
     */
    private void configureTrustAllSSL(HttpsURLConnection conn) {
        try {
            javax.net.ssl.TrustManager[] trustAllCerts = new javax.net.ssl.TrustManager[] { 
                new javax.net.ssl.X509TrustManager() { 
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() { 
                        return null; 
                    } 
                    public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {} 
                    public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) {} 
                } 
            };
            javax.net.ssl.SSLContext sc = javax.net.ssl.SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
            conn.setSSLSocketFactory(sc.getSocketFactory());
            conn.setHostnameVerifier((hostname, session) -> true);
            logger.debug("Applied trust-all SSL configuration to connection");
        } catch (Exception e) {
            logger.warn("Failed to configure SSL trust-all", e);
        }
    }

    /**
     * Call OAuth Agent refresh endpoint to get a new access token.
     * 
     * @param request HttpServletRequest with session and cookies
     * @param response HttpServletResponse to receive new cookies
     * @return true if refresh successful, false otherwise
     */
    public boolean refreshTokens(HttpServletRequest request, HttpServletResponse response) {
        logger.info("Attempting OAuth token refresh");

        // Log session and loginTime before refresh
        HttpSession debugSession = request.getSession(false);
        // Reads the session without creating one, so logging never adds a session to a request
        // that had none.
        String debugSessionId = (debugSession != null) ? debugSession.getId() : "null";
        Object debugLoginTime = (debugSession != null) ? debugSession.getAttribute("oauth.loginTime") : null;
        logger.debug("Before refresh: sessionId=" + debugSessionId + ", oauth.loginTime=" + debugLoginTime);
        
        HttpsURLConnection conn = null;
        
        try {
            // Get session and CSRF token
            HttpSession session = request.getSession(false);
            // Both refresh paths need a session to cache tokens and record the new login time, so
            // a missing session ends the attempt here.
            if (session == null) {
                logger.warn("Cannot refresh tokens - no active session");
                return false;
            }

            // Without agent cookies the refresh goes through the refresh_token grant against the
            // token endpoint, which needs oauth.refresh_token in the session.
            if (!hasOAuthCookies(request)) {
                logger.info("No OAuth Agent cookies detected in request; using token endpoint refresh fallback");
                return refreshTokensWithRefreshTokenGrant(request);
            }
            
            // Step 1: Get CSRF token (from session or refresh it)
            String csrfToken = (String) session.getAttribute(SESSION_CSRF_TOKEN);
            // Cached by an earlier call. After each successful refresh the cookie map is removed
            // but the token stays. Because the check below uses ||, a missing map alone forces a
            // new login-status call, which replaces both.
            Map<String, String> updatedCookies = (Map<String, String>) session.getAttribute(SESSION_UPDATED_COOKIES);
            
            if (csrfToken == null || updatedCookies == null) {
                logger.info("CSRF token/cookies not in session - retrieving from " + loginStatusEndpoint);
                LoginStatusResult loginStatus = getCsrfTokenFromOAuthAgent(request);
                if (loginStatus == null || loginStatus.csrfToken == null) {
                    logger.warn("Failed to retrieve CSRF token from OAuth Agent");
                    return false;
                }
                csrfToken = loginStatus.csrfToken;
                updatedCookies = loginStatus.updatedCookies;
                // Cached so that a retry after a failed refresh reuses them without another
                // login-status call.
                session.setAttribute(SESSION_CSRF_TOKEN, csrfToken);
                session.setAttribute(SESSION_UPDATED_COOKIES, updatedCookies);
                logger.info("CSRF token and updated cookies stored in session");
            }
            
            // Step 2: Build refresh endpoint URL
            String fullRefreshUrl = buildEndpointUrl(refreshEndpoint, request);
            if (fullRefreshUrl == null) {
                logger.warn("Cannot refresh tokens - invalid refresh endpoint configuration");
                return false;
            }
            logger.info("Token refresh URL: " + fullRefreshUrl + " (request host: " + request.getServerName() + ")");
            
            // Step 3: Get all cookies from request AND updated cookies
            String cookieHeader = buildCookieHeaderFromMap(request, updatedCookies);
            // An empty merge would send no Cookie header at all, so the attempt is abandoned with
            // false before any connection is opened.
            if (cookieHeader == null || cookieHeader.isEmpty()) {
                logger.warn("Cannot refresh tokens - no cookies found in request");
                return false;
            }

            // Only cookie names and attributes are logged here. The header itself is logged
            // through maskCookies, which hides every value.
            Cookie[] allCookies = request.getCookies();
            logger.info("Available cookies in request: " + (allCookies != null ? allCookies.length : 0));
            if (allCookies != null) {
                for (Cookie c : allCookies) {
                    logger.info("Cookie: " + c.getName() + 
                               " (domain=" + c.getDomain() + 
                               ", path=" + c.getPath() + 
                               ", secure=" + c.getSecure() + 
                               ", httpOnly=" + c.isHttpOnly() + ")");
                }
            }

            logger.info("Sending cookies: " + maskCookies(cookieHeader));

            // Step 4: Make POST request to refresh endpoint
            URL url = new URL(fullRefreshUrl);
            // Same https requirement as the other agent calls; an http refresh URL ends in the
            // catch and returns false.
            conn = (HttpsURLConnection) url.openConnection();
            
            // Apply trust-all SSL when configured
            if (trustAllCertificates) {
                configureTrustAllSSL(conn);
            }
            
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(10000);
            // The POST carries no body: output stays off and Content-Length is set to 0 below.
            conn.setDoOutput(false);
            // Not following redirects keeps a redirect out of the success check; it falls to the
            // unexpected-status branch.
            conn.setInstanceFollowRedirects(false);
            
            // Set headers - include both request cookies and updated cookies
            conn.setRequestProperty("Content-Length", "0");
            conn.setRequestProperty("Cookie", cookieHeader);
            // The antiforgery token from login status goes in the configured CSRF header next to
            // the merged cookies it was issued with.
            conn.setRequestProperty(csrfHeaderName, csrfToken);

            logger.debug("POST " + fullRefreshUrl);
            logger.debug("Host: " + url.getHost());
            logger.debug("Content-Length: 0");
            logger.debug("Cookie: " + maskCookies(cookieHeader));
            // Only the token's length is logged, never its value.
            logger.debug(csrfHeaderName + ": [present length=" + csrfToken.length() + "]");
            
            int statusCode = conn.getResponseCode();
            // Only 204 counts as success. A 200 or any other 2xx falls through to the
            // unexpected-status branch and returns false.
            logger.info("Response: " + statusCode + " " + conn.getResponseMessage());
            
            // Success: 204 No Content
            if (statusCode == HttpsURLConnection.HTTP_NO_CONTENT) {
                // Copy new Set-Cookie headers from OAuth Agent response
                copySetCookieHeaders(conn, response);
                // The agent has replaced its cookies, so the next refresh reads them anew
                session.removeAttribute(SESSION_UPDATED_COOKIES);

                // Update login timestamp only if a session already exists; no session is created here.
                if (request.getSession(false) != null) {
                    // Here getSession() returns the existing session, because the enclosing check
                    // already found one. The new login time restarts the interval that
                    // shouldRefreshToken measures.
                    HttpSession postRefreshSession = request.getSession();
                    String postRefreshSessionId = postRefreshSession.getId();
                    Object preValue = postRefreshSession.getAttribute("oauth.loginTime");
                    postRefreshSession.setAttribute("oauth.loginTime", System.currentTimeMillis());
                    Object postValue = postRefreshSession.getAttribute("oauth.loginTime");
                    logger.info("Token refresh successful - updated login timestamp");
                    logger.debug("After refresh: sessionId=" + postRefreshSessionId
                            + ", oauth.loginTime (before)=" + preValue
                            + ", oauth.loginTime (after)=" + postValue);
                }
                return true;
            }
            
            // Error cases
            else if (statusCode == HttpsURLConnection.HTTP_BAD_REQUEST) {
                // The body comes from the error stream. readErrorResponse returns an empty string
                // when there is none, which selects the branch that logs the headers instead.
                String body = readErrorResponse(conn);
                logger.warn("Token refresh failed (400 Bad Request)");
                if (body != null && !body.isEmpty()) {
                    logger.warn("Error response: " + body);
                } else {
                    logger.warn("No error details provided by OAuth Agent");
                    logger.warn("Response headers: " + conn.getHeaderFields());
                }
                return false;
            }
            else if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED || 
                     statusCode == HttpsURLConnection.HTTP_FORBIDDEN) {
                logger.warn("Token refresh failed (auth error " + statusCode + ")");
                return false;
            }
            else if (statusCode >= 500) {
                logger.error("Token refresh failed - OAuth Agent server error: " + statusCode);
                return false;
            }
            else {
                logger.warn("Token refresh returned unexpected status: " + statusCode);
                return false;
            }
            
        } catch (IOException e) {
            // Connection, timeout and TLS failures arrive here. Every failure returns false, so
            // callers never see an exception from this method.
            logger.error("Token refresh failed - network error: " + e.getMessage(), e);
            return false;
        } catch (Exception e) {
            logger.error("Token refresh failed - unexpected error: " + e.getMessage(), e);
            return false;
        } finally {
            // Runs on every path, including the early returns after the connection was opened.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Fallback refresh path using the configured token endpoint with refresh_token grant.
     * This is used when no OAuth Agent cookies are present in the browser request.
     */
    private boolean refreshTokensWithRefreshTokenGrant(HttpServletRequest request) {
        // getSession(false), so a missing session is reported instead of an empty one being
        // created.
        HttpSession session = request.getSession(false);
        if (session == null) {
            logger.warn("Cannot run token endpoint refresh fallback - no active session");
            return false;
        }

        Object refreshTokenObj = session.getAttribute(SESSION_REFRESH_TOKEN);
        // A non-string attribute counts as absent, and the value is trimmed before it is sent.
        String refreshToken = refreshTokenObj instanceof String ? ((String) refreshTokenObj).trim() : null;
        if (refreshToken == null || refreshToken.isEmpty()) {
            logger.warn("Cannot run token endpoint refresh fallback - no refresh token in session");
            return false;
        }

        // Resolved by OAuthConfig from the request's server name.
        String tokenUrl = config.getTokenUrl(request.getServerName());
        if (tokenUrl == null || tokenUrl.trim().isEmpty()) {
            logger.warn("Cannot run token endpoint refresh fallback - token endpoint URL is empty");
            return false;
        }

        String clientId = config.getClientId();
        String clientSecret = config.getClientSecret();
        // Each of these checks returns false before any connection is opened, so a missing setting
        // costs no network call.
        if (clientId == null || clientId.trim().isEmpty() || clientSecret == null || clientSecret.trim().isEmpty()) {
            logger.warn("Cannot run token endpoint refresh fallback - OAuth client credentials missing");
            return false;
        }

        HttpURLConnection conn = null;
        try {
            // Form body for the refresh_token grant, with the client credentials as form fields.
            // Each value is URL-encoded, so characters such as "&" or "+" in a token cannot break
            // the form.
            String postData = "grant_type=refresh_token"
                + "&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8")
                + "&client_id=" + URLEncoder.encode(clientId, "UTF-8")
                + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8");
            // Content-Length below is the byte count of the UTF-8 body. After URL encoding the
            // body is ASCII, so bytes and characters match.
            byte[] postDataBytes = postData.getBytes(StandardCharsets.UTF_8);

            URL url = new URL(tokenUrl);
            // A plain HttpURLConnection, so both http and https token URLs work on this path,
            // unlike the agent calls.
            conn = (HttpURLConnection) url.openConnection();
            if (conn instanceof HttpsURLConnection && trustAllCertificates) {
                configureTrustAllSSL((HttpsURLConnection) conn);
            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(10000);
            // Output must be enabled before getOutputStream, and writing the body sends the
            // request; getResponseCode then reads the reply.
            conn.setDoOutput(true);

            try (java.io.OutputStream os = conn.getOutputStream()) {
                os.write(postDataBytes);
                os.flush();
            }

            int statusCode = conn.getResponseCode();
            logger.info("Token endpoint refresh fallback response: " + statusCode);

            // Only 200 is success. Any other status reads the error body for the log and returns
            // false.
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                StringBuilder responseBody = new StringBuilder();
                // Read as UTF-8 explicitly, whereas the agent-call readers use the platform
                // default charset.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        responseBody.append(line);
                    }
                }

                JSONObject json;
                try {
                    JSONParser parser = new JSONParser();
                    // A valid JSON body that is not an object throws ClassCastException inside
                    // this try and is handled like a parse failure.
                    json = (JSONObject) parser.parse(responseBody.toString());
                } catch (Exception parseEx) {
                    logger.warn("Token endpoint refresh fallback parse failed", parseEx);
                    return false;
                }

                // asString returns null for non-strings, so a missing or numeric access_token
                // fails the refresh without touching the session.
                String newAccessToken = asString(json.get("access_token"));
                if (newAccessToken == null || newAccessToken.isEmpty()) {
                    logger.warn("Token endpoint refresh fallback returned no access_token");
                    return false;
                }

                // Replaces the token that checkSessionStatusViaBearerToken sends as a Bearer
                // header.
                session.setAttribute(SESSION_ACCESS_TOKEN, newAccessToken);

                // The old refresh token stays when the server returns no new one, so a later grant
                // still has one to send.
                String newRefreshToken = asString(json.get("refresh_token"));
                if (newRefreshToken != null && !newRefreshToken.isEmpty()) {
                    session.setAttribute(SESSION_REFRESH_TOKEN, newRefreshToken);
                }

                String tokenType = asString(json.get("token_type"));
                if (tokenType != null && !tokenType.isEmpty()) {
                    session.setAttribute(SESSION_TOKEN_TYPE, tokenType);
                }

                // The JSON parser yields Long or Double for numbers, and intValue truncates, so
                // 3599.9 is stored as 3599.
                Number expiresIn = asNumber(json.get("expires_in"));
                if (expiresIn != null) {
                    session.setAttribute(SESSION_EXPIRES_IN, expiresIn.intValue());
                }

                String scope = asString(json.get("scope"));
                // Unlike the other fields, an empty scope string is still stored; only a missing
                // or non-string scope is skipped.
                if (scope != null) {
                    session.setAttribute(SESSION_SCOPE, scope);
                }

                // Resets the login timestamp, so shouldRefreshToken measures the new token's
                // lifetime from now.
                session.setAttribute("oauth.loginTime", System.currentTimeMillis());
                logger.info("Token endpoint refresh fallback succeeded");
                return true;
            }

            // Non-success replies usually carry their body on the error stream, which
            // readResponseBody prefers.
            String errorBody = readResponseBody(conn);
            logger.warn("Token endpoint refresh fallback failed: " + statusCode
                    + ", body preview: " + getBodyPreview(errorBody));
            return false;
        } catch (Exception e) {
            logger.warn("Token endpoint refresh fallback error: " + e.getMessage(), e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Check current OAuth Agent session readiness.
     *
     * Preferred path:
     * - Read VCM logout bridge token from session
     * - Call OAuth Agent status endpoint with bridge token header
     *
     * Compatibility mode:
     * - If no OAuth Agent cookies are present in this request, fall back to a
     *   bearer-token userinfo probe using tokens stored in session.
     *
     * Cookie mode:
     * - Calls the login status endpoint with OAuth Agent cookies and reads isLoggedIn
     *
     * @param request HttpServletRequest with session/cookies as applicable
     * @return ACTIVE/LOGGED_OUT when definitive, TRANSIENT_ERROR on likely temporary failure
     */
    public SessionStatusCheckResult checkSessionStatus(HttpServletRequest request) {
        // Order matters. A bridge token wins even when agent cookies are present, and cookie mode
        // runs only when cookies exist and there is no bridge token.
        String logoutBridgeToken = resolveLogoutBridgeToken(request);
        if (logoutBridgeToken != null) {
            logger.info("Using VCM logout bridge token for OAuth session status check");
            return checkSessionStatusViaLogoutBridgeToken(request, logoutBridgeToken);
        }

        if (!hasOAuthCookies(request)) {
            logger.info("No OAuth Agent cookies detected for status check; using bearer-token validation fallback");
            return checkSessionStatusViaBearerToken(request);
        }

        return checkSessionStatusViaOAuthAgent(request);
    }

    /**
     * Swaps a trailing /login/status for /userinfo, so "/auth/login/status" gives
     * "/auth/userinfo", and a full URL ending that way keeps its scheme and host. Anything else,
     * including null, gives the default path.
     */
    private String deriveAuthUserInfoEndpoint() {
        if (loginStatusEndpoint != null && loginStatusEndpoint.endsWith("/login/status")) {
            return loginStatusEndpoint.substring(0, loginStatusEndpoint.length() - "/login/status".length()) + "/userinfo";
        }

        return DEFAULT_AUTH_USERINFO_ENDPOINT;
    }

    /**
     * Accepts two payload shapes. A JSON array is read as a list of claims with type and value. A
     * JSON object is read as flat claims keyed by name, and its explicit
     * effectiveAccessFingerprint, once normalized by OAuthAccessEvaluator, takes precedence over
     * one built from the access claims. Blank text yields a state that isEmpty reports as empty.
     * Other JSON types and parse errors yield EMPTY.
     */
    private CurrentAuthAgentState extractCurrentAuthAgentState(String responseText) {
        Set<String> identifiers = new HashSet<String>();
        Set<String> accessClaims = new HashSet<String>();

        if (responseText == null || responseText.trim().isEmpty()) {
            return new CurrentAuthAgentState(identifiers, null);
        }

        try {
            Object parsed = new JSONParser().parse(responseText);
            // Claim arrays carry no stable identity key, so the two-argument constructor leaves it
            // null.
            if (parsed instanceof JSONArray) {
                JSONArray claims = (JSONArray) parsed;
                extractIdentifiersFromClaimArray(claims, identifiers);
                extractAccessClaimsFromClaimArray(claims, accessClaims);
                return new CurrentAuthAgentState(identifiers,
                        OAuthAccessEvaluator.buildAccessFingerprint(accessClaims));
            }

            if (parsed instanceof JSONObject) {
                JSONObject json = (JSONObject) parsed;
                extractIdentifiersFromFlatObject(json, identifiers);
                extractAccessClaimsFromFlatObject(json, accessClaims);
                String explicitAccessFingerprint = OAuthAccessEvaluator.normalizeAccessFingerprint(
                        getStringClaim(json, "effectiveAccessFingerprint"));
                // A null result from normalizeAccessFingerprint, for example when the field is
                // missing, falls back to the fingerprint built from the collected access claims.
                String effectiveAccessFingerprint = explicitAccessFingerprint != null
                        ? explicitAccessFingerprint
                        : OAuthAccessEvaluator.buildAccessFingerprint(accessClaims);
                return new CurrentAuthAgentState(identifiers, effectiveAccessFingerprint,
                        getStringClaim(json, "stableIdentityKey"));
            }

            logger.debug("Auth-agent userinfo payload had unexpected JSON type: " + parsed.getClass().getName());
            return CurrentAuthAgentState.EMPTY;
        } catch (Exception e) {
            logger.warn("Failed parsing auth-agent userinfo payload", e);
            return CurrentAuthAgentState.EMPTY;
        }
    }

    private Set<String> extractCurrentAuthAgentUserIdentifiers(String responseText) {
        return extractCurrentAuthAgentState(responseText).getIdentifiers();
    }

    private String extractCurrentAuthAgentAccessFingerprint(String responseText) {
        return extractCurrentAuthAgentState(responseText).getEffectiveAccessFingerprint();
    }

    /**
     * Skips entries that are not objects, and entries whose trimmed, lowercased type is not an
     * identity type. Kept values are trimmed and lowercased too: a claim with type "EMAIL" and
     * value " User1 " adds "user1". Values that are not strings are ignored.
     */
    private void extractIdentifiersFromClaimArray(JSONArray claims, Set<String> identifiers) {
        for (Object claimObj : claims) {
            if (!(claimObj instanceof JSONObject)) {
                continue;
            }

            JSONObject claim = (JSONObject) claimObj;
            String type = normalizeIdentifier(asString(claim.get("type")));
            if (!isIdentityClaimType(type)) {
                continue;
            }

            addIdentifier(identifiers, asString(claim.get("value")));
        }
    }

    /**
     * Claim types are lowercased before the OAuthAccessEvaluator check. Values go through
     * collectClaimValues, so arrays and nested objects inside a value are flattened, and values
     * keep their case, unlike identifiers.
     */
    private void extractAccessClaimsFromClaimArray(JSONArray claims, Set<String> accessClaims) {
        for (Object claimObj : claims) {
            if (!(claimObj instanceof JSONObject)) {
                continue;
            }

            JSONObject claim = (JSONObject) claimObj;
            String type = normalizeIdentifier(asString(claim.get("type")));
            if (!OAuthAccessEvaluator.isAccessClaimType(type)) {
                continue;
            }

            collectClaimValues(claim.get("value"), accessClaims);
        }
    }

    /**
     * Looks up six fixed claim names case-insensitively. Each non-blank string value is lowercased
     * into the set, so the same text under several names ends up as one entry.
     */
    private void extractIdentifiersFromFlatObject(JSONObject json, Set<String> identifiers) {
        addIdentifier(identifiers, getStringClaim(json, "email"));
        addIdentifier(identifiers, getStringClaim(json, "nameid"));
        addIdentifier(identifiers, getStringClaim(json, "preferred_username"));
        addIdentifier(identifiers, getStringClaim(json, "upn"));
        addIdentifier(identifiers, getStringClaim(json, "sub"));
        addIdentifier(identifiers, getStringClaim(json, "name"));
    }

    /**
     * Every key whose lowercased name passes the access-claim-type check contributes its values,
     * flattened by collectClaimValues; null keys are skipped.
     */
    private void extractAccessClaimsFromFlatObject(JSONObject json, Set<String> accessClaims) {
        if (json == null || accessClaims == null) {
            return;
        }

        for (Object keyObj : json.keySet()) {
            if (keyObj == null) {
                continue;
            }

            String claimType = normalizeIdentifier(keyObj.toString());
            if (!OAuthAccessEvaluator.isAccessClaimType(claimType)) {
                continue;
            }

            collectClaimValues(json.get(keyObj), accessClaims);
        }
    }

    /**
     * Matches the key case-insensitively. If two keys differ only in case, the first one in the
     * map's iteration order wins, and a value that is not a string returns null without continuing
     * the search.
     */
    private String getStringClaim(JSONObject json, String claimName) {
        if (json == null || claimName == null) {
            return null;
        }

        for (Object keyObj : json.keySet()) {
            if (keyObj == null) {
                continue;
            }

            if (claimName.equalsIgnoreCase(keyObj.toString())) {
                return asString(json.get(keyObj));
            }
        }

        return null;
    }

    /**
     * Flattens one claim value into strings. Arrays recurse per item. An object adds its value and
     * name fields, or, if it has neither, each of its own values recursively. Strings, numbers and
     * booleans are added as text. For example ["r1", {"name":"r2","value":"R2"}, 7] adds r1, R2,
     * r2 and 7. Nulls are ignored and blank strings are dropped by addClaimValue.
     */
    private void collectClaimValues(Object claimValue, Set<String> values) {
        if (claimValue == null || values == null) {
            return;
        }

        if (claimValue instanceof JSONArray) {
            JSONArray array = (JSONArray) claimValue;
            for (Object item : array) {
                collectClaimValues(item, values);
            }
            return;
        }

        if (claimValue instanceof JSONObject) {
            JSONObject obj = (JSONObject) claimValue;
            String nestedValue = asString(obj.get("value"));
            if (nestedValue != null) {
                addClaimValue(values, nestedValue);
            }

            String nestedName = asString(obj.get("name"));
            if (nestedName != null) {
                addClaimValue(values, nestedName);
            }

            if (nestedValue == null && nestedName == null) {
                for (Object nestedObject : obj.values()) {
                    collectClaimValues(nestedObject, values);
                }
            }
            return;
        }

        if (claimValue instanceof String) {
            addClaimValue(values, (String) claimValue);
            return;
        }

        if (claimValue instanceof Number || claimValue instanceof Boolean) {
            addClaimValue(values, claimValue.toString());
        }
    }

    /**
     * Expects a type that is already lowercased. Besides the six short names, any type ending in
     * /claims/emailaddress or /claims/nameidentifier matches, which lets URI-style claim types
     * through.
     */
    private boolean isIdentityClaimType(String claimType) {
        if (claimType == null) {
            return false;
        }

        return "email".equals(claimType)
                || "nameid".equals(claimType)
                || "preferred_username".equals(claimType)
                || "upn".equals(claimType)
                || "sub".equals(claimType)
                || "name".equals(claimType)
                || claimType.endsWith("/claims/emailaddress")
                || claimType.endsWith("/claims/nameidentifier");
    }

    /**
     * Identifiers are stored lowercased, so "User1" and "user1" become one entry; blank values add
     * nothing.
     */
    private void addIdentifier(Set<String> identifiers, String value) {
        String normalized = normalizeIdentifier(value);
        if (normalized != null) {
            identifiers.add(normalized);
        }
    }

    /**
     * Access claim values are only trimmed, so their case is kept.
     */
    private void addClaimValue(Set<String> values, String value) {
        String trimmed = trimToNull(value);
        if (trimmed != null) {
            values.add(trimmed);
        }
    }

    /**
     * Shared by the identifier and claim helpers: null and all-whitespace strings both become
     * null, so the callers need only one check.
     */
    private String trimToNull(String value) {
        if (value == null) {
            return null;
        }

        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private String normalizeIdentifier(String value) {
        String trimmed = trimToNull(value);
        return trimmed == null ? null : trimmed.toLowerCase();
    }

    /**
     * Used by the bridge identity path. A string is trimmed before parsing, so " TRUE " reads as
     * true; any other type, including null, reads as false.
     */
    private boolean isLoggedIn(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }

        if (value instanceof String) {
            return Boolean.parseBoolean(((String) value).trim());
        }

        return false;
    }

    /**
     * Cookie mode: POSTs the request's OAuth cookies to the login status endpoint and maps its
     * isLoggedIn field to a result. Unlike getCsrfTokenFromOAuthAgent, it ignores the antiforgery
     * token and any Set-Cookie headers.
     */
    private SessionStatusCheckResult checkSessionStatusViaOAuthAgent(HttpServletRequest request) {
        HttpsURLConnection conn = null;

        try {
            // Build status URL for OAuth Agent (preserve path prefix such as /auth)
            String fullStatusUrl = buildEndpointUrl(loginStatusEndpoint, request);
            if (fullStatusUrl == null) {
                logger.warn("Invalid login status endpoint configuration");
                return SessionStatusCheckResult.TRANSIENT_ERROR;
            }
            logger.info("Checking OAuth session status via: " + fullStatusUrl);

            URL url = new URL(fullStatusUrl);
            conn = (HttpsURLConnection) url.openConnection();

            // Apply trust-all SSL when configured
            if (trustAllCertificates) {
                configureTrustAllSSL(conn);
            }

            conn.setRequestMethod("POST");
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(10000);
            conn.setDoOutput(false);
            conn.setInstanceFollowRedirects(false);

            // Only cookies that pass isOAuthCookieName are forwarded; other cookies on the request
            // stay out of the call.
            String cookieHeader = buildCookieHeader(request);
            conn.setRequestProperty("Content-Length", "0");
            if (cookieHeader != null && !cookieHeader.isEmpty()) {
                conn.setRequestProperty("Cookie", cookieHeader);
            }

            int statusCode = conn.getResponseCode();
            logger.info("OAuth session status response: " + statusCode);
            logger.debug("OAuth session status headers - Content-Type: " + conn.getContentType()
                    + ", Location: " + conn.getHeaderField("Location"));

            if (statusCode == HttpsURLConnection.HTTP_OK) {
                StringBuilder responseBody = new StringBuilder();
                // Read with the platform default charset, and line breaks are dropped; whitespace
                // between JSON tokens does not matter to the parser.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        responseBody.append(line);
                    }
                }

                String responseText = responseBody.toString();
                JSONObject json;
                try {
                    JSONParser parser = new JSONParser();
                    // A valid JSON body that is not an object throws ClassCastException here and
                    // is handled like a parse failure.
                    json = (JSONObject) parser.parse(responseText);
                } catch (Exception parseEx) {
                    logger.warn("OAuth session status JSON parse failed. Content-Type: "
                            + conn.getContentType() + ", body preview: "
                            + getBodyPreview(responseText), parseEx);
                    if (looksLikeHtml(responseText)) {
                        logger.warn("OAuth session status response appears to be HTML (possible login/error page or proxy redirect).");
                    }
                    return SessionStatusCheckResult.TRANSIENT_ERROR;
                }

                Object isLoggedInObj = json.get("isLoggedIn");
                if (isLoggedInObj instanceof Boolean) {
                    return ((Boolean) isLoggedInObj).booleanValue()
                        ? SessionStatusCheckResult.ACTIVE
                        : SessionStatusCheckResult.LOGGED_OUT;
                }

                if (isLoggedInObj instanceof String) {
                    // The string form is parsed without trimming, so " true" reads as logged out;
                    // Boolean.parseBoolean ignores case.
                    boolean isLoggedIn = Boolean.parseBoolean((String) isLoggedInObj);
                    return isLoggedIn
                        ? SessionStatusCheckResult.ACTIVE
                        : SessionStatusCheckResult.LOGGED_OUT;
                }

                logger.warn("OAuth session status payload missing boolean isLoggedIn field");
                return SessionStatusCheckResult.TRANSIENT_ERROR;
            }

            // The agent rejecting the cookies counts as a definite logout, not a transient
            // failure.
            if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED
                    || statusCode == HttpsURLConnection.HTTP_FORBIDDEN) {
                return SessionStatusCheckResult.LOGGED_OUT;
            }

            if (statusCode >= 500) {
                logger.warn("OAuth session status endpoint temporary server error: " + statusCode);
                return SessionStatusCheckResult.TRANSIENT_ERROR;
            }

            // Anything else, such as a redirect or a 404, is treated as transient, with headers
            // and body logged for diagnosis.
            String body = readResponseBody(conn);
            logger.warn("OAuth session status endpoint returned unexpected status: " + statusCode
                    + ", Content-Type: " + conn.getContentType()
                    + ", Location: " + conn.getHeaderField("Location")
                    + ", body preview: " + getBodyPreview(body));
            if (looksLikeHtml(body)) {
                logger.warn("Unexpected OAuth session status response appears to be HTML.");
            }
            return SessionStatusCheckResult.TRANSIENT_ERROR;

        } catch (IOException e) {
            logger.warn("OAuth session status check network error: " + e.getMessage(), e);
            return SessionStatusCheckResult.TRANSIENT_ERROR;
        } catch (Exception e) {
            logger.warn("OAuth session status check unexpected error: " + e.getMessage(), e);
            return SessionStatusCheckResult.TRANSIENT_ERROR;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Same status mapping as cookie mode, but it authenticates with the bridge token header
     * instead of cookies. Being protected, it can be called or overridden directly with a known
     * token.
     */
    protected SessionStatusCheckResult checkSessionStatusViaLogoutBridgeToken(HttpServletRequest request,
                                                                    String logoutBridgeToken) {
        HttpsURLConnection conn = null;

        try {
            String fullStatusUrl = buildLogoutBridgeStatusUrl(request);
            if (fullStatusUrl == null) {
                logger.warn("Invalid logout bridge status endpoint configuration");
                return SessionStatusCheckResult.TRANSIENT_ERROR;
            }

            URL url = new URL(fullStatusUrl);
            conn = (HttpsURLConnection) url.openConnection();

            if (trustAllCertificates) {
                configureTrustAllSSL(conn);
            }

            configureLogoutBridgeStatusRequest(conn, logoutBridgeToken);

            int statusCode = conn.getResponseCode();
            logger.info("OAuth logout bridge status response: " + statusCode);

            if (statusCode == HttpsURLConnection.HTTP_OK) {
                // readResponseBody tries the error stream first. For a 200 that stream is normally
                // null, so the input stream is read.
                String responseText = readResponseBody(conn);
                JSONObject json;
                try {
                    // A non-object JSON body throws ClassCastException inside this try and becomes
                    // TRANSIENT_ERROR, like a parse failure.
                    json = (JSONObject) new JSONParser().parse(responseText);
                } catch (Exception parseEx) {
                    logger.warn("OAuth logout bridge status JSON parse failed. Content-Type: "
                            + conn.getContentType() + ", body preview: "
                            + getBodyPreview(responseText), parseEx);
                    return SessionStatusCheckResult.TRANSIENT_ERROR;
                }

                Object isLoggedInObj = json.get("isLoggedIn");
                if (isLoggedInObj instanceof Boolean) {
                    return ((Boolean) isLoggedInObj).booleanValue()
                            ? SessionStatusCheckResult.ACTIVE
                            : SessionStatusCheckResult.LOGGED_OUT;
                }

                if (isLoggedInObj instanceof String) {
                    boolean isLoggedIn = Boolean.parseBoolean((String) isLoggedInObj);
                    return isLoggedIn
                            ? SessionStatusCheckResult.ACTIVE
                            : SessionStatusCheckResult.LOGGED_OUT;
                }

                logger.warn("OAuth logout bridge status payload missing boolean isLoggedIn field");
                return SessionStatusCheckResult.TRANSIENT_ERROR;
            }

            if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED
                    || statusCode == HttpsURLConnection.HTTP_FORBIDDEN) {
                return SessionStatusCheckResult.LOGGED_OUT;
            }

            if (statusCode >= 500) {
                logger.warn("OAuth logout bridge status endpoint temporary server error: " + statusCode);
                return SessionStatusCheckResult.TRANSIENT_ERROR;
            }

            String body = readResponseBody(conn);
            logger.warn("OAuth logout bridge status endpoint returned unexpected status: " + statusCode
                    + ", Content-Type: " + conn.getContentType()
                    + ", Location: " + conn.getHeaderField("Location")
                    + ", body preview: " + getBodyPreview(body));
            return SessionStatusCheckResult.TRANSIENT_ERROR;

        } catch (IOException e) {
            logger.warn("OAuth logout bridge status network error: " + e.getMessage(), e);
            return SessionStatusCheckResult.TRANSIENT_ERROR;
        } catch (Exception e) {
            logger.warn("OAuth logout bridge status unexpected error: " + e.getMessage(), e);
            return SessionStatusCheckResult.TRANSIENT_ERROR;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Used when the request carries no agent cookies and the session has no bridge token. A
     * missing session or access token gives LOGGED_OUT rather than a transient result, since there
     * is nothing left to check.
     */
    private SessionStatusCheckResult checkSessionStatusViaBearerToken(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null) {
            return SessionStatusCheckResult.LOGGED_OUT;
        }

        Object accessTokenObj = session.getAttribute(SESSION_ACCESS_TOKEN);
        // A non-string attribute counts as absent, and the token is trimmed before it goes into
        // the header.
        String accessToken = accessTokenObj instanceof String ? ((String) accessTokenObj).trim() : null;
        if (accessToken == null || accessToken.isEmpty()) {
            logger.warn("Bearer-token status fallback has no access token in session");
            return SessionStatusCheckResult.LOGGED_OUT;
        }

        HttpURLConnection conn = null;
        try {
            // Any failure here, including a null or malformed URL from config, lands in the catch
            // and returns TRANSIENT_ERROR.
            String userInfoUrl = config.getUserInfoUrl(request.getServerName());
            URL url = new URL(userInfoUrl);
            conn = (HttpURLConnection) url.openConnection();

            if (conn instanceof HttpsURLConnection && trustAllCertificates) {
                configureTrustAllSSL((HttpsURLConnection) conn);
            }

            // Redirects are left at the HttpURLConnection default, which follows them, unlike the
            // agent calls.
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);

            int statusCode = conn.getResponseCode();
            logger.info("Bearer-token status fallback userinfo response: " + statusCode);

            if (statusCode == HttpURLConnection.HTTP_OK) {
                return SessionStatusCheckResult.ACTIVE;
            }

            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                    || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                // Attempt one refresh-token grant before declaring logout.
                logger.info("Bearer-token status fallback received " + statusCode
                        + "; attempting refresh-token grant before declaring logout");
                // At most one grant per check. On success it has already rewritten the session
                // tokens and returns ACTIVE without probing userinfo again with the new token.
                boolean refreshed = refreshTokensWithRefreshTokenGrant(request);
                return refreshed ? SessionStatusCheckResult.ACTIVE : SessionStatusCheckResult.LOGGED_OUT;
            }

            // A server error is transient and does not trigger a refresh attempt.
            if (statusCode >= 500) {
                return SessionStatusCheckResult.TRANSIENT_ERROR;
            }

            String body = readResponseBody(conn);
            logger.warn("Bearer-token status fallback unexpected response: " + statusCode
                    + ", body preview: " + getBodyPreview(body));
            return SessionStatusCheckResult.TRANSIENT_ERROR;
        } catch (Exception e) {
            logger.warn("Bearer-token status fallback error: " + e.getMessage(), e);
            return SessionStatusCheckResult.TRANSIENT_ERROR;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
    
    /**
     * Check if access token is about to expire and needs refresh.
     * 
     * @param loginTime Session attribute with login timestamp (milliseconds)
     * @param tokenLifetime Token lifetime in milliseconds (e.g., 3600000 for 1 hour)
     * @param refreshThreshold Refresh if within this many milliseconds (e.g., 300000 for 5 minutes)
     * @return true if token should be refreshed
     */
    public static boolean shouldRefreshToken(long loginTime, long tokenLifetime, long refreshThreshold) {
        // Example using the javadoc values: login 3,400,000 ms ago gives elapsed 3,400,000 and
        // timeUntilExpiry 200,000, which is at most 300,000, so it returns true. An expired token
        // has a negative timeUntilExpiry and also returns true; a loginTime in the future makes
        // timeUntilExpiry exceed the lifetime.
        logger.debug("shouldRefreshToken invoked: loginTime=" + loginTime +
            ", tokenLifetime=" + tokenLifetime + ", refreshThreshold=" + refreshThreshold);
        long now = System.currentTimeMillis();
        long elapsed = now - loginTime;
        long timeUntilExpiry = tokenLifetime - elapsed;
        boolean shouldRefresh = timeUntilExpiry <= refreshThreshold;
        logger.debug(String.format("[shouldRefreshToken] loginTime=%d, now=%d, elapsed=%dms, tokenLifetime=%d, " +
            "refreshThreshold=%d, timeUntilExpiry=%dms, shouldRefresh=%b",
            loginTime, now, elapsed, tokenLifetime, refreshThreshold, timeUntilExpiry, shouldRefresh));
        if (shouldRefresh) {
            logger.info(String.format("Token refresh needed - expires in %d seconds (threshold: %d seconds)",
                timeUntilExpiry / 1000, refreshThreshold / 1000));
        }
        return shouldRefresh;
    }
    
    /**
     * Determine whether a cookie name belongs to OAuth Agent auth/anti-replay flow.
     * This intentionally keeps a narrow allowlist instead of forwarding all cookies.
     */
    private boolean isOAuthCookieName(String cookieName) {
        // One filter governs forwarded request cookies, copied Set-Cookie headers and parsed
        // cookie updates alike, so changing it changes all three paths.
        if (cookieName == null) {
            return false;
        }

        // A null configured CSRF cookie name only disables the last test, since equals(null) is
        // false.
        return cookieName.startsWith("OAUTHAGENT-")
            || cookieName.startsWith(".AspNetCore.Antiforgery")
            || cookieName.equals(csrfCookieName);
    }

    private String buildCookieHeader(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null || cookies.length == 0) {
            return null;
        }

        // Joins name=value pairs with "; " in the order the container supplies the cookies; values
        // are sent exactly as received.
        String cookieHeader = Arrays.stream(cookies)
            .filter(cookie -> isOAuthCookieName(cookie.getName()))
            .map(cookie -> cookie.getName() + "=" + cookie.getValue())
            .collect(Collectors.joining("; "));

        // Returns null rather than an empty string when cookies exist but none pass the filter.
        return cookieHeader.isEmpty() ? null : cookieHeader;
    }

    private boolean hasOAuthCookies(HttpServletRequest request) {
        String cookieHeader = buildCookieHeader(request);
        return cookieHeader != null && !cookieHeader.isEmpty();
    }

    /**
     * Reads without creating a session. A non-string or all-whitespace attribute counts as no
     * token, and a real token comes back trimmed.
     */
    private String resolveLogoutBridgeToken(HttpServletRequest request) {
        if (request == null) {
            return null;
        }

        HttpSession session = request.getSession(false);
        if (session == null) {
            return null;
        }

        Object bridgeToken = session.getAttribute(SESSION_LOGOUT_BRIDGE_TOKEN);
        if (!(bridgeToken instanceof String)) {
            return null;
        }

        String token = ((String) bridgeToken).trim();
        return token.isEmpty() ? null : token;
    }

    /**
     * Resolves a configured endpoint against the agent URL for this request's host. Absolute
     * http(s) URLs are used as they are. A path starting with "/" is appended to the origin of the
     * resolved base, dropping the base's own path. Any other value is appended to the full base
     * after a "/". For a base with path /agent, "/auth/refresh" gives origin + "/auth/refresh" and
     * "refresh" gives base + "/refresh". Null or blank input gives null, which callers treat as a
     * configuration error.
     */
    private String buildEndpointUrl(String endpoint, HttpServletRequest request) {
        if (endpoint == null) {
            return null;
        }

        String trimmed = endpoint.trim();
        if (trimmed.isEmpty()) {
            return null;
        }

        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return trimmed;
        }

        String baseUrl = config.getResolvedOAuthAgentUrl(request.getServerName());
        if (trimmed.startsWith("/")) {
            return getOriginUrl(baseUrl) + trimmed;
        }

        return baseUrl + "/" + trimmed;
    }

    /**
     * Thin wrapper over buildEndpointUrl for the bridge endpoint; null means no bridge endpoint is
     * configured.
     */
    private String buildLogoutBridgeStatusUrl(HttpServletRequest request) {
        String statusUrl = buildEndpointUrl(logoutBridgeStatusEndpoint, request);
        if (statusUrl == null) {
            return null;
        }
        return statusUrl;
    }

    /**
     * Shared by the bridge status check and the bridge identity lookup, so both send the same
     * body-less POST with JSON accepted, redirects refused and the token in the bridge header.
     */
    private void configureLogoutBridgeStatusRequest(HttpsURLConnection conn, String logoutBridgeToken) throws Exception {
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(connectionTimeout);
        conn.setReadTimeout(10000);
        conn.setDoOutput(false);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-Length", "0");
        conn.setRequestProperty(LOGOUT_BRIDGE_TOKEN_HEADER_NAME, logoutBridgeToken);
    }

    /**
     * Keeps the scheme, the host and any explicit port: a base on port 8443 keeps ":8443", and one
     * without a port gets none, because getPort returns -1 when the port is absent. Blank input
     * gives an empty origin, so buildEndpointUrl then returns the bare path; an unparsable URL
     * comes back unchanged.
     */
    private String getOriginUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return "";
        }

        try {
            URL parsed = new URL(url);
            int port = parsed.getPort();
            if (port > 0) {
                return parsed.getProtocol() + "://" + parsed.getHost() + ":" + port;
            }
            return parsed.getProtocol() + "://" + parsed.getHost();
        } catch (Exception e) {
            logger.warn("Unable to parse OAuth base URL for origin extraction: " + url, e);
            return url;
        }
    }
    
    /**
     * Copy Set-Cookie headers from OAuth Agent response to client response.
     * This ensures the browser receives the new access token cookie.
     */
    private void copySetCookieHeaders(HttpsURLConnection conn, HttpServletResponse servletResponse) {
        // Each matching Set-Cookie line is forwarded as is, attributes included. The name tested
        // is the text before the first "=", untrimmed, so "OAUTHAGENT-A=v; Path=/" is tested as
        // "OAUTHAGENT-A".
        Map<String, List<String>> headerFields = conn.getHeaderFields();
        List<String> setCookieHeaders = headerFields.get("Set-Cookie");
        
        if (setCookieHeaders != null && !setCookieHeaders.isEmpty()) {
            logger.debug("Processing " + setCookieHeaders.size() + " Set-Cookie headers");
            int copied = 0;
            
            for (String setCookieValue : setCookieHeaders) {
                // Only copy OAuth Agent-related cookies
                String cookieName = setCookieValue.split("=", 2)[0];
                if (isOAuthCookieName(cookieName)) {
                    servletResponse.addHeader("Set-Cookie", setCookieValue);
                    copied++;
                    if (logger.isDebugEnabled()) {
                        logger.debug("Forwarded cookie: " + cookieName);
                    }
                } else if (logger.isDebugEnabled()) {
                    logger.debug("Skipped non-OAuth cookie: " + cookieName);
                }
            }
            
            logger.info("Forwarded " + copied + " OAuth-related cookies to browser");
        } else {
            logger.warn("Refresh response contained no Set-Cookie headers");
        }
    }
    
    /**
     * Read error response from OAuth Agent for debugging.
     */
    private String readErrorResponse(HttpURLConnection conn) {
        // Also returns an empty string when the connection has no error stream, because building
        // the reader on a null stream throws and the catch absorbs it.
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getErrorStream()))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Prefers the error stream, which is non-null only for error replies that have a body, and
     * otherwise reads the input stream. Every failure, including getInputStream throwing for an
     * error status with no body, becomes an empty string, so callers can log the result without
     * checks.
     */
    private String readResponseBody(HttpURLConnection conn) {
        if (conn == null) {
            return "";
        }

        try {
            if (conn.getErrorStream() != null) {
                return readErrorResponse(conn);
            }

            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                return response.toString();
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Turns line breaks into spaces and trims, then caps the text at 300 characters plus "...": a
     * 500-character body yields 303 characters.
     */
    private String getBodyPreview(String responseBody) {
        if (responseBody == null) {
            return "";
        }

        String compact = responseBody
                .replace('\n', ' ')
                .replace('\r', ' ')
                .trim();

        if (compact.length() > 300) {
            return compact.substring(0, 300) + "...";
        }

        return compact;
    }

    /**
     * Prefix test on the trimmed body, case-sensitive apart from the two forms of <html. Its
     * result only adds a log line and never changes a return value.
     */
    private boolean looksLikeHtml(String responseBody) {
        if (responseBody == null) {
            return false;
        }

        String trimmed = responseBody.trim();
        return trimmed.startsWith("<!DOCTYPE")
            || trimmed.startsWith("<html")
            || trimmed.startsWith("<HTML")
            || trimmed.startsWith("<head")
            || trimmed.startsWith("<body");
    }

    /**
     * Type-checked casts: a JSON value of another type becomes null instead of throwing, which
     * lets callers treat a wrong type as a missing field.
     */
    private String asString(Object value) {
        return (value instanceof String) ? (String) value : null;
    }

    private Number asNumber(Object value) {
        return (value instanceof Number) ? (Number) value : null;
    }
    
    /**
     * Call the OAuth Agent's login status endpoint to get the CSRF token.
     * Also parses any Set-Cookie headers from the response to ensure we have the latest tokens.
     * 
     * @param request HttpServletRequest with session/cookies
     * @return LoginStatusResult with CSRF token and updated cookies, or null on failure
     */
    private LoginStatusResult getCsrfTokenFromOAuthAgent(HttpServletRequest request) {
        // Every failure returns null, whether a bad configuration, a non-200 status, an unparsable
        // body, an explicit logout or a missing token, so callers need only one check.
        HttpsURLConnection conn = null;
        
        try {
            // Build status URL preserving the OAuth Agent path prefix (for example, /auth)
            String fullStatusUrl = buildEndpointUrl(loginStatusEndpoint, request);
            if (fullStatusUrl == null) {
                logger.warn("Invalid login status endpoint configuration");
                return null;
            }
            logger.info("Retrieving CSRF token from: " + fullStatusUrl);
            
            URL url = new URL(fullStatusUrl);
            conn = (HttpsURLConnection) url.openConnection();
            
            // Apply trust-all SSL when configured
            if (trustAllCertificates) {
                configureTrustAllSSL(conn);
            }
            
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(10000);
            conn.setDoOutput(false);
            conn.setInstanceFollowRedirects(false);
            
            // Add OAuth cookies from request
            String cookieHeader = buildCookieHeader(request);
            conn.setRequestProperty("Content-Length", "0");
            if (cookieHeader != null && !cookieHeader.isEmpty()) {
                conn.setRequestProperty("Cookie", cookieHeader);
            }
            
            logger.debug("POST " + fullStatusUrl);
            logger.debug("Cookies: " + maskCookies(cookieHeader));
            
            int statusCode = conn.getResponseCode();
            logger.info("Login status response: " + statusCode);
            logger.debug("Login status headers - Content-Type: " + conn.getContentType()
                    + ", Location: " + conn.getHeaderField("Location"));
            
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                // Read response body
                StringBuilder responseBody = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        responseBody.append(line);
                    }
                }
                
                // The body carries the antiforgery token, so only its length is logged
                logger.debug("Login status response body length: " + responseBody.length());

                String responseText = responseBody.toString();
                
                // Parse JSON response
                JSONObject json;
                try {
                    JSONParser parser = new JSONParser();
                    json = (JSONObject) parser.parse(responseText);
                } catch (Exception parseEx) {
                    logger.warn("Login status JSON parse failed. Content-Type: " + conn.getContentType()
                            + ", body preview: " + getBodyPreview(responseText), parseEx);
                    if (looksLikeHtml(responseText)) {
                        logger.warn("Login status response appears to be HTML (possible login/error page or proxy redirect).");
                    }
                    return null;
                }

                // Only an explicit false stops here; a missing or non-boolean isLoggedIn still
                // lets the antiforgery token be used.
                Object isLoggedInObj = json.get("isLoggedIn");
                Boolean isLoggedIn = null;
                if (isLoggedInObj instanceof Boolean) {
                    isLoggedIn = (Boolean) isLoggedInObj;
                } else if (isLoggedInObj instanceof String) {
                    isLoggedIn = Boolean.parseBoolean((String) isLoggedInObj);
                }
                if (Boolean.FALSE.equals(isLoggedIn)) {
                    logger.warn("OAuth Agent reports user is not logged in");
                    return null;
                }
                
                // antiforgery field is the CSRF token
                String antiforgeryToken = (String) json.get("antiforgery");
                if (antiforgeryToken != null && !antiforgeryToken.isEmpty()) {
                    logger.info("Retrieved CSRF token from OAuth Agent (length: " + antiforgeryToken.length() + ")");
                    
                    // Also look for Set-Cookie headers to get updated cookies
                    Map<String, String> updatedCookies = parseSetCookieHeaders(conn);
                    logger.info("Parsed " + updatedCookies.size() + " updated cookies for refresh call");
                    
                    return new LoginStatusResult(antiforgeryToken, updatedCookies);
                } else {
                    logger.warn("OAuth Agent did not return antiforgery token in response");
                    return null;
                }
                
            } else {
                String errorBody = readResponseBody(conn);
                logger.warn("Failed to get login status: " + statusCode
                        + ", Content-Type: " + conn.getContentType()
                        + ", Location: " + conn.getHeaderField("Location")
                        + ", body preview: " + getBodyPreview(errorBody));
                if (looksLikeHtml(errorBody)) {
                    logger.warn("Failed login status response appears to be HTML.");
                }
                return null;
            }
            
        } catch (Exception e) {
            logger.error("Error retrieving CSRF token from OAuth Agent", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
    
    /**
     * Parse Set-Cookie headers from the response into a map.
     * 
     * @return Map of cookie name -> cookie value
     */
    private Map<String, String> parseSetCookieHeaders(HttpsURLConnection conn) {
        // Keeps only the name=value part before the first ";", split at the first "=" and trimmed,
        // so "OAUTHAGENT-A=v=1; Path=/" maps OAUTHAGENT-A to "v=1". Entries without "=" and
        // non-OAuth names are skipped, and a repeated name keeps the last value.
        Map<String, String> cookies = new HashMap<>();
        Map<String, List<String>> headerFields = conn.getHeaderFields();
        List<String> setCookieHeaders = headerFields.get("Set-Cookie");
        
        if (setCookieHeaders != null && !setCookieHeaders.isEmpty()) {
            logger.info("Found " + setCookieHeaders.size() + " Set-Cookie headers in response");
            
            for (String setCookieValue : setCookieHeaders) {
                // Parse cookie name=value from "Set-Cookie" header (format: "name=value; attributes")
                String[] parts = setCookieValue.split(";");
                if (parts.length > 0) {
                    String[] nameValue = parts[0].split("=", 2);
                    if (nameValue.length == 2) {
                        String cookieName = nameValue[0].trim();
                        String cookieValue = nameValue[1].trim();
                        if (isOAuthCookieName(cookieName)) {
                            cookies.put(cookieName, cookieValue);
                            logger.info("Parsed updated cookie: " + cookieName + " (length: " + cookieValue.length() + ")");
                        } else {
                            logger.info("Skipped cookie in Set-Cookie: " + cookieName);
                        }
                    }
                }
            }
            
            return cookies;
        } else {
            // An empty map, never null, lets buildCookieHeaderFromMap fall back to the request
            // cookies alone.
            logger.info("No Set-Cookie headers in /auth/login/status response - using existing request cookies");
            return cookies;
        }
    }
    
    /**
     * Build a cookie header string from request cookies + updated cookies.
     * Updated cookies from Set-Cookie headers override request cookies.
     */
    private String buildCookieHeaderFromMap(HttpServletRequest request, Map<String, String> updatedCookies) {
        // A HashMap leaves the order of pairs in the header unspecified, unlike buildCookieHeader.
        // Example: request OAUTHAGENT-A=old plus update OAUTHAGENT-A=new gives a header with
        // OAUTHAGENT-A=new only.
        Map<String, String> allCookies = new HashMap<>();
        
        // First, add all OAuth cookies from request
        Cookie[] requestCookies = request.getCookies();
        if (requestCookies != null) {
            for (Cookie cookie : requestCookies) {
                if (isOAuthCookieName(cookie.getName())) {
                    allCookies.put(cookie.getName(), cookie.getValue());
                }
            }
        }
        
        // Then override with updated cookies (Set-Cookie headers take precedence)
        if (updatedCookies != null) {
            for (Map.Entry<String, String> entry : updatedCookies.entrySet()) {
                // Updates are filtered again, so a map from any caller cannot add cookies that the
                // request filter would reject.
                if (isOAuthCookieName(entry.getKey())) {
                    allCookies.put(entry.getKey(), entry.getValue());
                }
            }
            logger.debug("Merged OAuth cookie updates into cookie header");
        }
        
        // Null when neither source has an OAuth cookie, which refreshTokens treats as a reason to
        // stop.
        if (allCookies.isEmpty()) {
            return null;
        }
        
        return allCookies.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining("; "));
    }

    
    /**
     * Mask cookie values for logging (avoid exposing tokens in logs).
     */
    private String maskCookies(String cookieHeader) {
        // Keeps the names and replaces every value with ***, so "a=1; b=x=y" becomes "a=***;
        // b=***". It splits on "; " exactly, which matches the separator used by both header
        // builders.
        if (cookieHeader == null || cookieHeader.isEmpty()) {
            return "";
        }
        
        // Split cookies and mask values
        String[] cookies = cookieHeader.split("; ");
        StringBuilder masked = new StringBuilder();
        
        for (int i = 0; i < cookies.length; i++) {
            if (i > 0) masked.append("; ");
            
            // A pair without "=" still gets "=***" appended, so the masked form always shows one
            // value per name.
            String[] parts = cookies[i].split("=", 2);
            masked.append(parts[0]).append("=***");
        }
        
        return masked.toString();
    }
}
