// Stand-in for the sign-on library's console URL helper; the sign-in base URL is the system property signon.url.
package org.talend.signon.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TMCRepositoryUtil {

    private static final Pattern TMC_URL = Pattern.compile("https?://tmc\\.([\\w-]+)\\.cloud\\.[^/]+(/.*)?");

    public static String getSignOnUrl() {
        return System.getProperty("signon.url");
    }

    public static String getDataCenterFromTmcUrl(String url) {
        Matcher matcher = TMC_URL.matcher(url);
        return matcher.matches() ? matcher.group(1) : null;
    }

    public static String getTokenIntrospectURL(String dataCenter) {
        return getSignOnUrl() + "/introspect/" + dataCenter;
    }
}
