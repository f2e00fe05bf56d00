package com.ixravio.careaware.dialer;

import android.Manifest;
import android.content.Context;

import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.reporting.CheckpointReportTransmitter;
import com.ixravio.careaware.dialer.model.ConnectionInfo;
import com.ixravio.careaware.dialer.model.Details;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.ExponentialCounter;
import com.ixravio.careaware.dialer.utils.KeypadUtils;
import com.ixravio.ion.operations.Checkpoint;
import com.ixravio.ion.operations.CheckpointLogger;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.util.PermissionUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of the helper classes that the login, the device log, the keypad and the checkpoints rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    public static class MicrophoneAndLocationDeniedApp extends TestConnectApplication {
        @Override
        protected String[] deniedPermissions() {
            return new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION};
        }
    }

    public static class LocationDeniedApp extends TestConnectApplication {
        @Override
        protected String[] deniedPermissions() {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }
    }

    private static File logDirectory() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs");
    }

    @Test
    public void loginWritesDeviceLogInAppStorage() throws Exception {
        TestConnectApplication.awaitLogin();
        File[] files = logDirectory().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("connect-\\d+\\.log"));
        // Messages logged after the login chain started the device log are in the file.
        assertTrue(FileUtils.readFileToString(files[0], StandardCharsets.UTF_8).contains("ConnectionUtils"));
    }

    @Test
    public void deviceLogRollsAtOneMegabyteAndKeepsFiveFiles() throws Exception {
        TestConnectApplication.awaitLogin();
        String chunk = "x".repeat(200 * 1024);
        for (int i = 0; i < 40; i++) {
            CLog.i("HelpersTest", "message " + i + " " + chunk);
            // File names carry the time in milliseconds; a real log never fills a megabyte faster.
            Thread.sleep(2);
        }
        File[] files = logDirectory().listFiles();
        assertEquals(5, files.length);
        StringBuilder all = new StringBuilder();
        for (File file : files) {
            assertTrue(file.length() <= 1024 * 1024);
            all.append(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        }
        assertTrue(all.indexOf("message 39 ") >= 0);
        assertEquals(-1, all.indexOf("message 0 "));
    }

    @Test
    public void keypadFormatsForRegionAndDialsTheSameDigits() throws Exception {
        // The caller id of an incoming call without a display name: the number of its SIP address.
        assertEquals("(816) 555-1234",
                KeypadUtils.formatPhoneNumber("sip:8165551234@sip.example.test").get(5, TimeUnit.SECONDS));
        // A hospital extension may show region separators, but what is dialled stays the extension.
        String shown = KeypadUtils.formatPhoneNumber("4101").get(5, TimeUnit.SECONDS);
        assertEquals("4101", KeypadUtils.unformatPhoneNumber(shown));
    }

    @Test
    @Config(application = MicrophoneAndLocationDeniedApp.class)
    public void deniedMicrophoneStopsLoginWith1019() {
        TestConnectApplication.awaitLogin();
        Context app = RuntimeEnvironment.getApplication();
        // Only the manifest's dangerous permissions that are not granted, in manifest order.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO),
                PermissionUtils.checkForPermissions(app));
        assertEquals(1019, ConnectionManager.getInstance().getCurrentExceptionState().getErrorCode());
    }

    @Test
    @Config(application = LocationDeniedApp.class)
    public void deniedLocationAloneDoesNotStopLogin() {
        TestConnectApplication.awaitLogin();
        // The login goes on past the permissions to the licence.
        assertEquals(2105, ConnectionManager.getInstance().getCurrentExceptionState().getErrorCode());
    }

    @Test
    public void checkpointsOlderThanADayAreNotSent() throws Exception {
        TestConnectApplication.awaitLogin();
        Context app = RuntimeEnvironment.getApplication();
        Checkpoint old = new Checkpoint("HelpersTestOld", "iso", (String) null);
        old.setDateTime(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25));
        Checkpoint recent = new Checkpoint("HelpersTestRecent", "iso", (String) null);
        recent.setDateTime(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(23));
        JsonArray checkpoints = new JsonArray();
        checkpoints.add(CheckpointLogger.buildCheckpoint(old, app));
        checkpoints.add(CheckpointLogger.buildCheckpoint(recent, app));
        JsonObject report = new JsonObject();
        report.add("CheckPoints", checkpoints);

        assertTrue(new CheckpointReportTransmitter(app).send(report.toString(), new CernResponseListenerImpl<>()));

        String content = null;
        for (int i = 0; i < 100 && content == null; i++) {
            Thread.sleep(50);
            for (JsonObject received : TestConnectApplication.server().getCheckpointReports()) {
                String text = received.get("content").getAsString();
                if (text.contains("HelpersTestRecent")) {
                    content = text;
                }
            }
        }
        assertTrue(content != null);
        assertFalse(content.contains("HelpersTestOld"));
    }

    @Test
    public void deviceLogRolloverKeepsOtherFilesInTheLogFolder() throws Exception {
        TestConnectApplication.awaitLogin();
        File notes = new File(logDirectory(), "notes.txt");
        FileUtils.writeStringToFile(notes, "kept", StandardCharsets.UTF_8);
        File folder = new File(logDirectory(), "crash");
        assertTrue(folder.mkdir());
        String chunk = "x".repeat(600 * 1024);
        for (int i = 0; i < 3; i++) {
            CLog.i("HelpersTest", "message " + i + " " + chunk);
            Thread.sleep(2);
        }
        assertTrue(notes.exists());
        assertTrue(folder.exists());
    }

    @Test
    public void purgeOfAFolderNotYetMadeDoesNothing() {
        com.ixravio.careaware.dialer.utils.FileUtils.purgeExcessFilesByDate(
                RuntimeEnvironment.getApplication(), "recorded_calls", 5);
    }

    @Test
    public void retryIntervalStopsAtItsMaximum() {
        ExponentialCounter counter = new ExponentialCounter(1000, 5000);
        assertEquals(1000, counter.getNextValue());
        assertEquals(2000, counter.getNextValue());
        assertEquals(4000, counter.getNextValue());
        assertEquals(5000, counter.getNextValue());
    }

    @Test
    public void connectionInfoTextLeavesOutThePassword() {
        Details details = new Details.Builder().setUsername("5101").setPassword("s3cret-pw").build();
        ConnectionInfo info = new ConnectionInfo.Builder().setDetails(details).build();
        assertFalse(info.toString().contains("s3cret-pw"));
    }
}
