package com.ixravio.ion.operations;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.util.Validate;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.acra.collector.LogCatCollector;

/**
 * Creates and sends remote error reports to the report service. Stack traces, logcat logs, and debug statements are
 * captured synchronously, as are things like device name and ip address.
 */
public class RemoteErrorLog {
    private static final String TAB_AS_SPACES = "  ";
    /**
     * Used when logging to the Android console.
     */
    private static final String TAG = RemoteErrorLog.class.getSimpleName();

    private static final String APP_BUILD_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static final String APP_NAME = "AppName";
    public static final String APP_VERSION = "AppVersion";
    public static final String BUILD_DATE_TIME = "BuildDateTime";
    public static final String CRASHREPORT_VERSION = "CrashReportVersion";
    private static final String CRASH_REPORT_VERSION = "2.1";
    public static final String DEVICE_MODEL = "DeviceModel";
    public static final String DEVICE_NAME = "DeviceName";
    public static final String DEVICE_OS = "DeviceOS";
    public static final String EVENT_ID = "EventIdentifier";
    public static final String EXCEPTION_NAME = "ExceptionName";
    public static final String EXCEPTION_REASON = "ExceptionReason";
    public static final String IP_ADDRESS = "IpAddress";
    public static final String MESSAGE_TYPE = "MessageType";
    public static final String NETWORK_STATUS = "NetworkStatus";
    public static final String PROCESS_ID = "PID";
    public static final String THREAD_ID = "ThreadId";
    public static final String TIME_STAMP = "TimeStamp";
    public static final String WEBVIEW_VERSION = "WebviewVersion";

    /**
     * Static and shared by every instance. It is sent as "None Available" until setWebViewVersion
     * is called.
     */
    private static String webViewVersion = "None Available";

    /**
     * HTML escaping is off, so '<', '>' and '&' in log lines stay literal in the archived JSON.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Stores the version string of the webview in use.  This value gets sent as a part of the report data.
     *
     * @param webViewVersion A non-null, non-empty webView version string.
     */
    public static void setWebViewVersion(final String webViewVersion) {
        // A null or blank value is rejected, so once set the field is never empty.
        Validate.notNullOrBlank(webViewVersion, "versionString");
        RemoteErrorLog.webViewVersion = webViewVersion;
    }

    /**
     * Reports a fatal exception using the current thread.  Stores the report locally.
     *
     * @param context The context.
     * @param message A human message describing the crash.
     * @param exception The throwable that caused the crash.
     */
    public void reportCrash(final Context context, final String message, final Throwable exception) {
        createAndSendReport(context, message, null, exception, true);
    }

    /**
     * Reports a fatal exception using a custom thread.  Stores the report locally.
     *
     * @param context The context.
     * @param message A human message describing the crash.
     * @param thread The thread that crashed.
     * @param exception The throwable that caused the crash.
     */
    public void reportCrash(final Context context, final String message, final Thread thread,
            final Throwable exception) {
        createAndSendReport(context, message, thread, exception, true);
    }

    /**
     * Reports a non-fatal message with no backing exception.  The current thread's stack trace is captured instead.
     * It hands the report to the report service.
     *
     * @param context The context.
     * @param message A human message describing failure.
     */
    public void report(final Context context, final String message) {
        createAndSendReport(context, message, null, null, false);
    }

    /**
     * Reports a non-fatal exception that occured on the current thread.  It hands the report to the report service.
     *
     * @param context The context.
     * @param message A human message describing failure.
     * @param exception The throwable that caused the failure.
     */
    public void report(final Context context, final String message, final Throwable exception) {
        createAndSendReport(context, message, null, exception, false);
    }

    /**
     * Reports a non-fatal exception that occured on some thread.  It hands the report to the report service.
     *
     * @param context The context.
     * @param message A human message describing failure.
     * @param thread The thread that caused the failure.
     * @param exception The throwable that caused the failure.
     */
    void report(final Context context, final String message, final Thread thread, final Throwable exception) {
        createAndSendReport(context, message, thread, exception, false);
    }

    /**
     * Starts the report service without adding a new report.
     *
     * @param context A current context.
     */
    public void flush(final Context context) {
        Logger.i(TAG, "flush");
        reportData(context, null);
    }

