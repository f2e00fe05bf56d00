package com.ixravio.careaware.dialer.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.ixravio.careaware.connect.common.compat.PowerManagerCompat;
import com.ixravio.careaware.connect.common.compat.VibratorCompat;
import com.ixravio.careaware.connect.common.compat.WakeLockCompat;
import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.voice.TelecomHelper;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A utility class that manages peripherals on the device.
 *
 *
 */

public final class PeripheralManager implements SensorEventListener {
    private static final String TAG = PeripheralManager.class.getSimpleName();
    /**
     * Created lazily on the first getInstance() call and then kept for the life of the process.
     */
    private static PeripheralManager instance;

    /**
     * Milliseconds that wakeScreen() holds its wake lock: 10000 ms keeps the screen on for 10 s.
     */
    private static final int SCREEN_ON_TIMEOUT = 10000;

    /**
     * These ids are what setAudioDevice() accepts, what the connection receives and what listeners
     * are sent.
     */
    public static final class AudioDevice {
        public static final int EARPIECE = 0;
        public static final int SPEAKER = 1;
        public static final int BLUETOOTH = 2;
    }

    /**
     * Media is opened, prepared and started on this thread so resource loading stays off the
     * caller's thread.
     */
    private final HandlerThread notificationThread = new HandlerThread(
            PeripheralManager.class.getSimpleName() + ":: notificationThread");

    private final Handler notificationHandler;

    private final AudioManager audioManager;
    private final Vibrator vibrator;
    private final SensorManager sensorManager;
    private final Sensor proximitySensor;
    private PowerManager.WakeLock proximityWakeLock;
    /**
     * True while the last proximity reading was near. disableProximitySensor() resets it so a
     * stale reading cannot keep blocking wakeScreen().
     */
    private boolean proximityPositive = false;

    /**
     * Guards creating, registering and releasing the players in mediaPlayers, and
     * pendingMediaStreams.
     */
    private final Object mediaPlayerLock = new Object();
    private boolean isMicrophoneMuteOn = false;
    private BluetoothAdapter bluetoothAdapter;
    private boolean bluetoothConfigEnabled;
    private String currentConnectedBluetoothDevice;

    /**
     * Copy-on-write, so listeners can be added or removed while an update is being delivered.
     * Duplicates are allowed, and a listener added twice is notified twice.
     */
    private final List<AudioDeviceUpdateListener> audioDeviceUpdateListeners = new CopyOnWriteArrayList<>();

    /**
     * Changed only through setAudioDevice().
     */
    private int currentAudioDevice = AudioDevice.EARPIECE;

    /**
     * One player per stream, keyed by stream. While a stream has a player, further playMedia calls
     * for it are ignored.
     */
    private final Map<Integer, MediaPlayer> mediaPlayers = Maps.newConcurrentMap();
    /**
     * Streams whose playMedia task has not yet registered its player. A second playMedia call for
     * such a stream is ignored, and stopMedia() removes the stream so the task plays nothing.
     */
    private final Set<Integer> pendingMediaStreams = new HashSet<>();
    /**
     * One generator per stream, created on first use and reused afterwards. stopTone() stops it
     * but leaves it in the map.
     */
    private final Map<Integer, RepeatingToneGenerator> toneGenerators = Maps.newConcurrentMap();

    /**
     * At most one finite tone generator exists; playFiniteTone() releases the previous one first.
     */
    private ToneGenerator finiteToneGenerator;

