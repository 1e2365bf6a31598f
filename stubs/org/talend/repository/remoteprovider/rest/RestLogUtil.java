// Stand-in for the host IDE's REST log switch: the system property rest.log.
package org.talend.repository.remoteprovider.rest;

public class RestLogUtil {

    public static boolean isLogEnabled() {
        return Boolean.getBoolean("rest.log");
    }
}
