package com.ixravio.careaware.dialer;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.connection.ConnectionStatus;
import com.ixravio.careaware.dialer.connection.SipConfigurationManager;
import com.ixravio.careaware.dialer.request.RequestCache;
import com.ixravio.careaware.dialer.utils.FileUtils;
import com.ixravio.stubserver.StubServer;
import com.google.common.cache.Cache;
import com.google.gson.JsonArray;
import com.ixravio.ion.operations.CheckpointService;
import com.squareup.leakcanary.internal.LeakCanaryInternals;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a provisioned device starts it: the permissions a user grants at the prompt, the
 * device identity that the stand-in server's data provisions and a config.json pointing at that
 * server. It also plays the system's part of binding CounterPathService, which Robolectric leaves
 * out. Subclasses change one of these for a scenario (named by a test's @Config(application=)).
 */
public class TestConnectApplication extends ConnectApplication {

    public static final String DEVICE_ID = "7e57de71ce000001";
    private static StubServer server;
    /** The manifest's permissions that are dangerous on the platform (granted at run time). */
    private static final String[] DANGEROUS_PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The stand-in calling and logging server, one for the JVM, on loopback. */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = new StubServer(Paths.get("stubs/server/data.json"), 0);
                server.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    @Override
    public void onCreate() {
        resetSingletons();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            // The platform defines these as dangerous; Robolectric defines almost no platform permissions.
            for (String name : DANGEROUS_PERMISSIONS) {
                PermissionInfo permission = new PermissionInfo();
                permission.name = name;
                permission.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
                shadowOf(getPackageManager()).addPermissionInfo(permission);
            }
            shadowOf(this).grantPermissions(info.requestedPermissions);
            shadowOf(this).denyPermissions(deniedPermissions());
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ShadowBuild.setSerial(deviceId());
        // The device plays the app's raw sounds; Robolectric's media player needs to be told so.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        String config = config();
        if (config != null) {
            File file = FileUtils.getFileHandle(this, FileUtils.CONFIG_JSON_FILE_NAME, false);
            try {
                Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        super.onCreate();
    }

    /** The permissions that the user denies at the prompt. */
    protected String[] deniedPermissions() {
        return new String[0];
    }

    /** The device id that the device reports. */
    protected String deviceId() {
        return DEVICE_ID;
    }

    /** The contents of config.json, or null for none. */
    protected String config() {
        String url = server().getBaseUrl();
        return "{\"serviceURL\":\"" + url + "\",\"loggingURL\":\"" + url + "\",\"clientIdentifier\":\"Test\","
                + "\"httpRequestTimeoutSec\":10" + extraConfig() + "}";
    }

    /** More config.json fields, each starting with a comma. */
    protected String extraConfig() {
        return "";
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection connection, int flags) {
        // The system creates the service in this process and hands its binder to the connection.
        IBinder binder = Robolectric.buildService(componentClass(service), service).create().get().onBind(service);
        new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(service.getComponent(), binder));
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends android.app.Service> componentClass(Intent intent) {
        try {
            return (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the login has ended (no longer CONNECTING), for at most 20 s. */
    public static void awaitLogin() {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        } while (ConnectionManager.getInstance().getConnectionStatus() == ConnectionStatus.CONNECTING
                && System.currentTimeMillis() < end);
        for (int i = 0; i < 5; i++) {
            sleep();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The first view of the type in the tree, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Each test starts a new app, as a new process would: the app's singletons and caches start empty. */
    private static void resetSingletons() {
        String[] classes = {"activity.ConnectVoiceUpdateManager", "notification.CallNotificationManager",
                "notification.ConnectionNotificationManager", "voice.database.CallHistoryDAO",
                "connection.NetworkManager", "connection.ConnectionManager", "connection.SipConfigurationManager",
                "sso.VoiceSSOManager", "utils.PeripheralManager", "utils.NewRelicBackgroundManager"};
        try {
            for (String name : classes) {
                Field field = Class.forName("com.ixravio.careaware.dialer." + name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            }
            Field registered = Class.forName("com.ixravio.careaware.dialer.service.counterpath.handler.CounterPathAccountHandler")
                    .getDeclaredField("isCounterPathRegistered");
            registered.setAccessible(true);
            ((AtomicBoolean) registered.get(null)).set(false);
            LeakCanaryInternals.installedRefWatcher = null;
            // The device log of a new process starts in this app's storage.
            Field deviceLog = Class.forName("com.ixravio.careaware.dialer.utils.CLog").getDeclaredField("deviceLogHandler");
            deviceLog.setAccessible(true);
            deviceLog.set(null, null);
            com.ixravio.ion.log.Logger.resetLogs();
            // So do the caches and the server's voice configuration that the app keeps statically.
            for (String name : new String[] {"USER_CACHE", "EMERGENCY_CONTACT_CACHE"}) {
                Field cache = RequestCache.class.getDeclaredField(name);
                cache.setAccessible(true);
                ((Cache<?, ?>) cache.get(null)).invalidateAll();
            }
            Field voiceConfigurations = SipConfigurationManager.class.getDeclaredField("VOICE_CONFIGURATIONS");
            voiceConfigurations.setAccessible(true);
            ((Map<?, ?>) voiceConfigurations.get(null)).clear();
            Field pendingCheckpoints = CheckpointService.class.getDeclaredField("pendingCheckpoints");
            pendingCheckpoints.setAccessible(true);
            pendingCheckpoints.set(null, new JsonArray());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
