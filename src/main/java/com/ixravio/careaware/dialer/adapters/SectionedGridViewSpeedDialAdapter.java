/*
 * Feeds a sectioned speed-dial grid from a mixed list in which String entries are section headers
 * and EmergencyContact entries are square contact tiles. getItemViewType picks the type from each
 * element's runtime class. onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * casts the element at that position to match. Tapping a tile builds a SIP address from the
 * contact's communication option and starts the dialer activity with the speed-dial action.
 * isSectionHeader lets SectionedGridView ask which positions are headers, using the same type
 * rule.
 */
package com.ixravio.careaware.dialer.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.activity.DialerActivity;
import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.model.CallAction;
import com.ixravio.careaware.dialer.model.contact.EmergencyContact;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.CommonUtils;
import com.ixravio.careaware.dialer.utils.StringUtils;
import com.ixravio.careaware.dialer.view.SectionedGridView;
import com.google.common.collect.Lists;

import java.util.List;

public class SectionedGridViewSpeedDialAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionedGridView.SectionedGridViewAdapter {

    private static final String TAG = "SectionedGridViewSpeedDialAdapter";
    /**
     * View type values: headers and contacts each have their own, and UNKNOWN is returned for any
     * other element class.
     */
    private static final int SECTION_HEADER = 0;
    private static final int EMERGENCY_CONTACT = 1;
    private static final int UNKNOWN = -1;

    private final List<Object> elements;

    public SectionedGridViewSpeedDialAdapter(List<Object> elements) {
        // The caller's elements are copied into a new list, so later adds or removes on the
        // original list do not reach this adapter; the elements themselves are shared.
        this.elements = Lists.newArrayList();
        this.elements.addAll(elements);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        CLog.v(TAG, "onCreateViewHolder: viewType = " + viewType);
        RecyclerView.ViewHolder holder = null;
        View view;
        // The column count comes from an integer resource and sets the tile size below.
        int numOfColumns = parent.getContext().getResources().getInteger(R.integer.number_of_columns_speed_dial);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case SECTION_HEADER:
                view = inflater.inflate(R.layout.speed_dial_section_header_layout, parent, false);
                holder = new SectionHeaderViewHolder(view);
                break;
            case EMERGENCY_CONTACT:
                view = inflater.inflate(R.layout.speed_dial_emergency_contact_item, parent, false);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // Width and height are both the parent's measured width divided by the column
                // count, which makes each tile square; for example, a 1080 px parent with 3
                // columns gives 360 px tiles.
                layoutParams.height = parent.getMeasuredWidth() / numOfColumns;
                layoutParams.width = parent.getMeasuredWidth() / numOfColumns;
                view.setLayoutParams(layoutParams);
                holder = new EmergencyContactViewHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's own view type decides the cast, so the element at this position must still
        // have the same class as when the holder was created.
        final int viewType = holder.getItemViewType();
        CLog.v(TAG, "onBindViewHolder:: Binding for viewType = " + viewType);

        switch (viewType) {
            case SECTION_HEADER:
                String label = (String) elements.get(position);
                configureSectionHeader(label , (SectionHeaderViewHolder) holder);
                break;
            case EMERGENCY_CONTACT:
                EmergencyContact emergencyContact = (EmergencyContact) elements.get(position);
                configureEmergencyContactView(emergencyContact, (EmergencyContactViewHolder) holder);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return elements.size();
    }

    @Override
    public boolean isSectionHeader(int pos) {
        // Delegates to getItemViewType, so header detection follows the same instanceof rule as
        // binding.
        return getItemViewType(pos) == SECTION_HEADER;
    }

    @Override
    public int getItemViewType(int position) {
        Object element = elements.get(position);
        CLog.v(TAG, "getItemViewType:: position - " + position + " element type: " + element.getClass());
        // Type is decided by runtime class alone: any String is a header and any EmergencyContact
        // is a tile.
        if (elements.get(position) instanceof String) {
            return SECTION_HEADER;
        }
        if (elements.get(position) instanceof EmergencyContact) {
            return EMERGENCY_CONTACT;
        }
        return UNKNOWN;
    }

    private void configureSectionHeader(String sectionLabel, SectionHeaderViewHolder viewHolder) {
        viewHolder.getSectionHeader().setText(sectionLabel);
    }

    private void configureEmergencyContactView(EmergencyContact emergencyContact, EmergencyContactViewHolder viewHolder) {
        viewHolder.getContactPrimaryText().setText(emergencyContact.getAssociatedEntityName());
        // The secondary line combines the option's value with a readable type string through the
        // speed_dial_secondary_text format, the same format the call history list uses.
        String typeKey = CommonUtils.getCommunicationOptionTypeString(emergencyContact.getCommunicationOption().getType());
        viewHolder.getContactSecondaryText().setText(String.format(ConnectApplication.getInstance().getString(R.string.speed_dial_secondary_text),
                emergencyContact.getCommunicationOption().getValue(), typeKey));

        ImageView siteImageView = viewHolder.getSiteImageView();
        // FIT_XY stretches the icon to fill the image view regardless of aspect ratio.
        siteImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The icon is chosen by the entity type string. RESOURCE, LOCATION and any unrecognised
        // type get the site icon, CARE_POSITION_PROFILE gets the role icon, and PERSONNEL gets the
        // avatar icon.
        switch (emergencyContact.getAssociatedEntityType()) {
            case "RESOURCE":
            case "LOCATION": siteImageView.setImageDrawable(ContextCompat.getDrawable(siteImageView.getContext(), R.drawable.icon_site));break;
            case "CARE_POSITION_PROFILE": siteImageView.setImageDrawable(ContextCompat.getDrawable(siteImageView.getContext(), R.drawable.icon_role)); break;
            case "PERSONNEL": siteImageView.setImageDrawable(ContextCompat.getDrawable(siteImageView.getContext(), R.drawable.icon_avatar)); break;
            default: siteImageView.setImageDrawable(ContextCompat.getDrawable(siteImageView.getContext(), R.drawable.icon_site));
        }
    }

    /**
     * The header layout's root view is itself the TextView, which is why the item view is cast
     * directly.
     */
    private class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView sectionHeader;
        public SectionHeaderViewHolder(View itemView) {
            super(itemView);
            this.sectionHeader = (TextView) itemView;
        }
        public TextView getSectionHeader() {
            return sectionHeader;
        }
    }

