// Stand-in for the sign-on library's listener that is handed a sign-on result.
package org.talend.signon.util.listener;

public interface LoginEventListener {

    void loginStop(String authCode, String codeVerifier);
}
