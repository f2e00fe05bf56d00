package com.ixravio.careaware.dialer.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * The utils used to encrypt/decrypt the files.
 */
public final class FileUtils {
    public static final String BASE_DIRECTORY_NAME = "ConnectVoice";
    public static final String CONFIG_JSON_FILE_NAME = "config.json";
    public static final String SIP_CONFIG_JSON_FILE_NAME = "sip_config.json";
    private static final String TAG = FileUtils.class.getSimpleName();

    private FileUtils() {
        //Used to prevent instantiating the utils class
    }

    /**
     * Encrypts the given contents and writes them to the file
     * @param applicationContext - the context of the application
     * @param fileName - filename of the file the encrypted contents should be written to
     * @param contents - the contents to encrypt
     * @param internalStorage - specify which of the two storage should your file be included into
     */
    public static void encryptContentsToFile(final Context applicationContext, final String fileName,
                                             final String contents, boolean internalStorage) {
        // This is null only for external storage, when the base directory cannot be created.
        File file = getFileHandle(applicationContext, fileName, internalStorage);
        if (file != null) {
            InputStream inputStream = null;
            BufferedOutputStream outputStream = null;
            try {
                // The default charset must match the one used in decryptContentsFromFile, or the
                // round trip changes the text.
                inputStream = new ByteArrayInputStream(contents.getBytes(Charset.defaultCharset()));
                outputStream = new BufferedOutputStream(new FileOutputStream(file));
                AESEncryptionUtils.encrypt(inputStream, outputStream);
            } catch (FileNotFoundException fnfe) {
                CLog.e(TAG, "Unable to create file: " + fileName, fnfe);
            } finally {
                // Closing the buffered output stream flushes whatever encrypt left in its buffer
                // to the file.
                closeStream(inputStream);
                closeStream(outputStream);
            }

        } else {
            CLog.i(TAG, fileName + " file not present within the directory " + BASE_DIRECTORY_NAME);
        }
    }

    /**
     * Decrypts the contents of the file and returns the decrypted String
     *
     * @param applicationContext - the context of the application
     * @param fileName           - filename of the file whose contents should be decrypted
     * @return The contents of the file decrypted.  Null if the file is missing or any IOExceptions are thrown.
     */
    public static String decryptContentsFromFile(final Context applicationContext, final String fileName,
                                                 boolean internalStorage) {
        String jsonResult = null;
        boolean deleteFile = false;
        File file = getFileHandle(applicationContext, fileName, internalStorage);
        if (file != null && file.exists()) {
            InputStream inputStream = null;
            ByteArrayOutputStream outputStream = null;
            try {
                inputStream = new BufferedInputStream(new FileInputStream(file));
                outputStream = new ByteArrayOutputStream();
                // Any IOException here, including a failed decrypt, marks the file for deletion so
                // it is not read again. The method then returns null.
                AESEncryptionUtils.decrypt(inputStream, outputStream);
                jsonResult = new String(outputStream.toByteArray(), Charset.defaultCharset());
            } catch (FileNotFoundException fnfe) {
                CLog.e(TAG, "File not found: " + fileName, fnfe);
            } catch (IOException ioe){
                deleteFile = true;
                CLog.e(TAG, "File was found but unable to read/decrypt content from it: " + fileName, ioe);
            } finally {
                closeStream(inputStream);
                closeStream(outputStream);
            }
            // The file is deleted only after both streams are closed in the finally block.
            if (deleteFile){
                org.apache.commons.io.FileUtils.deleteQuietly(file);
            }
        } else {
            CLog.i(TAG, "File not found: " + fileName);
        }
        return jsonResult;
    }

    /**
     * Retrieves the contents of the file
     *
     * @param applicationContext - the context of the application
     * @param fileName           - filename of the file whose contents should be read
     * @return The contents of the file as a String
     */
    public static String loadContentsFromFile(final Context applicationContext, final String fileName,
                                              final boolean internalStorage) {
        String jsonResult=null;
        File file = getFileHandle(applicationContext, fileName, internalStorage);
        if(file != null && file.exists()){
            // This delegates to the File overload, so the result is trimmed and joined without
            // line breaks.
            jsonResult = loadContentsFromFile(file);
        }else {
            CLog.i(TAG, fileName + " file not present within the directory " + BASE_DIRECTORY_NAME);
        }

        return jsonResult;
    }

