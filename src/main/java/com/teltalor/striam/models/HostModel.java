/*
 * Serializable holder for the three endpoint URLs of one host. UpdateAccountDlg reads it from
 * preferences and appends path segments straight onto account_url without a separator, so
 * account_url must already end where a segment can follow.
 */
package com.teltalor.striam.models;

import java.io.Serializable;

public class HostModel implements Serializable {
    String login_url;
    String version_url;
    String account_url;

    public HostModel(String login_url,String version_url,String account_url) {
        this.login_url = login_url;
        this.version_url = version_url;
        this.account_url = account_url;
    }

    public String getLogin_url() {
        return login_url;
    }

    public void setLogin_url(String login_url) {
        this.login_url = login_url;
    }

    public String getVersion_url() {
        return version_url;
    }

    public void setVersion_url(String version_url) {
        this.version_url = version_url;
    }

    public String getAccount_url() {
        return account_url;
    }

    public void setAccount_url(String account_url) {
        this.account_url = account_url;
    }
}
