// Stand-in for the host IDE's commons plug-in: debug mode is the system property debug.mode.
package org.talend.commons;

public class CommonsPlugin {

    public static boolean isDebugMode() {
        return Boolean.getBoolean("debug.mode");
    }
}
