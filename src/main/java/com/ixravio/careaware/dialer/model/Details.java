/*
 * Bundles a connection URL, SIP domain, username and password as a value whose fields are all
 * final. It is created through the nested Builder and changed by copying into a fresh Builder.
 * Equality and hashing cover all four fields, while toString prints only the first three.
 */
package com.ixravio.careaware.dialer.model;

import java.util.Objects;

public class Details {

    private final String connectionUrl;
    private final String sipDomain;
    private final String username;
    private final String password;

    /**
     * Any field the builder never set stays null, and no field is checked or required here.
     */
    private Details(Builder build) {
        this.connectionUrl = build.connectionUrl;
        this.sipDomain = build.sipDomain;
        this.username = build.username;
        this.password = build.password;
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public String getSipDomain() {
        return sipDomain;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Builder copy() {
        return new Builder(this);
    }

    /**
     * The password is left out so that logging these details does not print it.
     */
    @Override
    public String toString() {
        return "Details [connectionUrl=" + connectionUrl + ", sipDomain=" + sipDomain
                + ", username=" + username + "]";
    }

    @Override
    public int hashCode() {
        // Includes the password, so two instances that print the same text through toString can
        // still have different hash codes and compare unequal.
        return Objects.hash(connectionUrl, sipDomain, username, password);
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj == this ) {
            return true;
        }

        if ( obj == null || getClass() != obj.getClass() ) {
            return false;
        }

        Details other = (Details)obj;
        // Through Objects.equals a null field matches only another null. A Details with a null
        // username therefore equals one that has the same other values and a null username, but
        // not one with an empty username.
        return Objects.equals(connectionUrl, other.connectionUrl) &&
               Objects.equals(sipDomain, other.sipDomain) &&
               Objects.equals(username, other.username) &&
               Objects.equals(password, other.password);
    }

    public static class Builder {

        private String connectionUrl;
        private String sipDomain;
        private String username;
        private String password;

        public Builder() {}

        /**
         * Duplicates every field of src, including the password, so copy().setPassword(p).build()
         * changes only the password.
         */
        public Builder(Details src) {
            setConnectionUrl(src.connectionUrl);
            setSipDomain(src.sipDomain);
            setUsername(src.username);
            setPassword(src.password);
        }

        public Builder setConnectionUrl(String connectionUrl) {
            this.connectionUrl = connectionUrl;
            return this;
        }

        public Builder setSipDomain(String sipDomain) {
            this.sipDomain = sipDomain;
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Details build() {
            return new Details(this);
        }
    }

}
