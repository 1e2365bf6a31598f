// Stand-in for the sign-on library's introspected personal access token.
package org.talend.signon.util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PAT {

    private String login;
    private boolean active;
    private Date pat_created;

    public String getLogin() {
        return login;
    }

    public boolean isActive() {
        return active;
    }

    public Date getPat_created() {
        return pat_created;
    }
}
