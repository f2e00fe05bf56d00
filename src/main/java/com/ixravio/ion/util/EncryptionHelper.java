package com.ixravio.ion.util;

import android.content.Context;
import android.provider.Settings;
import android.util.AtomicFile;

import com.ixravio.ion.log.Logger;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * This is a helper utility to store and retrieve a salt value.
 *
 */
public final class EncryptionHelper {

    private static final String TAG = EncryptionHelper.class.getSimpleName();
    private static final String SALT_FILE_SUFFIX = "_salt";
    private static final String SEED_FILE_SUFFIX = "_seed";
    private static final SecureRandom RANDOM = new SecureRandom();

    private EncryptionHelper() {
        // Do not instantiate this class
    }

    /**
     * Gets a byte array used as a salt for encryption from the file system. If one does not exist then
     * a random 8-byte sequence is generated, saved to disk, and returned to the caller.
     * @param applicationName The application name used for storage naming.
     * @param context An Android Context,
     * @return A salt as a byte array or {@code null} if there is an IO error.
     */
    public static byte[] getSalt(String applicationName, Context context) {
        byte[] salt;

        // Stored as applicationName plus "_salt" in the app's private files directory, so each
        // application name keeps its own salt.
        File saltFile = new File(context.getFilesDir(), applicationName + SALT_FILE_SUFFIX);
        FileOutputStream fos = null;

        AtomicFile saltFileAF = new AtomicFile(saltFile);
        // Once the file exists, every later call returns the same salt, which keeps derived keys
        // stable across launches.
        if (saltFileAF.getBaseFile().exists()) {
            try {
                salt = saltFileAF.readFully();
            } catch(IOException e) {
                Logger.e(TAG, "Could not read the salt file.", e);
                salt = null;
            }
        }
        else {
            // A new 8-byte salt is made only when no salt file exists yet.
            salt = new byte[8];
            RANDOM.nextBytes(salt);

            try {
                fos = saltFileAF.startWrite();
                fos.write(salt);
                saltFileAF.finishWrite(fos);
            } catch(IOException e) {
                // The failed write is abandoned and null is returned, so the caller must handle a
                // missing salt for this call.
                saltFileAF.failWrite(fos);
                Logger.e(TAG, "Could not write to the salt file.", e);
                salt = null;
            }
        }

        return salt;
    }

    /**
     * Provides a secure String based on the specific device.
     * @param applicationName The application name used for storage naming.
     * @param context An Android Context,
     * @return A device-specific secure String
     */
    public static String getSecureString(String applicationName, Context context) {
        // The result is a fixed prefix followed by the stored seed. If the seed is null, string
        // concatenation appends the text "null".
        return generateHash() + getSeed(applicationName, context);
    }

    /**
     * Provides a backwards compatible secure String based on the specific device.
     * @param applicationName The application name used for storage naming.
     * @param context An Android Context,
     * @return A device-specific secure String
     */
    public static String getV1SecureString(String applicationName, Context context) {
        // This differs from getSecureString only in its prefix, which includes ANDROID_ID, so the
        // two results do not match.
        return generateV1Hash(context) + getSeed(applicationName, context);
    }

    /**
     * Provides a secure byte array based on the specific device.
     * @param applicationName The application name used for storage naming.
     * @param context An Android Context,
     * @return A byte array password specific to the device.
     */
    public static byte[] getSecureBytes(String applicationName, Context context) {
        // This is the same string as getSecureString, encoded as UTF-8.
        String secureString = generateHash() + getSeed(applicationName, context);
        return secureString.getBytes(Charsets.UTF_8);
    }

    /**
     * Get a seed which will be used to generate a secure hash.
     * <p/>
     * The seed is saved in the file system created for this application.
     * @param applicationName The application name used for storage naming.
     * @param context An Android Context,
     * @return The seed value for the secure string
     */
    private static String getSeed(String applicationName, Context context) {
        String seed;

        File seedFile = new File(context.getFilesDir(), applicationName + SEED_FILE_SUFFIX);
        FileOutputStream fos = null;

        AtomicFile seedFileAF = new AtomicFile(seedFile);
        if (seedFileAF.getBaseFile().exists()) {
            try {
                seed = new String(seedFileAF.readFully(), Charsets.UTF_8);
            } catch (IOException e) {
                Logger.e(TAG, "Could not read the seed file.", e);
                seed = null;
            }
        }
        else {
            // 65 random bits in base 32 give 1 to 13 characters. For example, 2^64 prints as
            // "g000000000000".
            BigInteger bi = new BigInteger(65, RANDOM);
            seed = bi.toString(32);

            try {
                fos = seedFileAF.startWrite();
                // The seed is written in the default charset but read back as UTF-8. Base-32
                // digits are ASCII, so both encodings agree.
                fos.write(seed.getBytes());
                seedFileAF.finishWrite(fos);
            } catch(IOException e) {
                seedFileAF.failWrite(fos);
                Logger.e(TAG, "Could not write to the seed file.", e);
                seed = null;
            }
        }

        return seed;
    }

    /**
     * Generates a secure hash but in a backwards-compatible manner.
     * @param context An Android Context.
     * @return The secure hash
     */
    public static String generateV1Hash(Context context) {
        StringBuilder sb = new StringBuilder();

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // A null ANDROID_ID falls back to a fixed word, so the result never contains "null".
        if (androidId == null) {
            androidId = "emulator";
        }

        // Changing any appended part changes every string built from this value, and so every key
        // derived from it. The double appends as "24582.0".
        sb.append(1152);
        sb.append(androidId);
        sb.append(24582.0);

        return sb.toString();
    }

    /**
     * Generates a secure hash in a non-backwards compatible manner.
     * @return The secure hash
     */
    public static String generateHash() {
        StringBuilder sb = new StringBuilder();

        // Every part is constant, so this result is the same on every device. Per-device variation
        // in getSecureString comes only from the seed.
        final String androidId = "Unable to read salt file";

        sb.append(1152);
        sb.append(androidId);
        sb.append(24582.0);

        return sb.toString();
    }
}
