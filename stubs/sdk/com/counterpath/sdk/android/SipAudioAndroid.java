// Stand-in for the SIP SDK (com.counterpath.sdk, not served): the Android audio engine of a phone.
package com.counterpath.sdk.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.os.Handler;
import android.os.Looper;

import com.counterpath.sdk.SipAudio;
import com.counterpath.sdk.SipPhone;
import com.counterpath.sdk.handler.SipAudioHandler;
import com.counterpath.sdk.pb.Audio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The audio of a phone on Android: one per phone. Devices are the earpiece (1), the speaker (2)
 * and, when the platform has a headset connected, that Bluetooth headset (4); a device's id and
 * role are the capture device number that selects it.
 */
public class SipAudioAndroid extends SipAudio {
    private static final Map<SipPhone, SipAudioAndroid> INSTANCES = new WeakHashMap<>();

    private final Context context;
    private volatile Boolean hardwareEchoCancellationEnabled;
    private volatile int[] echoCancellationMode;
    private volatile Boolean hardwareNoiseSuppressionEnabled;
    private volatile int[] noiseSuppressionMode;
    private volatile Audio.GainSettings gainSettings;

    private SipAudioAndroid(SipPhone phone) {
        this.context = ((SipPhoneAndroid) phone).context;
    }

    public static synchronized SipAudioAndroid get(SipPhone phone) {
        return INSTANCES.computeIfAbsent(phone, SipAudioAndroid::new);
    }

    /**
     * Only records the flag; this stub captures no audio, so nothing is muted, unlike the SDK,
     * which silences the microphone.
     */
    public void setMicMute(boolean micMuted) {
        this.micMuted = micMuted;
    }

    public void setCaptureDevice(int captureDevice) {
        this.captureDevice = captureDevice;
    }

    /**
     * This setter and the echo, noise and gain setters below only store their values, which
     * nothing in this stub reads, so unlike the SDK they change no audio processing.
     */
    public void setHardwareEchoCancellationEnabled(boolean enabled) {
        hardwareEchoCancellationEnabled = enabled;
    }

    public void setEchoCancellationMode(int deviceRole, int mode) {
        echoCancellationMode = new int[]{deviceRole, mode};
    }

    public void setHardwareNoiseSuppressionEnabled(boolean enabled) {
        hardwareNoiseSuppressionEnabled = enabled;
    }

    public void setNoiseSuppressionMode(int deviceRole, int mode) {
        noiseSuppressionMode = new int[]{deviceRole, mode};
    }

    public void setGainSettings(Audio.GainSettings gainSettings) {
        this.gainSettings = gainSettings;
    }

    /**
     * Asks the platform for a connected headset; its name comes through the headset profile.
     */
    @Override
    public void queryDeviceList() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                adapter.closeProfileProxy(profile, proxy);
                reportDevices(devices.isEmpty() ? null : devices.get(0));
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        };
        if (adapter == null || adapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_CONNECTED
                || !adapter.getProfileProxy(context, listener, BluetoothProfile.HEADSET)) {
            reportDevices(null);
        }
    }

    private void reportDevices(BluetoothDevice headset) {
        List<Audio.AudioDeviceInfo> devices = new ArrayList<>();
        devices.add(new Audio.AudioDeviceInfo().setId(1).setRole(1).setDeviceType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).setFriendlyName("Earpiece"));
        devices.add(new Audio.AudioDeviceInfo().setId(2).setRole(2).setDeviceType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).setFriendlyName("Speaker"));
        if (headset != null) {
            String name = headset.getName() != null ? headset.getName() : headset.getAddress();
            devices.add(new Audio.AudioDeviceInfo().setId(4).setRole(4).setDeviceType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).setFriendlyName("Bluetooth: " + name));
        }
        Audio.AudioEvents.AudioDeviceListUpdatedEvent event = new Audio.AudioEvents.AudioDeviceListUpdatedEvent().setDeviceInfoList(devices);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (SipAudioHandler handler : handlers) {
                handler.onAudioDeviceListUpdatedEvent(this, event);
            }
        });
    }
}
