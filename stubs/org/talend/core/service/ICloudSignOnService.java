// Stand-in for the host IDE's cloud sign-on service type, through which the IDE calls the plug-in.
package org.talend.core.service;

import java.util.Map;

import org.talend.core.model.general.ConnectionBean;
import org.talend.signon.util.PAT;
import org.talend.signon.util.TokenModel;
import org.talend.signon.util.listener.LoginEventListener;

public interface ICloudSignOnService {
    boolean hasValidToken() throws Exception;
    String generateCodeVerifier();
    String getCodeChallenge(String seed) throws Exception;
    TokenModel getToken(String authCode, String codeVerifier, String tenant, int loginType) throws Exception;
    String getTokenUser(String url, String token) throws Exception;
    boolean refreshToken(TokenModel token) throws Exception;
    boolean showReloginDialog();
    ConnectionBean getConnectionBean();
    void reload();
    boolean isSignViaCloud();
    boolean isNeedShowSSOPage();
    void signonCloud(LoginEventListener listener) throws Exception;
    TokenModel getLatestToken() throws Exception;
    boolean isReloginDialogRunning();
    boolean isRelogined4CurrentTask(String clazz);
    PAT introspectPAT(String pat, String dataCenter) throws Exception;
    boolean validatePAT(String pat, String tmcUrl) throws Exception;
    boolean validatePAT(PAT patObject);
    void closeSession();
    boolean isCloseSession();
    void signOnQCSLLMGateway(String user, String password, LoginEventListener loginEventListener) throws Exception;
    Map<String, String> getQCSLLMGatewayEndpoints(String user, String password) throws Exception;
}
