/*
 * STAND-IN for the OAuth agent, the sign-in service that OAuthTokenRefresher calls. No registry
 * serves the real agent, so this plain stand-in answers only the endpoints the project's code
 * calls, from the sign-ins, cookies and tokens it issued and keeps in memory. It listens on
 * loopback only, over HTTPS with a self-signed certificate made at start, on a port chosen at start
 * or given. It is no part of the module: it joins the test sources through the build.
 *
 * A user is signed in by the stand-in's own call, signIn(...), or for a run by
 * POST /stub/signin?name=...&email=...&groups=a,b, which answers that user's values.
 */
package oauthagent;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.util.ObjectPair;

/**
 * Answers the agent's endpoints from sign-ins held in memory: each request is matched to a SignIn
 * by its auth cookie and CSRF header, its bridge token, its refresh token or its bearer access
 * token. A refresh or a token grant replaces the matched values, so earlier ones are refused
 * afterwards. Sign-ins come from signIn or POST /stub/signin and end through signOut, while
 * expireAccessToken clears only the access token.
 */
public class OAuthAgentStub {

    public static final String AUTH_COOKIE = "OAUTHAGENT-AUTH";
    public static final String CSRF_COOKIE = "OAUTHAGENT-CSRF";

    /** One signed-in user and the values issued to him; a refresh replaces them. */
    public static class SignIn {
        public final String subject = UUID.randomUUID().toString();
        public final String name;
        public final String email;
        public final List<String> groups;
        public volatile String cookie = newValue();
        public volatile String csrf = newValue();
        public volatile String accessToken = newValue();
        public volatile String refreshToken = newValue();
        public volatile String bridgeToken = newValue();

        SignIn(String name, String email, List<String> groups) {
            this.name = name;
            this.email = email;
            this.groups = groups;
        }

        String claims(String extra) {
            StringBuilder json = new StringBuilder("{").append(extra);
            json.append(quote("sub")).append(':').append(quote(subject)).append(',');
            json.append(quote("stableIdentityKey")).append(':').append(quote(subject)).append(',');
            json.append(quote("name")).append(':').append(quote(name)).append(',');
            json.append(quote("email")).append(':').append(quote(email)).append(',');
            json.append(quote("groups")).append(":[");
            for (int i = 0; i < groups.size(); i++) {
                json.append(i > 0 ? "," : "").append(quote(groups.get(i)));
            }
            return json.append("]}").toString();
        }
    }

    private final List<SignIn> signIns = new CopyOnWriteArrayList<>();
    private final Server server = new Server();
    private final ServerConnector connector;