    /**
     * Retrieves the contents of the file as String
     *
     * @param file to be read
     * @return the trimmed contents of the file, or null if it could not be read
     */
    public static String loadContentsFromFile(File file) {
        CLog.d(TAG, "Reading file: " + file.getName());
        BufferedReader bufferedReader = null;
        String jsonResult = null;
        try {
            FileInputStream inputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charset.defaultCharset());
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine drops line terminators, so the lines are joined with nothing between them.
            // For example, "a\nb\n" becomes "ab".
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
            // The contents are trimmed, so a file with only whitespace gives an empty string, not
            // null.
            jsonResult = builder.toString().trim();
        } catch (IOException e) {
            CLog.e(TAG, "An error occurred while reading from file: " + file.getName(), e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    CLog.e(TAG, "An error occurred while closing license key configuration file.", e);
                }
            }
        }
        return jsonResult;
    }


    /**
     * Writes a string to the specified file
     *
     * @param file     the file to be written to
     * @param contents the file contents to be written
     */
    public static void writeContentsToFile(final File file, String contents) {
        // Every exception is logged and swallowed, so the caller cannot tell whether the write
        // succeeded.
        OutputStream outStream = null;
        Writer out = null;
        try {
            outStream = new FileOutputStream(file);
            out = new OutputStreamWriter(outStream, StandardCharsets.UTF_8);
            out.write(contents);
            out.flush();
        } catch (Exception e) {
            CLog.e(TAG, "An error occurred while writing a call's details and the file may not be available.", e);
        } finally {
            // Closing the writer also closes outStream, so the second close has nothing left to
            // close.
            closeStream(out);
            closeStream(outStream);
        }
    }

    /**
     * Deletes a file from private and public app storage
     *
     * @param applicationContext - the context of the application
     * @param fileName           - filename of the file to delete
     * @param internalStorage    - indicates if the file is in private or public app storage
     */
    public static void deleteFile(Context applicationContext, String fileName, boolean internalStorage) {
        File file = getFileHandle(applicationContext, fileName, internalStorage);
        if (file != null && file.exists()) {
            CLog.i(TAG, "Deleting file: " + fileName);
            // deleteQuietly does not report failure, so the file may still exist afterward.
            org.apache.commons.io.FileUtils.deleteQuietly(file);
        } else {
            CLog.i(TAG, "File does not exist. Not deleting " + fileName);
        }
    }

    /**
     * Returns a file handle to the file specified
     *
     * @param applicationContext - the context of the application
     * @param fileName           - name of the file to retrieve a file handle for
     * @param internalStorage    - specify which of the two storage your file is located in.
     * @return a file referencing the file specified or null if it could not be created
     */
    public static File getFileHandle(final Context applicationContext, final String fileName,
                                     boolean internalStorage) {
        File file = null;
        if (internalStorage) {
            // For internal storage, the file is not checked or created. Only a handle is returned.
            file = new File(applicationContext.getFilesDir().getPath(), fileName);
        } else {
            File directory;
            // External storage uses the public ConnectVoice directory. When that storage is not
            // mounted, the method falls back to a ConnectVoice folder inside the app's files
            // directory.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                directory = Environment.getExternalStoragePublicDirectory(BASE_DIRECTORY_NAME);
            } else {
                directory = new File(applicationContext.getFilesDir().getAbsolutePath() + File.separator + BASE_DIRECTORY_NAME);
            }
            // mkdir creates only the last path level, so its parent must already exist.
            if (directory.exists() || directory.mkdir()) {
                file = new File(directory, fileName);
            }
        }
        return file;
    }

    /**
     * Closes an input or output stream
     *
     * @param ioStream the stream to close
     */
    public static void closeStream(Closeable ioStream) {
        // A null stream is ignored. Close failures are logged at debug level and not rethrown.
        if (ioStream != null) {
            try {
                ioStream.close();
            } catch (IOException e) {
                CLog.d(TAG, "Failed to close stream.");
            }
        }
    }

    /**
     * Keeps the maxFiles most recently modified entries in directoryString under the external or
     * fallback base directory and deletes the rest. For example, 7 files with maxFiles 5 leaves
     * the 5 newest. A directory that does not exist yet has nothing to purge.
     */
    public static void purgeExcessFilesByDate(final Context context, String directoryString, int maxFiles) {

        File directory = FileUtils.getFileHandle(context, directoryString, false);
        if (directory != null) {
            File[] files = directory.listFiles();

            if (files != null && files.length > maxFiles) {

                // Newest files first, so everything past maxFiles is the oldest
                Arrays.sort(files, new Comparator<File>() {
                    public int compare(File o1, File o2) {
                        // Arrays.sort on objects is stable, so files with equal timestamps keep
                        // their listFiles order, which is not itself defined.
                        return Long.compare(o2.lastModified(), o1.lastModified());
                    }
                });

                // A negative maxFiles is clamped to 0, so every file is deleted. For example,
                // maxFiles -1 starts at index 0.
                for (int index = Math.max(maxFiles, 0); index < files.length; index++) {
                    File file = files[index];
                    CLog.v(TAG, "Deleting file with date: " + new Date(file.lastModified()));
                    // A failed delete is logged and the loop continues with the next file.
                    if(!file.delete()) {
                        CLog.w(TAG,"An error occurred while attempting to delete: " + file.getAbsolutePath());
                    }
                }
            }
        }
        else
        {
            CLog.w(TAG, "Directory is null, excess files will not be purged by date.");
        }
    }
}
