/*
 * Lists entity kinds, such as personnel, resources, locations and care positions, as plain string
 * constants rather than an enum, so a string field can hold them.
 */
package com.ixravio.careaware.dialer.model.contact;

/**
 * The EntityType class contains the entities we recognize
 */

public class EntityType {

    /**
     * Private, so the class is never instantiated.
     */
    private EntityType(){}

    public static final String PERSONNEL = "PERSONNEL";
    public static final String RESOURCE = "RESOURCE";
    public static final String LOCATION = "LOCATION";
    public static final String UNKNOWN = "UNKNOWN";
    public static final String CARE_POSITION_TEAM = "CARE_POSITION_TEAM";
    public static final String CARE_POSITION_TYPE = "CARE_POSITION_TYPE";
    public static final String CARE_POSITION_PROFILE = "CARE_POSITION_PROFILE";
    public static final String CUSTOM = "CUSTOM";
    public static final String HOSPITAL_SERVICE = "HOSPITAL_SERVICE";

}
