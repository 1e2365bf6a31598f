// Stand-in for the cloud sign-in service on loopback: authorize, token, introspection and QCS endpoints for one login.
// It sets the system property signon.url to its base URL.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.talend.signon.util.SSOUtil;

public class SignInServer {

    private final String login;
    private final String url;
    private final Map<String, String> challengeByCode = new HashMap<>();
    private final Map<String, Long> createdByAccessToken = new HashMap<>();
    /** Each refresh token is good for one refresh. */
    private final Set<String> refreshTokens = new HashSet<>();

    public SignInServer(int port, String login) throws IOException {
        this.login = login;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        System.setProperty("signon.url", url);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(parts[0], URLDecoder.decode(parts[parts.length - 1], StandardCharsets.UTF_8));
        }
        int status = 200;
        Object answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), form);
        } catch (Exception e) {
            status = 400;
            answer = Map.of("error", String.valueOf(e.getMessage()));
        }
        byte[] bytes = new ObjectMapper().writeValueAsBytes(answer);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object answer(String path, Map<String, String> form) throws Exception {
        String grant = path + " " + form.get("grant_type");
        // Hands out a code for the posted challenge at once, with no user sign-in, unlike an OAuth
        // 2.0 authorization endpoint, which signs the user in through the browser and returns the
        // code by redirect.
        if (path.equals("/authorize")) {
            String code = UUID.randomUUID().toString();
            challengeByCode.put(code, form.get("code_challenge"));
            return Map.of("code", code);
        } else if (grant.equals("/token authorization_code")) {
            String challenge = challengeByCode.remove(form.getOrDefault("code", ""));
            if (challenge != null && challenge.equals(SSOUtil.getCodeChallenge(form.getOrDefault("code_verifier", "")))) {
                return issueToken();
            }
        } else if (grant.equals("/token refresh_token")) {
            if (refreshTokens.remove(form.getOrDefault("refresh_token", ""))) {
                return issueToken();
            }
        } else if (path.startsWith("/introspect/")) {
            Long created = createdByAccessToken.get(form.getOrDefault("token", ""));
            return created == null ? Map.of("active", false) : Map.of("active", true, "login", login, "pat_created", created);
        } else if (path.equals("/qcs/endpoints") && !form.getOrDefault("password", "").isEmpty()) {
            return Map.of("authorization_endpoint", url + "/authorize");
        }
        throw new Exception("refused: " + path);
    }

    private Map<String, Object> issueToken() {
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        createdByAccessToken.put(accessToken, System.currentTimeMillis());
        refreshTokens.add(refreshToken);
        return Map.of("access_token", accessToken, "refresh_token", refreshToken, "expires_in", 3600);
    }
}