    /**
     * Each tile holder registers itself as its view's click listener when it is built, so the
     * click handler stays with the view through recycling.
     */
    private class EmergencyContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView contactPrimaryText;
        private final TextView contactSecondaryText;
        private final ImageView siteImageView;

        public EmergencyContactViewHolder(View itemView) {
            super(itemView);
            this.siteImageView = itemView.findViewById(R.id.siteImage);
            this.contactPrimaryText = itemView.findViewById(R.id.emergency_contact_primary_text);
            this.contactSecondaryText = itemView.findViewById(R.id.emergency_contact_secondary_text);
            itemView.setOnClickListener(this);
        }

        public TextView getContactPrimaryText() {
            return contactPrimaryText;
        }

        public TextView getContactSecondaryText() {
            return contactSecondaryText;
        }

        public ImageView getSiteImageView() {
            return siteImageView;
        }

        @Override
        public void onClick(View v) {
            // The layout position finds the element the tile currently shows, which can differ
            // from the position it had when the holder was created.
            int pos = getLayoutPosition();
            CLog.v(TAG, "Getting element at position: " + pos);
            EmergencyContact emergencyContact = (EmergencyContact) elements.get(pos);
            String extension = emergencyContact.getCommunicationOption().getValue();
            String domain = emergencyContact.getCommunicationOption().getSipDomain();
            String dataServerName = emergencyContact.getCommunicationOption().getDataServerName();
            // With a domain the address is extension@domain, for example 4321 and host give
            // 4321@host; without one it is the bare extension.
            String sipAddress = StringUtils.isEmpty(domain) ? extension : extension + "@" + domain;
            String displayText = emergencyContact.getAssociatedEntityName();
            CLog.d(TAG, "Opening dialer keypad with extension: " + extension);
            // The dialer receives the address, the entity name as display text, the server name
            // and the SPEED_DIAL action; the last two arguments are passed as null.
            v.getContext().startActivity(DialerActivity.buildIntentWithNumberAndName(v.getContext(), sipAddress, displayText,
                    dataServerName, CallAction.SPEED_DIAL, null, null));
        }
    }
}
