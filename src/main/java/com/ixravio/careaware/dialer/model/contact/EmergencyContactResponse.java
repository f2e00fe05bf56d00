package com.ixravio.careaware.dialer.model.contact;

/**
 * This class holds the emergency contact as a collection.
 */

public class EmergencyContactResponse {

     private EmergencyContactCollection deviceEmergencyContactList;

    /**
     * Filled only through reflection. The getter can return null.
     */
    private EmergencyContactResponse() { }

    public EmergencyContactCollection getDeviceEmergencyContactList() {
        return deviceEmergencyContactList;
    }
}
