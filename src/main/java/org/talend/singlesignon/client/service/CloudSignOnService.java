/*
 * Tracks the currently selected login connection in static fields and answers cloud single sign-on
 * questions about it: whether it holds a usable token, refreshing that token, handing out the
 * latest token and asking the user to log in again. The connection is loaded lazily whenever
 * isLoaded is false, and reload() clears that flag so the next call re-reads it. A successful
 * refresh writes the new token back into the persisted connection list. It also introspects and
 * validates personal access tokens through a REST call, and fetches the QCS LLM gateway endpoints
 * once and caches them for every later caller.
 */
package org.talend.singlesignon.client.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.talend.commons.CommonsPlugin;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.core.model.general.ConnectionBean;
import org.talend.core.service.ICloudSignOnService;
import org.talend.repository.model.IProxyRepositoryService;
import org.talend.repository.remoteprovider.client.ClientFactory;
import org.talend.repository.remoteprovider.client.IClient;
import org.talend.repository.remoteprovider.client.ITicClient;
import org.talend.repository.remoteprovider.rest.ITalendRestResponse;
import org.talend.repository.remoteprovider.rest.RestLogUtil;
import org.talend.repository.remoteprovider.rest.RestUtil;
import org.talend.repository.ui.login.LoginHelper;
import org.talend.repository.ui.login.LoginWithSSODialog;
import org.talend.repository.ui.login.connections.ConnectionUserPerReader;
import org.talend.signon.util.PAT;
import org.talend.signon.util.SSOClientUtil;
import org.talend.signon.util.SSOUtil;
import org.talend.signon.util.TMCRepositoryUtil;
import org.talend.signon.util.TokenModel;
import org.talend.signon.util.listener.LoginEventListener;
import org.talend.utils.string.DigestUtil;

/**
 *
 * The service implementation for cloud SSO.
 */
public class CloudSignOnService implements ICloudSignOnService {

    private static Logger LOGGER = Logger.getLogger(CloudSignOnService.class);

    private static final Object LOAD_LOCK = new Object();

    private static final Object DIALOG_LOCK = new Object();

    private static final Object REFRESH_LOCK = new Object();

    private static final Object QCS_ENDPOINTS_LOCK = new Object();

    /**
     * Static, so every instance of this service shares the same loaded connection; readers copy it
     * into a local first so a concurrent reload cannot swap it mid-method.
     */
    private static volatile ConnectionBean connectionBean = null;

    /**
     * Set and cleared on the UI thread inside showReloginDialog so a second request never opens a
     * second dialog while one is showing.
     */
    private static volatile boolean isReloginDialogRunning = false;

    /**
     * Becomes true only when, after full logon, a stored connection with the selected name is
     * found; in every other path it stays false, so each caller loads the connection again.
     */
    private static volatile boolean isLoaded = false;

    /**
     * Time of the last successful relogin; isRelogined4CurrentTask compares callers' records
     * against it, and it stays null until the first relogin.
     */
    private static volatile Long lastReloginTimestamp = null;

    /**
     * Maps a caller's class name to the relogin timestamp it last saw.
     */
    private static Map<String, Long> queryMap = new ConcurrentHashMap<>();

    /**
     * Volatile because getQCSLLMGatewayEndpoints replaces the whole map reference rather than
     * filling it.
     */
    private static volatile Map<String, String> qcsEndpoints = new ConcurrentHashMap<>();

    /**
     * Per instance, unlike the static connection state, so closing a session only affects callers
     * holding this instance.
     */
    private volatile boolean closeSession = false;

    /**
     * A non-cloud or missing connection, or one with no token, returns false at once; an expired
     * token gets one refresh attempt, and the check is repeated on the connection's token because
     * refreshToken stores the new token there rather than in the local variable.
     */
    @Override
    public boolean hasValidToken() throws Exception {
        if (!isLoaded) {
            loadCurrentConnection();
        }
        ConnectionBean currentConnection = connectionBean;
        if (currentConnection != null && currentConnection.isLoginViaCloud()) {
            TokenModel token = currentConnection.getConnectionToken();
            if (token == null) {
                return false;
            }
            if (isValidToken(token)) {
                return true;
            }
            try {
                refreshToken(token);
                if (isValidToken(currentConnection.getConnectionToken())) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception ex) {
                ExceptionHandler.process(ex);
                return false;
            }
        }
        return false;
    }

