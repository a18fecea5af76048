/*
 * Holds the web app's OAuth settings in a lazily created, process-wide singleton. The settings are
 * read once from oauth.properties under the working directory's webapps/surveyor/WEB-INF, or left
 * at built-in defaults when there is no file. Each key is parsed on its own, so a bad value logs a
 * warning and keeps its default without affecting the others. Endpoint URLs are built from the
 * agent base URL, with a literal "localhost" in it swapped for the caller's host name. Nothing in
 * the class reloads the file after the first getInstance.
 */
package com.sl.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * OAuthConfig - Loads and manages OAuth configuration from oauth.properties
 * Stored in webapps/surveyor/WEB-INF/oauth.properties
 */
public class OAuthConfig implements Serializable {

	/**
	 * Null until the first getInstance call succeeds.
	 */
	static private OAuthConfig singleton = null;
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(OAuthConfig.class);

	private static final String OAUTH_PROPERTIES = "oauth.properties";
	private static final String OAUTH_ENABLED = "oauth.enabled";
	private static final String OAUTH_AGENT_URL = "oauth.agent.url";
	private static final String OAUTH_CONNECTION_TIMEOUT = "oauth.connection.timeout";
	private static final String OAUTH_TRUST_ALL_CERTIFICATES = "oauth.trust.all.certificates";
	
	// CSRF configuration keys
	private static final String OAUTH_CSRF_HEADER_NAME = "oauth.csrf.header.name";
	private static final String OAUTH_CSRF_COOKIE_NAME = "oauth.csrf.cookie.name";
	private static final String OAUTH_REFRESH_ENDPOINT = "oauth.refresh.endpoint";
	private static final String OAUTH_LOGIN_STATUS_ENDPOINT = "oauth.login.status.endpoint";
	private static final String OAUTH_LOGOUT_BRIDGE_STATUS_ENDPOINT = "oauth.logout.bridge.status.endpoint";

	// Token checking configuration
	private static final String OAUTH_TOKEN_CHECK_ENABLED = "oauth.token.check.enabled";
	private static final String OAUTH_TOKEN_LIFETIME_SECONDS = "oauth.token.lifetime.seconds";
	private static final String OAUTH_TOKEN_REFRESH_THRESHOLD_SECONDS = "oauth.token.refresh.threshold.seconds";

	// Session/browser status checking configuration
	private static final String OAUTH_SESSION_STATUS_CHECK_ENABLED = "oauth.session.status.check.enabled";
	private static final String OAUTH_SESSION_STATUS_CHECK_INTERVAL_SECONDS = "oauth.session.status.check.interval.seconds";
	private static final String OAUTH_BROWSER_HEARTBEAT_INTERVAL_SECONDS = "oauth.browser.heartbeat.interval.seconds";

	private static final String AUTHORIZE_PATH = "/connect/authorize";
	private static final String TOKEN_PATH = "/connect/token";
	private static final String USERINFO_PATH = "/connect/userinfo";
	private static final String LOGOUT_PATH = "/logout";

	private static final String DEFAULT_CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String DEFAULT_CLIENT_SECRET = "YOUR_CLIENT_SECRET";

	private boolean enabled = true;
	private String oauthAgentUrl = "https://localhost/admin";
	/**
	 * The file value is taken as given, with no range check, so zero or negative values are
	 * accepted.
	 */
	private int connectionTimeout = 5000;
	private boolean trustAllCertificates = false;

	private String refreshEndpoint = "/auth/refresh";
	private String loginStatusEndpoint = "/auth/login/status";
	private String logoutBridgeStatusEndpoint = "/auth/login/bridge/status";
	private String csrfHeaderName = "X-OAUTHAGENT-CSRF";
	private String csrfCookieName = "OAUTHAGENT-CSRF";
	private String clientId = DEFAULT_CLIENT_ID;
	private String clientSecret = DEFAULT_CLIENT_SECRET;

	public String getCsrfHeaderName() {
		return csrfHeaderName;
	}

	public String getCsrfCookieName() {
		return csrfCookieName;
	}

	// Token checking defaults
	private boolean tokenCheckEnabled = true;
	private boolean sessionStatusCheckEnabled = true;
	/**
	 * 60 seconds, i.e. 60,000 ms.
	 */
	private long sessionStatusCheckIntervalMillis = 60 * 1000L;
	/**
	 * 2 seconds, i.e. 2,000 ms.
	 */
	private long browserHeartbeatIntervalMillis = 2 * 1000L;

