/*
 * Identifies the logged-in user by user name and extension. Both are required non-empty, and a
 * null or empty value throws IllegalArgumentException. Instances are immutable values: equality,
 * hashing and the string form all use exactly these two fields.
 */
package com.ixravio.careaware.dialer.model;

import com.ixravio.careaware.dialer.utils.StringUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Object representing a connect user: the user name and extension
 * of the logged in user.
 *
 */
public class ConnectUser {

    private final String userName;
    private final String extension;

    public ConnectUser(String userName, String extension) {
        // The empty-string checks run before any field is set, so a rejected user is never partly
        // built.
        Preconditions.checkArgument(!StringUtils.isEmpty(userName), "User name for the logged in user cannot be null or empty");
        Preconditions.checkArgument(!StringUtils.isEmpty(extension), "extension for the logged in user cannot be null");
        this.userName = userName;
        this.extension = extension;

    }

    public String getUserName() {
        return this.userName;
    }

    public String getExtension() {
        return this.extension;
    }


    /**
     * Two users are equal only when both the name and the extension match; a user with the same
     * name but a different extension is a different user.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof ConnectUser) {
            ConnectUser user = (ConnectUser) object;
            return Objects.equal(this.userName, user.userName)
                && Objects.equal(this.extension, user.extension);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal users hash alike.
        return Objects.hashCode(userName, extension);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("userName", this.userName)
                .add("extension", this.extension)
                .toString();
    }
}
