// The example: plays the host IDE around CloudSignOnService against the stand-in sign-in server.
package standin;

import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.talend.core.model.general.ConnectionBean;
import org.talend.repository.model.IProxyRepositoryService;
import org.talend.repository.ui.login.LoginHelper;
import org.talend.repository.ui.login.connections.ConnectionUserPerReader;
import org.talend.signon.util.listener.LoginEventListener;
import org.talend.singlesignon.client.service.CloudSignOnService;

public class Host {

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        String user = "dev@example.com", consoleUrl = "https://tmc.us.cloud.example.com";
        new SignInServer(0, user);
        ConnectionBean connection = new ConnectionBean("cloud", user, consoleUrl, true);
        ConnectionUserPerReader.getInstance().saveConnections(List.of(connection));
        LoginHelper.getInstance().setCurrentSelectedConnBean(connection);
        CloudSignOnService service = new CloudSignOnService();
        System.out.println("needs the sign-on page: " + service.isNeedShowSSOPage());
        String[] result = new String[2];
        LoginEventListener listener = (code, verifier) -> {
            result[0] = code;
            result[1] = verifier;
        };
        service.signonCloud(listener);
        System.out.println("signed on, access token: " + service.getToken(result[0], result[1], null, 1).getAccessToken());
        ConnectionUserPerReader.getInstance().saveConnections(List.of(connection));
        IProxyRepositoryService.FACTORY.setFullLogonFinished(true);
        service.reload();
        System.out.println("has a valid token: " + service.hasValidToken() + ", refreshed: " + service.refreshToken(null));
        String token = service.getLatestToken().getAccessToken();
        System.out.println("latest access token: " + token + ", its user: " + service.getTokenUser(consoleUrl, token)
                + ", valid PAT: " + service.validatePAT(token, consoleUrl));
        System.out.println("QCS endpoints: " + service.getQCSLLMGatewayEndpoints(user, "secret"));
        service.signOnQCSLLMGateway(user, "secret", listener);
        System.out.println("QCS LLM gateway token: " + service.getToken(result[0], result[1], null, 2).getAccessToken());
        System.exit(0);
    }
}
