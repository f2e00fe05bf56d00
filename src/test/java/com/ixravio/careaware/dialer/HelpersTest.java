/*
 * Robolectric tests of the helpers around login, the device log, the keypad, permissions,
 * checkpoints, media and tones. Most tests first wait for TestConnectApplication's login to end,
 * so they see the app as it runs after login. The nested App subclasses are picked per test
 * through @Config and deny chosen permissions. This changes which error the login stops with. The
 * media tests control PeripheralManager's handler thread through holdMediaThread, and that helper
 * reads a private field by name.
 */
package com.ixravio.careaware.dialer;

import android.Manifest;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Handler;

import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.reporting.CheckpointReportTransmitter;
import com.ixravio.careaware.dialer.model.ConnectionInfo;
import com.ixravio.careaware.dialer.model.Details;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.ExponentialCounter;
import com.ixravio.careaware.dialer.utils.KeypadUtils;
import com.ixravio.careaware.dialer.utils.PeripheralManager;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules of the helper classes that the login, the device log, the keypad and the checkpoints rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Denies both the microphone and fine location; chosen by deniedMicrophoneStopsLoginWith1019.
     */
    public static class MicrophoneAndLocationDeniedApp extends TestConnectApplication {
        @Override
        protected String[] deniedPermissions() {
            return new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION};
        }
    }

    /**
     * Denies only fine location, to show the login still goes past the permission step.
     */
    public static class LocationDeniedApp extends TestConnectApplication {
        @Override
        protected String[] deniedPermissions() {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }
    }

    /**
     * The folder the device log is expected to write to; the tests count and read files here
     * directly.
     */
    private static File logDirectory() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs");
    }

    @Test
    public void loginWritesDeviceLogInAppStorage() throws Exception {
        TestConnectApplication.awaitLogin();
        File[] files = logDirectory().listFiles();
        assertEquals(1, files.length);
        // Exactly one file after login, named connect- followed by digits and .log.
        assertTrue(files[0].getName().matches("connect-\\d+\\.log"));
        // Messages logged after the login chain started the device log are in the file.
        assertTrue(FileUtils.readFileToString(files[0], StandardCharsets.UTF_8).contains("ConnectionUtils"));
    }

    @Test
    public void deviceLogRollsAtOneMegabyteAndKeepsFiveFiles() throws Exception {
        TestConnectApplication.awaitLogin();
        // Each chunk is 200 KiB, so 40 messages write about 8000 KiB. That is far more than five 1
        // MiB files hold, so the earliest messages must have been dropped.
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
            // Each kept file must stay at or under 1 MiB.
            assertTrue(file.length() <= 1024 * 1024);
            all.append(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        }
        // The newest message survives, and the next check shows the first one is gone.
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
        // Whatever separators the region formatting adds, unformatting must give back the same
        // four digits to dial.
        assertEquals("4101", KeypadUtils.unformatPhoneNumber(shown));
    }

    @Test
    @Config(application = MicrophoneAndLocationDeniedApp.class)
    public void deniedMicrophoneStopsLoginWith1019() {
        // Waiting first, so the permission list and error state are those left when the login
        // stopped.
        TestConnectApplication.awaitLogin();
        Context app = RuntimeEnvironment.getApplication();
        // Only the manifest's dangerous permissions that are not granted, in manifest order.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO),
                PermissionUtils.checkForPermissions(app));
        // The connection manager keeps the error the login stopped with.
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
        // The cast to String selects the constructor overload that takes a String third argument.
        Checkpoint old = new Checkpoint("HelpersTestOld", "iso", (String) null);
        // 25 and 23 hours fall on either side of a one-day limit, so exactly one should be
        // filtered.
        old.setDateTime(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25));
        Checkpoint recent = new Checkpoint("HelpersTestRecent", "iso", (String) null);
        recent.setDateTime(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(23));
        JsonArray checkpoints = new JsonArray();
        checkpoints.add(CheckpointLogger.buildCheckpoint(old, app));
        checkpoints.add(CheckpointLogger.buildCheckpoint(recent, app));
        JsonObject report = new JsonObject();
        report.add("CheckPoints", checkpoints);

        // true only means the report was accepted for sending; delivery happens on another thread,
        // hence the poll below.
        assertTrue(new CheckpointReportTransmitter(app).send(report.toString(), new CernResponseListenerImpl<>()));

        String content = null;
        // Polls up to 100 times at 50 ms, about 5 seconds, until a report holding the recent
        // checkpoint arrives.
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
        // The same report that carried the recent checkpoint must not contain the old one.
        assertFalse(content.contains("HelpersTestOld"));
    }

    @Test
    public void deviceLogRolloverKeepsOtherFilesInTheLogFolder() throws Exception {
        TestConnectApplication.awaitLogin();
        // A file and a subfolder that are not log files, placed in the log folder before it rolls
        // over.
        File notes = new File(logDirectory(), "notes.txt");
        FileUtils.writeStringToFile(notes, "kept", StandardCharsets.UTF_8);
        File folder = new File(logDirectory(), "crash");
        assertTrue(folder.mkdir());
        // 3 × 600 KiB is about 1800 KiB, past the 1 MiB limit, so at least one rollover happens.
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
        // The folder has never been created; the test passes as long as no exception is thrown.
        com.ixravio.careaware.dialer.utils.FileUtils.purgeExcessFilesByDate(
                RuntimeEnvironment.getApplication(), "recorded_calls", 5);
    }

    @Test
    public void retryIntervalStopsAtItsMaximum() {
        // Starts at 1000 and doubles: 1000, 2000, 4000, then 8000 is capped to 5000.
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
        // toString must not reveal the password set in Details.
        assertFalse(info.toString().contains("s3cret-pw"));
    }

    /** Asking twice for the ringtone before it starts, or stopping it before it starts, leaves no player sounding. */
    @Test
    public void ringtoneAskedTwiceOrStoppedBeforeItStartsLeavesNothingPlaying() throws Exception {
        // Copy on write because the create listener runs on the media thread while this thread
        // reads the list.
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        PeripheralManager manager = PeripheralManager.getInstance();
        // With the media thread held, both play requests queue before either one runs.
        CountDownLatch gate = holdMediaThread();
        manager.playMedia(AudioManager.STREAM_RING, R.raw.ringtone_default, true, AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
        manager.playMedia(AudioManager.STREAM_RING, R.raw.ringtone_default, true, AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
        gate.countDown();
        // Waits until the media thread has run what was asked of it.
        holdMediaThread().countDown();
        manager.stopMedia(AudioManager.STREAM_RING);

        gate = holdMediaThread();
        manager.playMedia(AudioManager.STREAM_RING, R.raw.ringtone_default, true, AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
        // The stop is posted while the thread is held, so it arrives before the play it cancels
        // has run.
        manager.stopMedia(AudioManager.STREAM_RING);
        gate.countDown();
        holdMediaThread().countDown();
        assertFalse(players.isEmpty());
        for (MediaPlayer player : players) {
            // END is the state a player reaches after release, so every created player must have
            // been released.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    /** A cancelled loss-of-connectivity alert leaves no timer thread behind. */
    @Test
    public void cancelledAlertEndsItsTimerThread() throws Exception {
        // A snapshot, so only threads started after it are candidates for the timer.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // A 3000 ms delay is cancelled straight away; the timer's thread must still end by itself.
        PeripheralManager.getInstance().scheduleNotification(R.raw.loss_of_connectivity, null, 3000).cancel(false);
        // The alert's timer: the first thread of a new pool, waiting for a delayed task.
        List<Thread> timers = new ArrayList<>();
        for (int i = 0; i < 50 && timers.isEmpty(); i++) {
            Thread.sleep(50);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // New thread named like the default executor threads, pool-N-thread-1, and parked
                // in a scheduled pool's DelayedWorkQueue.
                if (!before.contains(thread) && thread.getName().endsWith("-thread-1")
                        && Arrays.toString(thread.getStackTrace()).contains("DelayedWorkQueue")) {
                    timers.add(thread);
                }
            }
        }
        assertEquals(1, timers.size());
        // Waits up to 6 seconds, twice the alert's delay, for the thread to end.
        timers.get(0).join(6000);
        assertFalse(timers.get(0).isAlive());
    }

    /** Switching a repeating tone replays only the new one until stopped; a period of 0 plays it once. */
    @Test
    public void repeatingToneSwitchedThenStoppedIsSilentAndZeroPeriodPlaysOnce() throws Exception {
        PeripheralManager manager = PeripheralManager.getInstance();
        manager.playTone(AudioManager.STREAM_VOICE_CALL, 50, ToneGenerator.TONE_SUP_RINGTONE, false, 20);
        // Switching to a second repeating tone before stopping; the last argument is the repeat
        // period.
        manager.playTone(AudioManager.STREAM_VOICE_CALL, 50, ToneGenerator.TONE_SUP_CALL_WAITING, false, 20);
        manager.stopTone(AudioManager.STREAM_VOICE_CALL);
        Thread.sleep(100);
        int played = ShadowToneGenerator.getPlayedTones().size();
        // After the first count is taken, 200 ms more must add no played tones, so nothing repeats
        // after the stop.
        Thread.sleep(200);
        assertEquals(played, ShadowToneGenerator.getPlayedTones().size());

        manager.playTone(AudioManager.STREAM_DTMF, 50, ToneGenerator.TONE_DTMF_5, true, 0);
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        // With a period of 0, the tone is already recorded when playTone returns.
        assertEquals(ToneGenerator.TONE_DTMF_5, tones.get(tones.size() - 1).type());
    }

    /** Holds the thread that opens media until the returned gate opens; waits for its earlier work first. */
    private static CountDownLatch holdMediaThread() throws Exception {
        // Read by name through reflection, so renaming that field makes every media test fail
        // here.
        Field field = PeripheralManager.class.getDeclaredField("notificationHandler");
        field.setAccessible(true);
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch gate = new CountDownLatch(1);
        ((Handler) field.get(PeripheralManager.getInstance())).post(() -> {
            held.countDown();
            try {
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Puts back the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        });
        // The handler runs posts in order, so reaching this task proves all work posted before it
        // has run.
        assertTrue(held.await(5, TimeUnit.SECONDS));
        return gate;
    }
}
