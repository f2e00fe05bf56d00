package com.ixravio.careaware.dialer.service.counterpath;

import android.content.Context;
import android.widget.Toast;

import com.ixravio.careaware.dialer.model.Call;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.FileUtils;
import com.counterpath.sdk.CpRecording;
import com.counterpath.sdk.CpRecordingApi;
import com.counterpath.sdk.android.SipPhoneAndroid;

import java.io.File;
import java.io.IOException;

/**
 * Records at most one call at a time. callIdBeingRecorded is non-null exactly while cpr holds a
 * started recorder. Both methods are synchronized, so checking and setting that field happen as
 * one step.
 */
public class CallRecordingManager {
    private static final String TAG = "CallRecordingManager";
    private static final String RECORDER_SUB_DIRECTORY = "recorded_calls";
    /**
     * For a call uuid "abc" this formats to "recorded_calls/rec_abc.wav", which is the path handed
     * to FileUtils.getFileHandle.
     */
    private static final String RECORDING_FILENAME_FORMAT = RECORDER_SUB_DIRECTORY + File.separator + "rec_%1$s.wav";
    /**
     * Passed to the purge that runs after every stop, so the count is checked each time a
     * recording finishes.
     */
    private static final int MAX_FILES_TO_KEEP = 5;

    private final Context appContext;
    private final SipPhoneAndroid phone;
    private String callIdBeingRecorded = null;
    private CpRecording cpr;

    public CallRecordingManager(Context appContext, SipPhoneAndroid phone) {
        CLog.i(TAG, "Calls are being recorded.");

        this.appContext = appContext;
        this.phone = phone;
    }

    /**
     * Creates and starts the recorder. Only one call is allowed to record at a time.
     *
     * This will start recording only if there is not a call currently being recorded.
     *
     * @param call call to be recorded
     * @param sipConId sipConversationId
     */
    public synchronized void startRecording(Call call, int sipConId) {
        // A start request while another call is recording is ignored, with no log or toast.
        if (callIdBeingRecorded == null) {
            String uuid = call.getCallUuid();
            Toast.makeText(appContext, "Recording started for call: " + uuid, Toast.LENGTH_LONG).show();
            CLog.i(TAG, "Recording started for call: " + uuid + " Master ID: " + call.getMasterCallUuid());

            File recordingFile = FileUtils.getFileHandle(appContext, String.format(RECORDING_FILENAME_FORMAT, uuid), false);
            if (recordingFile != null) {
                // create the directory
                recordingFile.getParentFile().mkdirs();
                cpr = CpRecordingApi.get(phone).newRecording(recordingFile.getAbsolutePath());
                cpr.recorderStart();
                cpr.recorderAddConversation(sipConId);

                // Set only after the recorder has started, so a null file handle leaves the
                // manager free for the next call.
                callIdBeingRecorded = uuid;
            }
            else {
                CLog.w(TAG, "Call recording directory was null. Unable to start recording.");
            }
        }
    }

    /**
     * Stops the recorder. This will stop recording ONLY if the call being stopped is
     * the one being recorded.
     *
     * @param call call to be stopped
     * @param sipConId sipConversationId
     */
    public synchronized void stopRecording(Call call, int sipConId) {
        // When nothing is recording, callIdBeingRecorded is null and equals returns false, so a
        // stop without a start does nothing. getCallUuid must not return null here.
        if (call.getCallUuid().equals(callIdBeingRecorded)) {
            Toast.makeText(appContext, "Recording stopped for call: " + call.getCallUuid(), Toast.LENGTH_LONG).show();
            CLog.i(TAG, "Recording stopped for call: " + call.getCallUuid() + " Master ID: " + call.getMasterCallUuid());
            // The conversation is detached before the recorder is paused and destroyed. The fields
            // are cleared afterwards so a later start is accepted.
            cpr.recorderRemoveConversation(sipConId);
            cpr.recorderPause();
            cpr.recorderDestroy();
            cpr = null;
            callIdBeingRecorded = null;
            // Runs after destroy, so the file just finished is among those counted.
            FileUtils.purgeExcessFilesByDate(appContext, RECORDER_SUB_DIRECTORY, MAX_FILES_TO_KEEP);
        }
    }

    /**
     * Clears out the recorder directory if it exists.
     */
    static void deleteRecordDirectory(final Context context) {
        // Removes the whole subdirectory and all recordings in it. A failure is logged, not
        // thrown, so callers cannot tell whether it succeeded.
        final File recorderDir = FileUtils.getFileHandle(context, RECORDER_SUB_DIRECTORY, false);
        if (recorderDir != null) {
            try {
                org.apache.commons.io.FileUtils.deleteDirectory(recorderDir);
            } catch (IOException e) {
                CLog.e(TAG,
                        "An error occurred while attempting to delete the recorder directory and the directory may not have been removed.",
                        e);
            }
        } else {
            CLog.w(TAG, "Call recording directory was null. Unable to delete directory.");
        }
    }
}
