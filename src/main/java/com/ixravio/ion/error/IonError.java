package com.ixravio.ion.error;

import com.ixravio.ion.log.Logger;

/**
 * Enumeration of the different error types we can receive.  Known HTTP codes are defined and a
 * fallback error of SYSTEM_ERROR is returned for anything that isn't defined.
 */
public enum IonError {

    SYSTEM_ERROR(0),
    /**
     * Only these codes map to their own constant. Any other status resolves to SYSTEM_ERROR.
     */
    NO_CONNECTION(408);

    private int code;

    IonError(int code) {
        this.code = code;
    }

    private Integer getCode() {
        return code;
    }

    /**
     * Given a HTTP status code, turns that into an error enumeration.  Returns SYSTEM_ERROR if not found
     *
     * @param httpStatus the HTTP status code
     * @return the matching error, or SYSTEM_ERROR
     */
    public static IonError forHttpStatusCode(int httpStatus) {
        // Codes below 400 only warn and still resolve, e.g. 200 yields SYSTEM_ERROR.
        if (httpStatus < 400) {
            Logger.w("IonError", "non error http status passed in " + httpStatus);
        }

        for (IonError error : IonError.values()) {
            // The int is boxed before equals, so codes are compared by value.
            if (error.getCode().equals(httpStatus))
                return error;
        }

        return SYSTEM_ERROR;
    }

}
