/*
 * Holds an issuer string together with one Details value. Instances are built only through the
 * nested Builder, and a changed version is made by copying into a new Builder. Equality and
 * hashing cover both fields.
 */
package com.ixravio.careaware.dialer.model;

import java.util.Objects;

public class ConnectionInfo {

    private final String issuer;
    private final Details details;

    private ConnectionInfo(Builder build) {
        this.issuer = build.issuer;
        this.details = build.details;
    }

    public String getIssuer() {
        return issuer;
    }

    public Details getDetails() {
        return details;
    }

    /**
     * Returns a Builder filled with this object's issuer and the same Details reference. Changing
     * that builder and calling build yields a new instance and leaves this one as it was.
     */
    public Builder copy() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        return "ConnectionInfo [issuer=" + issuer + ", details=" + details + "]";
    }

    @Override
    public int hashCode() {
        return Objects.hash(issuer, details);
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj == this ) {
            return true;
        }

        if ( obj == null || getClass() != obj.getClass() ) {
            return false;
        }

        ConnectionInfo other = (ConnectionInfo)obj;
        return Objects.equals(issuer, other.issuer) && Objects.equals(details, other.details);
    }

    public static class Builder {

        private String issuer;
        private Details details;

        public Builder() {}

        /**
         * Copies the fields straight from src, so a null src throws NullPointerException on the
         * first field access.
         */
        public Builder(ConnectionInfo src) {
            setIssuer(src.issuer);
            setDetails(src.details);
        }

        public Builder setIssuer(String issuer) {
            this.issuer = issuer;
            return this;
        }

        public Builder setDetails(Details details) {
            this.details = details;
            return this;
        }

        public ConnectionInfo build() {
            return new ConnectionInfo(this);
        }
    }
}
