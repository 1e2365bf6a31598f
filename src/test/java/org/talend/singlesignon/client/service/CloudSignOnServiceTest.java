/*
 * Drives CloudSignOnService end to end against the loopback SignInServer, with stored connections
 * kept in a JSON file in a temporary folder. Tests that need a connection first call select, which
 * plays the host: it rewrites the stored list, rebuilds the login helper, sets the selected
 * connection and the full-logon flag, then reloads the service. signOn takes the code and verifier
 * that the sign-on hands to its listener and trades them for a token. press schedules a click on
 * the relogin dialog before a call that blocks on it. The server, the connections file, the login
 * helper and the full-logon flag are static, so a test sees what earlier tests left unless it
 * resets them.
 */
package org.talend.singlesignon.client.service;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.talend.core.model.general.ConnectionBean;
import org.talend.repository.model.IProxyRepositoryService;
import org.talend.repository.ui.login.LoginHelper;
import org.talend.repository.ui.login.connections.ConnectionUserPerReader;
import org.talend.signon.util.*;
import org.talend.signon.util.listener.LoginEventListener;

import standin.SignInServer;

class CloudSignOnServiceTest {

    /**
     * CONSOLE has the console shape that TMCRepositoryUtil matches, so getDataCenterFromTmcUrl
     * gives "us" for it; USER is the login the server reports for every token it issues.
     */
    private static final String CONSOLE = "https://tmc.us.cloud.example.com", USER = "dev@example.com";

    /**
     * JUnit Jupiter makes a new test instance per method by default, so each test gets a fresh
     * service while the static state survives.
     */
    private final CloudSignOnService service = new CloudSignOnService();

    @BeforeAll
    static void startServer(@TempDir Path dir) throws Exception {
        // Port 0 lets the system pick a free port; the constructor stores the base URL in
        // signon.url, which the stubs read, so this must run before any call reaches the server.
        new SignInServer(0, USER);
        // Points ConnectionUserPerReader at a file in this class's temporary folder instead of its
        // target/connections.json default.
        System.setProperty("connections.file", dir.resolve("connections.json").toString());
    }

    private static ConnectionBean cloud(String name) {
        return new ConnectionBean(name, USER, CONSOLE, true);
    }

    /** Plays the host: stores connections, selects one, sets the full logon and loads. */
    private ConnectionBean select(boolean fullLogon, ConnectionBean selected, ConnectionBean... stored) throws Exception {
        // Replaces whatever earlier tests stored; with no stored arguments the file holds an empty
        // list.
        ConnectionUserPerReader.getInstance().saveConnections(List.of(stored));
        // Drops the helper so the next getInstance builds a new one from the file just written.
        LoginHelper.destroy();
        // Sets the given object itself, not the copy read from the file, which lets tests compare
        // it with assertSame.
        LoginHelper.getInstance().setCurrentSelectedConnBean(selected);
        // The tests expect this flag to decide which copy is loaded: with it false, the selected
        // object itself; with it true, the stored connection of the same name.
        IProxyRepositoryService.FACTORY.setFullLogonFinished(fullLogon);
        service.reload();
        // Loads the connection once; currentConnectionOnBothLoadPaths checks that it then stays
        // until the next reload, even if the file changes.
        service.getConnectionBean();
        return selected;
    }

    private static ConnectionBean stored() throws Exception {
        // Reads the file again, so it shows what the service saved; throws if the stored list is
        // empty.
        return ConnectionUserPerReader.getInstance().readConnections().get(0);
    }

    /** Signs on to the cloud (1) or the QCS LLM gateway (2) and exchanges the code for a token. */
    private TokenModel signOn(int loginType) throws Exception {
        // A lambda can only capture effectively final locals, so the listener writes into an
        // array: code in slot 0, verifier in slot 1.
        String[] result = new String[2];
        LoginEventListener listener = (code, verifier) -> {
            result[0] = code;
            result[1] = verifier;
        };
        if (loginType == 2) {
            service.signOnQCSLLMGateway(USER, "secret", listener);
        } else {
            service.signonCloud(listener);
        }
        // The stub sign-on calls the listener before returning, so both slots are set here; a null
        // tenant goes out as an empty string.
        return service.getToken(result[0], result[1], null, loginType);
    }

    /** Presses a button of the relogin dialog, noting whether the service saw it running. */
    private void press(String label, boolean[] running) {
        // On first use Display.getDefault makes the test thread the UI thread, so the dialog's
        // event loop, running on that same thread, fires this timer.
        Display display = Display.getDefault();
        // Must be scheduled before the call that opens the dialog, because that call blocks until
        // a button closes it.
        display.timerExec(500, () -> {
            // Read while the dialog is open, so the caller can check that the service marks it as
            // running.
            running[0] = service.isReloginDialogRunning();
            // Takes the first shell as the dialog; if no button has the label, nothing is pressed
            // and the dialog stays open.
            for (Control control : display.getShells()[0].getChildren()) {
                if (control instanceof Button button && label.equals(button.getText())) {
                    // Firing Selection runs the dialog's listener, which sets the result and
                    // disposes the shell, ending open().
                    button.notifyListeners(SWT.Selection, new Event());
                    return;
                }
            }
        });
    }

