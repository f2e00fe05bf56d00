package com.ixravio.careaware.dialer.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class BatteryOptimizationExplanationActivity$1 implements View.OnClickListener {
    final BatteryOptimizationExplanationActivity activity;

    BatteryOptimizationExplanationActivity$1(final BatteryOptimizationExplanationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        BatteryOptimizationExplanationActivity.hasShown = true;
        final Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
        intent.setData(Uri.parse("package:" + this.activity.getApplicationContext().getPackageName()));
        this.activity.startActivity(intent);
    }
}