    private boolean isValidToken(TokenModel token) {
        if (token == null) {
            return false;
        }
        // expiresIn is in seconds and lastRefreshTime in milliseconds; e.g. expiresIn 3600 gives
        // 3,600,000 ms, so a token refreshed 3,599,999 ms ago is still valid and one refreshed
        // 3,600,000 ms ago is not.
        if ((System.currentTimeMillis() - token.getLastRefreshTime()) < (token.getExpiresIn() * 1000L)) {
            return true;
        }
        return false;
    }

    private void loadCurrentConnection() throws Exception {
        synchronized (LOAD_LOCK) {
            // Cleared first so that when no stored connection matches, the service treats the
            // session as having no connection instead of keeping a stale one.
            connectionBean = null;
            // After full logon the stored connections are read again by name to pick up saved
            // tokens; before it, the in-memory selected bean is used as is and isLoaded stays
            // false.
            if (IProxyRepositoryService.get() != null
                    && IProxyRepositoryService.get().getProxyRepositoryFactory().isFullLogonFinished()) {
                // Re-read the stored connections to get the current state of the selected one
                ConnectionUserPerReader instance = ConnectionUserPerReader.getInstance();
                ConnectionBean selectedConnBean = LoginHelper.getInstance().getCurrentSelectedConnBean();
                if (selectedConnBean == null) {
                    return;
                }
                String selectedConnName = selectedConnBean.getName();
                List<ConnectionBean> connectionList = instance.readConnections();
                for (ConnectionBean bean : connectionList) {
                    if (bean.getName().equals(selectedConnName)) {
                        connectionBean = bean;
                        isLoaded = true;
                        return;
                    }
                }
                // if not find, it will not be safe, assume as non cloud connection
            } else {
                connectionBean = LoginHelper.getInstance().getCurrentSelectedConnBean();
            }
        }
    }

    @Override
    public String generateCodeVerifier() {
        return SSOUtil.generateCodeVerifier();
    }

    @Override
    public String getCodeChallenge(String seed) throws Exception {
        return SSOUtil.getCodeChallenge(seed);
    }

    /**
     * Login type 1 stores the token as the connection token and type 2 as the QCS gateway token;
     * other types, a null token or no loaded connection only return the token.
     */
    @Override
    public TokenModel getToken(String authCode, String codeVerifier, String tenant, int loginType) throws Exception {
        TokenModel token = RestUtil.getToken(authCode, codeVerifier, tenant, loginType);
        // The connection is not saved here, only the token is set on it.
        ConnectionBean currentConnection = connectionBean;
        if (currentConnection != null && token != null) {
            if (loginType == 1) {
                currentConnection.setConnectionToken(token);
            } else if (loginType == 2) {
                currentConnection.setQcsLLMGatewayToken(token);
            }
        }
        return token;
    }

    /**
     * Returns null when no data center can be derived from the url or the introspection result has
     * no login; blank inputs throw instead.
     */
    @Override
    public String getTokenUser(String url, String token) throws Exception {
        if (StringUtils.isBlank(url)) {
            throw new Exception("TMC url is empty");
        }
        if (StringUtils.isBlank(token)) {
            throw new Exception("Token is empty");
        }
        String dc = TMCRepositoryUtil.getDataCenterFromTmcUrl(url);
        if (StringUtils.isNotBlank(dc)) {
            PAT introspectPAT = introspectPAT(token, dc);
            if (introspectPAT != null && StringUtils.isNotBlank(introspectPAT.getLogin())) {
                return introspectPAT.getLogin();
            }
        }
        return null;
    }

