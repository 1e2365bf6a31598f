// Stand-in for the host IDE's client factory: its client asks the sign-in server's QCS endpoints over HTTP.
package org.talend.repository.remoteprovider.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Objects;

import org.talend.repository.remoteprovider.rest.RestUtil;
import org.talend.signon.util.TMCRepositoryUtil;

public class ClientFactory {

    private static final ClientFactory INSTANCE = new ClientFactory();

    public static ClientFactory getInstance() {
        return INSTANCE;
    }

    public IClient getClient() {
        return (ITicClient) (user, password) -> new ObjectMapper().readValue(RestUtil.post(TMCRepositoryUtil.getSignOnUrl() + "/qcs/endpoints",
                Map.of("user", user, "password", Objects.toString(password, ""))), new TypeReference<Map<String, String>>() {});
    }
}
