// Stand-in for the host IDE's login helper: the selected connection, selected again by name after destroy().
package org.talend.repository.ui.login;

import java.io.IOException;

import org.talend.core.model.general.ConnectionBean;
import org.talend.repository.ui.login.connections.ConnectionUserPerReader;

public class LoginHelper {

    private static LoginHelper instance;
    private static String selectedName;
    private ConnectionBean selected;

    public static synchronized LoginHelper getInstance() throws IOException {
        if (instance == null) {
            instance = new LoginHelper();
            for (ConnectionBean bean : ConnectionUserPerReader.getInstance().readConnections()) {
                if (bean.getName().equals(selectedName)) {
                    instance.selected = bean;
                }
            }
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public ConnectionBean getCurrentSelectedConnBean() {
        return selected;
    }

    public void setCurrentSelectedConnBean(ConnectionBean bean) {
        selected = bean;
        selectedName = bean == null ? null : bean.getName();
    }
}
