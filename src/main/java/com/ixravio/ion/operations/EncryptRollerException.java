package com.ixravio.ion.operations;

/**
 * Thrown by {@link EncryptFileRoller} when it cannot write its encrypted files.
 */
public class EncryptRollerException extends Exception {

    public EncryptRollerException(String message) {
        super(message);
    }

    public EncryptRollerException(String message, Throwable cause) {
        super(message, cause);
    }
}
