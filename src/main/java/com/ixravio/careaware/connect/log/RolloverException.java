package com.ixravio.careaware.connect.log;

/**
 * Thrown when a {@link RollingPolicy} cannot roll over to a new log file.
 */
public class RolloverException extends Exception {

    public RolloverException(String message, Throwable cause) {
        super(message, cause);
    }
}
