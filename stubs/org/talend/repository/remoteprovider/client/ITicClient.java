// Stand-in for the host IDE's TIC client: asks the cloud for the QCS LLM gateway's endpoints.
package org.talend.repository.remoteprovider.client;

import java.util.Map;

public interface ITicClient extends IClient {

    Map<String, String> getQCSAuthorizationEndpoint(String user, String password) throws Exception;
}
