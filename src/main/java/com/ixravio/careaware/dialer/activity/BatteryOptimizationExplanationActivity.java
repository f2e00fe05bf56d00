package com.ixravio.careaware.dialer.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ixravio.careaware.connect.common.compat.PowerManagerCompat;
import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.utils.ConnectCheckpointHelper;

/**
 * Explains why the app asks to be exempt from battery optimization, then opens the system's
 * request for that exemption.
 */
public class BatteryOptimizationExplanationActivity extends AppCompatActivity {

    /**
     * True once the user went on to the system's request; the explanation is not shown again.
     */
    public static boolean hasShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_optimization_explanation);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        ConnectCheckpointHelper.logBatteryOptimizationRequestCheckpoint(
                PowerManagerCompat.isIgnoringBatteryOptimizations(powerManager, getPackageName()));

        findViewById(R.id.battery_optimization_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BatteryOptimizationExplanationActivity.hasShown = true;
                final Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                startActivity(intent);
            }
        });
    }
}
