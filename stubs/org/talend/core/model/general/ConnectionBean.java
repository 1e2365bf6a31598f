// Stand-in for the host IDE's stored connection: name, user, url, cloud login and its tokens.
package org.talend.core.model.general;

import org.talend.signon.util.TokenModel;

public class ConnectionBean {

    private String name;
    private String user;
    private String url;
    private boolean loginViaCloud;
    private TokenModel connectionToken;
    private TokenModel qcsLLMGatewayToken;

    public ConnectionBean() {
    }

    public ConnectionBean(String name, String user, String url, boolean loginViaCloud) {
        this.name = name;
        this.user = user;
        this.url = url;
        this.loginViaCloud = loginViaCloud;
    }

    public String getName() {
        return name;
    }

    public String getUser() {
        return user;
    }

    public String getUrl() {
        return url;
    }

    public boolean isLoginViaCloud() {
        return loginViaCloud;
    }

    public TokenModel getConnectionToken() {
        return connectionToken;
    }

    public void setConnectionToken(TokenModel connectionToken) {
        this.connectionToken = connectionToken;
    }

    public TokenModel getQcsLLMGatewayToken() {
        return qcsLLMGatewayToken;
    }

    public void setQcsLLMGatewayToken(TokenModel qcsLLMGatewayToken) {
        this.qcsLLMGatewayToken = qcsLLMGatewayToken;
    }
}
