/*
 * Describes a server entry by name, contact id, extension, owning entity name, a Configuration and
 * a list of ConnectionInfo entries, assembled through the nested Builder. The builder copies
 * incoming connection collections, so later changes to the caller's collection do not reach it.
 * The constructor copies again, so a built instance does not share the builder's list. An empty
 * list is stored as null, and the getter turns null back into an empty unmodifiable list, so
 * readers of the list never get null.
 */
package com.ixravio.careaware.dialer.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ServerConnectionInfo {

    private final String name;
    private final String contactId;
    private final String extension;
    private final String owningEntityName;
    private final Configuration configuration;
    private final List<ConnectionInfo> connectionInfo;

    private ServerConnectionInfo(Builder build) {
        this.name = build.name;
        this.contactId = build.contactId;
        this.extension = build.extension;
        this.owningEntityName = build.owningEntityName;
        this.configuration = build.configuration;
        // An empty builder list is stored as null, so a server built with an empty list and one
        // built with no list compare equal and have the same hash code.
        this.connectionInfo = build.connectionInfo == null || build.connectionInfo.isEmpty() ? null : new ArrayList<>(build.connectionInfo);
    }

    public String getName() {
        return name;
    }

    public String getContactId() {
        return contactId;
    }

    public String getExtension() {
        return extension;
    }

    public String getOwningEntityName() {
        return owningEntityName;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Wraps the internal list in a read-only view rather than copying it, so callers get
     * UnsupportedOperationException on add or remove.
     */
    public List<ConnectionInfo> getConnectionInfoList() {
        return connectionInfo == null || connectionInfo.isEmpty() ?
                Collections.emptyList() : Collections.unmodifiableList(connectionInfo);
    }

    public Builder copy() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        return "ServerConnectionInfo [name=" + name + ", contactId=" + contactId
                + ", extension=" + extension + ", owningEntityName=" + owningEntityName
                + ", configuration=" + configuration + ", connectionInfo=" + connectionInfo + "]";
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, contactId, extension, owningEntityName, configuration, connectionInfo);
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj == this ) {
            return true;
        }

        if ( obj == null || getClass() != obj.getClass() ) {
            return false;
        }

        ServerConnectionInfo other = (ServerConnectionInfo)obj;
        return Objects.equals(name, other.name) && Objects.equals(contactId, other.contactId) &&
               Objects.equals(extension, other.extension) && Objects.equals(owningEntityName, other.owningEntityName) &&
               Objects.equals(configuration, other.configuration) && Objects.equals(connectionInfo, other.connectionInfo);
    }

    public static class Builder {

        private String name;
        private String contactId;
        private String extension;
        private String owningEntityName;
        private Configuration configuration;
        private List<ConnectionInfo> connectionInfo;

        public Builder() {}

        public Builder(ServerConnectionInfo src) {
            setName(src.name);
            setContactId(src.contactId);
            setExtension(src.extension);
            setOwningEntityName(src.owningEntityName);
            setConfiguration(src.configuration);
            // Resolves to the Collection overload, since a List argument does not fit the varargs
            // one. A null list therefore stays null, and a non-null one is copied.
            setConnectionInfo(src.connectionInfo);
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setContactId(String contactId) {
            this.contactId = contactId;
            return this;
        }

        public Builder setExtension(String extension) {
            this.extension = extension;
            return this;
        }

        public Builder setOwningEntityName(String owningEntityName) {
            this.owningEntityName = owningEntityName;
            return this;
        }

        public Builder setConfiguration(Configuration configuration) {
            this.configuration = configuration;
            return this;
        }

        /**
         * Replaces any list set or added before. Arrays.asList gives a fixed-size view, which the
         * Collection overload copies into a growable ArrayList so that later adds can extend it.
         */
        public Builder setConnectionInfo(ConnectionInfo... connectionInfo) {
            return setConnectionInfo(Arrays.asList(connectionInfo));
        }

        public Builder setConnectionInfo(Collection<ConnectionInfo> connectionInfo) {
            this.connectionInfo = connectionInfo == null ? null : new ArrayList<>(connectionInfo);
            return this;
        }

        /**
         * Wraps the array in a new ArrayList, which is then either copied again or appended,
         * depending on whether a list already exists.
         */
        public Builder addConnectionInfo(ConnectionInfo... connectionInfoToAdd) {
            return addConnectionInfo(new ArrayList<>(Arrays.asList(connectionInfoToAdd)));
        }

        /**
         * With no list yet, this starts one from connectionInfoToAdd, and null stays null.
         * Otherwise it appends in order and keeps duplicates: a list [a] after add(b, a) becomes
         * [a, b, a].
         */
        public Builder addConnectionInfo(Collection<ConnectionInfo> connectionInfoToAdd) {
            if ( connectionInfo == null ) {
                return setConnectionInfo(connectionInfoToAdd);
            }

            if ( connectionInfoToAdd != null ) {
                connectionInfo.addAll(connectionInfoToAdd);
            }
            return this;
        }

        public ServerConnectionInfo build() {
            return new ServerConnectionInfo(this);
        }
    }
}
