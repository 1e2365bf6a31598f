// Stand-in for the host IDE's stored connections: a JSON file whose path the system property connections.file sets.
package org.talend.repository.ui.login.connections;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.talend.core.model.general.ConnectionBean;

public class ConnectionUserPerReader {

    private static final ConnectionUserPerReader INSTANCE = new ConnectionUserPerReader();

    private final ObjectMapper mapper = new ObjectMapper();

    public static ConnectionUserPerReader getInstance() {
        return INSTANCE;
    }

    private File file() {
        return new File(System.getProperty("connections.file", "target/connections.json"));
    }

    public synchronized List<ConnectionBean> readConnections() throws IOException {
        return file().exists() ? mapper.readValue(file(), new TypeReference<ArrayList<ConnectionBean>>() {}) : new ArrayList<>();
    }

    public synchronized void saveConnections(List<ConnectionBean> connections) throws IOException {
        mapper.writeValue(file(), connections);
    }
}
