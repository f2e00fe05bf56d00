package com.ixravio.ion.util;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonApplication;

import java.io.File;
import java.io.IOException;

/**
 * This is a helper utility for dealing with SD cards.
 *
 */
public final class SDCardUtil {

    private static final String TAG = SDCardUtil.class.getSimpleName();

    private static final String IXRAVIO_DIRECTORY_NAME = ".ixravio";

    private SDCardUtil() {
        // Do not instantiate this class
    }

    /**
     * Determines if an SD card is mounted.  If the card is mounted, returns; else, throws an IO
     * exception.
     * @param errorMessageId the string resource id of the message shown to the user in the case of an error with the SD card
     * @throws IOException if the external storage is not mounted
     */
    public static void checkSDCardMounted(final int errorMessageId) throws IOException {
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Logger.e(TAG, "getStorageFile: external storage not available! Throwing IOException. State: " + state);
            // A zero or negative id means no message is shown.
            if (errorMessageId > 0) {
                final Looper mainLooper = Looper.getMainLooper();
                // A toast must be created on a thread with a Looper. Posting to the main looper
                // lets this method run on a background thread.
                if (Looper.myLooper() == mainLooper) {
                    createToast(errorMessageId).show();
                } else {
                    new Handler(mainLooper).post(new Runnable() {
                        @Override
                        public void run() {
                            createToast(errorMessageId).show();
                        }
                    });
                }
            }
            // This is thrown even when the toast was only posted, so the toast may appear after
            // the caller has handled the exception.
            throw new IOException("Media is not available or ready");
        } else {
            Logger.d(TAG, "getStorageFile: external storage available, proceeding: " + state);
        }
    }

    /**
     * Creates a Toast for the provided resource.
     * 
     * @param resId
     *            the resource ID for the text to be displayed in the alert
     * @return the Toast that was created.
     */
    private static Toast createToast(final int resId) {
        // Uses the application context, so the toast holds no reference to an activity.
        return Toast.makeText(IonApplication.getInstance(), resId, Toast.LENGTH_LONG);
    }

    /**
     * Gets the top-level Ixravio directory on the external storage device and returns it.
     * @return The {@link java.io.File} pointing to the directory.
     */
    public static File getIxravioDirectory() {
        // This neither checks that storage is mounted nor creates the directory.
        return Environment.getExternalStoragePublicDirectory(IXRAVIO_DIRECTORY_NAME);
    }
}