    @Test
    void pkcePair() throws Exception {
        // The expected challenge is the unpadded base64url SHA-256 digest of the given verifier.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", service.getCodeChallenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
        String verifier = service.generateCodeVerifier();
        // 43 characters is the length of 32 bytes in unpadded base64url: ceil(256 / 6) = 43.
        assertTrue(verifier.matches("[\\w-]{43}"));
        assertNotEquals(verifier, service.generateCodeVerifier());
    }

    @Test
    void signOnPutsTheTokenOnTheCurrentConnection() throws Exception {
        // Nothing is stored, and the selected connection is used as is because full logon has not
        // finished.
        ConnectionBean connection = select(false, cloud("signon"));
        assertTrue(service.isNeedShowSSOPage());
        // The token that getToken returns must be the very object put on the selected connection.
        assertSame(signOn(1), connection.getConnectionToken());
        assertFalse(service.isNeedShowSSOPage());
        String[] code = new String[1];
        // A new code traded with the wrong verifier: the challenge does not match, the server
        // answers 400 and getResponseText throws.
        service.signonCloud((authCode, verifier) -> code[0] = authCode);
        assertThrows(Exception.class, () -> service.getToken(code[0], "wrong", null, 1));
    }

    @Test
    void currentConnectionOnBothLoadPaths() throws Exception {
        ConnectionBean selected = select(false, cloud("current"));
        assertSame(selected, service.getConnectionBean());
        assertTrue(service.isSignViaCloud());
        // With full logon finished, the stored connection named "current" wins over the selected
        // object, so its localhost URL and non-cloud login show, and it needs no SSO page.
        select(true, selected, cloud("other"), new ConnectionBean("current", "dev", "http://localhost", false));
        assertEquals("http://localhost", service.getConnectionBean().getUrl());
        assertFalse(service.isSignViaCloud());
        assertFalse(service.isNeedShowSSOPage());
        // Removes "current" from the file; the loaded connection stays until reload, after which
        // no stored connection has the selected name and the result is null.
        ConnectionUserPerReader.getInstance().saveConnections(List.of(cloud("other")));
        assertNotNull(service.getConnectionBean());
        service.reload();
        assertNull(service.getConnectionBean());
        assertTrue(service.isNeedShowSSOPage());
    }

    @Test
    void hasValidTokenRefreshesAnExpiredToken() throws Exception {
        select(false, cloud("valid"));
        assertFalse(service.hasValidToken());
        TokenModel token = signOn(1);
        assertTrue(service.hasValidToken());
        // A refresh time of 0 puts the expiry mark at (3600 - 300) * 1000 = 3,300,000 ms after the
        // epoch, long past, so the next check must refresh.
        token.setLastRefreshTime(0);
        assertTrue(service.hasValidToken());
        assertNotEquals(token.getAccessToken(), service.getConnectionBean().getConnectionToken().getAccessToken());
        // Putting the old token back fails the check: the refresh above spent its refresh token,
        // and the server accepts each refresh token only once.
        service.getConnectionBean().setConnectionToken(token);
        assertFalse(service.hasValidToken());
    }

    @Test
    void refreshTokenSetsTheTokenByTypeAndSavesTheConnection() throws Exception {
        ConnectionBean connection = select(false, cloud("refresh"));
        // Puts a connection token (type 1) and a QCS LLM gateway token (type 2) on the selected
        // connection.
        TokenModel token = signOn(1);
        TokenModel qcsToken = signOn(2);
        // Stores that connection with both tokens and reloads with full logon finished, so the
        // service works on the stored copy.
        select(true, connection, connection);
        LoginHelper helper = LoginHelper.getInstance();
        // A null token means the connection token: it is refreshed and saved, and the login helper
        // is rebuilt, as the next lines check.
        assertTrue(service.refreshToken(null));
        assertNotSame(helper, LoginHelper.getInstance());
        assertNotEquals(token.getAccessToken(), stored().getConnectionToken().getAccessToken());
        // A type 2 token is refreshed into the QCS slot of the stored connection.
        assertTrue(service.refreshToken(qcsToken));
        assertNotEquals(qcsToken.getAccessToken(), stored().getQcsLLMGatewayToken().getAccessToken());
        // This token shares its refresh token with the stored copy refreshed above, so the server
        // refuses and the result is false.
        assertFalse(service.refreshToken(token));
        // With no stored connection named "refresh", the refresh throws.
        select(true, connection, cloud("other"));
        assertThrows(Exception.class, () -> service.refreshToken(null));
    }

