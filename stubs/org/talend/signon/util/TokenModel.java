// Stand-in for the sign-on library's token: read from the token endpoint's JSON and kept in the stored connections.
package org.talend.signon.util;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class TokenModel {

    private String accessToken;
    private String refreshToken;
    private long expiresIn; // seconds
    private long lastRefreshTime; // ms since the epoch
    private int loginTokenType; // 1: connection token, 2: QCS LLM gateway token

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public long getLastRefreshTime() {
        return lastRefreshTime;
    }

    public void setLastRefreshTime(long lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }

    public int getLoginTokenType() {
        return loginTokenType;
    }

    public void setLoginTokenType(int loginTokenType) {
        this.loginTokenType = loginTokenType;
    }

    /** True when less than five minutes of the lifetime are left. */
    @JsonIgnore
    public boolean isTokenWillExpireSoon() {
        return System.currentTimeMillis() > lastRefreshTime + (expiresIn - 300) * 1000L;
    }
}
