// Stand-in for the companion app's SSO library SSOAuth (the library cannot be had): the signed-in user.
package com.ixravio.careaware.sso.common;

/** The user signed in on the companion app. */
public class SSOAuth {

    private final String contactId;
    private final String userName;
    private final String millenniumUsername;
    private final String tenantId;
    private final String appVersion;

    public SSOAuth(String contactId, String userName, String millenniumUsername, String tenantId, String appVersion) {
        this.contactId = contactId;
        this.userName = userName;
        this.millenniumUsername = millenniumUsername;
        this.tenantId = tenantId;
        this.appVersion = appVersion;
    }

    /** @return the contact id of the signed-in personnel */
    public String getContactId() {
        return contactId;
    }

    /** @return the display name of the signed-in user */
    public String getUserName() {
        return userName;
    }

    /** @return the user name the user authenticated with */
    public String getMillenniumUsername() {
        return millenniumUsername;
    }

    public String getTenantId() {
        return tenantId;
    }

    /** @return the version of the companion app that announced the user */
    public String getAppVersion() {
        return appVersion;
    }

    @Override
    public String toString() {
        return "SSOAuth [contactId=" + contactId + ", userName=" + userName + ", millenniumUsername="
                + millenniumUsername + ", tenantId=" + tenantId + ", appVersion=" + appVersion + "]";
    }
}
