package com.ixravio.careaware.dialer.utils;

import android.telephony.PhoneNumberUtils;

import com.ixravio.careaware.dialer.model.SipAddress;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for dialpad numbers and SIP address strings. A "," pause separates the base number from
 * the extension keys dialed after it.
 */
public final class KeypadUtils {
    private static final String PAUSE_CHARACTER = ",";
    //Regex pattern that pulls the number of out a SipAddress
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^.*?:?([\\d*+,;#]+)(@.*)?$");
    private static final String TAG = KeypadUtils.class.getSimpleName();

    private KeypadUtils() {
        /**
         * Utility class should not be instantiated
         */
    }

    /**
     * Formats this phone number according to the format specified for the country.
     *
     * @param phoneNumber The phone number to be formatted
     * @return The phone number formatted
     * <p>
     * Usage: this method assumes only digits are being input from the dialpad; therefore, this formatting should be
     * used on the blind transfer phone number, the number being dialed on the dialpad, and any editable or
     * read-only digit entry fields that could be displayed on the dialpad and may contain only a full phone number.
     */
    public static ListenableFuture<String> formatPhoneNumber(final String phoneNumber) {
        SettableFuture<String> formattedNumberFuture = SettableFuture.create();
        // A new single-thread executor is made per call. The task shuts it down after setting the
        // result.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.submit(() -> {
            CLog.v(TAG, "Formatting number: " + phoneNumber);

            String toBeFormatted = KeypadUtils.extractNumberFromSipAddress(phoneNumber);

            // The country comes from the default locale at the moment the task runs, not when the
            // method was called.
            String countryCode = Locale.getDefault().getCountry();
            ConnectAsYouTypeFormatter formatter = new ConnectAsYouTypeFormatter(countryCode);

            String formattedNumber = "";
            // Only the value returned for the last character is kept. Empty input leaves "".
            for (char c : toBeFormatted.toCharArray()) {
                formattedNumber = formatter.inputDigit(c);
            }

            CLog.v(TAG, "formatted number: " + formattedNumber);
            formattedNumberFuture.set(formattedNumber);

            executor.shutdown();
        });

        return formattedNumberFuture;
    }

    /**
     * Converts alpha keys to digits.
     *
     * @param phoneNumber The phone number to be formatted
     * @return The phone number without any formatting
     * <p>
     * Usage: this method is meant to be the opposite of formatPhoneNumber(String). It should be used on the same fields,
     * but in the opposite order, to strip away the format before trying to use the phone number to make a call.
     */
    public static String unformatPhoneNumber(final String phoneNumber) {
        // Letters become digits before separators are stripped. For example, "(555) ABC-1234"
        // becomes "5552221234".
        return PhoneNumberUtils.stripSeparators(PhoneNumberUtils.convertKeypadLettersToDigits(phoneNumber));
    }

    /**
     * Finds the phone number component of a SIP address
     *
     * @param sipAddress the SIP address to extract the phone number from
     * @return The phone number piece of the sip address
     */
    public static String extractNumberFromSipAddress(String sipAddress) {
        String rawNumber;
        Matcher matcher = NUMBER_PATTERN.matcher(sipAddress);
        // When there is no match, the input is returned unchanged. For example, "user@host" has no
        // digits and comes back as is.
        if (matcher.matches()) {
            rawNumber = matcher.group(1);
        } else {
            rawNumber = null;
        }
        if (rawNumber != null) {
            sipAddress = rawNumber;
        }
        return sipAddress;
    }

    /**
     * Extracts the domain of the number from the sip address
     *
     * @param sipAddress the SIP address to extract the domain from
     * @return the part after the '@', or an empty string if there is none
     */
    public static String extractDomainFromNumber(String sipAddress) {
        // Only the text between the first and second "@" is returned. "a@b@c" gives "b", and "a@"
        // gives "" because split drops trailing empty strings.
        String[] phoneNumberComponents = sipAddress.split("@");
        return phoneNumberComponents.length > 1 ? phoneNumberComponents[1] : "";
    }

    /**
     * Returns the full SIP address of with an extensions removed
     *
     * @param sipAddress the sip address to remove the extension keys from
     * @return the SIP address without the extension keys
     */
    public static String getBaseSipAddress(String sipAddress) {
        // The number before the first pause is kept and the original domain is reattached.
        String[] phoneNumberComponents = extractNumberFromSipAddress(sipAddress).split(PAUSE_CHARACTER);

        return new SipAddress(phoneNumberComponents[0], extractDomainFromNumber(sipAddress)).getSipAddress();
    }

    /**
     * Pulls out the left-most digits of the number before a pause character
     *
     * @param number the number to take the base part from
     * @return the part of the number before the first pause character
     */
    public static String getBaseNumber(String number) {
        // For example, "5551234,,12" gives "5551234". Input with no pause is returned whole.
        return number.split(PAUSE_CHARACTER)[0];
    }


    /**
     * Get the list of extension keys appended to the right of the given phone number
     *
     * @param sipAddress the SIP address to read the extension keys from
     * @return the extension keys, or an empty list if there are none
     */
    public static List<String> getExtensionKeys(String sipAddress) {
        String rawNumber = extractNumberFromSipAddress(sipAddress);

        // Splitting on the pause character will produce the keys as the second part in the zero-indexed array
        if (rawNumber.contains(PAUSE_CHARACTER)) {
            int pauseIndex = rawNumber.indexOf(PAUSE_CHARACTER);

            // Consecutive pauses leave empty keys in between, for example "100,,5,6" gives ["",
            // "5", "6"]. The list is fixed size and cannot be added to.
            return Arrays.asList(rawNumber.substring(pauseIndex + 1).split(PAUSE_CHARACTER));
        }

        return Collections.emptyList();
    }
}