    @Test
    void latestTokenRefreshesATokenThatWillExpireSoonOrAsksForRelogin() throws Exception {
        select(false, cloud("latest"));
        TokenModel token = signOn(1);
        assertSame(token, service.getLatestToken());
        // Refreshed 3,500,000 ms ago: not yet expired, but past the will-expire-soon mark of (3600
        // - 300) * 1000 = 3,300,000 ms, so getLatestToken refreshes it.
        token.setLastRefreshTime(System.currentTimeMillis() - 3500_000L);
        assertNotEquals(token.getAccessToken(), service.getLatestToken().getAccessToken());
        // The old token's refresh token is spent, so the refresh fails and getLatestToken opens
        // the relogin dialog.
        service.getConnectionBean().setConnectionToken(token);
        boolean[] running = new boolean[1];
        press("Cancel", running);
        assertSame(token, service.getLatestToken());
        assertTrue(running[0]);
    }

    @Test
    void reloginDialogRecordsTheReloginOnOkOnly() throws Exception {
        boolean[] running = new boolean[1];
        // Cancel needs no connection; the dialog returns false and no relogin is recorded.
        press("Cancel", running);
        assertFalse(service.showReloginDialog());
        assertTrue(running[0]);
        assertFalse(service.isReloginDialogRunning());
        assertFalse(service.isRelogined4CurrentTask("job"));
        select(true, cloud("relogin"), cloud("relogin"));
        // Keeps the name but changes the user to "ops", so the check after OK shows whether the
        // service read the file again.
        ConnectionUserPerReader.getInstance().saveConnections(List.of(new ConnectionBean("relogin", "ops", CONSOLE, true)));
        press("OK", running);
        assertTrue(service.showReloginDialog());
        assertEquals("ops", service.getConnectionBean().getUser());
        // A relogin is reported once per task name: the first ask takes it, and the second gets
        // false until the next OK.
        assertTrue(service.isRelogined4CurrentTask("job"));
        assertFalse(service.isRelogined4CurrentTask("job"));
        press("OK", running);
        assertTrue(service.showReloginDialog());
        assertTrue(service.isRelogined4CurrentTask("job"));
    }

    @Test
    void tokenUserIsTheLoginOfAnIssuedToken() throws Exception {
        select(false, cloud("user"));
        String accessToken = signOn(1).getAccessToken();
        assertEquals(USER, service.getTokenUser(CONSOLE, accessToken));
        assertNull(service.getTokenUser(CONSOLE, "unknown"));
        // A URL without the tmc.<data center>.cloud shape gives null; an unknown token, which is
        // inactive, gives null as well.
        assertNull(service.getTokenUser("https://example.com", accessToken));
        // An empty URL and a blank token throw instead of giving null.
        assertThrows(Exception.class, () -> service.getTokenUser("", accessToken));
        assertThrows(Exception.class, () -> service.getTokenUser(CONSOLE, " "));
    }

    @Test
    void validatePatAcceptsActiveTokensOfTheLast60Days() throws Exception {
        select(false, cloud("pat"));
        String accessToken = signOn(1).getAccessToken();
        assertTrue(service.validatePAT(accessToken, CONSOLE));
        // The test expects an empty token string to count as valid, while an empty console URL
        // fails.
        assertTrue(service.validatePAT("", CONSOLE));
        assertFalse(service.validatePAT(accessToken, ""));
        // 61 days is 5,270,400,000 ms, more than an int can hold, so the long literal 61L makes
        // the whole product long.
        long created = System.currentTimeMillis() - 61L * 24 * 60 * 60 * 1000;
        ObjectMapper json = new ObjectMapper();
        // Active but created 61 days ago, past the 60-day limit, so it fails; a null PAT object
        // counts as valid.
        assertFalse(service.validatePAT(json.readValue("{\"active\":true,\"pat_created\":" + created + "}", PAT.class)));
        assertFalse(service.validatePAT(json.readValue("{\"active\":false}", PAT.class)));
        assertTrue(service.validatePAT((PAT) null));
    }

    @Test
    void closeSession() {
        assertFalse(service.isCloseSession());
        service.closeSession();
        assertTrue(service.isCloseSession());
    }

    @Test
    void qcsGatewayEndpointsAndSignOn() throws Exception {
        // The server answers only when a password is present, and it points the authorization
        // endpoint at its own /authorize.
        Map<String, String> endpoints = service.getQCSLLMGatewayEndpoints(USER, "secret");
        assertEquals(System.getProperty("signon.url") + "/authorize", endpoints.get("authorization_endpoint"));
        // A null password goes out as empty, which the server refuses, so getting the same map
        // back shows that the first answer is cached.
        assertSame(endpoints, service.getQCSLLMGatewayEndpoints(USER, null));
        ConnectionBean connection = select(false, cloud("qcs"));
        // The type 2 token lands in the QCS slot, not the connection token slot.
        assertSame(signOn(2), connection.getQcsLLMGatewayToken());
    }
}