    /**
     * Default Constructor
     */
    private PeripheralManager() {
        // The thread must be running before getLooper() is called, or there is no looper to build
        // the handler on.
        notificationThread.start();

        notificationHandler = new Handler(notificationThread.getLooper());
        audioManager = (AudioManager) ConnectApplication.getInstance().getSystemService(
                Context.AUDIO_SERVICE);
        vibrator = (Vibrator) ConnectApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        sensorManager = (SensorManager) ConnectApplication.getInstance().getSystemService(
                Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        PowerManager powerManager = (PowerManager) ConnectApplication.getInstance().getSystemService(
                Context.POWER_SERVICE);

        // When this level is unsupported, proximityWakeLock stays null and the proximity
        // enable/disable calls only log.
        int proximityWakeLockLevel = PowerManagerCompat.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
        if (powerManager != null) {
            boolean isProximitySupported = PowerManagerCompat.isWakeLockLevelSupported(powerManager,
                    proximityWakeLockLevel);
            CLog.d(TAG, "Proximity supported: " + isProximitySupported);
            if (isProximitySupported) {
                proximityWakeLock = powerManager.newWakeLock(proximityWakeLockLevel, TAG);
            }
        } else {
            CLog.e(TAG, "Power Manager System Service was null, user screen will not turn off");
        }
        // The bond-state receiver is a field initializer, so it already exists by the time this
        // registers it.
        initBluetooth();
    }

    /**
     * @return PeripheralManager the single instance of the peripheral manager.
     */
    public static synchronized PeripheralManager getInstance() {
        // Synchronized so concurrent first calls still build only one instance.
        if (instance == null) {
            instance = new PeripheralManager();
        }
        return instance;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // Make the data easier to work with on different devices
            proximityPositive = event.values[0] < 1; // < 1 vs != 0 for sensors that never report exactly 0
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Not needed as we just want a single accurate/synchronous value (we don't care about spikes or average).
    }

    /**
     * Gets the device's audio mode
     *
     * @return int value with the audio mode.
     */
    public int getAudioMode() {
        return audioManager.getMode();
    }

    /**
     * Plays media on the specified stream.  If the media is not meant to be repeated, it will be stopped
     * when playback completes.
     *
     * @param stream        the stream to play the media on (should be for telephony)
     * @param resource      the resource id of the media to play
     * @param isRepeating   whether or not the media is to be repeated
     * @param usage         the use case for playing the media on the stream.
     */
    public synchronized void playMedia(final int stream, final int resource,
                                       final boolean isRepeating, final int usage) {
        // A null pattern means no vibration, and there is no completion callback.
        playMedia(stream, resource, isRepeating, null, -1, null, usage);
    }

    /**
     * Plays media on the specified stream and vibrates according to the given pattern.  If the media is not meant
     * to be repeated, it will be stopped when playback completes.
     *
     * @param stream        the stream to play the media on (should be for telephony)
     * @param resource      the resource id of the media to play
     * @param isRepeating   whether or not the media is to be repeated
     * @param pattern     the long[] of the pattern to vibrate
     * @param repeat        the int value of index in pattern to repeat
     * @param usage         the use case for playing the media on the stream.
     */
    public synchronized void playMedia(final int stream, final int resource,
                                       final boolean isRepeating, final long[] pattern,
                                       final int repeat, final int usage) {
        playMedia(stream, resource, isRepeating, pattern, repeat, null, usage);
    }

    /**
     * Plays media on the specified stream and vibrates (in vibrate ringer mode) until canceled.  If the media is
     * not meant to be repeated, it will be stopped when playback completes.  The runnable, if not null, is posted
     * to the main thread when playback completes.
     *
     * @param stream      the stream to play the media on (should be for telephony)
     * @param resource    the resource id of the media to play
     * @param isRepeating whether or not the media is to be repeated
     * @param pattern   the long[] of the pattern to vibrate
     * @param repeat      the int value of index in pattern to repeat
     * @param onStopped   a notifier that the media has stopped playing or null
     * @param usage         the use case for playing the media on the stream.
     */
    public void playMedia(final int stream, final int resource, final boolean isRepeating,
                          final long[] pattern, final int repeat,
                          final Runnable onStopped, final int usage) {
        // Logs the volume as a percentage of the stream's maximum; see getStreamVolume().
        CLog.d(TAG, "Media being played on stream: " + stream + " with volume: "
                + getStreamVolume(stream));
        synchronized (mediaPlayerLock) {
            // A stream that already has a player, or one still to be started, keeps it, and the
            // requested vibration is skipped as well.
            if (mediaPlayers.containsKey(stream) || !pendingMediaStreams.add(stream)) {
                CLog.d(TAG, "Media player already initialized.");
                return;
            }
        }

        // Open and play the media on the notification thread
        notificationHandler.post(() -> {
            AssetFileDescriptor assetFileDescriptor;
            try {
                assetFileDescriptor = getAssetFileDescriptor(resource);
                if (assetFileDescriptor != null) {
                    // Held from creation through start(), so stopMedia() on another thread waits
                    // until the player is fully started or never registered.
                    synchronized (mediaPlayerLock) {
                        // stopMedia() was called since playMedia(): nothing is played or vibrated.
                        if (!pendingMediaStreams.remove(stream)) {
                            assetFileDescriptor.close();
                            return;
                        }
                        MediaPlayer mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                                assetFileDescriptor.getStartOffset(),
                                assetFileDescriptor.getLength());
                        // The descriptor may be closed once setDataSource() has returned.
                        assetFileDescriptor.close();
                        // The legacy stream type ties playback to the volume of the given stream.
                        mediaPlayer.setAudioAttributes(
                                new AudioAttributes.Builder()
                                        .setUsage(usage)
                                        .setLegacyStreamType(stream)
                                        .build());
                        mediaPlayer.setLooping(isRepeating);
                        // A looping player never completes. For a one-shot sound, this listener is
                        // the only thing that releases the player and frees the stream.
                        mediaPlayer.setOnCompletionListener(mp -> {
                            if (!isRepeating) {
                                // No one else is going to stop that mediaPlayer for us. Take care of it
                                stopMedia(stream);
                            }
                            if (onStopped != null) {
                                // onStopped always runs on the main thread, whatever thread
                                // playback completed on.
                                new Handler(Looper.getMainLooper()).post(onStopped);
                            }
                        });
                        // Registered before prepare(), so if prepare() throws, the catch below can
                        // find this player through stopMedia() and release it.
                        mediaPlayers.put(stream, mediaPlayer);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    }
                } else {
                    synchronized (mediaPlayerLock) {
                        pendingMediaStreams.remove(stream);
                    }
                }
            } catch (IOException e) {
                CLog.e(TAG, "Media player could not be initialized.",e);
                // Also cancels any vibration, and leaves the stream free for a later playMedia
                // call.
                stopMedia(stream);
            }
            // Vibration is handled even when the media failed to open.
            if (pattern != null) {
                // Vibrates only in vibrate ringer mode. In normal or silent mode, any running
                // vibration is cancelled instead.
                boolean vibrateOn = audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;

                // Only vibrate when mode is vibrate
                if (vibrateOn) {
                    CLog.d(TAG, "Vibration mode turned on and vibration occurring.");
                    // A repeat index of -1 plays the pattern once. Otherwise the pattern loops
                    // from that index until cancelled.
                    VibratorCompat.vibrate(vibrator, pattern, repeat);
                } else {
                    CLog.d(TAG, "Vibration attempted but vibration mode not turned on.");
                    vibrator.cancel();
                }
            }
        });
    }

    /**
     * Stops Media on the given stream and stops the vibrator
     *
     * @param stream The stream to stop
     */
    public void stopMedia(int stream) {
        // Safe to call twice, for example from the completion listener and from a caller. The
        // second call finds no player and only cancels vibration.
        MediaPlayer mediaPlayer;
        Log.d(TAG, "stopMedia():: mediaPlayer = " + stream);
        synchronized (mediaPlayerLock) {
            pendingMediaStreams.remove(stream);
            mediaPlayer = mediaPlayers.remove(stream);
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
            }
        }
        // Cancels any vibration on the device, including vibration started for another stream.
        vibrator.cancel();
    }

