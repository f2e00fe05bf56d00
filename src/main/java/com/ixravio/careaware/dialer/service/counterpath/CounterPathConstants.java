/*
 * Holds the fixed integer codes used by the CounterPath dialer service: event-type values,
 * app-level error codes grouped in the 2000 and 2100 ranges, and two SIP rejection codes.
 */
package com.ixravio.careaware.dialer.service.counterpath;

public final class CounterPathConstants {

    /**
     * Private so the class is never instantiated and only serves its static constants.
     */
    private CounterPathConstants() {
        // no instantiation
    }

    public static final int CALL_ADORNMENT = 107;
    public static final int CALL_STATUS_CHANGE = 106;
    public static final int CONNECTED_BLUETOOTH_DEVICE = 108;
    public static final int CONNECTION_STATUS = 1;
    public static final int CONNECTION_ERROR = 2;
    public static final int GENERIC_ERROR_CODE = 2100;
    public static final int CONNECTION_ERROR_CODE = 2102;
    public static final int AUTHENTICATION_ERROR_CODE = 2103;
    public static final int GENERIC_LOGIN_ERROR_CODE = 2000;
    public static final int LICENSE_KEY_FAILURE_CODE = 2105;
    public static final int LOGIN_TIME_OUT_ERROR_CODE = 2106;
    /**
     * Unlike the other values, 486 and 603 are standard SIP response status codes, not app-defined
     * numbers.
     */
    public static final int SIP_AUTO_REJECT_CODE = 486;
    public static final int SIP_MANUAL_REJECT_CODE = 603;
    public static final int INCOMING_CALL = 101;
    public static final int ENDED_CALL = 103;


}