    private OAuthAgentStub(int port) throws Exception {
        ObjectPair<File, char[]> keyStore = SelfSignedCertificateGenerator
                .generateTemporarySelfSignedCertificate("oauth-agent-stub", "PKCS12");
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keyStore.getFirst().getPath());
        ssl.setKeyStorePassword(new String(keyStore.getSecond()));
        ssl.setKeyStoreType("PKCS12");
        // the certificate names this machine, not the host the client asks for
        SecureRequestCustomizer secure = new SecureRequestCustomizer();
        secure.setSniHostCheck(false);
        HttpConfiguration http = new HttpConfiguration();
        http.addCustomizer(secure);
        connector = new ServerConnector(server, ssl, new HttpConnectionFactory(http));
        connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                answer(request, response, callback);
                return true;
            }
        });
    }

    /** Starts the stand-in on the given port, or on a free one for 0. */
    public static OAuthAgentStub start(int port) throws Exception {
        OAuthAgentStub agent = new OAuthAgentStub(port);
        agent.server.start();
        return agent;
    }

    public int getPort() {
        return connector.getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    public SignIn signIn(String name, String email, String... groups) {
        SignIn signIn = new SignIn(name, email, Collections.unmodifiableList(new ArrayList<>(Arrays.asList(groups))));
        signIns.add(signIn);
        return signIn;
    }

    /** The user signs out at the agent: every value issued to him is refused from now on. */
    public void signOut(SignIn signIn) {
        signIns.remove(signIn);
    }

    /** The access token runs out; the refresh token still works. */
    public void expireAccessToken(SignIn signIn) {
        signIn.accessToken = null;
    }

    private void answer(Request request, Response response, Callback callback) throws Exception {
        String method = request.getMethod();
        String path = Request.getPathInContext(request);
        Map<String, String> cookies = cookies(request.getHeaders().get("Cookie"));
        SignIn byCookie = find(s -> s.cookie.equals(cookies.get(AUTH_COOKIE)));
        boolean csrfValid = byCookie != null && byCookie.csrf.equals(request.getHeaders().get("X-OAUTHAGENT-CSRF"));

        if ("POST".equals(method) && path.equals("/auth/login/status")) {
            if (byCookie == null) {
                send(response, callback, 200, "{\"isLoggedIn\":false}");
            } else {
                response.getHeaders().add("Set-Cookie", CSRF_COOKIE + "=" + byCookie.csrf + "; Path=/; Secure");
                send(response, callback, 200, "{\"isLoggedIn\":true,\"antiforgery\":" + quote(byCookie.csrf) + "}");
            }
        } else if ("POST".equals(method) && path.equals("/auth/refresh")) {
            if (!csrfValid) {
                send(response, callback, 401, null);
            } else {
                byCookie.cookie = newValue();
                response.getHeaders().add("Set-Cookie", AUTH_COOKIE + "=" + byCookie.cookie + "; Path=/; Secure; HttpOnly");
                send(response, callback, 204, null);
            }
        } else if ("GET".equals(method) && path.equals("/auth/userinfo")) {
            send(response, callback, csrfValid ? 200 : 401, csrfValid ? byCookie.claims("") : null);
        } else if ("POST".equals(method) && path.equals("/auth/login/bridge/status")) {
            String token = request.getHeaders().get("X-OAUTHAGENT-LOGOUT-BRIDGE");
            SignIn signIn = find(s -> s.bridgeToken.equals(token));
            send(response, callback, 200, signIn == null ? "{\"isLoggedIn\":false}" : signIn.claims("\"isLoggedIn\":true,"));
        } else if ("POST".equals(method) && path.endsWith("/connect/token")) {
            Fields form = Request.getParameters(request);
            SignIn signIn = "refresh_token".equals(form.getValue("grant_type"))
                    ? find(s -> s.refreshToken.equals(form.getValue("refresh_token"))) : null;
            if (signIn == null) {
                send(response, callback, 400, "{\"error\":\"invalid_grant\"}");
            } else {
                signIn.accessToken = newValue();
                signIn.refreshToken = newValue();
                // expires_in is always 3600, yet an access token here never runs out with time,
                // only through expireAccessToken or the next grant, unlike an OAuth server, which
                // refuses the token once that lifetime has passed.
                send(response, callback, 200, "{\"access_token\":" + quote(signIn.accessToken) + ",\"refresh_token\":"
                        + quote(signIn.refreshToken) + ",\"token_type\":\"Bearer\",\"expires_in\":3600,\"scope\":\"openid profile\"}");
            }
        } else if ("GET".equals(method) && path.endsWith("/connect/userinfo")) {
            String authorization = request.getHeaders().get("Authorization");
            SignIn signIn = find(s -> ("Bearer " + s.accessToken).equals(authorization));
            // A missing or unknown token gets a bare 401 here, without the WWW-Authenticate header
            // that the Bearer token standard has a resource server send with it.
            send(response, callback, signIn == null ? 401 : 200, signIn == null ? null : signIn.claims(""));
        } else if ("POST".equals(method) && path.equals("/stub/signin")) {
            Fields query = Request.extractQueryParameters(request);
            String groups = query.getValue("groups");
            SignIn signIn = signIn(query.getValue("name"), query.getValue("email"),
                    groups == null || groups.isEmpty() ? new String[0] : groups.split(","));
            send(response, callback, 200, "{\"cookie\":" + quote(AUTH_COOKIE + "=" + signIn.cookie)
                    + ",\"access_token\":" + quote(signIn.accessToken) + ",\"refresh_token\":" + quote(signIn.refreshToken)
                    + ",\"logout_bridge_token\":" + quote(signIn.bridgeToken) + "}");
        } else {
            send(response, callback, 404, null);
        }
    }

    private SignIn find(Predicate<SignIn> match) {
        for (SignIn signIn : signIns) {
            if (match.test(signIn)) {
                return signIn;
            }
        }
        return null;
    }

    private static Map<String, String> cookies(String header) {
        Map<String, String> cookies = new HashMap<>();
        if (header != null) {
            for (String cookie : header.split(";")) {
                String[] nameValue = cookie.trim().split("=", 2);
                if (nameValue.length == 2) {
                    cookies.put(nameValue[0], nameValue[1]);
                }
            }
        }
        return cookies;
    }

    private static void send(Response response, Callback callback, int status, String json) {
        response.setStatus(status);
        if (json == null) {
            callback.succeeded();
            return;
        }
        response.getHeaders().put("Content-Type", "application/json");
        response.write(true, ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8)), callback);
    }

    private static String newValue() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String quote(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** java oauthagent.OAuthAgentStub [port] */
    public static void main(String[] args) throws Exception {
        OAuthAgentStub agent = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("OAuth agent stand-in listening on https://localhost:" + agent.getPort());
        agent.server.join();
    }
}
