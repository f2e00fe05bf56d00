/*
 * Drives a RecyclerView of active calls from VoiceManager state read at bind time, not from a list
 * of its own. The item count is the size of the call list, and one view type is chosen for all
 * rows: the single layout when there is no secondary active call, otherwise the multiple layout.
 * With more than one call, row 0 shows the secondary call on a tinted background, and tapping it
 * swaps the calls by toggling hold. Every other row shows the primary call. Each row shows an
 * avatar, the caller display, an optional server name and a chronometer driven by the call status,
 * while an AtomicBoolean and a Handler limit swaps to one per 500 ms.
 */
package com.ixravio.careaware.dialer.adapters;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.connection.ConnectionStatus;
import com.ixravio.careaware.dialer.model.Call;
import com.ixravio.careaware.dialer.model.CallDirection;
import com.ixravio.careaware.dialer.model.CallStatus;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.CommonUtils;
import com.ixravio.careaware.dialer.utils.ConnectCheckpointHelper;
import com.ixravio.careaware.dialer.utils.StringUtils;
import com.ixravio.careaware.dialer.voice.VoiceManager;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The adapter class to display the list of active calls
 */
public class InCallInformationAdapter extends RecyclerView.Adapter<InCallInformationAdapter.ViewHolder> {
    private static final String TAG = "InCallInformationAdapter";

    // The delay to prevent user from taking a hold action on the call too often in succession in milli secs
    private static final int CALL_HOLD_DELAY_MS = 500;

    private static final int ITEM_VIEW_TYPE_SINGLE = 1;
    private static final int ITEM_VIEW_TYPE_MULTIPLE = 2;

    private final VoiceManager voiceManager;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that created
     * the adapter. Its only job here is to clear callHeld after the delay.
     */
    private Handler callHeldHandler = new Handler();

    /**
     * True while a swap is inside its cooldown window. swapCalls sets it, and the task posted to
     * callHeldHandler clears it.
     */
    private final AtomicBoolean callHeld = new AtomicBoolean(false);


    public InCallInformationAdapter(VoiceManager voiceManager) {
        this.voiceManager = voiceManager;
    }

    @Override
    public int getItemViewType(int position) {
        // The position is ignored, so every row gets the same type, and that type changes only
        // when the secondary call appears or goes away.
        return voiceManager.getSecondaryActiveCall() == null ? ITEM_VIEW_TYPE_SINGLE : ITEM_VIEW_TYPE_MULTIPLE;
    }

    @Override
    public InCallInformationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = (viewType == ITEM_VIEW_TYPE_SINGLE) ? R.layout.single_in_call_information_layout : R.layout.multiple_in_call_information_layout;
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(InCallInformationAdapter.ViewHolder holder, int position) {
        // The count and both calls are re-read from VoiceManager on each bind, so a row always
        // reflects the current call state.
        int size = getItemCount();
        Call primaryCall = voiceManager.getPrimaryActiveCall();
        Call secondaryCall = voiceManager.getSecondaryActiveCall();
        Call activeCall;

        if (position == 0 && size > 1) {
            // With two calls, the first row shows the secondary call; tapping it swaps the calls.
            activeCall = secondaryCall;
            int color = ContextCompat.getColor(holder.itemView.getContext(), R.color.second_call_color);
            holder.itemView.setBackgroundColor(color);
            // The listener captures the two calls as they were at this bind; a later change needs
            // a rebind to be seen.
            holder.itemView.setOnClickListener(view -> swapCalls(primaryCall, secondaryCall));
        } else {
            activeCall = primaryCall;
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
            // Cleared because a recycled holder may still carry the swap listener from row 0.
            holder.itemView.setOnClickListener(null);
        }

        // A null call leaves the row's views as they were last bound.
        if (activeCall != null) {
            // Waits for a global layout pass so the avatar has a size; the width check skips
            // decoding while it is still 0.
            CommonUtils.executeOnGlobalLayout(holder.itemView, () -> {
                if (holder.avatar.getWidth() > 0) {
                    Bitmap bitmap = BitmapFactoryInstrumentation.decodeResource(holder.itemView.getResources(), R.drawable.icon_avatar);
                    int stroke = R.color.second_call_color;
                    int diameter = holder.avatar.getWidth();
                    Bitmap decodedAvatar = CommonUtils.getCroppedBitmap(bitmap, diameter, stroke);
                    holder.avatar.setImageBitmap(decodedAvatar);
                }
            });
            holder.callerIdDisplay.setText(CommonUtils.getCallDisplay(activeCall));
            // The server name shows only with a single call, from a SIP domain other than the
            // user's, with a non-empty name. Otherwise it is hidden and its text cleared, so
            // recycled rows do not keep it.
            if(size == 1 && !CommonUtils.isSameAsLoggedInUserSipDomain(activeCall.getSipDomain()) && !StringUtils.isEmpty(activeCall.getDataServerName())) {
                holder.dataServerName.setVisibility(View.VISIBLE);
                holder.dataServerName.setText(activeCall.getDataServerName());
            } else {
                holder.dataServerName.setVisibility(View.GONE);
                holder.dataServerName.setText("");
            }

            setChronoView(holder.chronometer, activeCall);
        }
    }

