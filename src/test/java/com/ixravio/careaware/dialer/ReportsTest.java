/*
 * Runs the app under Robolectric against a local stub server and checks that checkpoints reach the
 * logging server as reports whose content carries a CheckPoints array. It also checks that reports
 * which fail to send are kept as report-*.json files and sent later, and that crashes are archived
 * with their thread, stack and debug lines. Robolectric records started services without running
 * them, so runStartedServices starts each one by hand after a checkpoint is logged. await and
 * awaitReport then poll while idling the main looper, since replies arrive on other threads.
 * Further tests cover the callbacks of Cern requests, the encrypted provisioning cache and the
 * Wi-Fi BSSID history.
 */
package com.ixravio.careaware.dialer;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.connection.NetworkManager;
import com.ixravio.careaware.dialer.model.BSSIDRecord;
import com.ixravio.careaware.dialer.model.contact.DirectorySearchResponse;
import com.ixravio.careaware.dialer.request.RequestUtil;
import com.ixravio.careaware.dialer.utils.ConnectCheckpointHelper;
import com.ixravio.careaware.dialer.utils.FileUtils;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.RemoteErrorLog;
import com.ixravio.ion.operations.ReportResponseListener;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.stubserver.StubServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Checkpoint reports, crash reports, server requests and the provisioning cache (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /** The logging server is down at first: its port is free, so every connection is refused. */
    public static class LoggingServerDownApp extends TestConnectApplication {
        /**
         * The port is bound and released when the class loads, so it is very likely free when the
         * app first reports. The failed-report test later starts a StubServer on this same port to
         * bring the logging server back.
         */
        static final int LOGGING_PORT = freePort();

        @Override
        protected String config() {
            // Same settings as the usual config except that loggingURL points at LOGGING_PORT on
            // the loopback address, where nothing listens until a test starts a server there.
            return "{\"serviceURL\":\"" + server().getBaseUrl() + "\",\"loggingURL\":\"http://127.0.0.1:"
                    + LOGGING_PORT + "/\",\"clientIdentifier\":\"Test\",\"httpRequestTimeoutSec\":10}";
        }
    }

    @Test
    public void checkpointReachesLoggingServer() {
        TestConnectApplication.awaitLogin();
        // Counted before logging, so awaitReport skips reports that earlier work, such as login,
        // already delivered.
        int before = TestConnectApplication.server().getCheckpointReports().size();

        ConnectCheckpointHelper.logDeviceIdleModeCheckpoint(true);
        // Logging the checkpoint only starts a service, and no report is sent until that service
        // runs.
        runStartedServices();

        // Fails the test if no matching report arrives within 15 s.
        JsonObject report = awaitReport(TestConnectApplication.server(), before, "CAC_COMM.DEVICE_IDLE_MODE_STATUS");
        assertEquals(TestConnectApplication.DEVICE_ID, report.get("deviceId").getAsString());
        assertEquals(Build.MANUFACTURER, report.get("vendor").getAsString());
        assertEquals(Build.MODEL, report.get("model").getAsString());
        JsonObject checkpoint = checkpoint(report, "CAC_COMM.DEVICE_IDLE_MODE_STATUS");
        // MetaData.ACTIVE carries the true that was passed to logDeviceIdleModeCheckpoint.
        assertTrue(checkpoint.getAsJsonObject("MetaData").get("ACTIVE").getAsBoolean());
    }

    @Test
    @Config(application = LoggingServerDownApp.class)
    public void failedReportIsArchivedAndSentWhenServerIsBack() throws IOException {
        TestConnectApplication.awaitLogin();
        ConnectCheckpointHelper.logBootCompleteCheckpoint();
        runStartedServices();
        // Reports that fail against the down server are written here as report-*.json files.
        File archive = new File(ConnectApplication.getInstance().getFilesDir(), "checkpoints");
        // Every connection is refused, so the send fails and the checkpoint shows up in this
        // archive instead of on a server.
        await(() -> archived(archive).contains("CAC_COMM.BOOT_COMPLETED"));

        // Opens the port that loggingURL points at; awaitReport is given skip 0 because this new
        // server has received nothing yet.
        StubServer loggingServer = new StubServer(Paths.get("stubs/server/data.json"), LoggingServerDownApp.LOGGING_PORT);
        loggingServer.start();
        try {
            // The next checkpoint starts the service again, which sends the archive too.
            ConnectCheckpointHelper.logCurrentBatteryStatus();
            runStartedServices();
            awaitReport(loggingServer, 0, "CAC_COMM.BOOT_COMPLETED");
            // Once its reports are delivered the archive holds no report file at all, so the
            // joined contents are empty.
            assertEquals("", archived(archive));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            loggingServer.stop();
        }
    }

    @Test
    public void bootCompletedBroadcastLogsCheckpoint() {
        TestConnectApplication.awaitLogin();
        int before = TestConnectApplication.server().getCheckpointReports().size();

        // The boot receiver runs only when the main looper idles; the checkpoint it logs then
        // needs its service run like any other.
        ConnectApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();

        awaitReport(TestConnectApplication.server(), before, "CAC_COMM.BOOT_COMPLETED");
    }

    @Test
    public void hourlyBatteryAlarmLogsCheckpoint() throws Exception {
        TestConnectApplication.awaitLogin();
        int before = TestConnectApplication.server().getCheckpointReports().size();
        AlarmManager alarms = ConnectApplication.getInstance().getSystemService(AlarmManager.class);
        // The app schedules this alarm during startup; the test fires its PendingIntent by hand
        // instead of waiting an hour.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // INTERVAL_HOUR is 3,600,000 ms, so the alarm repeats every hour.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());

        // The alarm goes off.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();

        awaitReport(TestConnectApplication.server(), before, "CAC_COMM.CURRENT_BATTERY_STATE");
    }

    @Test
    public void crashIsArchivedWithPendingCheckpoints() throws InterruptedException {
        TestConnectApplication.awaitLogin();
        // Logged without running any service, so the checkpoint is still pending when the crash
        // happens.
        ConnectCheckpointHelper.logBootCompleteCheckpoint();

        // The uncaught exception goes to the thread's default handler, which runs on the dying
        // thread, so join returns only after the crash has been handled.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("reports test crash");
        });
        crashing.start();
        crashing.join();

        File filesDir = ConnectApplication.getInstance().getFilesDir();
        // The joined archive is parsed as one JSON value, so only the crash file may sit at the
        // top of the files directory. Its first array's first object carries MessageType and the
        // exception's name and reason.
        JsonObject crash = JsonParser.parseString(archived(filesDir)).getAsJsonArray().get(0).getAsJsonArray()
                .get(0).getAsJsonObject();
        assertEquals("CrashReport", crash.get("MessageType").getAsString());
        assertEquals(IllegalStateException.class.getName(), crash.get("ExceptionName").getAsString());
        assertEquals("reports test crash", crash.get("ExceptionReason").getAsString());
        // The pending boot checkpoint is archived in the checkpoints directory alongside the
        // crash.
        assertTrue(archived(new File(filesDir, "checkpoints")).contains("CAC_COMM.BOOT_COMPLETED"));
    }

    @Test
    public void jsonAnswerReachesOnResponseAnd204OnNoContent() {
        TestConnectApplication.awaitLogin();
        List<String> outcomes = new ArrayList<>();
        CernResponseListenerImpl<CernResponse<DirectorySearchResponse>> listener =
                new CernResponseListenerImpl<CernResponse<DirectorySearchResponse>>() {
                    @Override
                    public void onResponse(CernResponse<DirectorySearchResponse> response) {
                        // A JSON answer arrives here with parsed data, so getDisplay gives the
                        // contact's name.
                        outcomes.add(response.statusCode + " " + response.data.getDisplay());
                    }

                    @Override
                    public void onNoContent(CernResponse<DirectorySearchResponse> response) {
                        // A no-content answer arrives with null data, so the outcome reads "204
                        // null", as asserted below.
                        outcomes.add(response.statusCode + " " + response.data);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        outcomes.add("error " + error);
                    }
                };
        ConnectApplication app = ConnectApplication.getInstance();
        // The stub server answers 5101 with a contact and 5888 with no content. Requests go one at
        // a time, so outcomes follow the order of the extensions.
        for (String extension : new String[] {"5101", "5888"}) {
            app.getRequestQueue().add(new CernJsonRequest<>(RequestUtil.getDirectorySearchUrl(extension, "sip.example.test"),
                    listener, DirectorySearchResponse.class, app));
            // Captured before waiting because the lambda needs an effectively final value. For
            // example, after the first reply outcomes has 1 entry, so the second wait is for 2.
            int expected = outcomes.size() + 1;
            await(() -> outcomes.size() == expected);
        }

        assertEquals("200 Jordan Lee, RN", outcomes.get(0));
        assertEquals("204 null", outcomes.get(1));
    }

    @Test
    public void provisioningCacheIsEncrypted() throws IOException {
        TestConnectApplication.awaitLogin();
        ConnectApplication app = ConnectApplication.getInstance();
        File cache = new File(app.getFilesDir(), "provision.response");
        // The cache may be written after awaitLogin returns, so the test polls until the file
        // exists.
        await(cache::exists);

        // ISO-8859-1 maps every byte to one char, so any bytes read without loss and a plain-text
        // contact id would show up as a substring.
        String onDisk = new String(Files.readAllBytes(cache.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(onDisk.contains("D-40001"));
        // Decrypting with the app's own helper must give back the provisioning JSON, with the same
        // response code and device contact id.
        JsonObject read = JsonParser.parseString(FileUtils.decryptContentsFromFile(app, "provision.response", true))
                .getAsJsonObject();
        assertEquals(StubServer.DEVICE_PROVISIONED, read.get("responseCode").getAsInt());
        assertEquals("D-40001", read.getAsJsonObject("device").get("contactId").getAsString());
    }

    @Test
    public void wifiChangeRecordsBssid() {
        TestConnectApplication.awaitLogin();
        Context app = ConnectApplication.getInstance();
        // Creates the NetworkManager instance before the broadcast, so it is in place when the
        // broadcast arrives.
        NetworkManager.getInstance();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("0a:1b:2c:3d:4e:5f");
        // The BSSID is put in the WifiManager's connection info, from which the app is expected to
        // read it when the network-state broadcast arrives.
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        shadowOf(Looper.getMainLooper()).idle();

        List<BSSIDRecord> history = NetworkManager.getInstance().getBSSIDHistory();
        // Only the newest entry is checked, and it must be this BSSID; earlier entries are
        // ignored.
        assertEquals("0a:1b:2c:3d:4e:5f", history.get(history.size() - 1).getBSSID());
    }

    /** Plays the system's part, which Robolectric leaves out: runs each service the app has started. */
    @SuppressWarnings("unchecked")
    private static void runStartedServices() {
        ConnectApplication app = ConnectApplication.getInstance();
        Intent intent;
        // Start ids count up from 1 across the services run in one call, as consecutive starts
        // would get them.
        int startId = 1;
        // Loops until no started intent is left. A service that starts another service while
        // running is picked up in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
            // Intents that no declared service resolves are dropped.
            if (service != null) {
                try {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.serviceInfo.name);
                    // create then startCommand runs onCreate and onStartCommand, in the order of a
                    // fresh start.
                    Robolectric.buildService(type, intent).create().startCommand(0, startId++);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Waits for a report, received after the first {@code skip}, that holds the event; returns it. */
    private static JsonObject awaitReport(StubServer server, int skip, String eventName) {
        // A one-element array lets the lambda hand back the match, because captured locals must be
        // effectively final.
        JsonObject[] found = new JsonObject[1];
        await(() -> {
            List<JsonObject> reports = server.getCheckpointReports();
            // Looks only at reports after the first skip. For example, with skip 3 and 5 reports,
            // only indices 3 and 4 are checked.
            for (JsonObject report : reports.subList(skip, reports.size())) {
                if (checkpoint(report, eventName) != null) {
                    found[0] = report;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The report's checkpoint of the event (its content is the {"CheckPoints":[...]} text), or null. */
    private static JsonObject checkpoint(JsonObject report, String eventName) {
        // content is itself JSON text, so it is parsed a second time to reach the CheckPoints
        // array.
        JsonArray checkpoints = JsonParser.parseString(report.get("content").getAsString()).getAsJsonObject()
                .getAsJsonArray("CheckPoints");
        for (JsonElement checkpoint : checkpoints) {
            if (eventName.equals(checkpoint.getAsJsonObject().get("EventName").getAsString())) {
                return checkpoint.getAsJsonObject();
            }
        }
        return null;
    }

    /** The contents of the archived reports in the directory, joined. */
    private static String archived(File directory) {
        StringBuilder contents = new StringBuilder();
        File[] reports = directory.listFiles((dir, name) -> name.startsWith("report-") && name.endsWith(".json"));
        // listFiles gives null when the directory does not exist yet, and that reads as an empty
        // archive.
        if (reports != null) {
            for (File report : reports) {
                try {
                    contents.append(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return contents.toString();
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    private static void await(BooleanSupplier condition) {
        // A wall-clock deadline is used because the awaited work runs on real threads as well as
        // on the main looper.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Checked only while the condition is false, so a condition already true returns at
            // once and never fails.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives background threads real time to answer between idles.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop still runs until the condition holds or
                // the deadline fails it.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static int freePort() {
        // Port 0 lets the system pick a free loopback port, and the socket closes on return,
        // leaving the port unbound.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void failedReportsArchivedTogetherAreAllKept() {
        File directory = new File(ConnectApplication.getInstance().getFilesDir(), "failed");
        directory.mkdirs();
        // Several queued reports fail at once when the network drops.
        for (int i = 0; i < 20; i++) {
            new ReportResponseListener<String>("report " + i, directory).onErrorResponse(new VolleyError("offline"));
        }
        assertEquals(20, directory.listFiles((dir, name) -> name.startsWith("report-") && name.endsWith(".json")).length);
    }

    @Test
    public void reportNamesGivenThreadAndKeepsLogLines() throws Exception {
        // Holds the thread blocked until the finally block releases it.
        CountDownLatch done = new CountDownLatch(1);
        Thread waiting = new Thread(() -> {
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        waiting.start();
        // Polls until the thread is blocked in await, so its stack as captured includes
        // CountDownLatch.await.
        while (waiting.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        Context app = ConnectApplication.getInstance();
        try {
            // This line is expected among the report's DebugStatements in the form D/tag: message.
            Logger.d("ReportsTest", "status ok | code 7");
            new RemoteErrorLog().reportCrash(app, "stalled worker", waiting, null);

            JsonArray report = null;
            // Other tests may leave report files behind, so the one whose first object has this
            // reason is picked.
            for (File file : app.getFilesDir().listFiles((dir, name) -> name.startsWith("report-"))) {
                JsonArray candidate = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8)).getAsJsonArray().get(0).getAsJsonArray();
                if ("stalled worker".equals(candidate.get(0).getAsJsonObject().get("ExceptionReason").getAsString())) {
                    report = candidate;
                }
            }
            // Entry 0 holds ThreadId as the given thread's toString, not the caller's. Entry 1
            // holds that thread's stack and entry 2 the debug lines.
            assertEquals(waiting.toString(), report.get(0).getAsJsonObject().get("ThreadId").getAsString());
            assertTrue(report.get(1).toString().contains("CountDownLatch.await"));
            String debug = report.get(2).getAsJsonObject().getAsJsonArray("DebugStatements").toString();
            assertTrue(debug.contains("D/ReportsTest: status ok | code 7"));
        } finally {
            // Releases the waiting thread even when an assertion fails.
            done.countDown();
        }
    }
}
