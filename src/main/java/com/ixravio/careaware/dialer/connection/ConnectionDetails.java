/*
 * Carries the login settings for one proxy server connection: credentials, connection URL, SIP
 * domain, contact and extension identifiers, display name, client identifier and two flags.
 * Instances come either from the nested Builder, whose constructor checks the required strings
 * before build() copies them into final fields, or from a Parcel, whose constructor reads back the
 * Bundle that writeToParcel wrote. The key constants tie those two paths together, so each key
 * written must be read under the same name. Equality covers every field, while toString leaves the
 * password out.
 */
package com.ixravio.careaware.dialer.connection;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixravio.careaware.dialer.utils.StringUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * The entirety of fields required to perform logins against the desired proxy server.
 * It should be constructed with a builder pattern.
 * This object is parcelable and immutable
 */
public final class ConnectionDetails implements Parcelable {

    /**
     * Bundle keys shared by writeToParcel and the Parcel constructor; renaming one on only one
     * side makes that field come back null or false after unparceling.
     */
    private static final String USERNAME = "USERNAME";
    private static final String PASSWORD = "PASSWORD";
    private static final String CONNECTION_URL = "CONNECTION_URL";
    private static final String SIP_DOMAIN = "SIP_DOMAIN";
    private static final String CONTACT_ID = "CONTACT_ID";
    private static final String EXTENSION = "EXTENSION";
    private static final String DISPLAY_NAME = "DISPLAY_NAME";
    private static final String CLIENT_IDENTIFIER = "CLIENT_IDENTIFIER";
    private static final String SHOULD_RECORD_CALLS = "SHOULD_RECORD_CALLS";
    private static final String DISABLE_WIFI_WAKELOCK = "DISABLE_WIFI_WAKELOCK";

    private final String username;
    private final String password;
    private final String connectionUrl;
    private final String contactID;
    private final String extension;
    private final String displayName;
    private final String clientIdentifier;
    private final String sipDomain;
    /**
     * Both flags stay false unless the Builder setters are called, and a Bundle missing their keys
     * also yields false.
     */
    private final boolean shouldRecordCalls;
    private final boolean disableWifiWakeLock;

    /**
     * Parcelable needs this: createFromParcel rebuilds an instance through the protected Parcel
     * constructor, and newArray allocates typed arrays.
     */
    public static final Creator<ConnectionDetails> CREATOR = new Creator<ConnectionDetails>() {
        @Override
        public ConnectionDetails createFromParcel(Parcel in) {
            return new ConnectionDetails(in);
        }

        @Override
        public ConnectionDetails[] newArray(int size) {
            return new ConnectionDetails[size];
        }
    };

    /**
     * Copies the builder's values once; every field is final and the builder's checks have already
     * run, so the instance cannot change after build().
     */
    private ConnectionDetails(Builder builder) {
        this.username = builder.username;
        this.password = builder.password;
        this.connectionUrl = builder.connectionUrl;
        this.sipDomain = builder.sipDomain;
        this.contactID = builder.contactID;
        this.extension = builder.extension;
        this.displayName = builder.displayName;
        this.clientIdentifier = builder.clientIdentifier;
        this.shouldRecordCalls = builder.shouldRecordCalls;
        this.disableWifiWakeLock = builder.disableWifiWakeLock;
    }

    /**
     * Reads the single Bundle written by writeToParcel; this path skips the Builder checks, so
     * fields hold whatever the Bundle carried.
     */
    protected ConnectionDetails(Parcel in) {
        Bundle bundle = in.readBundle(this.getClass().getClassLoader());

        username = bundle.getString(USERNAME);
        password = bundle.getString(PASSWORD);
        connectionUrl = bundle.getString(CONNECTION_URL);
        sipDomain = bundle.getString(SIP_DOMAIN);
        contactID = bundle.getString(CONTACT_ID);
        extension = bundle.getString(EXTENSION);
        displayName = bundle.getString(DISPLAY_NAME);
        clientIdentifier = bundle.getString(CLIENT_IDENTIFIER);
        shouldRecordCalls = bundle.getBoolean(SHOULD_RECORD_CALLS);
        disableWifiWakeLock = bundle.getBoolean(DISABLE_WIFI_WAKELOCK);
    }

    /**
     * Gets the credential username.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Gets the credential password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Gets the configured connection / proxy url.
     */
    public String getConnectionUrl() {
        return connectionUrl;
    }

    /**
     * The Builder stores sipDomain without any check, so this may return null.
     */
    public String getDeviceSipDomain() {
        return sipDomain;
    }

    public String getContactId() {
        return contactID;
    }

    /**
     * Gets the device extension number. For example, 3001.
     */
    public String getDeviceExtension() {
        return extension;
    }

    /**
     * Gets the device display name. Something user friendly. May be an empty string.
     */
    public String getDeviceDisplayName() {
        return displayName;
    }

    /**
     * Gets the client identifier of this device.
     */
    public String getClientIdentifier() {
        return clientIdentifier;
    }

    /**
     * Gets the current value of shouldRecordCalls. Default is false.
     * @return true if calls should be recorded, false otherwise
     */
    public boolean isShouldRecordCalls() {
        return shouldRecordCalls;
    }

