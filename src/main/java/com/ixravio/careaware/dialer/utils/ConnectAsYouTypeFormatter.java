package com.ixravio.careaware.dialer.utils;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Formats a phone number as its digits are typed, by the rules of one region, with
 * libphonenumber's {@link AsYouTypeFormatter}.
 */
public class ConnectAsYouTypeFormatter {

    private final AsYouTypeFormatter formatter;

    /**
     * @param regionCode the two-letter region of the number, e.g. "US"; an unknown region leaves
     *                   the number unformatted
     */
    public ConnectAsYouTypeFormatter(String regionCode) {
        formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(regionCode);
    }

    /**
     * Adds the next character of the number.
     *
     * @param nextChar the character typed
     * @return the number typed so far, formatted
     */
    public String inputDigit(char nextChar) {
        return formatter.inputDigit(nextChar);
    }
}
