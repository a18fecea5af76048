/*
 * Writes an oauth.properties holding only the agent URL, so every trust setting stays at its
 * default, and starts OAuthAgentStub on a free port. Even with a valid bridge token in the
 * session, the status check must return TRANSIENT_ERROR. The failed certificate check must never
 * be taken as a logged-out session.
 */
package com.sl.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sl.security.OAuthTokenRefresher.SessionStatusCheckResult;

import oauthagent.OAuthAgentStub;

/** Jobs 18 and 20 with the default settings: the agent's certificate is checked. */
class OAuthDefaultTrustTest {

	@Test
	void agentWithAnUntrustedCertificateIsNotReached() throws Exception {
		File home = TestHome.create();
		// Port 0 lets the system pick a free port, which getPort then reports.
		OAuthAgentStub agent = OAuthAgentStub.start(0);
		try {
			Files.write(new File(TestHome.webInf(home), "oauth.properties").toPath(),
					List.of("oauth.agent.url=https://localhost:" + agent.getPort() + "/admin"), StandardCharsets.UTF_8);
			Map<String, Object> bridge = new HashMap<String, Object>();
			bridge.put("oauth.vcmLogoutBridgeToken", agent.signIn("alice", "alice@example.com").bridgeToken);
			assertEquals(SessionStatusCheckResult.TRANSIENT_ERROR,
					new OAuthTokenRefresher().checkSessionStatus(OAuthTest.request(OAuthTest.session(bridge))));
		} finally {
			// Stopped in finally so a failing assertion does not leave the port bound.
			agent.stop();
		}
	}
}
