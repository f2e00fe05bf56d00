/*
 * Binds a list of call records to rows of a list view, where each row shows a display name, an
 * optional secondary line, a direction icon, time and date text tinted by call state, and a round
 * avatar. The adapter holds the caller's list by reference, and refreshData swaps that reference
 * and tells the attached view to redraw. Rows are recycled through a ViewHolder stored as the
 * row's tag, so getView inflates and looks up child views only when it is given no recycled view.
 */
package com.ixravio.careaware.dialer.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.model.CallRecord;
import com.ixravio.careaware.dialer.utils.CommonUtils;
import com.ixravio.careaware.dialer.utils.KeypadUtils;
import com.ixravio.careaware.dialer.utils.StringUtils;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.util.Date;
import java.util.List;

/**
 * Adapter for the call history list; the data set can be replaced without creating a new adapter.
 */
public class CallHistoryListAdapter extends BaseAdapter {

    private static final String TAG = "CallHistoryListAdapter";
    /**
     * Read directly by getCount and getItem, so it must not be null; the adapter does not copy it.
     */
    private List<CallRecord> callRecords;

    public CallHistoryListAdapter(List<CallRecord> callHistoryList) {
        this.callRecords = callHistoryList;
    }


    @Override
    public int getCount() {
        return callRecords.size();
    }

    @Override
    public CallRecord getItem(int position) {
        return callRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across refreshData or any
        // reordering of the list.
        return position;
    }

    /**
     * Replaces the backing list and calls notifyDataSetChanged so the attached view rebinds its
     * rows from the new data.
     */
    public void refreshData(List<CallRecord> callRecords) {
        this.callRecords = callRecords;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // Inflation and findViewById happen only for a new row; the ViewHolder is cached in the
        // row's tag so later binds of a recycled row skip both.
        if (convertView == null) {
            convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.call_history_item_layout, viewGroup, false);
            CallHistoryListAdapter.ViewHolder viewHolder = new ViewHolder();
            viewHolder.imgCallRecordAvatar = convertView.findViewById(R.id.call_record_avatar_view);
            viewHolder.txtCallRecordDisplay = convertView.findViewById(R.id.call_record_display_name);
            viewHolder.txtCallRecordDisplayNumber = convertView.findViewById(R.id.call_record_display_number);
            viewHolder.txtCallRecordTimeStamp = convertView.findViewById(R.id.call_record_time_stamp);
            viewHolder.txtCallRecordDate = convertView.findViewById(R.id.call_record_date);
            viewHolder.imgCallRecordState = convertView.findViewById(R.id.call_record_state_image);
            convertView.setTag(viewHolder);
        }
        Context context = convertView.getContext();
        CallRecord item = getItem(position);
        // Works for fresh and recycled rows alike, because every row built above carries a
        // ViewHolder tag.
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        viewHolder.txtCallRecordDisplay.setText(CommonUtils.getCallRecordDisplay(item));

        // Starts empty, so records from the logged-in user's own SIP domain show no server name.
        String callDataServerName = "";

        // The server name is kept only when the domain extracted from the record's SIP address
        // differs from the logged-in user's domain.
        if (!(CommonUtils.isSameAsLoggedInUserSipDomain(KeypadUtils.extractDomainFromNumber(item.getSipAddress())))) {
            callDataServerName = item.getCallDataServerName();
        }

        // When a caller name exists, the number moves to the secondary line. With a server name as
        // well, both go through the speed_dial_secondary_text format; without one, the secondary
        // line is just the number.
        if(!StringUtils.isEmpty(item.getCallerName())) {
            String displayNumber = CommonUtils.getCallRecordDisplayNumber(item);
            if(!StringUtils.isEmpty(callDataServerName)){
                callDataServerName = String.format(context.getString(R.string.speed_dial_secondary_text), displayNumber, callDataServerName);
            } else {
                callDataServerName= displayNumber;
            }
        }

        // The view is hidden rather than left blank, and both branches are needed so a recycled
        // row never keeps the previous record's text or visibility.
        if (!StringUtils.isEmpty(callDataServerName)) {
            viewHolder.txtCallRecordDisplayNumber.setVisibility(View.VISIBLE);
            viewHolder.txtCallRecordDisplayNumber.setText(callDataServerName);
        } else {
            viewHolder.txtCallRecordDisplayNumber.setVisibility(View.GONE);
       }

        // Both the timestamp and the date use this colour. Only missed or declined incoming calls
        // switch it to the attention colour; every other state keeps the tertiary colour.
        int color = R.color.ContentTertiary;
        switch (item.getCallRecordState()) {
            case INCOMING_MISSED:
            case INCOMING_DECLINED:
                viewHolder.imgCallRecordState.setImageResource(R.drawable.icon_missed);
                color = R.color.ContentAttention;
                break;
            case OUTGOING:
                viewHolder.imgCallRecordState.setImageResource(R.drawable.icon_outgoing);
                break;
            // Any state other than missed, declined or outgoing gets the incoming icon.
            default:
                viewHolder.imgCallRecordState.setImageResource(R.drawable.icon_incoming);
                break;
        }
        // A fresh Date is passed as the "now" reference against which the start time is formatted.
        viewHolder.txtCallRecordTimeStamp.setText(CommonUtils.getTimeString(item.getCallStartTime(), new Date()));
        viewHolder.txtCallRecordTimeStamp.setTextColor(ContextCompat.getColor(context, color));

        String dateString = CommonUtils.getDateString(item.getCallStartTime(), new Date());
        // A null date string means there is no date to show, so the date view is hidden.
        if(dateString != null) {
            viewHolder.txtCallRecordDate.setVisibility(View.VISIBLE);
            viewHolder.txtCallRecordDate.setText(dateString);
            viewHolder.txtCallRecordDate.setTextColor(ContextCompat.getColor(context, color));
        } else {
            viewHolder.txtCallRecordDate.setVisibility(View.GONE);
        }

        // Deferred onto the row's message queue, so the avatar's width is read after this bind
        // returns rather than before the row has been laid out.
        convertView.post(() -> {
            Bitmap bitmap = BitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.icon_avatar);
            // This is a colour resource id, not a resolved colour value.
            int stroke = R.color.avatar_stroke_color;
            int diameter = viewHolder.imgCallRecordAvatar.getWidth();
            Bitmap decodedAvatar = CommonUtils.getCroppedBitmap(bitmap, diameter, stroke);
            viewHolder.imgCallRecordAvatar.setImageBitmap(decodedAvatar);
        });

        return convertView;
    }

    /**
     * Caches a row's child views so rebinding a recycled row avoids repeated findViewById lookups.
     */
    private static class ViewHolder {
        private ImageView imgCallRecordAvatar;
        private TextView txtCallRecordDisplay;
        private TextView txtCallRecordDisplayNumber;
        private TextView txtCallRecordTimeStamp;
        private TextView txtCallRecordDate;
        private ImageView imgCallRecordState;
    }
}
