package com.ixravio.careaware.dialer.utils;

import android.content.Intent;
import android.os.Bundle;

import com.google.common.base.MoreObjects;

/**
 * Utility class for Strings.
 *
 */

public final class StringUtils {
    private StringUtils() {}

    /**
     * Checks whether a {@link CharSequence} object is either <code>null</code> or empty.
     * 
     * @param str the {@link CharSequence} object to check
     * @return <code>true</code> if the string is either <code>null</code> or empty, otherwise <code>false</code>
     */
    public static boolean isEmpty(final CharSequence str) {
        // Only null and zero length count as empty; whitespace-only text is non-empty.
        return str == null || str.length() == 0;
    }
    
    /**
     * Convert an intent to string containing intent's action and extras.
     * 
     * @param intent the intent to convert
     * @return a string representation of the intent
     */
    public static String toString(final Intent intent) {
        // The intent must not be null.
        final Bundle extras = intent.getExtras();
        String extrasString = null;
        // An intent without extras is shown with extras=null.
        if (extras != null) {
            final MoreObjects.ToStringHelper extrasToStringHelper = MoreObjects.toStringHelper(extras);
            for (String key : extras.keySet()) {
                // Each extra is rendered through its own toString().
                extrasToStringHelper.add(key, extras.get(key));
            }
            extrasString = extrasToStringHelper.toString();
        }
        return MoreObjects.toStringHelper(intent)
                .add("action", intent.getAction())
                .add("extras", extrasString)
                .toString();
    }
}
