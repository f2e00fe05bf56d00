package com.ixravio.ion.util;

/**
 * Thrown by {@link Encryption} when data cannot be encrypted or decrypted.
 */
public class EncryptionException extends Exception {

    public EncryptionException(Throwable cause) {
        super(cause);
    }
}