    /**
     * Gets the current status of whether or not the WifiLock should be disabled.
     * @return true if the WiFi lock is disabled, false otherwise.
     */
    public boolean isWifiWakeLockDisabled() {
        return disableWifiWakeLock;
    }

    @Override
    public String toString() {
        // The password field is left out here, so logging an instance shows every field except it.
        return MoreObjects.toStringHelper(this)
                          .add("username", username)
                          .add("connectionUrl", connectionUrl)
                          .add("sipDomain", sipDomain)
                          .add("contactID", contactID)
                          .add("extension", extension)
                          .add("displayName", displayName)
                          .add("clientIdentifier", clientIdentifier)
                          .add("shouldRecordCalls", shouldRecordCalls)
                          .add("disableWifiWakeLock", disableWifiWakeLock)
                          .toString();
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof ConnectionDetails) {
            ConnectionDetails that = (ConnectionDetails) object;

            // Compares all ten fields with Objects.equals, which treats two nulls as equal; the
            // booleans are autoboxed for the call. Any argument that is not a ConnectionDetails,
            // including null, returns false.
            return Objects.equals(this.username, that.username)
                    && Objects.equals(this.password, that.password)
                    && Objects.equals(this.connectionUrl, that.connectionUrl)
                    && Objects.equals(this.sipDomain, that.sipDomain)
                    && Objects.equals(this.contactID, that.contactID)
                    && Objects.equals(this.extension, that.extension)
                    && Objects.equals(this.displayName, that.displayName)
                    && Objects.equals(this.clientIdentifier, that.clientIdentifier)
                    && Objects.equals(this.shouldRecordCalls, that.shouldRecordCalls)
                    && Objects.equals(this.disableWifiWakeLock, that.disableWifiWakeLock);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes nine fields and leaves out contactID; equal objects still get equal hashes, and
        // two instances that differ only in contactID share a hash but stay unequal.
        return Objects.hash(username, password, connectionUrl, sipDomain, extension, displayName, clientIdentifier, shouldRecordCalls, disableWifiWakeLock);
    }

    @Override
    public int describeContents() {
        // Zero because the Parcel holds only a Bundle of strings and booleans, with no file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Packs every field, password included, into one Bundle under the key constants, so the
        // reader looks values up by key rather than by position.
        Bundle bundle = new Bundle();
        bundle.putString(USERNAME, username);
        bundle.putString(PASSWORD, password);
        bundle.putString(CONNECTION_URL, connectionUrl);
        bundle.putString(SIP_DOMAIN, sipDomain);
        bundle.putString(CONTACT_ID, contactID);
        bundle.putString(EXTENSION, extension);
        bundle.putString(DISPLAY_NAME, displayName);
        bundle.putString(CLIENT_IDENTIFIER, clientIdentifier);
        bundle.putBoolean(SHOULD_RECORD_CALLS, shouldRecordCalls);
        bundle.putBoolean(DISABLE_WIFI_WAKELOCK, disableWifiWakeLock);

        dest.writeBundle(bundle);
    }

    /**
     * Builder for ConnectionDetails.
     */
    public static class Builder {
        private final String username;
        private final String password;
        private final String connectionUrl;
        private final String sipDomain;
        private final String contactID;
        private final String extension;
        private final String displayName;
        private final String clientIdentifier;
        /**
         * Not final: both start false and can be changed by the chained setters any number of
         * times before build().
         */
        private boolean shouldRecordCalls;
        private boolean disableWifiWakeLock;

        /**
         * Fails fast: username, connectionUrl, contactID and extension must not be empty per
         * StringUtils.isEmpty, or an IllegalArgumentException is thrown. Password, displayName and
         * clientIdentifier must be non-null, or a NullPointerException is thrown. sipDomain gets
         * no check. For example, an empty displayName passes, but an empty extension does not.
         */
        public Builder(final String username, final String password, final String connectionUrl, final String sipDomain, final String contactID, final String extension, final String displayName, final String clientIdentifier) {
            Preconditions.checkArgument(!StringUtils.isEmpty(username));
            Preconditions.checkNotNull(password);
            Preconditions.checkArgument(!StringUtils.isEmpty(connectionUrl));
            Preconditions.checkArgument(!StringUtils.isEmpty(contactID));
            Preconditions.checkArgument(!StringUtils.isEmpty(extension));
            Preconditions.checkNotNull(displayName);
            Preconditions.checkNotNull(clientIdentifier);

            this.username = username;
            this.password = password;
            this.connectionUrl = connectionUrl;
            this.sipDomain = sipDomain;
            this.contactID = contactID;
            this.extension = extension;
            this.displayName = displayName;
            this.clientIdentifier = clientIdentifier;
        }

        /**
         * Returns this so calls chain, as in new Builder(...).setShouldRecordCalls(true).build().
         */
        public Builder setShouldRecordCalls(boolean shouldRecordCalls) {
            this.shouldRecordCalls = shouldRecordCalls;

            return this;
        }

        public Builder setDisableWifiWakeLock(final boolean disableWifiWakeLock) {
            this.disableWifiWakeLock = disableWifiWakeLock;

            return this;
        }

        /**
         * Each call makes a new instance from the builder's current values, so one builder can
         * produce several objects.
         */
        public ConnectionDetails build() {
            return new ConnectionDetails(this);
        }

    }

}
