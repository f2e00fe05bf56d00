/*
 * Holds one owning entity's emergency contacts and returns them ordered by ascending sort index,
 * sorting the list in place on first read and reusing that order afterwards.
 */
package com.ixravio.careaware.dialer.model.contact;

import com.ixravio.careaware.dialer.utils.CLog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class holds the emergency contact information for the device
 */

public class EmergencyContactCollection {

    private static final String TAG = "EmergencyContactCollection";


    private String owningEntityName;

    private String owningEntityType;

    private boolean isSorted = false;

    // Sorted by sort index on first access
    private List<EmergencyContact> deviceEmergencyContacts;

    private EmergencyContactCollection() { }

    public String getOwningEntityName() {
        return owningEntityName;
    }

    public String getOwningEntityType() {
        return owningEntityType;
    }

    public List<EmergencyContact> getDeviceEmergencyContacts() {
        // A null list is returned as null without sorting, and the flag stays false.
        if (!isSorted && deviceEmergencyContacts != null) {
            CLog.d(TAG, "Sorting the emergency contact list");
            Collections.sort(deviceEmergencyContacts, new Comparator<EmergencyContact>() {
                @Override
                public int compare(EmergencyContact first, EmergencyContact second) {
                    // Contacts with indexes 2, 0, 1 come back as 0, 1, 2; equal indexes keep their
                    // prior order because Collections.sort is stable.
                    return Integer.compare(first.getSortIndex(), second.getSortIndex());
                }
            });
            isSorted = true;
        }
        return deviceEmergencyContacts;
    }
}
