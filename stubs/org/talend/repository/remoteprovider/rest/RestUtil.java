// Stand-in for the host IDE's REST client: form POSTs over HTTP, and the token grants at the sign-in token endpoint.
package org.talend.repository.remoteprovider.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.talend.signon.util.TMCRepositoryUtil;
import org.talend.signon.util.TokenModel;

public class RestUtil {

    public enum RequestType {
        POST
    }

    private record Response(int status, String text) implements ITalendRestResponse {
    }

    public static String createResourceUrl(String[] parts) {
        return String.join("/", parts);
    }

    public static ITalendRestResponse requestByEncodeBody(String url, Map<String, Object> headers, Map<String, Object> body,
            RequestType type) throws Exception {
        String form = body.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue().toString(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        headers.forEach((name, value) -> request.header(name, value.toString()));
        request.setHeader("Content-Type", "application/x-www-form-urlencoded");
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.method(type.name(), HttpRequest.BodyPublishers.ofString(form)).build(),
                HttpResponse.BodyHandlers.ofString());
        return new Response(response.statusCode(), response.body());
    }

    public static String getResponseText(ITalendRestResponse response) throws Exception {
        if (response.status() >= 400) {
            throw new Exception("HTTP " + response.status() + ": " + response.text());
        }
        return response.text();
    }

    /** POSTs a form and gives the text of a successful answer. */
    public static String post(String url, Map<String, Object> body) throws Exception {
        return getResponseText(requestByEncodeBody(url, Map.of(), body, RequestType.POST));
    }

    public static TokenModel getToken(String authCode, String codeVerifier, String tenant, int loginType) throws Exception {
        return requestToken(Map.of("grant_type", "authorization_code", "code", authCode, "code_verifier", codeVerifier, "tenant",
                Objects.toString(tenant, "")), loginType);
    }

    public static TokenModel refreshToken(TokenModel token) throws Exception {
        return requestToken(Map.of("grant_type", "refresh_token", "refresh_token", token.getRefreshToken()),
                token.getLoginTokenType());
    }

    private static TokenModel requestToken(Map<String, Object> body, int loginType) throws Exception {
        TokenModel token = new ObjectMapper().readValue(post(TMCRepositoryUtil.getSignOnUrl() + "/token", body), TokenModel.class);
        token.setLastRefreshTime(System.currentTimeMillis());
        token.setLoginTokenType(loginType);
        return token;
    }
}
