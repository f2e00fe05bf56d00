/*
 * Receives an external call request, turns its data URI into a dialable number and hands it to
 * DialerActivity as an app-switch call, then finishes without showing anything. onResume does all
 * the work: it refuses the request when the active call limit is reached, strips an optional
 * external prefix, appends an optional SIP domain and passes on the caller's app name and context.
 * onStart and onStop report visibility to New Relic's ApplicationStateMonitor.
 */
package com.ixravio.careaware.dialer.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.model.AppSwitchInfo;
import com.ixravio.careaware.dialer.model.CallAction;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.Constants;
import com.ixravio.careaware.dialer.utils.KeypadUtils;
import com.ixravio.careaware.dialer.utils.StringUtils;
import com.ixravio.careaware.dialer.voice.VoiceManager;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.tracing.Trace;

public class CallBroadcastReceiverActivity extends Activity implements TraceFieldInterface {

    public Trace _nr_trace;
    /**
     * Keeps the trace that New Relic supplies through TraceFieldInterface.
     */
    @Override public void _nr_setTrace(Trace trace) { _nr_trace = trace; }

    private static final String TAG = "CallBroadcastReceiverActivity";

    @Override
    protected void onResume(){
        super.onResume();

        // verify that we can place a new call
        final VoiceManager voiceManager = ConnectApplication.getInstance().getVoiceManager();
        // At or above MAX_CALLS, the request goes ahead only when the count equals MAX_CALLS
        // exactly and the voice manager allows retrieving a call during a transfer; otherwise the
        // activity finishes without dialing.
        if(voiceManager.getActiveCalls().size() >= DialerActivity.MAX_CALLS){
            // more than one call we have a problem
            if(!((voiceManager.getActiveCalls().size() == DialerActivity.MAX_CALLS) && voiceManager.canRetrieveCallDuringTransfer())){
                finish();
                return;
            }
        }

        final Intent i = getIntent();
        CLog.d(TAG,"Received external call intent: " + i.toString());
        final Uri myPhoneNumberUri = i.getData();

        if (myPhoneNumberUri != null) {
            // The scheme-specific part drops the scheme, so tel:12345 yields 12345.
            String dialString = myPhoneNumberUri.getSchemeSpecificPart();
            if(dialString != null) {
                String externalPrefix = i.getStringExtra(Constants.EXTRA_EXTERNAL_PREFIX);
                String basicUriDomain = i.getStringExtra(Constants.EXTRA_SIP_DOMAIN);
                // extract external prefix if there is any
                String number = parseAndUnformatExtension(dialString, externalPrefix);

                // append domain if there is any
                if (!StringUtils.isEmpty(basicUriDomain)) {
                    // The domain is joined with '@', so number 12345 and domain D give 12345@D.
                    number += '@' + basicUriDomain;
                }

                AppSwitchInfo info = new AppSwitchInfo(
                        i.getStringExtra(Constants.EXTRA_APP_SWITCH_APP_NAME),
                        i.getStringExtra(Constants.EXTRA_APP_SWITCH_CONTEXT));
                Intent intent = DialerActivity.buildIntentWithNumberAndName(this, number, null, null, CallAction.APP_SWITCH, externalPrefix, info);
                startActivity(intent);
            } else {
                CLog.w(TAG, "Ignoring the intent because the intent received has no number to dial. App switch will be ignored");
            }
        } else {
            CLog.w(TAG, "Phone number URI wasn't specified during the app switch and the call request will be ignored.");
        }
        // Every path that passes the call-limit check ends here, so the activity never stays on
        // screen.
        finish();
    }

    String parseAndUnformatExtension(String dialStr, String externalPrefix) {
        // extract the external prefix if there is any
        if (externalPrefix != null && dialStr.startsWith(externalPrefix)) {
            // Only a leading prefix is removed: prefix 9 turns 95551234 into 5551234, while 59123
            // is left unchanged.
            dialStr = dialStr.substring(externalPrefix.length());
        }

        return KeypadUtils.unformatPhoneNumber(dialStr);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

}