    /**
     * Swaps calls by passing the primary to toggleHoldCall when it is ESTABLISHED and the
     * secondary when it is ON_HOLD; each step runs only if its call matches that status.
     */
    private void swapCalls(Call primaryCall, Call secondaryCall) {
        boolean isConnected =
                ConnectionManager.getInstance().getConnectionStatus().equals(ConnectionStatus.CONNECTED);
        // Proceeds only when hold is allowed, no swap happened in the last CALL_HOLD_DELAY_MS, and
        // the connection status is CONNECTED; otherwise the tap is logged and ignored.
        if (voiceManager.shouldHoldBeEnabled() && !callHeld.get() && isConnected) {
            // Set before any toggle, so a second tap arriving during the cooldown is rejected.
            callHeld.set(true);
            if(primaryCall != null && primaryCall.getCallStatus() == CallStatus.ESTABLISHED) {
                voiceManager.toggleHoldCall(primaryCall,true);
            }
            if(secondaryCall != null && secondaryCall.getCallStatus() == CallStatus.ON_HOLD) {
                // The switch checkpoint is logged only when the secondary call is actually on
                // hold.
                ConnectCheckpointHelper.logCallSwitchCheckpoint(primaryCall, secondaryCall);
                voiceManager.toggleHoldCall(secondaryCall,true);
            }
            // The cooldown ends after CALL_HOLD_DELAY_MS whether or not either toggle ran.
            callHeldHandler.postDelayed(() -> callHeld.set(false), CALL_HOLD_DELAY_MS);
        } else {
            CLog.w(TAG, "Call Toggle hold initiated too soon. Ignoring action");
        }
    }

    @Override
    public int getItemCount() {
        return voiceManager.getCallList().size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView callerIdDisplay;
        TextView dataServerName;        
        Chronometer chronometer;

        ViewHolder(View itemView) {
            super(itemView);
            this.avatar = itemView.findViewById(R.id.avatar_view_in_call);
            this.callerIdDisplay = itemView.findViewById(R.id.txt_caller_id);
            this.dataServerName = itemView.findViewById(R.id.txt_caller_dataServer);
            this.chronometer = itemView.findViewById(R.id.in_call_timer);
        }
    }

    /**
     * Uses the call status to decide whether the timer runs or is stopped and replaced by a status
     * label. Every branch except incoming calls that are not yet established sets a definite
     * state, so a recycled chronometer is always reset.
     */
    void setChronoView(Chronometer chronometer, Call call) {
        CLog.d(TAG, "Setting chrono view for call: " + call);
        switch (call.getCallStatus()) {
            case UN_ESTABLISHED:
            case RINGING:
            case EARLY_MEDIA:
                // Incoming calls in these pre-answer states leave the chronometer untouched.
                if (call.getCallDirection() == CallDirection.OUTGOING) {
                    // A recycled row may still run the timer of an established call.
                    chronometer.stop();
                    chronometer.setText(chronometer.getContext().getString(R.string.outgoing_call_dialing));
                }
                break;
            case ESTABLISHED:
                // The base comes from the call's start time, so the timer shows the true elapsed
                // time even after a rebind or when a row is recycled.
                chronometer.setBase(getChronoBase(call));
                chronometer.start();
                break;
            case ON_HOLD:
                chronometer.stop();
                chronometer.setText(chronometer.getContext().getString(R.string.call_on_hold));
                break;
            case TRANSFERRED_BY_SELF:
            case TRANSFERRED_REMOTELY:
                chronometer.stop();
                chronometer.setText(chronometer.getContext().getString(R.string.call_transferred));
                break;
            default:
                chronometer.stop();
                chronometer.setText(chronometer.getContext().getString(R.string.call_ended));
                break;
        }
    }

    /**
     * Converts the wall-clock start time to an elapsedRealtime base. For example, with
     * elapsedRealtime 100000, current time 1000050000 and start 1000020000, elapsed is 30000 and
     * the base is 70000, so the chronometer shows 00:30. A change to the device clock shifts the
     * computed elapsed time.
     */
    private long getChronoBase(Call call) {
        long elapsedInCallBaseTimeMillis = SystemClock.elapsedRealtime();
        long currentDeviceTime = System.currentTimeMillis();
        long callConnectElapsedDeviceTime = currentDeviceTime - call.getCallStartTime().getTime();
        return elapsedInCallBaseTimeMillis - callConnectElapsedDeviceTime;
    }
}
