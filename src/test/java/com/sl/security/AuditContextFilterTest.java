/*
 * Runs AuditContextFilter.doFilter with Mockito requests and a lambda FilterChain. While the chain
 * runs, the lambda copies the log4j ThreadContext and the surveyor.client.ip system property into
 * a map. Assertions then check four things: what was visible inside the chain, that both are
 * cleared once doFilter returns, which paths get no context, and which audit record a pending
 * login held in the session produces. The audit writer is captured once per class, so record
 * counts cover everything this class's tests wrote.
 */
package com.sl.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.ThreadContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 3 and 4: the filter in a chain feeds the thread's audit context and the audit trail. */
class AuditContextFilterTest {

	/**
	 * Shared by every test in the class, so checks either count one action or look for a whole
	 * record.
	 */
	private static StringWriter audit;
	private final AuditContextFilter filter = new AuditContextFilter();
	/**
	 * JUnit's default lifecycle makes a new instance per test, so each test starts with an empty
	 * map.
	 */
	private final Map<String, String> seen = new HashMap<String, String>();
	/**
	 * The filter clears its values when it returns, so the chain is the only place the test can
	 * see them.
	 */
	private final FilterChain chain = (req, res) -> {
		seen.putAll(ThreadContext.getImmutableContext());
		String ip = System.getProperty("surveyor.client.ip");
		if (ip != null) {
			seen.put("property", ip);
		}
	};

	@BeforeAll
	static void setUp() {
		audit = TestHome.captureAudit();
	}

	private HttpServletRequest request(String uri, HttpSession session) throws Exception {
		// Re-initialised for every request. Anything the filter reads from the mocked config comes
		// back as Mockito's defaults.
		filter.init(mock(FilterConfig.class));
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getRequestURI()).thenReturn(uri);
		when(request.getRemoteAddr()).thenReturn("10.0.0.2");
		// The header lists the client first and the proxy last. The remote address is the proxy's,
		// so the expected client is the header's first entry.
		when(request.getHeader("X-Forwarded-For")).thenReturn("203.0.113.7, 10.0.0.1");
		// Stubbed for getSession(false) only: the filter is expected to read an existing session,
		// not create one.
		when(request.getSession(false)).thenReturn(session);
		when(request.getUserPrincipal()).thenReturn(new SurveyorUserPrincipal("alice"));
		return request;
	}

	private HttpSession session(String id) {
		HttpSession session = mock(HttpSession.class);
		when(session.getId()).thenReturn(id);
		return session;
	}

	@Test
	void contextHoldsRequestValuesOnlyInsideTheChain() throws Exception {
		filter.doFilter(request("/surveyor/report", session("S1")), mock(ServletResponse.class), chain);

		assertEquals("203.0.113.7", seen.get("ipAddress"));
		assertEquals("203.0.113.7", seen.get("property"));
		assertEquals("S1", seen.get("sessionId"));
		assertEquals("alice", seen.get("userId"));
		// An empty ThreadContext and a cleared property after return show the filter removes what
		// it set, even though the thread could run other requests next.
		assertTrue(ThreadContext.isEmpty());
		assertNull(System.getProperty("surveyor.client.ip"));
	}

	@Test
	void staticResourcesAndHealthChecksPassUntouched() throws Exception {
		filter.doFilter(request("/surveyor/css/site.css", session("S2")), mock(ServletResponse.class), chain);
		filter.doFilter(request("/surveyor/health", session("S2")), mock(ServletResponse.class), chain);
		// The map stays empty only if no context entry and no property were visible in the chain
		// for both the stylesheet path and the health path.
		assertTrue(seen.isEmpty());
	}

	@Test
	void pendingLoginIsAuditedOnceAndCleared() throws Exception {
		HttpSession session = session("S3");
		// These three attributes hold a login recorded earlier in the session, which the filter is
		// to audit on this request.
		when(session.getAttribute("surveyor.audit.pendingLogin.user")).thenReturn("carol");
		when(session.getAttribute("surveyor.audit.pendingLogin.component"))
				.thenReturn(AuditLogger.AuditComponent.AUTHENTICATION_LDAP.getDisplayName());
		when(session.getAttribute("surveyor.audit.pendingLogin.server")).thenReturn("ldap.example.com");

		filter.doFilter(request("/surveyor/", session), mock(ServletResponse.class), chain);

		String records = audit.toString();
		// With limit -1, split keeps trailing empty strings, so the number of pieces minus one is
		// the number of matches even when a match ends the text: "a X b X" splits into three
		// pieces, i.e. two records.
		assertEquals(1, records.split("action=LOGIN_SUCCESS", -1).length - 1, records);
		// Checks the exact field order and that the server attribute becomes the context field.
		assertTrue(records.contains("user=carol | action=LOGIN_SUCCESS | clientIP=203.0.113.7 | sessionId=S3"
				+ " | component=LDAP Authentication | message=LDAP authentication successful for user: carol"
				+ " | context=server=ldap.example.com"), records);
		// Removing all three attributes is what stops the same login from being audited again on
		// the next request.
		verify(session).removeAttribute("surveyor.audit.pendingLogin.user");
		verify(session).removeAttribute("surveyor.audit.pendingLogin.component");
		verify(session).removeAttribute("surveyor.audit.pendingLogin.server");
	}

	/**
	 * Only the remote address is stubbed, so every header read returns null.
	 */
	private static HttpServletRequest from(String remoteAddr) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getRemoteAddr()).thenReturn(remoteAddr);
		return request;
	}

	@Test
	void clientAddressPrefersHeadersOfLocalProxies() {
		HttpServletRequest realIp = from("127.0.0.1");
		// The connection comes from loopback, so the header is used, and its padding must be
		// trimmed.
		when(realIp.getHeader("X-Real-IP")).thenReturn(" 198.51.100.2 ");
		assertEquals("198.51.100.2", AuditLogger.getClientIpAddress(realIp));

		// the client's own X-Forwarded-For entries come before those our proxies add
		HttpServletRequest proxied = from("10.0.0.2");
		when(proxied.getHeader("X-Forwarded-For")).thenReturn("192.0.2.66, 203.0.113.7, 10.0.0.1");
		// Entries are read from the right. The last belongs to the local proxy and is skipped, the
		// next one is taken, and the leftmost, which the client could have written itself, is
		// ignored.
		assertEquals("203.0.113.7", AuditLogger.getClientIpAddress(proxied));

		// a client that connects directly is known by its own address, whatever it sends
		HttpServletRequest direct = from("198.51.100.20");
		when(direct.getHeader("X-Forwarded-For")).thenReturn("192.0.2.66");
		// The remote address is not a local proxy, so the forwarded header is ignored and the
		// connection's own address is returned.
		assertEquals("198.51.100.20", AuditLogger.getClientIpAddress(direct));

		HttpServletRequest forwarded = from("127.0.0.1");
		when(forwarded.getHeader("X-Forwarded-For")).thenReturn("unknown");
		// The "unknown" value is skipped, and the quoted for= parameter of Forwarded is used with
		// its quotes removed.
		when(forwarded.getHeader("Forwarded")).thenReturn("proto=http; for=\"198.51.100.9\"");
		assertEquals("198.51.100.9", AuditLogger.getClientIpAddress(forwarded));

		// With no header at all, the remote address is returned, even when it is loopback.
		assertEquals("127.0.0.1", AuditLogger.getClientIpAddress(from("127.0.0.1")));
	}
}
