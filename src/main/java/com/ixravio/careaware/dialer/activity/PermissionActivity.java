package com.ixravio.careaware.dialer.activity;

import android.Manifest;

import com.google.common.collect.ImmutableSetMultimap;

/**
 * The permissions of each runtime permission group that the app asks for.
 */
public final class PermissionActivity {

    /**
     * Permission group to its permissions; {@code get} gives an empty collection for a group not
     * listed.
     */
    public static final ImmutableSetMultimap<String, String> PERMISSION_GROUPS =
            ImmutableSetMultimap.<String, String>builder()
                    .putAll("android.permission-group.LOCATION", Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    .putAll("android.permission-group.MICROPHONE", Manifest.permission.RECORD_AUDIO)
                    .putAll("android.permission-group.PHONE", Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_NUMBERS,
                            Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.USE_SIP)
                    .putAll("android.permission-group.STORAGE", Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .build();

    private PermissionActivity() {
    }
}