    /**
     * Sends a report to the service for processing.
     *
     * @param context A current context.
     * @param crashReport The object model of a report work unit.
     */
    protected void reportData(final Context context, final JsonArray crashReport) {
        Logger.v(TAG, "reportData start");
        final Intent intent = new Intent(ReportingService.REPORT_INTENT);
        // A null or empty report only starts the service. This is how flush lets already-archived
        // reports get sent.
        if (crashReport != null && crashReport.size() > 0) {
            ReportingService.archiveReport(context, GsonInstrumentation.toJson(this.gson, crashReport));
        }
        intent.setPackage(context.getPackageName());
        // On Android 8 and later, startService throws IllegalStateException while the app is in
        // the background. Any report was already archived above, so it stays on disk for a later
        // start of the service.
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            Logger.d(TAG, "Reporting service called from backgrounded app.");
        }
        Logger.v(TAG, "reportData finish");
    }

    /**
     * Creates a report, captures the necessary data from the system for cursory analysis.  If a crash has occurred,
     * the report is archived synchronously.  Otherwise, it is delivered to the report service.
     *
     * @param context A current context.
     * @param reason The human-readable message describing why this error is being reported.
     * @param thread A scoped thread to use for this report.
     * @param throwable The cause of the report, nullable for no exception report.
     * @param wasCrash Indicates whether this is a fatal report.
     */
    private void createAndSendReport(final Context context, final String reason, final Thread thread,
            final Throwable throwable, final boolean wasCrash) {
        Logger.v(TAG, "createAndSendReport start");
        // When no thread is given, the current thread is used.
        final JsonArray crashReport = createReport(context, reason, thread != null ? thread
                : Thread.currentThread(), throwable, wasCrash);
        // A fatal report is written to disk on this thread before the method returns, and no
        // service is started. A non-fatal report is archived and then handed to the service
        // through reportData.
        if (wasCrash) {
            final File filesDir = context.getFilesDir();
            ReportingService.ArchiveReportTask.archiveReportSynch(filesDir,
                    GsonInstrumentation.toJson(this.gson, crashReport));
        } else {
            reportData(context, crashReport);
        }
        Logger.v(TAG, "createAndSendReport finish");
    }

    /**
     * Creates a report object model, captures the necessary data from the system for cursory analysis.
     *
     * @param context A current context.
     * @param reason The human-readable message describing why this error is being reported.
     * @param thread A scoped thread to use for this report.
     * @param throwable The cause of the report, nullable for no exception report.
     * @param wasCrash Indicates whether this is a fatal report.
     */
    @SuppressLint("DefaultLocale")
    protected JsonArray createReport(final Context context, final String reason, final Thread thread,
            final Throwable throwable, final boolean wasCrash) {

        // build the object model for the report
        final JsonArray crashReport = new JsonArray();
        final JsonObject topLevelSection = new JsonObject();
        crashReport.add(topLevelSection);

        topLevelSection.addProperty(RemoteErrorLog.APP_VERSION, AppUtils.getAppVersionString(context));
        if (wasCrash) {
            // Only crash reports carry the report format version ("2.1"). Error reports have no
            // CrashReportVersion key.
            topLevelSection.addProperty(RemoteErrorLog.CRASHREPORT_VERSION, RemoteErrorLog.CRASH_REPORT_VERSION);
            topLevelSection.addProperty(MESSAGE_TYPE, "CrashReport");
        } else {
            topLevelSection.addProperty(MESSAGE_TYPE, "ErrorReport");
        }
        // Uses reason if it is non-null, else the throwable's message, else "". The property is
        // never left out.
        topLevelSection.addProperty(RemoteErrorLog.EXCEPTION_REASON, (reason == null ? (throwable != null
                && throwable.getMessage() != null ? throwable.getMessage() : "") : reason));
        topLevelSection.addProperty(RemoteErrorLog.DEVICE_MODEL,
                String.format("%s %s", Build.MANUFACTURER, Build.MODEL));
        topLevelSection.addProperty(RemoteErrorLog.BUILD_DATE_TIME, AppUtils.getBuildDate(context));
        topLevelSection.addProperty(RemoteErrorLog.DEVICE_NAME, String.format("%s %s %s", Build.USER, Build.SERIAL,
                Build.PRODUCT));
        // An SDK level of 28 gives "Android 28".
        topLevelSection.addProperty(RemoteErrorLog.DEVICE_OS, String.format(Locale.getDefault(), "Android %d",
                Build.VERSION.SDK_INT));
        topLevelSection.addProperty(RemoteErrorLog.APP_NAME, AppUtils.getAppName(context));
        topLevelSection.addProperty(RemoteErrorLog.IP_ADDRESS, new NetworkUtil().getIpAddress());
        topLevelSection.addProperty(RemoteErrorLog.PROCESS_ID, ProcessUtil.getProcessName(context));
        topLevelSection.addProperty(RemoteErrorLog.THREAD_ID, thread.toString());
        topLevelSection.addProperty(RemoteErrorLog.WEBVIEW_VERSION, webViewVersion);
        topLevelSection.addProperty(RemoteErrorLog.EVENT_ID, UUID.randomUUID().toString());
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        topLevelSection.addProperty(RemoteErrorLog.NETWORK_STATUS,
                CheckpointService.getNetworkStatus(cm.getActiveNetworkInfo()));
        // get the timestamp
        final long timeNow = new Date().getTime();
        // Pattern "Z" gives an offset without a colon, such as "-0500". The default locale also
        // applies to the digits.
        final String timeStamp = new SimpleDateFormat(APP_BUILD_DATE_FORMAT, Locale.getDefault()).format(timeNow);
        topLevelSection.addProperty(RemoteErrorLog.TIME_STAMP, timeStamp);

        final JsonObject stackTraceSection = new JsonObject();
        crashReport.add(stackTraceSection);
        final JsonArray stackTrace = new JsonArray();
        stackTraceSection.add("StackTrace", stackTrace);

        if (throwable != null) {
            topLevelSection.addProperty(RemoteErrorLog.EXCEPTION_NAME, throwable.getClass().getName());

            addLineWithoutControlCharacters(stackTrace, Log.getStackTraceString(throwable));
        } else {
            // With no throwable, the trace is the reported thread's own stack; for the calling
            // thread it includes the frames of this reporting code. These entries are not split or
            // tab-replaced.
            for (final StackTraceElement stackTraceStatement : thread.getStackTrace()) {
                stackTrace.add(new JsonPrimitive(stackTraceStatement.toString()));
            }
        }

        final JsonObject debugStatementsSection = new JsonObject();
        // Only entries at DEBUG level or above, as Logger.getLogs filters them.
        final List<String> logs = Logger.getLogs(Log.DEBUG);
        final JsonArray debugStatements = new JsonArray();
        debugStatementsSection.add("DebugStatements", debugStatements);
        addLinesWithoutControlCharacters(debugStatements, logs);
        crashReport.add(debugStatementsSection);

        final JsonObject logcatStatementsSection = new JsonObject();
        crashReport.add(logcatStatementsSection);
        final JsonArray logcatStatements = new JsonArray();
        logcatStatementsSection.add("LogcatStatements", logcatStatements);
        addLinesWithoutControlCharacters(logcatStatements, LogCatCollector.collectLogCat());

        // The result is an array of messages, here holding one report: [[top-level, StackTrace,
        // DebugStatements, LogcatStatements]]. The sections keep their add order, which is fixed
        // by when each crashReport.add call runs.
        final JsonArray messages = new JsonArray();
        messages.add(crashReport);
        return messages;
    }

    private static void addLinesWithoutControlCharacters(final JsonArray jsonArray, final Collection<String> lines) {
        for (String line : lines) {
            addLineWithoutControlCharacters(jsonArray, line);
        }
    }

    private static void addLineWithoutControlCharacters(final JsonArray jsonArray, final String line) {
        // Replace tabs and split on the new lines
        for (final String str : line.replaceAll("\t", TAB_AS_SPACES).split("[\\n\\r\\f]+")) {
            jsonArray.add(new JsonPrimitive(str));
        }
    }
}