	/**
	 * 8 hours, i.e. 28,800,000 ms.
	 */
	private long tokenLifetimeMillis = 8 * 60 * 60 * 1000L;
	/**
	 * 10 minutes, i.e. 600,000 ms.
	 */
	private long tokenRefreshThresholdMillis = 10 * 60 * 1000L;


	/**
	 * Set to null when the file is missing or fails to load, so getProperty then returns null.
	 */
	private Properties oauthProps = new Properties();
	private File oauthFile = null;

	/**
	 * Synchronized so that concurrent first calls build only one instance. If construction throws,
	 * this returns null and the next call tries again.
	 */
	public static synchronized OAuthConfig getInstance() {
		if (singleton == null) {
			try {
				singleton = new OAuthConfig();
			} catch (Exception e) {
				logger.warn("Error creating OAuthConfig: " + e.getMessage());
			}
		}
		return singleton;
	}

	private OAuthConfig() {
		// user.dir is the JVM's working directory, so the file is found only when the server was
		// started from its install directory.
		String tomcatDir = System.getProperty("user.dir");
		oauthFile = new File(tomcatDir + "/webapps/surveyor/WEB-INF/", OAUTH_PROPERTIES);

		FileInputStream in = null;
		try {
			// A missing file is not an error; every field keeps its initializer default.
			if (oauthFile.exists()) {
				in = new FileInputStream(oauthFile);
				// Properties.load strips leading whitespace from values but keeps trailing spaces,
				// so "5000 " later fails Integer.parseInt and that default stays.
				oauthProps.load(in);
				in.close();

				// Parse configuration values
				enabled = Boolean.parseBoolean(oauthProps.getProperty(OAUTH_ENABLED, "true"));

				String url = oauthProps.getProperty(OAUTH_AGENT_URL);
				if (url != null && !url.trim().isEmpty()) {
					// Remove trailing slash if present
					oauthAgentUrl = url.trim().replaceAll("/+$", "");
				}

				String timeout = oauthProps.getProperty(OAUTH_CONNECTION_TIMEOUT);
				if (timeout != null) {
					try {
						connectionTimeout = Integer.parseInt(timeout);
					} catch (NumberFormatException e) {
						logger.warn("Invalid oauth.connection.timeout: " + timeout);
					}
				}

				String trustAll = oauthProps.getProperty(OAUTH_TRUST_ALL_CERTIFICATES);
				if (trustAll != null) {
					// Any value other than "true" explicitly sets this to false.
					trustAllCertificates = Boolean.parseBoolean(trustAll);
				}

				// Parse CSRF configuration
				String headerName = oauthProps.getProperty(OAUTH_CSRF_HEADER_NAME);
				// Blank values are ignored, so the header name is never empty.
				if (headerName != null && !headerName.trim().isEmpty()) {
					csrfHeaderName = headerName.trim();
				}

				String cookieName = oauthProps.getProperty(OAUTH_CSRF_COOKIE_NAME);
				if (cookieName != null && !cookieName.trim().isEmpty()) {
					csrfCookieName = cookieName.trim();
				}

				String refresh = oauthProps.getProperty(OAUTH_REFRESH_ENDPOINT);
				if (refresh != null && !refresh.trim().isEmpty()) {
					refreshEndpoint = refresh.trim();
				}

				String loginStatus = oauthProps.getProperty(OAUTH_LOGIN_STATUS_ENDPOINT);
				if (loginStatus != null && !loginStatus.trim().isEmpty()) {
					loginStatusEndpoint = loginStatus.trim();
				}

				String logoutBridgeStatus = oauthProps.getProperty(OAUTH_LOGOUT_BRIDGE_STATUS_ENDPOINT);
				if (logoutBridgeStatus != null && !logoutBridgeStatus.trim().isEmpty()) {
					logoutBridgeStatusEndpoint = logoutBridgeStatus.trim();
				}

				// Parse token checking configuration
				String checkEnabled = oauthProps.getProperty(OAUTH_TOKEN_CHECK_ENABLED);
				if (checkEnabled != null) {
					tokenCheckEnabled = Boolean.parseBoolean(checkEnabled);
				}

				String statusCheckEnabled = oauthProps.getProperty(OAUTH_SESSION_STATUS_CHECK_ENABLED);
				if (statusCheckEnabled != null) {
					sessionStatusCheckEnabled = Boolean.parseBoolean(statusCheckEnabled);
				}

				String statusCheckInterval = oauthProps.getProperty(OAUTH_SESSION_STATUS_CHECK_INTERVAL_SECONDS);
				if (statusCheckInterval != null) {
					try {
						long seconds = Long.parseLong(statusCheckInterval);
						// Zero and negative values are rejected here, whereas the heartbeat
						// interval below accepts zero. For example, "30" becomes 30,000 ms.
						if (seconds <= 0) {
							logger.warn("Invalid oauth.session.status.check.interval.seconds: " + statusCheckInterval
								+ " (must be > 0)");
						} else {
							sessionStatusCheckIntervalMillis = seconds * 1000L;
						}
					} catch (NumberFormatException e) {
						logger.warn("Invalid oauth.session.status.check.interval.seconds: "
							+ statusCheckInterval);
					}
				}

				String browserHeartbeatInterval = oauthProps.getProperty(OAUTH_BROWSER_HEARTBEAT_INTERVAL_SECONDS);
				if (browserHeartbeatInterval != null) {
					try {
						long seconds = Long.parseLong(browserHeartbeatInterval);
						// Zero is accepted, which gives a 0 ms heartbeat interval.
						if (seconds < 0) {
							logger.warn("Invalid oauth.browser.heartbeat.interval.seconds: " + browserHeartbeatInterval
								+ " (must be >= 0)");
						} else {
							browserHeartbeatIntervalMillis = seconds * 1000L;
						}
					} catch (NumberFormatException e) {
						logger.warn("Invalid oauth.browser.heartbeat.interval.seconds: "
							+ browserHeartbeatInterval);
					}
				}

				String lifetime = oauthProps.getProperty(OAUTH_TOKEN_LIFETIME_SECONDS);
				if (lifetime != null) {
					try {
						// There is no range check. Zero or negative values are kept, and values
						// above Long.MAX_VALUE / 1000 wrap around when multiplied.
						tokenLifetimeMillis = Long.parseLong(lifetime) * 1000L;
					} catch (NumberFormatException e) {
						logger.warn("Invalid oauth.token.lifetime.seconds: " + lifetime);
					}
				}

				String threshold = oauthProps.getProperty(OAUTH_TOKEN_REFRESH_THRESHOLD_SECONDS);
				if (threshold != null) {
					try {
						tokenRefreshThresholdMillis = Long.parseLong(threshold) * 1000L;
					} catch (NumberFormatException e) {
						logger.warn("Invalid oauth.token.refresh.threshold.seconds: " + threshold);
					}
				}


				logger.info("OAuth configuration loaded from oauth.properties");
				logger.info("OAuth enabled: " + enabled + ", Base URL: " + oauthAgentUrl
						+ ", trustAllCerts: " + trustAllCertificates);
			} else {
				logger.info("OAuth properties file not found - using smart defaults");
				logger.info("OAuth enabled: " + enabled + ", Base URL: " + oauthAgentUrl
						+ " (will auto-resolve to request hostname/admin)");
				// Nulling the properties is how getProperty reports that no file was read.
				oauthProps = null;
			}
		} catch (FileNotFoundException e) {
			logger.warn("Could not find " + OAUTH_PROPERTIES + " file");
			oauthProps = null;
		} catch (Exception e) {
			logger.warn("Error loading " + OAUTH_PROPERTIES + ": " + e.getMessage());
			oauthProps = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// Ignore
				}
			}
		}
	}

	/**
	 * Returns the live, mutable Properties object loaded from the file, or null when none was
	 * loaded.
	 */
	public Properties getProperty() {
		return oauthProps;
	}

	// Getters

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Get the configured OAuth Agent URL (default fallback).
	 * @return the OAuth Agent URL to use for login/userinfo endpoints
	 */
	public String getOAuthAgentUrl() {
		return oauthAgentUrl;
	}

	public String getResolvedOAuthAgentUrl(String requestedHostname) {
		return resolveBaseUrl(requestedHostname);
	}

	public String getResolvedOAuthAgentOrigin(String requestedHostname) {
		return getOriginUrl(resolveBaseUrl(requestedHostname));
	}

	public String getAuthorizeUrl(String requestedHostname) {
		String baseUrl = resolveBaseUrl(requestedHostname);
		return baseUrl + AUTHORIZE_PATH;
	}

	public String getTokenUrl(String requestedHostname) {
		String baseUrl = resolveBaseUrl(requestedHostname);
		return baseUrl + TOKEN_PATH;
	}

	public String getUserInfoUrl(String requestedHostname) {
		String baseUrl = resolveBaseUrl(requestedHostname);
		return baseUrl + USERINFO_PATH;
	}

	public String getLogoutUrl(String requestedHostname) {
		String resolvedBaseUrl = resolveBaseUrl(requestedHostname);
		String origin = getOriginUrl(resolvedBaseUrl);
		return origin + LOGOUT_PATH;
	}

	public String getLogoutUrl(String requestedHostname, String postLogoutRedirectUri) {
		return getLogoutUrl(requestedHostname, null, postLogoutRedirectUri);
	}

	/**
	 * Each parameter is added only when it is non-blank. With both blank the plain logout URL is
	 * returned; with only a redirect URI the result is "...?post_logout_redirect_uri=<encoded>".
	 */
	public String getLogoutUrl(String requestedHostname, String idTokenHint, String postLogoutRedirectUri) {
		String logoutUrl = getLogoutUrl(requestedHostname);

		boolean hasIdTokenHint = idTokenHint != null && !idTokenHint.trim().isEmpty();
		boolean hasPostLogoutRedirectUri = postLogoutRedirectUri != null && !postLogoutRedirectUri.trim().isEmpty();
		if (!hasIdTokenHint && !hasPostLogoutRedirectUri) {
			return logoutUrl;
		}

		StringBuilder url = new StringBuilder(logoutUrl);
		url.append('?');
		try {
			boolean hasParam = false;
			if (hasIdTokenHint) {
				// URLEncoder uses form encoding, so spaces become '+' and '/' and ':' are
				// percent-encoded.
				url.append("id_token_hint=").append(URLEncoder.encode(idTokenHint, "UTF-8"));
				hasParam = true;
			}
			if (hasPostLogoutRedirectUri) {
				if (hasParam) {
					url.append('&');
				}
				url.append("post_logout_redirect_uri=")
					.append(URLEncoder.encode(postLogoutRedirectUri, "UTF-8"));
			}
		} catch (Exception e) {
			// On an encoding failure the parameters are dropped and the bare logout URL is
			// returned.
			logger.warn("Unable to encode OAuth logout parameters", e);
			return logoutUrl;
		}
		return url.toString();
	}

	private String getOriginUrl(String url) {
		try {
			URL parsed = new URL(url);
			// getPort returns -1 when the URL gives no explicit port, so the origin then omits the
			// port.
			int port = parsed.getPort();
			if (port > 0) {
				return parsed.getProtocol() + "://" + parsed.getHost() + ":" + port;
			}
			return parsed.getProtocol() + "://" + parsed.getHost();
		} catch (Exception e) {
			logger.warn("Unable to parse OAuth URL for origin extraction: " + url, e);
			// An unparsable URL is returned unchanged, which makes the logout URL its full base
			// plus "/logout".
			return url;
		}
	}

	private String resolveBaseUrl(String requestedHostname) {
		// Substitution happens only when the configured URL contains "localhost" and a non-empty
		// host is supplied. String.replace rewrites every occurrence, including any in the path.
		if (oauthAgentUrl.contains("localhost") && requestedHostname != null && !requestedHostname.isEmpty()) {
			return oauthAgentUrl.replace("localhost", requestedHostname);
		}
		return oauthAgentUrl;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public boolean isTrustAllCertificates() {
		return trustAllCertificates;
	}

	public String getRefreshEndpoint() {
		return refreshEndpoint;
	}

	public String getLoginStatusEndpoint() {
		return loginStatusEndpoint;
	}

	public String getLogoutBridgeStatusEndpoint() {
		return logoutBridgeStatusEndpoint;
	}

	public boolean isTokenCheckEnabled() {
		return tokenCheckEnabled;
	}

	public long getTokenLifetimeMillis() {
		return tokenLifetimeMillis;
	}

	public long getTokenRefreshThresholdMillis() {
		return tokenRefreshThresholdMillis;
	}

	public boolean isSessionStatusCheckEnabled() {
		return sessionStatusCheckEnabled;
	}

	public long getSessionStatusCheckIntervalMillis() {
		return sessionStatusCheckIntervalMillis;
	}

	public long getBrowserHeartbeatIntervalMillis() {
		return browserHeartbeatIntervalMillis;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

}