    @Override
    public boolean refreshToken(TokenModel token) throws Exception {
        // Serialises refreshes so two callers do not both exchange the same refresh token.
        synchronized (REFRESH_LOCK) {
            boolean isSuccessed = false;
            if (!isLoaded) {
                loadCurrentConnection();
            }
            ConnectionBean currentConnection = connectionBean;
            if (currentConnection == null) {
                throw new Exception("No current connection is loaded, can not refresh token.");
            }
            // A null argument means refresh the connection's own token.
            if (token == null) {
                token = currentConnection.getConnectionToken();
            }
            // Only type-1 (login) tokens need a cloud connection holding a token; gateway tokens
            // of type 2 skip these checks.
            if (token.getLoginTokenType() == 1) {
                if (!currentConnection.isLoginViaCloud()) {
                    throw new Exception("The connection is not login via cloud connection.");
                }
                if (currentConnection.getConnectionToken() == null) {
                    throw new Exception("The token in connection is null.");
                }
            }
            if (CommonsPlugin.isDebugMode()) {
                // Only a SHA-256 hash of the refresh token is logged, so the token itself never
                // reaches the log.
                LOGGER.info("Before refresh token, SHA256 of refresh token is:" + DigestUtil.sha256Hex(token.getRefreshToken().getBytes()));
            }
            try {
                // On failure token keeps the pre-refresh value, so the debug log below then hashes
                // the old token.
                token = RestUtil.refreshToken(token);
                isSuccessed = true;
            } catch (Exception ex) {
                // No relogin is asked here, the caller decides about it
                ExceptionHandler.process(ex);
                isSuccessed = false;
            }
            // The refreshed token is stored under its type and the whole connection list is
            // persisted; a failed refresh changes nothing and only returns false.
            if (isSuccessed) {
                if (token.getLoginTokenType() == 1) {
                    currentConnection.setConnectionToken(token);
                } else if (token.getLoginTokenType() == 2) {
                    currentConnection.setQcsLLMGatewayToken(token);
                }
                saveConnection(currentConnection);
            } else {
                ExceptionHandler.log("Refresh token failed.");
            }
            if (CommonsPlugin.isDebugMode()) {
                if (token != null) {
                    LOGGER.info(String.format("Refreshed token and result is:%s , access token SHA256 is :%s and refresh token SHA256 is :%s .",
                            isSuccessed, DigestUtil.sha256Hex(token.getAccessToken().getBytes()), DigestUtil.sha256Hex(token.getRefreshToken().getBytes())));
                } else {
                    LOGGER.info(String.format("Refreshed token and result is:%s.", isSuccessed));
                }
            }
            return isSuccessed;
        }
    }

    @Override
    public boolean showReloginDialog() {
        // Callers on other threads queue here; syncExec runs the dialog on the UI thread and
        // blocks until it closes.
        synchronized (DIALOG_LOCK) {
            // A one-element array lets the anonymous Runnable hand its result back, since it
            // cannot assign a local variable.
            final boolean[] result = new boolean[1];
            Display.getDefault().syncExec(new Runnable() {

                @Override
                public void run() {
                    // If a dialog is already open, result stays false and this call reports no
                    // relogin.
                    if (!isReloginDialogRunning) {
                        isReloginDialogRunning = true;
                        LoginWithSSODialog loginDialog = new LoginWithSSODialog(Display.getDefault().getActiveShell());
                        // A return code of 0 is the dialog's OK code, so cancelling counts as
                        // failure.
                        result[0] = (loginDialog.open() == 0); // Only process for success
                        isReloginDialogRunning = false;
                    }
                }
            });
            if (result[0]) {
                try {
                    // Recorded before reload so isRelogined4CurrentTask sees the new relogin, and
                    // reload forces the next access to read the connection saved by the dialog.
                    lastReloginTimestamp = System.currentTimeMillis();
                    // Force the connection and its token to be loaded again.
                    reload();
                } catch (Exception e) {
                    ExceptionHandler.process(e);
                }
            }
            return result[0];
        }
    }

    /**
     * Replaces every stored entry matching the connection and appends it when none matches, then
     * writes the whole list back; it locks on this instance, not on a static lock.
     */
    private synchronized void saveConnection(ConnectionBean conn) throws Exception {
        ConnectionUserPerReader reader = ConnectionUserPerReader.getInstance();
        List<ConnectionBean> list = reader.readConnections();
        boolean foundCloudConnection = false;
        for (int i = 0; i < list.size(); i++) {
            if (isSameConnection(list.get(i), conn)) {
                list.set(i, conn);
                foundCloudConnection = true;
            }
        }
        if (!foundCloudConnection) {
            list.add(conn);
        }
        reader.saveConnections(list);
        LoginHelper.destroy();
    }

