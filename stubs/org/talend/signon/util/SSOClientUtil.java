// Stand-in for the sign-on library's browser sign-in: it sends a fresh PKCE challenge to an authorize endpoint
// and hands the code it answers, with the verifier, to the listener.
package org.talend.signon.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.talend.repository.remoteprovider.rest.RestUtil;
import org.talend.signon.util.listener.LoginEventListener;

public class SSOClientUtil {

    private static final SSOClientUtil INSTANCE = new SSOClientUtil();

    public static SSOClientUtil getInstance() {
        return INSTANCE;
    }

    public void signOnCloud(LoginEventListener listener) throws Exception {
        signOnQCSGateway(TMCRepositoryUtil.getSignOnUrl() + "/authorize", listener);
    }

    public void signOnQCSGateway(String authorizationEndpoint, LoginEventListener listener) throws Exception {
        String verifier = SSOUtil.generateCodeVerifier();
        String text = RestUtil.post(authorizationEndpoint, Map.of("code_challenge", SSOUtil.getCodeChallenge(verifier)));
        listener.loginStop(new ObjectMapper().readTree(text).get("code").asText(), verifier);
    }
}
