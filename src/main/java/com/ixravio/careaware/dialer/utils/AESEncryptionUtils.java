package com.ixravio.careaware.dialer.utils;

import android.content.Context;

import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.ion.util.Encryption;
import com.ixravio.ion.util.EncryptionException;
import com.ixravio.ion.util.EncryptionHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Encrypts and decrypts streams with AES. The keys come from the per-device salts and password seed
 * that {@link EncryptionHelper} keeps in the app's files directory, so only this installation can
 * read what it wrote.
 */
public final class AESEncryptionUtils {
    private static final String TAG = AESEncryptionUtils.class.getSimpleName();

    private AESEncryptionUtils() {
        //Used to prevent instantiating the utils class
    }

    /**
     * Encrypts everything read from the input stream and writes it to the output stream. A failure
     * is logged and leaves the output incomplete.
     *
     * @param inputStream the plain contents
     * @param outputStream receives the encrypted contents
     */
    public static void encrypt(InputStream inputStream, OutputStream outputStream) {
        try {
            outputStream.write(getEncryption().encrypt(IOUtils.toByteArray(inputStream)));
        } catch (IOException | EncryptionException e) {
            CLog.e(TAG, "Unable to encrypt contents.", e);
        }
    }

    /**
     * Decrypts everything read from the input stream and writes it to the output stream.
     *
     * @param inputStream the encrypted contents
     * @param outputStream receives the plain contents
     * @throws IOException if the contents cannot be read, decrypted or written
     */
    public static void decrypt(InputStream inputStream, OutputStream outputStream) throws IOException {
        try {
            outputStream.write(getEncryption().decrypt(IOUtils.toByteArray(inputStream)));
        } catch (EncryptionException e) {
            throw new IOException("Unable to decrypt contents.", e);
        }
    }

    /**
     * Builds the encryption from the stored secrets, as IonApplication#getEncryption does.
     */
    private static Encryption getEncryption() throws EncryptionException {
        final Context context = ConnectApplication.getInstance();
        return new Encryption(EncryptionHelper.getSalt("salt", context), EncryptionHelper.getSalt("hmacsalt", context),
                EncryptionHelper.getSecureString("passwordseed", context).toCharArray());
    }
}