    /**
     * Plays a tone on the specified stream.
     *
     * @param stream   the stream to play the tone on
     * @param volume   the volume to play the tone at
     * @param toneType the type of tone to play
     */
    public synchronized void playTone(final int stream, final int volume, final int toneType) {

        // Restarts any tone already playing, and plays it once with no replay period.
        playTone(stream, volume, toneType, true, -1);
    }

    /**
     * Same as the full overload with no replay period. When allowRestart is false, a playing tone
     * is not stopped first.
     */
    public synchronized void playTone(final int stream, final int volume, final int toneType, final boolean allowRestart) {

        playTone(stream, volume, toneType, allowRestart, -1);
    }

    /**
     * Plays a tone on the specified stream.
     *
     * @param stream       the stream to play the tone on
     * @param volume       the volume to play the tone at
     * @param toneType     the type of tone to play
     * @param allowRestart determines if the player needs to stop a currently playing tone before starting a new one
     * @param tonePeriod   the amount of time (in milliseconds) after which the tone should replay
     */
    public synchronized void playTone(final int stream, final int volume, final int toneType, final boolean allowRestart,
                                      final int tonePeriod) {
        CLog.d(TAG, "Playing tone on stream: " + stream + " with volume: " +
                volume + " and tone type: " + toneType);
        // The volume is applied only when the generator for this stream is first created. Later
        // calls with another volume reuse the original volume.
        RepeatingToneGenerator toneGenerator = toneGenerators.get(stream);
        if (toneGenerator == null) {
            // The ToneGenerator constructor throws when the audio system cannot provide a
            // generator. Nothing is stored in that case, so the next call tries again.
            try {
                toneGenerator = new RepeatingToneGenerator(stream, volume);
            } catch (Exception e) {
                CLog.e(TAG, "Exception when trying to play tone for either notifying call status change " +
                        "or terminated call, or when keypad was touched", e);
            }

            if (toneGenerator != null) {
                toneGenerators.put(stream, toneGenerator);
            }
        } else if (allowRestart) {
            toneGenerator.stopTone();
        }

        if (toneGenerator != null) {
            // A period of 0 or less plays the tone once, while a positive period replays it until
            // stopTone().
            toneGenerator.startTone(toneType, tonePeriod, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Stops the tone on the specified stream.
     *
     * @param stream the stream the tone is playing on
     */
    public synchronized void stopTone(int stream) {
        final RepeatingToneGenerator toneGenerator = toneGenerators.get(stream);
        if (toneGenerator != null) {
            toneGenerator.stopTone();
        }
    }

    /**
     * Plays a tone on the specified stream.
     *
     * @param stream   the stream to play the tone on
     * @param volume   the volume to play the tone at
     * @param toneType the type of tone to play
     */
    public synchronized void playFiniteTone(final int stream, final int volume, final int toneType) {
        CLog.d(TAG, "Playing finite tone on stream: " + stream + " with volume: " +
                volume + " and tone type: " + toneType);
        // Releasing first keeps at most one finite generator alive. If the constructor below
        // throws, the field stays null.
        stopFiniteTone();
        try {
            finiteToneGenerator = new ToneGenerator(stream, volume);
            finiteToneGenerator.startTone(toneType);
        } catch (Exception e) {
            CLog.e(TAG, "Exception while playing finite tone.", e);
        }
    }

    /**
     * Stops the finite tone currently playing
     */
    public synchronized void stopFiniteTone() {
        if (finiteToneGenerator != null) {
            finiteToneGenerator.stopTone();
            finiteToneGenerator.release();
            finiteToneGenerator = null;
        }
    }

    /**
     * Schedule notification after specified delay
     */
    public ScheduledFuture scheduleNotification(final int resource,
                                                final long[] pattern, final long delayInMillis) {
        Log.d(TAG, "timer scheduled with delay " + delayInMillis);
        // Each call gets its own executor, shut down once the task is scheduled: the task still
        // fires after the delay, and the thread ends when the delay is over, even if the caller
        // cancelled the task.
        final ScheduledExecutorService timerService = Executors.newSingleThreadScheduledExecutor();
        final ScheduledFuture timer = timerService.schedule(() -> {
            timerService.shutdown();
            Log.d(TAG, "Playing notification sound after delay of " + delayInMillis +
                    " milliseconds");
            // Played once on the notification stream with the pattern not repeated. It is skipped
            // if that stream already has a player.
            playMedia(AudioManager.STREAM_NOTIFICATION, resource, false, pattern, -1,
                    AudioAttributes.USAGE_NOTIFICATION);
        }, delayInMillis, TimeUnit.MILLISECONDS);
        timerService.shutdown();
        return timer;
    }

    /**
     * Sets microphone mute
     *
     * @param on whether or not mute is on
     */
    public synchronized void setMicrophoneMute(boolean on) {
        // Skips the connection call when the state would not change. The flag is updated only
        // after enableMicMute() returns.
        if (this.isMicrophoneMuteOn == on) {
            return;
        }
        CLog.d(TAG, "Setting microphone mute: " + on);
        ConnectApplication.getInstance().getConnection().enableMicMute(on);
        this.isMicrophoneMuteOn = on;
    }

    /**
     * Sets the preferred audio device if that device is available. Otherwise the earpiece will be used.
     *
     * @param audioDeviceId the audio device ID related to the {@link AudioDevice} class
     */
    public synchronized void setAudioDevice(final int audioDeviceId) {
        // Bluetooth is honoured only when it is enabled in config and a device is connected;
        // otherwise the earpiece is used. Other ids are stored as given.
        if (AudioDevice.BLUETOOTH == audioDeviceId) {
            if (bluetoothConfigEnabled && currentConnectedBluetoothDevice != null) {
                currentAudioDevice = audioDeviceId;
            } else {
                currentAudioDevice = AudioDevice.EARPIECE;
            }
        } else {
            currentAudioDevice = audioDeviceId;
        }

        // The connection is switched first, then listeners are told, then the telecom audio route.
        // All of it runs while this manager's monitor is held.
        ConnectApplication.getInstance().getConnection().setAudioDevice(currentAudioDevice);
        publishUpdate(currentAudioDevice);
        TelecomHelper.updateTelecomAudio(ConnectApplication.getInstance().getVoiceManager().getPrimaryActiveCall(),
                this.currentAudioDevice);
    }

    /**
     * Gets the current audio device that is being used to stream audio during an active call
     *
     * @return the {@link AudioDevice} value of the currently preferred audio device
     */
    public synchronized int getCurrentAudioDevice() {
        return currentAudioDevice;
    }

    /**
     * Returns whether or not the speaker is available and on.
     *
     * @return true if the speaker is available and on, false otherwise.
     */
    public synchronized boolean isSpeakerOn() {
        return currentAudioDevice == AudioDevice.SPEAKER;
    }

    /**
     * Returns whether or not bluetooth is available and on.
     *
     * @return true if the bluetooth is available and on, false otherwise.
     */
    public synchronized boolean isBluetoothOn() {
        return currentAudioDevice == AudioDevice.BLUETOOTH;
    }

    /**
     * Toggles between the bluetooth and the currently used audio device
     */
    public synchronized void toggleBluetooth() {
        // Turning Bluetooth off always returns to the earpiece, not to the device used before.
        if (currentAudioDevice == AudioDevice.BLUETOOTH) {
            setAudioDevice(AudioDevice.EARPIECE);
        } else {
            setAudioDevice(AudioDevice.BLUETOOTH);
        }
    }

    /**
     * Toggles between the speaker and the currently used audio device.
     */
    public synchronized void toggleSpeaker() {
        // Turning the speaker off always returns to the earpiece, not to the device used before.
        if (currentAudioDevice == AudioDevice.SPEAKER) {
            setAudioDevice(AudioDevice.EARPIECE);
        } else {
            setAudioDevice(AudioDevice.SPEAKER);
        }
    }

    /**
     * Returns whether or not microphone mute is turned on.
     *
     * @return true if microphone mute is on, false otherwise.
     */
    public synchronized boolean isMicrophoneMute() {
        return isMicrophoneMuteOn;
    }

    /**
     * Turns on proximity sensor
     */
    public synchronized void enableProximitySensor() {
        // A null wake lock means proximity is unsupported. isHeld() stops the listener being
        // registered twice.
        if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
            CLog.d(TAG, "Enabling proximity sensor.");
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            proximityWakeLock.acquire();
        } else {
            CLog.d(TAG, "Proximity sensor is already enabled or not supported. Ignoring call to enable " +
                    "proximity sensor.");
        }
    }

    /**
     * Turns off proximity sensor
     */
    public synchronized void disableProximitySensor() {
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            CLog.d(TAG, "Disabling proximity sensor.");
            // The screen stays off until the object moves away from the sensor.
            WakeLockCompat.release(proximityWakeLock, PowerManagerCompat.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
            sensorManager.unregisterListener(this);
            proximityPositive = false;
        } else {
            CLog.d(TAG, "Proximity sensor is already disabled or not supported. Ignoring call to disable " +
                    "proximity sensor.");
        }
    }

    /**
     * Determines if an object is near the proximity sensor
     *
     * @return true if the proximity sensor reports something near and false otherwise
     */
    public boolean isProximityPositive() {
        // Read without this manager's monitor; the value comes from the sensor callback.
        return proximityPositive;
    }

    /**
     * Wakes screen.
     */
    public void wakeScreen() {
        // Something near the sensor, such as the phone at the ear, means the screen is left off.
        if (isProximityPositive()) {
            return;
        }

        try {
            PowerManager pm = (PowerManager) ConnectApplication.getInstance().getSystemService(
                    Context.POWER_SERVICE);
            if (pm != null) {
                // A new lock is made on each call and is not reference counted. It is released
                // automatically after SCREEN_ON_TIMEOUT, and ON_AFTER_RELEASE keeps the screen lit
                // briefly after that.
                @SuppressWarnings("deprecation")
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(SCREEN_ON_TIMEOUT);
            } else {
                CLog.e(TAG, "Power Manager System Service was null, user screen will not turn on.");
            }
        } catch (Exception e) {
            CLog.e(TAG, "Could not wake screen!", e);
        }
    }

    /**
     * Returns the percentage volume for the given stream
     *
     * @param stream the device stream that we would like to get the current value for percentage
     * @return int of percentage volume
     */
    public int getStreamVolume(int stream) {
        // Integer percentage, truncated toward zero: index 3 of a maximum of 7 gives 3 / 7 * 100 =
        // 42.86, returned as 42. A 0/0 result is NaN, which casts to 0.
        return (int) ((float) audioManager.getStreamVolume(stream)
                / (float) audioManager.getStreamMaxVolume(stream)
                * 100f);
    }

    /**
     * Returns the device's ringer mode
     **/
    public int getRingerMode() {
        return audioManager.getRingerMode();
    }

    /**
     * A null result makes playMedia skip playback but still handle vibration.
     */
    AssetFileDescriptor getAssetFileDescriptor(int resource) {
        return ConnectApplication.getInstance().getResources().openRawResourceFd(resource);
    }

    /**
     * Sets whether Bluetooth is to be used.
     *
     * @param bluetoothConfigEnabled true to enable Bluetooth and false to disable Bluetooth
     */
    public void setBluetoothConfigEnabled(final boolean bluetoothConfigEnabled) {
        // Disabling changes neither the current audio device nor the stored device name. Listeners
        // added later get null and an empty set.
        this.bluetoothConfigEnabled = bluetoothConfigEnabled;
    }

    public boolean isBluetoothConfigEnabled() {
        return bluetoothConfigEnabled;
    }

    /**
     * Sets the currently connected Bluetooth device when Bluetooth is enabled.  A connected device switches the
     * audio device to Bluetooth; a disconnect falls back to the earpiece if Bluetooth was in use.
     *
     * @param bluetoothDeviceName the name of the Bluetooth device that is connected.  If null,
     *                            we disconnect the Bluetooth device.
     */
    public void setCurrentConnectedBluetoothDevice(final String bluetoothDeviceName) {
        CLog.d(TAG, "Current connected Bluetooth device: " + (bluetoothDeviceName != null ? bluetoothDeviceName : "null"));
        // While Bluetooth is disabled in config, the name is not stored and no listener is
        // notified.
        if (bluetoothConfigEnabled) {
            // Must be stored before setAudioDevice(BLUETOOTH), which falls back to the earpiece
            // when no device is recorded.
            currentConnectedBluetoothDevice = bluetoothDeviceName;
            if (bluetoothDeviceName != null) {
                setAudioDevice(AudioDevice.BLUETOOTH);
            } else if (currentAudioDevice == AudioDevice.BLUETOOTH) {
                setAudioDevice(AudioDevice.EARPIECE);
            }
            // Listeners get the audio device change first, then the device name.
            publishUpdate(bluetoothDeviceName);
        }
    }

    /**
     * Will unpair all of the devices known by the Bluetooth adapter.
     */
    public void unPairAllDevices() {
        // A null device to keep means every bonded device is unpaired.
        unPairOldDevices(null);
    }

    /**
     * The current list of Bluetooth devices paired with the Android device. If Bluetooth is not supported then
     * an empty set is returned.
     */
    public Set<BluetoothDevice> getBondedDevices() {
        // Returns an empty set when the device has no Bluetooth adapter.
        return bluetoothAdapter != null ? bluetoothAdapter.getBondedDevices() : Collections.emptySet();
    }

    /**
     * Un-pairs all Bluetooth devices paired with the Android device except for the given device.
     */
    private void unPairOldDevices(BluetoothDevice currentlyPairedDevice) {

        if (bluetoothAdapter == null) {
            CLog.d(TAG, "An attempt was made to unpair Bluetooth devices from a device that does not " +
                    "support Bluetooth.  Ignoring.");
            return;
        }

        CLog.d(TAG, "Un-pairing old devices.");
        Set<BluetoothDevice> pairedDevices = getBondedDevices();

        for (BluetoothDevice device : pairedDevices) {
            // Devices are matched by address, not by name.
            if (currentlyPairedDevice != null && currentlyPairedDevice.getAddress().equals(device.getAddress())) {
                continue;
            }
            CLog.d(TAG, "Un-pairing old device: " + device.getName());
            // A failure to unpair is logged and the loop moves on. The audit checkpoint below is
            // logged anyway, even for an empty set.
            unPairByReflection(device);
        }

        //logging audit checkpoint
        ConnectCheckpointHelper.logCallBluetoothDevicesUnpairedCheckpoint();
    }

    /**
     * removeBond is reached through reflection on BluetoothDevice. Any lookup or invocation
     * failure is logged, not thrown.
     */
    private void unPairByReflection(BluetoothDevice device) {
        try {
            Class<BluetoothDevice> bluetoothDevice = BluetoothDevice.class;
            bluetoothDevice.getMethod("removeBond").invoke(device);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            CLog.e(TAG, "An error occurred while attempting to unpair device: " + device.getName(), e);
        }
    }

    /**
     * Listeners run on the caller's thread with this manager's monitor held.
     */
    private synchronized void publishUpdate(final int newAudioDevice) {
        for (AudioDeviceUpdateListener listener : audioDeviceUpdateListeners) {
            listener.onAudioDeviceChange(newAudioDevice);
        }
    }

    private synchronized void publishUpdate(final String updatedBluetoothDevice) {
        for (AudioDeviceUpdateListener listener : audioDeviceUpdateListeners) {
            listener.onConnectedBluetoothDeviceChange(updatedBluetoothDevice);
        }
    }

    private synchronized void publishUpdate(final Set<BluetoothDevice> updatedBluetoothDevices) {
        for (AudioDeviceUpdateListener listener : audioDeviceUpdateListeners) {
            listener.onPairedBluetoothDevicesChanged(updatedBluetoothDevices);
        }
    }

    public interface AudioDeviceUpdateListener {
        void onAudioDeviceChange(int newConnectedDevice);

        void onConnectedBluetoothDeviceChange(String bluetoothDeviceName);

        void onPairedBluetoothDevicesChanged(Set<BluetoothDevice> listOfPairedDevices);
    }

    /**
     * Adds a listener for audio device and Bluetooth changes and immediately sends it the current audio device,
     * the connected Bluetooth device and the paired Bluetooth devices.
     *
     * @param listener the listener to add that can receive updates
     */
    public synchronized void addAudioDeviceUpdateListener(final AudioDeviceUpdateListener listener) {
        // Added before the current state is replayed, so the new listener starts with a full
        // picture. Nothing Bluetooth-specific is sent while Bluetooth is disabled in config.
        audioDeviceUpdateListeners.add(listener);
        listener.onAudioDeviceChange(currentAudioDevice);
        listener.onConnectedBluetoothDeviceChange(
                bluetoothConfigEnabled ? currentConnectedBluetoothDevice : null);
        listener.onPairedBluetoothDevicesChanged(
                bluetoothConfigEnabled ? getBondedDevices() : Collections.emptySet());
    }

    /**
     * Remove the listener from getting notifications by the PeripheralManager
     *
     * @param listener the listener to be removed
     */
    public synchronized void removeAudioDeviceUpdateListener(final AudioDeviceUpdateListener listener) {
        // Removes one registration; a listener added twice stays registered once.
        audioDeviceUpdateListeners.remove(listener);
    }

    /**
     * Gets the Bluetooth adapter and, if Bluetooth is supported, registers for bond state changes.
     */
    private void initBluetooth() {
        // A null adapter means the device has no Bluetooth. Every Bluetooth path then returns
        // early or reports an empty set.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            CLog.i(TAG, "Bluetooth is not supported on this device");
        } else {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            ConnectApplication.getInstance().registerReceiver(bluetoothBondStateChangeReceiver, filter);
            CLog.v(TAG, "Bluetooth is supported on this device");
        }
    }

    /**
     * Receiver for handling bond (i.e. paired) state change events.
     */
    private final BroadcastReceiver bluetoothBondStateChangeReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // While Bluetooth is disabled in config, bond changes are ignored and nothing
                    // is unpaired.
                    if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())
                            && bluetoothAdapter != null
                            && bluetoothConfigEnabled) {
                        CLog.d(TAG, "Bond state changed");
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // If the extra is missing, the state is ERROR and neither branch below
                        // runs.
                        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                                BluetoothDevice.ERROR);

                        if (bondState == BluetoothDevice.BOND_BONDED) {
                            CLog.i(TAG, "New bluetooth device paired.  Un-pairing any older paired devices.");
                            // Only the newly bonded device is kept. The unbonds this causes arrive
                            // later as BOND_NONE broadcasts and publish the paired set again.
                            unPairOldDevices(device);
                            publishUpdate(bluetoothAdapter.getBondedDevices());
                        } else if (bondState == BluetoothDevice.BOND_NONE) {
                            CLog.i(TAG, "Bluetooth device un-paired.");
                            publishUpdate(bluetoothAdapter.getBondedDevices());
                        }
                    }
                }
            };
}