    /**
     * Name, user and url must be equal case-sensitively (two nulls count as equal) and both must
     * agree on cloud login; a null bean never matches.
     */
    private boolean isSameConnection(ConnectionBean conn1, ConnectionBean conn2) {
        if (conn1 == null || conn2 == null) {
            return false;
        } else {
            if (Strings.CS.equals(conn1.getName(), conn2.getName()) && Strings.CS.equals(conn1.getUser(), conn2.getUser())
                    && Strings.CS.equals(conn1.getUrl(), conn2.getUrl()) && conn1.isLoginViaCloud() == conn2.isLoginViaCloud()) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public ConnectionBean getConnectionBean() {
        // Make sure the current connection is loaded.
        if (!isLoaded) {
            try {
                loadCurrentConnection();
            } catch (Exception e) {
                ExceptionHandler.process(e);
            }
        }
        return connectionBean;
    }

    @Override
    public void reload() {
        isLoaded = false;
    }

    @Override
    public boolean isSignViaCloud() {
        if (!isLoaded) {
            try {
                loadCurrentConnection();
            } catch (Exception e) {
                ExceptionHandler.process(e);
            }
        }
        ConnectionBean currentConnection = connectionBean;
        if (currentConnection != null && currentConnection.isLoginViaCloud()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when there is no connection, or a cloud connection whose token is missing,
     * expired and not refreshable, or whose check threw; a non-cloud connection never needs the
     * page.
     */
    @Override
    public boolean isNeedShowSSOPage() {
        if (!isLoaded) {
            try {
                loadCurrentConnection();
            } catch (Exception e) {
                ExceptionHandler.process(e);
            }
        }
        ConnectionBean currentConnection = connectionBean;
        // The current connection is null, return true for login always.
        if (currentConnection == null) {
            return true;
        }
        if (currentConnection.isLoginViaCloud()) {
            boolean hasValidToken = false;
            try {
                hasValidToken = hasValidToken();
            } catch (Exception e) {
                ExceptionHandler.process(e);
            }
            if (!hasValidToken) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void signonCloud(LoginEventListener listener) throws Exception {
        SSOClientUtil.getInstance().signOnCloud(listener);
    }

    /**
     * A token close to expiry is refreshed, and a failed refresh opens the relogin dialog unless
     * one is already showing. The token is read from the bean captured at the start, so a
     * relogin's reload only takes effect on the next call.
     */
    @Override
    public TokenModel getLatestToken() throws Exception {
        if (!isLoaded) {
            loadCurrentConnection();
        }
        ConnectionBean currentConnection = connectionBean;
        if (currentConnection != null) {
            try {
                if (this.isNeedRefreshToken(currentConnection)) {
                    boolean isRefreshed = refreshToken(currentConnection.getConnectionToken());
                    if (CommonsPlugin.isDebugMode()) {
                        // Logged whether or not the refresh succeeded.
                        LOGGER.info("Refreshed token cause by token will be expired soon.");
                    }
                    if (!isRefreshed && !isReloginDialogRunning()) {
                        showReloginDialog();
                    }
                }
            } catch (Exception ex) {
                ExceptionHandler.process(ex);
            }
            return currentConnection.getConnectionToken();
        }
        return null;
    }

    /**
     * A connection without a token never triggers a refresh here.
     */
    private boolean isNeedRefreshToken(ConnectionBean connection) {
        TokenModel token = connection.getConnectionToken();
        if (token == null) {
            return false;
        }
        return token.isTokenWillExpireSoon();
    }

    @Override
    public boolean isReloginDialogRunning() {
        return isReloginDialogRunning;
    }

    /**
     * Reports, once per caller class, whether a relogin happened since that class last asked. E.g.
     * relogin at 500: class A gets true and records 500, asks again and gets false (500 is not
     * below 500); after a relogin at 900 it gets true again. Before any relogin it is always false
     * and nothing is recorded.
     */
    @Override
    public boolean isRelogined4CurrentTask(String clazz) {
        boolean isRelogined = false;
        if (lastReloginTimestamp != null) {
            Long lastRec = queryMap.get(clazz);
            if (lastRec == null || lastRec < lastReloginTimestamp) {
                isRelogined = true;
            }
            queryMap.put(clazz, lastReloginTimestamp);
        }
        return isRelogined;
    }

    /**
     * Posts the token as a form-encoded body to the data center's introspection URL and maps the
     * JSON response onto PAT; any failure is logged and rethrown.
     */
    @Override
    public PAT introspectPAT(String pat, String dataCenter) throws Exception {
        String requestUrl = RestUtil
                .createResourceUrl(new String[] { TMCRepositoryUtil.getTokenIntrospectURL(dataCenter) });
        Map<String, Object> requestHeader = new HashMap<>();
        requestHeader.put("content-type", "application/x-www-form-urlencoded");
        Map<String, Object> requestBodys = new HashMap<>();
        requestBodys.put("token", pat);
        if (RestLogUtil.isLogEnabled()) {
            LOGGER.info("introspectPAT");
        }
        try {
            ITalendRestResponse restResponse = RestUtil.requestByEncodeBody(requestUrl, requestHeader, requestBodys,
                    RestUtil.RequestType.POST);
            String response = RestUtil.getResponseText(restResponse);
            ObjectMapper om = new ObjectMapper();
            return om.readValue(response, PAT.class);
        } catch (Exception e) {
            ExceptionHandler.process(e);
            throw e;
        }
    }

    @Override
    public boolean validatePAT(String pat, String tmcUrl) throws Exception {
        // An empty token counts as valid, so the check is skipped when no PAT is set.
        if (StringUtils.isEmpty(pat)) {
            ExceptionHandler.log("pat is empty, skip validating pat");
            return true;
        }
        // Only reached with a non-empty PAT, so in practice this rejects an empty tmcUrl.
        if (StringUtils.isEmpty(pat) || StringUtils.isEmpty(tmcUrl)) {
            ExceptionHandler.log("pat or tmcUrl is empty, tmcUrl: " + tmcUrl);
            return false;
        }
        String dataCenter = TMCRepositoryUtil.getDataCenterFromTmcUrl(tmcUrl);
        PAT patObject = introspectPAT(pat, dataCenter);
        return validatePAT(patObject);
    }

    /**
     * A null PAT is treated as valid; an active PAT is valid only if created within the last 60
     * days, and an inactive one never is.
     */
    @Override
    public boolean validatePAT(PAT patObject) {
        if (patObject == null) {
            ExceptionHandler.log("patObject is null, can not validate");
            return true;
        }
        if (patObject.isActive()) {
            // 60 days in milliseconds: 60 × 24 × 60 × 60 × 1000 = 5,184,000,000.
            Instant allowed = Instant.now().minusMillis(60L * 24L * 60L * 60L * 1000L);
            if (patObject.getPat_created().toInstant().isBefore(allowed)) {
                ExceptionHandler.log("PAT was created more than 60 days");
                return false;
            }
            ExceptionHandler.logDebug("PAT is valid");
            return true;
        } else {
            ExceptionHandler.log("PAT is not active");
            return false;
        }
    }

    /**
     * Only sets the flag; nothing here ends a session, and isCloseSession reports it.
     */
    @Override
    public void closeSession() {
        this.closeSession = true;
    }

    @Override
    public boolean isCloseSession() {
        return this.closeSession;
    }

    /**
     * Needs a TIC client to look up the endpoints; the authorization endpoint from the cached map
     * starts the gateway sign-on, and any other client type only logs and returns.
     */
    @Override
    public void signOnQCSLLMGateway(String user, String password, LoginEventListener loginEventListener) throws Exception {
        // Get the authorization endpoint.
        IClient client = ClientFactory.getInstance().getClient();
        if (client instanceof ITicClient) {
            Map<String, String> endpoints = getQCSLLMGatewayEndpoints(user, password);
            String authorizationEndpoint = endpoints.get("authorization_endpoint");
            if (StringUtils.isEmpty(authorizationEndpoint)) {
                throw new Exception("Authorization endpoint is empty, can not sign on QCS gateway.");
            }
            SSOClientUtil.getInstance().signOnQCSGateway(authorizationEndpoint, loginEventListener);
        } else {
            // Should not occur
            ExceptionHandler.log("Rest client is not instance of ITicClient, can not sign on QCS gateway.");
        }
    }

    /**
     * Double-checked initialisation: the endpoints are fetched once with the first caller's
     * credentials and later user and password values are ignored. An empty result leaves the map
     * empty, so the next call fetches again. A non-TIC client throws.
     */
    @Override
    public Map<String, String> getQCSLLMGatewayEndpoints(String user, String password) throws Exception {
        IClient client = ClientFactory.getInstance().getClient();
        if (client instanceof ITicClient) {
            if (qcsEndpoints.isEmpty()) {
                synchronized (QCS_ENDPOINTS_LOCK) {
                    if (qcsEndpoints.isEmpty()) {
                        // Initial the QCS login endpoints
                        qcsEndpoints = ((ITicClient) client).getQCSAuthorizationEndpoint(user, password);
                    }
                }
            }
        } else {
            // Should not occur
            throw new Exception("Rest client is not instance of ITicClient, can not init QCS endpoints.");
        }
        return qcsEndpoints;
    }

}
