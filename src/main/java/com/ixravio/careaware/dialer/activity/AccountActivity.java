/*
 * Fills the account screen once, in onCreate: after ButterKnife binds the views, each value is
 * read from the connection, device, build and network singletons and passed through setValue,
 * which puts the no_result text in place of an empty value. The values are set only here, so a
 * change while the screen stays open is not shown until the activity is created again.
 */
package com.ixravio.careaware.dialer.activity;

import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.connection.ConnectionUtils;
import com.ixravio.careaware.dialer.connection.NetworkManager;
import com.ixravio.careaware.dialer.model.BSSIDRecord;
import com.ixravio.careaware.dialer.sso.VoiceSSOManager;
import com.ixravio.careaware.dialer.utils.CommonUtils;
import com.ixravio.careaware.dialer.utils.StringUtils;
import com.ixravio.ion.app.AppUtils;
import com.google.common.collect.Iterables;

/**
 * Account screen, opened from the main menu: the signed-in user, the device, the app and the
 * Wi-Fi network that the app uses. Values the app does not know are shown as no_result.
 */
public class AccountActivity extends AppCompatActivity {

    @BindView(R.id.display_name)
    TextView displayName;
    @BindView(R.id.username)
    TextView username;
    @BindView(R.id.user_extension)
    TextView userExtension;
    /**
     * EditText extends TextView, so setValue fills these editable fields the same way as the plain
     * text views.
     */
    @BindView(R.id.user_domain)
    EditText userDomain;
    @BindView(R.id.device_name)
    TextView deviceName;
    @BindView(R.id.device_extension)
    TextView deviceExtension;
    @BindView(R.id.device_location)
    EditText deviceLocation;
    @BindView(R.id.device_id)
    TextView deviceID;
    @BindView(R.id.device_domain)
    EditText deviceDomain;
    @BindView(R.id.model)
    TextView model;
    @BindView(R.id.app_version)
    TextView appVersion;
    @BindView(R.id.ssid)
    EditText ssid;
    @BindView(R.id.bssid)
    TextView bssid;
    @BindView(R.id.ibus_user_id)
    EditText ibusUserID;
    @BindView(R.id.ibus_device_id)
    EditText ibusDeviceID;
    @BindView(R.id.device_screen_avatar)
    ImageView avatar;
    @BindView(R.id.build_time)
    TextView buildTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // Binding must come before the first setValue call, because the @BindView fields stay null
        // until then and setText would throw.
        ButterKnife.bind(this);

        ConnectionManager connectionManager = ConnectionManager.getInstance();
        setValue(displayName, connectionManager.getSsoUserDisplayName());
        setValue(username, connectionManager.getSsoUserName());
        setValue(userExtension, connectionManager.getSsoUserExtension());
        setValue(userDomain, connectionManager.getSsoUserSipDomain());

        setValue(deviceName, ConnectionUtils.getDeviceName());
        setValue(deviceExtension, ConnectionUtils.getExtensionNumber());
        setValue(deviceLocation, ConnectionUtils.getOwningEntityName());
        setValue(deviceID, ConnectionUtils.getDeviceIdForUrl());
        setValue(deviceDomain, ConnectionUtils.getDeviceSipDomain());

        setValue(model, Build.MODEL);
        setValue(appVersion, CommonUtils.getAppVersion(this));
        setValue(buildTime, AppUtils.getBuildDate(this));

        NetworkManager networkManager = NetworkManager.getInstance();
        setValue(ssid, networkManager.getSSID());
        // The newest record of the BSSID history is the current access point.
        BSSIDRecord currentBSSID = Iterables.getLast(networkManager.getBSSIDHistory(), null);
        // Iterables.getLast with a null default gives null for an empty history instead of
        // throwing, and that null then shows as no_result.
        setValue(bssid, currentBSSID != null ? currentBSSID.getBSSID() : null);

        setValue(ibusUserID, VoiceSSOManager.getInstance().getSharedContactId());
        setValue(ibusDeviceID, VoiceSSOManager.getInstance().getDeviceContactId());
    }

    /**
     * Any value that StringUtils.isEmpty reports as empty is replaced by the no_result string, so
     * no field on this screen is left blank.
     */
    private void setValue(TextView view, String value) {
        view.setText(StringUtils.isEmpty(value) ? getString(R.string.no_result) : value);
    }
}
