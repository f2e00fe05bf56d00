package com.ixravio.careaware.dialer.model.contact;

import com.ixravio.careaware.dialer.utils.StringUtils;

/**
 * This class holds the emergency contact of device
 */

public class EmergencyContact {

    // This could be a Personnel (person), or one of our Digital Analog lines with resources, such
    // as nurse stations.
    private String associatedEntityName;

    // This maps to EntityType values, kept as a string
    private String associatedEntityType;
    // The index which indicates the sort order of this contact
    private int sortIndex;
    // The included communication option may be null
    private CommunicationOption associatedDeviceCommunicationOption;

    /**
     * Instances are filled only through reflection, since the constructor is private and there are
     * no setters.
     */
    private EmergencyContact() { }

    /**
     * Never hands back a value that StringUtils.isEmpty flags; such a name comes back as "", so
     * callers can show it without checking.
     */
    public String getAssociatedEntityName() {
        return StringUtils.isEmpty(associatedEntityName) ? "" : associatedEntityName;
    }

    public String getAssociatedEntityType() {
        return associatedEntityType;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    /**
     * May be null, so check it before reading a value or type.
     */
    public CommunicationOption getCommunicationOption() {
        return associatedDeviceCommunicationOption;
    }
}
