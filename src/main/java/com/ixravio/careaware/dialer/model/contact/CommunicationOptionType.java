/*
 * Holds string constants naming the kinds of communication option a contact can carry; callers
 * only read these static fields.
 */
package com.ixravio.careaware.dialer.model.contact;

/**
 * The CommunicationOptionType class contains the analog and digital voice lines types we recognize.
 */
public class CommunicationOptionType {

    /**
     * Private and empty, so no instance of this holder can be created outside the class.
     */
    private CommunicationOptionType(){}

    public static final String CCMPID = "CCMPID";
    public static final String DESK = "DESK";
    public static final String EXTENSION = "EXTENSION";
    public static final String HOME = "HOME";
    public static final String JABBERID = "JABBERID";
    public static final String MOBILE = "MOBILE";
    public static final String OFFICE = "OFFICE";
    public static final String OTHER = "OTHER";
    public static final String PAGER = "PAGER";
    public static final String PERSONAL = "PERSONAL";
    public static final String ROOM = "ROOM";
    public static final String UNKNOWN = "UNKNOWN";
}
