package com.ixravio.ion.util;

import com.ixravio.ion.log.Logger;
import com.google.common.base.Charsets;

import javax.crypto.SecretKey;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

/**
 * Provides document-level encryption of data natively on Android.
 */
public class Encryption {

    private static final String TAG = Encryption.class.getSimpleName();

    /**
     * Number of iterations for encryption
     */
    private static final int ITERATIONS = 1000;

    /**
     * Both keys stay null with the password-only constructor. encrypt and decrypt check
     * encryptionKey to choose between key mode and password mode.
     */
    private SecretKey encryptionKey;
    private SecretKey hmacKey;
    private final char[] password;

    /**
     * Construct an encryptor with only a password. AES keys will be generated on the fly at
     * encryption time and included with the encrypted data.
     *
     * @param password
     *          the password used for encryption
     */
    public Encryption(char[] password) throws EncryptionException {
        this.password = password;
    }

    /**
     * Construct an encryptor with salt bytes and a password. AES keys will be derived
     * once at construction. The keys will be reused for all encryption and decryption.
     *
     * @param encryptionSalt
     *          the salt used to derive the encryption key
     * @param hmacSalt
     *          the salt used to derive the hmac key
     * @param password
     *          the password used to derive the encryption key
     */
    public Encryption(byte[] encryptionSalt, byte[] hmacSalt, char[] password) throws EncryptionException {
        this.password = password;
        try {
            // Keys are derived once here with 1000 iterations, so later calls skip per-message key
            // derivation.
            JNCryptor cryptor = new AES256JNCryptor(ITERATIONS);
            encryptionKey = cryptor.keyForPassword(password, encryptionSalt);
            hmacKey = cryptor.keyForPassword(password, hmacSalt);
        } catch (CryptorException e) {
            // CryptorException is wrapped so callers handle only one exception type.
            throw new EncryptionException(e);
        }
    }

    /**
     * Decrypts previously encrypted data.
     *
     * @param data
     *          the encrypted data to be decrypted
     */
    public byte[] decrypt(byte[] data) throws EncryptionException {
        Logger.d(TAG, "decrypting data");
        try {
            // Data should be decrypted in the same mode it was encrypted with. Per the constructor
            // docs, password mode stores its generated key material with the data, and key mode
            // does not.
            if (encryptionKey != null) {
                return new AES256JNCryptor(ITERATIONS).decryptData(data, encryptionKey, hmacKey);
            } else {
                return new AES256JNCryptor(ITERATIONS).decryptData(data, password);
            }
        } catch (CryptorException e) {
            throw new EncryptionException(e);
        }
    }

    /**
     * Encrypts the string using AES encryption and the provided password and returns an encrypted byte array.
     *
     * @param text the string that should be encrypted
     */
    public byte[] encrypt(String text) throws EncryptionException {
        // Strings are encoded as UTF-8, so the decrypted bytes must be decoded as UTF-8.
        return encrypt(text.getBytes(Charsets.UTF_8));
    }

    /**
     * Encrypts the byte array using AES encryption and the provided password and returns an encrypted byte array.
     *
     * @param data the byte array that should be encrypted
     */
    public byte[] encrypt(byte[] data) throws EncryptionException {
        Logger.d(TAG, "encrypting data");
        try {
            if (encryptionKey != null) {
                return new AES256JNCryptor(ITERATIONS).encryptData(data, encryptionKey, hmacKey);
            } else {
                return new AES256JNCryptor(ITERATIONS).encryptData(data, password);
            }
        } catch (CryptorException e) {
            throw new EncryptionException(e);
        }
    }
}
