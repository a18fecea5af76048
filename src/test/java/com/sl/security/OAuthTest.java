/*
 * Checks OAuthConfig, OAuthAccessEvaluator and OAuthTokenRefresher against a running
 * OAuthAgentStub. Session attributes are backed by plain maps, so values the refresher stores can
 * be asserted afterwards. Tokens are rotated by the agent on each refresh, so tests compare
 * against the SignIn object's fields after the call. The last test stops the agent for the whole
 * class, which is why it carries the highest @Order.
 */
package com.sl.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.sl.security.OAuthTokenRefresher.CurrentAuthAgentState;
import com.sl.security.OAuthTokenRefresher.SessionStatusCheckResult;

import oauthagent.OAuthAgentStub;
import oauthagent.OAuthAgentStub.SignIn;

/**
 * Jobs 18 to 22: OAuth settings and the calls to the OAuth agent (the stand-in in stubs/). The
 * agent is stopped by the last test.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OAuthTest {

	/**
	 * Started once for the class. Tests sign in their own users so their tokens do not clash.
	 */
	private static OAuthAgentStub agent;
	private static OAuthTokenRefresher refresher;

	@BeforeAll
	static void setUp() throws Exception {
		File home = TestHome.create();
		agent = OAuthAgentStub.start(0);
		// The URL has a trailing slash that the config must drop. The timeout is in milliseconds
		// and the refresh threshold in seconds. Trusting every certificate lets the agent's
		// self-signed certificate through.
		Files.write(new File(TestHome.webInf(home), "oauth.properties").toPath(), Arrays.asList(
				"oauth.agent.url=https://localhost:" + agent.getPort() + "/admin/",
				"oauth.connection.timeout=3000", "oauth.trust.all.certificates=true",
				"oauth.token.refresh.threshold.seconds=300"), StandardCharsets.UTF_8);
		// One refresher serves all tests. It reads its settings from the oauth.properties written
		// just above.
		refresher = new OAuthTokenRefresher();
	}

	@AfterAll
	static void tearDown() throws Exception {
		agent.stop();
	}

	/** A session whose attributes live in a map. */
	static HttpSession session(Map<String, Object> attributes) {
		HttpSession session = mock(HttpSession.class);
		when(session.getId()).thenReturn("S1");
		// Backing the mock with the map makes values the refresher sets visible to its later
		// getAttribute calls and to the test.
		when(session.getAttribute(anyString())).thenAnswer(call -> attributes.get(call.getArgument(0)));
		doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1))).when(session).setAttribute(anyString(), any());
		doAnswer(call -> attributes.remove(call.getArgument(0))).when(session).removeAttribute(anyString());
		return session;
	}

	static HttpServletRequest request(HttpSession session, Cookie... cookies) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getServerName()).thenReturn("localhost");
		when(request.getSession(false)).thenReturn(session);
		when(request.getSession()).thenReturn(session);
		// Returns null rather than an empty array when there are no cookies, as a servlet
		// container does.
		when(request.getCookies()).thenReturn(cookies.length == 0 ? null : cookies);
		return request;
	}

	private static Cookie agentCookie(SignIn signIn) {
		return new Cookie(OAuthAgentStub.AUTH_COOKIE, signIn.cookie);
	}

	@Test
	void refreshThroughTheAgentForwardsItsCookies() {
		SignIn signIn = agent.signIn("alice", "alice@example.com", "Analyst");
		String oldCookie = signIn.cookie;
		Map<String, Object> attributes = new HashMap<String, Object>();
		HttpServletResponse response = mock(HttpServletResponse.class);

		// The unrelated JSESSIONID cookie must not stop the agent cookie from being found and
		// forwarded.
		assertTrue(refresher.refreshTokens(request(session(attributes), agentCookie(signIn), new Cookie("JSESSIONID", "x")), response));

		assertNotEquals(oldCookie, signIn.cookie);
		// The agent's new cookie must reach the browser with exactly Path=/, Secure and HttpOnly.
		verify(response).addHeader("Set-Cookie", OAuthAgentStub.AUTH_COOKIE + "=" + signIn.cookie + "; Path=/; Secure; HttpOnly");
		// A successful refresh records the login time as a Long and copies the agent's CSRF token
		// into the session.
		assertTrue(attributes.get("oauth.loginTime") instanceof Long);
		assertEquals(signIn.csrf, attributes.get("OAUTH_CSRF_TOKEN"));

		// the browser comes back with the agent's new cookie, and it refreshes again
		String secondCookie = signIn.cookie;
		// Refreshing with the cookie from the previous refresh must work again and rotate it once
		// more.
		assertTrue(refresher.refreshTokens(request(session(attributes), agentCookie(signIn)), mock(HttpServletResponse.class)));
		assertNotEquals(secondCookie, signIn.cookie);

		// the cookie the agent replaced is refused
		assertFalse(refresher.refreshTokens(request(session(new HashMap<String, Object>()), new Cookie(OAuthAgentStub.AUTH_COOKIE, oldCookie)),
				mock(HttpServletResponse.class)));
	}

	@Test
	void refreshWithoutAgentCookiesUsesTheRefreshTokenGrant() {
		SignIn signIn = agent.signIn("bob", "bob@example.com");
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("oauth.refresh_token", signIn.refreshToken);
		String oldRefreshToken = signIn.refreshToken;

		// With no agent cookie the refresher uses the refresh-token grant and stores the new
		// tokens in the session.
		assertTrue(refresher.refreshTokens(request(session(attributes)), mock(HttpServletResponse.class)));
		assertEquals(signIn.accessToken, attributes.get("oauth.access_token"));
		assertEquals(signIn.refreshToken, attributes.get("oauth.refresh_token"));
		assertNotEquals(oldRefreshToken, signIn.refreshToken);
		assertEquals("Bearer", attributes.get("oauth.token_type"));
		// Compared with an int, so the stored value must be an Integer. A Long holding 3600 would
		// not be equal.
		assertEquals(3600, attributes.get("oauth.expires_in"));

		Map<String, Object> stale = new HashMap<String, Object>();
		stale.put("oauth.refresh_token", oldRefreshToken);
		// The rotated-out refresh token is refused, and a request with no session returns false
		// instead of throwing.
		assertFalse(refresher.refreshTokens(request(session(stale)), mock(HttpServletResponse.class)));
		assertFalse(refresher.refreshTokens(request(null), mock(HttpServletResponse.class)));
	}

	@Test
	void sessionStatusByBridgeTokenBearerTokenAndCookies() {
		SignIn signIn = agent.signIn("carol", "carol@example.com");
		Map<String, Object> bridge = new HashMap<String, Object>();
		bridge.put("oauth.vcmLogoutBridgeToken", signIn.bridgeToken);
		// ACTIVE can be reached three ways: by bridge token, by bearer tokens in the session, and
		// by the agent cookie.
		assertEquals(SessionStatusCheckResult.ACTIVE, refresher.checkSessionStatus(request(session(bridge))));

		Map<String, Object> bearer = new HashMap<String, Object>();
		bearer.put("oauth.access_token", signIn.accessToken);
		bearer.put("oauth.refresh_token", signIn.refreshToken);
		assertEquals(SessionStatusCheckResult.ACTIVE, refresher.checkSessionStatus(request(session(bearer))));
		agent.expireAccessToken(signIn);
		// An expired access token still counts as ACTIVE because the refresher renews it,
		// replacing the session's access token, as the next line checks.
		assertEquals(SessionStatusCheckResult.ACTIVE, refresher.checkSessionStatus(request(session(bearer))));
		assertEquals(signIn.accessToken, bearer.get("oauth.access_token"));

		assertEquals(SessionStatusCheckResult.ACTIVE, refresher.checkSessionStatus(request(session(new HashMap<String, Object>()), agentCookie(signIn))));

		agent.signOut(signIn);
		// After sign-out every route reports LOGGED_OUT, and a missing session is also treated as
		// logged out.
		assertEquals(SessionStatusCheckResult.LOGGED_OUT, refresher.checkSessionStatus(request(session(bridge))));
		assertEquals(SessionStatusCheckResult.LOGGED_OUT, refresher.checkSessionStatus(request(session(bearer))));
		assertEquals(SessionStatusCheckResult.LOGGED_OUT, refresher.checkSessionStatus(request(session(new HashMap<String, Object>()), agentCookie(signIn))));
		assertEquals(SessionStatusCheckResult.LOGGED_OUT, refresher.checkSessionStatus(request(null)));
	}

	@Test
	void currentIdentityThroughCookiesAndBridgeToken() {
		SignIn signIn = agent.signIn("Dave", "Dave@Example.com", "Super User", "Analyst", "Sales");
		// Identifiers are the lower-cased user name and email plus the token subject, which is
		// also the stable key.
		Set<String> identifiers = Set.of("dave", "dave@example.com", signIn.subject);

		CurrentAuthAgentState byCookie = refresher.resolveCurrentAuthAgentState(request(session(new HashMap<String, Object>()), agentCookie(signIn)));
		assertEquals(identifiers, byCookie.getIdentifiers());
		// The group list given at sign-in includes "Super User", but the fingerprint holds only
		// the other two groups, lower-cased and sorted.
		assertEquals("analyst|sales", byCookie.getEffectiveAccessFingerprint());
		assertEquals(signIn.subject, byCookie.getStableIdentityKey());

		Map<String, Object> bridge = new HashMap<String, Object>();
		bridge.put("oauth.vcmLogoutBridgeToken", signIn.bridgeToken);
		CurrentAuthAgentState byBridge = refresher.resolveCurrentAuthAgentStateViaLogoutBridgeToken(request(session(bridge)));
		assertEquals(identifiers, byBridge.getIdentifiers());
		assertEquals("analyst|sales", byBridge.getEffectiveAccessFingerprint());

		agent.signOut(signIn);
		// After sign-out both resolution routes give an empty state rather than null.
		assertTrue(refresher.resolveCurrentAuthAgentState(request(session(new HashMap<String, Object>()), agentCookie(signIn))).isEmpty());
		assertTrue(refresher.resolveCurrentAuthAgentStateViaLogoutBridgeToken(request(session(bridge))).isEmpty());
	}

	@Test
	void accessGroupsAndFingerprints() {
		// Claim types are trimmed and matched without case. The long role claim URI also counts as
		// an access claim.
		assertTrue(OAuthAccessEvaluator.isAccessClaimType(" Groups "));
		assertTrue(OAuthAccessEvaluator.isAccessClaimType("http://schemas.microsoft.com/ws/2008/06/identity/claims/role"));
		assertFalse(OAuthAccessEvaluator.isAccessClaimType("email"));

		// Two built-in groups are present, so the flag is set and Public is the effective one.
		// Blanks are dropped and padding trimmed, and administrator does not appear in the
		// normalised set.
		OAuthAccessEvaluator.NormalizationResult result = OAuthAccessEvaluator.normalizeGroups(List.of("administrator", "Public", " Sales ", ""));
		assertEquals("Public", result.getEffectiveBuiltInGroup());
		assertEquals(Set.of("Public", "Sales"), result.getNormalizedGroups());
		assertTrue(result.hasMultipleBuiltInGroups());

		// Worked example: " C|b | |B " splits on |, is trimmed and lower-cased, loses the blank
		// and the duplicate, and is sorted into "b|c".
		assertEquals("b|c", OAuthAccessEvaluator.normalizeAccessFingerprint(" C|b | |B "));
		// A list holding only blank groups gives null rather than an empty fingerprint.
		assertNull(OAuthAccessEvaluator.buildAccessFingerprint(List.of(" ")));
	}

	@Test
	void settingsAndUrls() {
		OAuthConfig config = OAuthConfig.getInstance();
		String base = "https://localhost:" + agent.getPort();
		// The trailing slash from the properties is removed.
		assertEquals(base + "/admin", config.getOAuthAgentUrl());
		assertEquals(3000, config.getConnectionTimeout());
		// 300 seconds in the file become 300000 milliseconds. The lifetime is not set, so the
		// default of eight hours applies.
		assertEquals(300000L, config.getTokenRefreshThresholdMillis());
		assertEquals(8 * 3600000L, config.getTokenLifetimeMillis());
		assertEquals("/auth/refresh", config.getRefreshEndpoint());
		assertTrue(config.isTrustAllCertificates());

		String onHost = "https://surveyor.example.com:" + agent.getPort();
		// A host argument replaces the host but keeps port and path. A null or empty one keeps the
		// configured host.
		assertEquals(onHost + "/admin/connect/authorize", config.getAuthorizeUrl("surveyor.example.com"));
		assertEquals(base + "/admin/connect/token", config.getTokenUrl(null));
		assertEquals(base + "/admin/connect/userinfo", config.getUserInfoUrl(""));
		// Logout sits at the server root, not under the agent path.
		assertEquals(base + "/logout", config.getLogoutUrl(null));
		// Parameters are form-encoded: the space becomes +, and the colon, slashes, ? and = in the
		// redirect are percent-encoded.
		assertEquals(base + "/logout?id_token_hint=a+b&post_logout_redirect_uri=https%3A%2F%2Fx%2Fy%3Fz%3D1",
				config.getLogoutUrl(null, "a b", "https://x/y?z=1"));
		assertEquals(base + "/logout?post_logout_redirect_uri=https%3A%2F%2Fx", config.getLogoutUrl(null, "https://x"));

		long now = System.currentTimeMillis();
		// Lifetime 3600000 ms with threshold 300000 ms: logged in now leaves 3600000 ms, so no
		// refresh. Logged in 3400000 ms ago leaves 200000 ms, below the threshold, so refresh.
		assertFalse(OAuthTokenRefresher.shouldRefreshToken(now, 3600000L, 300000L));
		assertTrue(OAuthTokenRefresher.shouldRefreshToken(now - 3400000L, 3600000L, 300000L));
	}

	/**
	 * Unannotated methods sort before Integer.MAX_VALUE, so this runs last. It stops the agent
	 * every other test needs.
	 */
	@Test
	@Order(Integer.MAX_VALUE)
	void agentDownIsATransientError() throws Exception {
		SignIn signIn = agent.signIn("erin", "erin@example.com");
		Map<String, Object> bridge = new HashMap<String, Object>();
		bridge.put("oauth.vcmLogoutBridgeToken", signIn.bridgeToken);
		Map<String, Object> bearer = new HashMap<String, Object>();
		bearer.put("oauth.access_token", signIn.accessToken);
		// Tokens are taken before stopping, so every route fails on the connection rather than on
		// a bad token.
		agent.stop();

		// An unreachable agent must give TRANSIENT_ERROR on each route, never LOGGED_OUT.
		assertEquals(SessionStatusCheckResult.TRANSIENT_ERROR, refresher.checkSessionStatus(request(session(bridge))));
		assertEquals(SessionStatusCheckResult.TRANSIENT_ERROR, refresher.checkSessionStatus(request(session(bearer))));
		assertEquals(SessionStatusCheckResult.TRANSIENT_ERROR,
				refresher.checkSessionStatus(request(session(new HashMap<String, Object>()), agentCookie(signIn))));
	}
}
