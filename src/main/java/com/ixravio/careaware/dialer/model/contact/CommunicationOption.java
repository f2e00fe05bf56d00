package com.ixravio.careaware.dialer.model.contact;

/**
 * This class holds the communication options, including type of communication and its value.
 */

public class CommunicationOption {

    // The possible values are number/digits, email, URL, usernames, IDs, etc.  The value may change based on the
    // "type" of communication
    private String value;
    // The known types can be found in the CommunicationOptionType class; the field is not restricted to them
    private String type;

    // The SIP domain, if any
    private String sipDomain;
    // Name of the data server this option belongs to
    private String dataServerName;

    /**
     * No setters and a private constructor, so other classes cannot build or change an instance
     * directly; fields are filled only through reflection.
     */
    private CommunicationOption() {
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public String getSipDomain() {
        return sipDomain;
    }

    public String getDataServerName() {
        return dataServerName;
    }

}
