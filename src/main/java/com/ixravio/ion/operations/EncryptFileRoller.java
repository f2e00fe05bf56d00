package com.ixravio.ion.operations;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.cryptonode.jncryptor.AES256JNCryptorOutputStream;
import org.cryptonode.jncryptor.CryptorException;

/**
 * Writes text into an AES-encrypted file using a random password per file. The password is
 * RSA-encrypted into a sibling ".pw" file, and writing rolls to a new pair when the size limit
 * would be passed.
 */
public class EncryptFileRoller {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String RSA_ALGORITHM = "RSA/NONE/OAEPWithMD5AndMGF1Padding";
    private static final String TAG = "EncryptFileRoller";

    private final String path;
    private final long maxBytes;
    private final PublicKey publicKey;
    private String currentPasswordPath;
    private AES256JNCryptorOutputStream crypt;
    /**
     * Plaintext bytes written to the current file. Zero means no pair is open or nothing was
     * counted in it, so the next write closes any open pair and opens a new one.
     */
    private long bytesWritten;

    public EncryptFileRoller(String path, long maxBytes, PublicKey publicKey) {
        this.path = path;
        this.maxBytes = maxBytes;
        this.publicKey = publicKey;
    }

    public void write(String message) throws EncryptRollerException {
        try {
            write(message.getBytes("utf-8"));
        } catch(UnsupportedEncodingException e) {
            throw new EncryptRollerException("This should not happen", e); // utf-8 not support??!!
        }
    }

    public void write(byte[] messageBytes) throws EncryptRollerException {
        if (bytesWritten == 0) { // Initial start up
            // A pair left open by an empty or failed write is finished before the next opens.
            doFinal();
            initFilePair();
        } else if (maxBytes < bytesWritten + messageBytes.length) {
            // Roll files if we've gone over a max byte limit
            doFinal();
            // The old pair is closed before the new one opens. With maxBytes 1000 and 900 written,
            // a 200-byte message rolls. A message larger than maxBytes still goes whole into a
            // fresh file.
            initFilePair();
        }

        try {
            crypt.write(messageBytes);
            // Counted only after the write succeeds.
            bytesWritten += messageBytes.length;
        } catch(IOException e) {
            throw new EncryptRollerException("Failed to write bytes", e);
        }
    }

    private void initFilePair() throws EncryptRollerException {
        OutputStream out = null;
        CryptorException cryptorError;
        IOException ioError;
        try {
            // A 15-digit suffix with millisecond resolution, so file names sort by creation time.
            String fileSuffix = new SimpleDateFormat("yyMMddHHmmssSSS", Locale.US).format(new Date());
            String filename = path + "-" + fileSuffix;
            File file = new File(filename);
            if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                throw new EncryptRollerException("Unable to create parent directory for encrypted files");
            }
            out = new BufferedOutputStream(new FileOutputStream(file));
            // 130 random bits in base 32 give at most 26 characters (130 / 5).
            String passwordString = new BigInteger(130, RANDOM).toString(32);

            // Save the password to disk
            savePassword(passwordString, publicKey, filename);

            // The password file is written before the encrypting stream exists, so every data file
            // that receives bytes has its ".pw".
            crypt = new AES256JNCryptorOutputStream(out, passwordString.toCharArray());
            // Only failure paths continue to the cleanup below.
            return;
        } catch (CryptorException e) {
            ioError = null;
            cryptorError = e;
        } catch (IOException e) {
            cryptorError = null;
            ioError = e;
        } catch (EncryptRollerException e) {
            // The password could not be encrypted: the half-opened data file is closed too.
            IOUtils.closeQuietly(out);
            throw e;
        }

        // Closes the half-opened data file. Either exception reports the original setup failure as
        // its cause, not the close failure.
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
                throw new EncryptRollerException("Failed to close out stream", (cryptorError == null) ? ioError : cryptorError);
            }
        }
        throw new EncryptRollerException("Failed setup encryption", (cryptorError == null) ? ioError : cryptorError);
    }

    /**
     * Save the password on disk
     * @param password - password Cron used to encrypt
     * @param publicKey - key used to use to encrypt password
     * @param filepath - filepath for system log file
     * @throws IOException
     * @throws EncryptRollerException
     */
    private void savePassword(String password, PublicKey publicKey, String filepath) throws IOException, EncryptRollerException {
        byte[] encrypted = encrypt(password, publicKey);
        // Write out enclosed passwords
        this.currentPasswordPath = filepath + ".pw";
        // The encrypted password sits next to the data file, named by adding ".pw".
        File passwordFile = new File(this.currentPasswordPath);
        FileUtils.writeByteArrayToFile(passwordFile, encrypted);
    }

    /**
     * Encrypts the text with the RSA key
     * @param text - text to encrypt
     * @param publicKey - key
     * @throws EncryptRollerException
     */
    private static byte[] encrypt(String text, PublicKey publicKey) throws EncryptRollerException {
        try {
            Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(text.getBytes("utf-8"));
        } catch (Exception e) {
            throw new EncryptRollerException("Failed to encrypt password", e);
        }
    }

    public void doFinal() throws EncryptRollerException {
        // Does nothing when no pair was ever opened.
        if (crypt == null) {
            return;
        }

        try {
            // Reset before closing, so the next write opens a new pair even if close throws. The
            // password path is cleared only on success.
            bytesWritten = 0;
            crypt.close();
            currentPasswordPath = null;
        } catch(IOException e) {
            throw new EncryptRollerException("Failed to close encryption stream", e);
        }
    }

    /**
     * Get a list of the currently known encrypted files along with their passwords
     * @param includeCurrent - true to include the current encrypted file's password - false otherwise
     */
    public List<Pair<String, String>> getEncryptedFilePairs(boolean includeCurrent) {
        // Each pair holds the password file path on the left and the data file path on the right.
        List<Pair<String, String>> cronFilePairs = new ArrayList<>();
        String folderPath = new File(this.path).getParent();
        File cronFolder = new File(folderPath);
        // This is null after doFinal, so then every ".pw" file is included.
        String currentPasswordName = currentPasswordPath == null ? null : new File(currentPasswordPath).getName();
        // Null while the folder does not exist yet, before the first pair was opened.
        File[] encryptedFiles = cronFolder.listFiles();
        if (encryptedFiles == null) {
            return cronFilePairs;
        }
        for (File encryptedFile: encryptedFiles) {
            String filename = encryptedFile.getName();
            if (filename.endsWith(".pw") && (includeCurrent || !filename.equals(currentPasswordName))) {
                String password = encryptedFile.getAbsolutePath();
                String data = password.substring(0, password.length() - ".pw".length());
                cronFilePairs.add(Pair.of(password, data));
            }
        }
        return cronFilePairs;
    }
}
