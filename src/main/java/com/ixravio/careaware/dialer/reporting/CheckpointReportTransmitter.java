package com.ixravio.careaware.dialer.reporting;

import android.content.Context;
import android.os.Build;
import android.webkit.URLUtil;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.connection.ConnectionUtils;
import com.ixravio.careaware.dialer.request.RequestUtil;
import com.ixravio.careaware.dialer.utils.ArgumentChecker;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.CommonUtils;
import com.ixravio.ion.operations.ServerTransmitter;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernStringRequest;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * An implementation of the {@link ServerTransmitter} that handles the task of pushing checkpoint
 * reports in JSON format.
 */
public class CheckpointReportTransmitter implements ServerTransmitter {
    private static final String TAG = CheckpointReportTransmitter.class.getSimpleName();
    private static final String CHECKPOINTS = "CheckPoints";
    // The number of milliseconds there can pass between an error sending checkpoints and trying
    // to reach the server to log more checkpoints. If our checkpoints still don't go through 24
    // hours after they were created, they will be omitted from being pushed.
    private static final long CHECKPOINT_PURGE_THRESHOLD = TimeUnit.DAYS.toMillis(1);
    private final Context context;

    public CheckpointReportTransmitter(Context context) {
        ArgumentChecker.checkNotNull(context, "Context for transmitter can never be null");
        this.context = context;
    }

    @Override
    public boolean send(
            String jsonFile, CernResponseListener<CernResponse<String>> cernResponseListener) {
        // Old checkpoints are filtered before the empty check. A file whose checkpoints are all
        // older than a day counts as empty and is not sent.
        JsonObject report = removeOldCheckpoints(jsonFile);
        String url = RequestUtil.getCheckpointLoggingUrl();

        // Avoid submitting reports when there are no checkpoints because there are no checkpoints
        // that have been recorded since the last time the checkpoint service pushed out.
        if (report.get(CHECKPOINTS).getAsJsonArray().size() == 0) {
            CLog.d(
                    TAG,
                    "There are no recent checkpoints to push. Not submitting report.");
            // Returns true with no request queued, so the listener is never called on this path.
            return true;
        }

        if (!URLUtil.isValidUrl(url)) {
            CLog.w(
                    TAG,
                    "Checkpoint report url ("
                            + url
                            + ") is not valid. Not submitting report.");
            // An invalid URL, including a null one from getCheckpointLoggingUrl, returns false
            // before any request exists, so the listener is not called here either.
            return false;
        }

        String reportJson = report.toString();
        // The filtered report goes in as one JSON string field, not a nested object. The body
        // therefore carries the report as escaped JSON text inside content.
        CheckPointReportData data = new CheckPointReportData(reportJson);

        Gson gson =
                new GsonBuilder()
                        .disableHtmlEscaping()
                        .create();

        String jsonBody = GsonInstrumentation.toJson(gson, data);
        byte[] body = jsonBody.getBytes(Charsets.UTF_8);
        CernStringRequest request =
                new CernStringRequest(Request.Method.POST, url, cernResponseListener, body, context) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }
                };
        request.setPriority(Request.Priority.LOW);
        // A retry count of 0 means a timed-out or failed POST is not resent by the queue.
        request.setRetryPolicy(
                new DefaultRetryPolicy(
                        ConnectionManager.getInstance().getHttpRequestTimeoutMs(),
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ConnectApplication.getInstance().getRequestQueue().add(request);

        return true;
    }

    // Creates a new JsonObject which has removed checkpoints under CheckpointsList that are older
    // than 24 hours based on their timestamp.
    JsonObject removeOldCheckpoints(String jsonFile) {
        JsonArray newCheckpoints = new JsonArray();
        // Expects a JSON object holding a CheckPoints array of objects, each with an EventTime
        // string.
        JsonObject fileAsJson = new JsonParser().parse(jsonFile).getAsJsonObject();
        JsonArray checkpointsList = fileAsJson.getAsJsonArray(CHECKPOINTS);
        Date currentDate = Calendar.getInstance().getTime();

        for (int i = 0; i < checkpointsList.size(); i++) {
            JsonObject item = (JsonObject) checkpointsList.get(i);
            String dateStr = item.get("EventTime").getAsString();

            // fileAsJson is left untouched until the loop ends. Both early returns hand back every
            // checkpoint, including ones already judged too old.
            if (dateStr == null) {
                // For some reason there's no date stamp so to be safe, just return the full
                // checklist.
                return fileAsJson;
            }

            try {
                Date itemDate = CommonUtils.fromISODateStringToDate(dateStr);

                // Kept only while its age is strictly under one day. An item exactly 86,400,000 ms
                // old is dropped. A timestamp in the future gives a negative age and is kept.
                if (currentDate.getTime() - itemDate.getTime() < CHECKPOINT_PURGE_THRESHOLD) {
                    newCheckpoints.add(item);
                } else {
                    CLog.d(
                            TAG,
                            "Omitting checkpoint "
                                    + item
                                    + " because it hasn't successfully pushed in 24 hours.");
                }
            } catch (ParseException e) {
                CLog.e(
                        TAG,
                        "Unable to filter checkpoints because there are none or the date"
                                + " format doesn't match the required format"
                                + " (yyyy-MM-dd'T'HH:mm:ss.SSSZ)",
                        e);

                // There is an error reported in the datetime format so to be safe
                // just return the full checklist.
                return fileAsJson;
            }
        }

        // Only the CheckPoints array is replaced. Every other top-level field of the file is sent
        // unchanged.
        fileAsJson.remove(CHECKPOINTS);
        fileAsJson.add(CHECKPOINTS, newCheckpoints);
        CLog.d(
                TAG,
                "Remaining checkpoints to push: " + newCheckpoints.toString());

        return fileAsJson;
    }

    // An object holding information about the checkpoint report
    private class CheckPointReportData {
        private final String deviceId;
        private final String vendor;
        private final String model;
        private final String content;

        public CheckPointReportData( String content) {
            this.deviceId = ConnectionUtils.getDeviceIdForUrl();
            this.vendor = Build.MANUFACTURER;
            this.model = Build.MODEL;
            this.content = content;
        }
    }
}
