/*
 * Holds one call's state. Identity is fixed when the call is built: UUID, master UUID, address,
 * domain, direction and action. Status, times, caller display, network records and statistics
 * change over the call's life. Calls are created through the nested Builder, or rebuilt from a
 * Parcel through a single Bundle keyed by the string constants below. updateCallStatus drives
 * status changes: it keeps the prior status and stamps the end time once, on the first ending
 * status. Each BSSID record reported through the NetworkListener callback is appended to the
 * call's list.
 */
package com.ixravio.careaware.dialer.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixravio.careaware.dialer.connection.NetworkListener;
import com.ixravio.careaware.dialer.model.contact.DirectorySearchResponse;
import com.ixravio.careaware.dialer.service.TelecomConnection;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.KeypadUtils;
import com.ixravio.careaware.dialer.utils.StringUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Queue;

/**
 * <p>
 * Representation of a call.
 * </p>
 */
public final class Call implements Parcelable, NetworkListener {

	private static final String TAG = Call.class.getSimpleName();

	/**
	 * Bundle keys shared by writeToParcel and the Parcel constructor, so each field must use the
	 * same key on both sides. The end time, VQ stats, telecom connection and extension keys have
	 * no key, so they come back null after a Parcel round trip.
	 */
	private static final String CALL_ACTION = "CALL_ACTION";
	private static final String CALL_DIRECTION = "CALL_DIRECTION";
	private static final String CALL_STATUS = "CALL_STATUS";
	private static final String CALL_UUID = "CALL_UUID";
	private static final String MASTER_CALL_UUID = "MASTER_CALL_UUID";
	private static final String PREVIOUS_CALL_STATE = "PREVIOUS_CALL_STATE";
	private static final String CALL_START_TIME = "CALL_START_TIME";
	private static final String CALLER_NAME = "CALLER_NAME";
	private static final String CALLER_SIP_ADDRESS = "CALLER_SIP_ADDRESS";
	private static final String BSSID_LIST = "BSSID_LIST";
	private static final String SIP_DOMAIN = "SIP_DOMAIN";
	private static final String DATA_SERVER_NAME = "DATA_SERVER_NAME";
	private static final String EXTERNAL_PREFIX = "EXTERNAL_PREFIX";
	private static final String APP_SWITCH_INFO = "APP_SWITCH_INFO";

	private final CallAction callAction;
	private final CallDirection callDirection;
	private final String sipAddress;
	private final String sipDomain;
	private final String callUuid;
	private final String masterUUID;
	private String dataServerName;
	/**
	 * These initial values are overwritten by both constructors: the Builder always supplies a
	 * status, and the Parcel path takes whatever the bundle holds.
	 */
	private CallStatus previousCallStatus = CallStatus.UN_ESTABLISHED;
	private CallStatus callStatus = CallStatus.UN_ESTABLISHED;
	private Date callStartTime;
	private Date callEndTime;
	/**
	 * Must stay an ArrayList, because writeToParcel casts it to one. The Parcel constructor
	 * replaces it with the ArrayList read from the bundle.
	 */
	private List<BSSIDRecord> bssids = Lists.newArrayList();
	private String callerIdDisplay;
	private VQStats vqStats;
	private String externalPrefix;
	private AppSwitchInfo appSwitchInfo;
	private TelecomConnection telecomConnection;
	private Queue<String> extensionKeys;


    private Call(Builder builder) {
        this.sipAddress = builder.sipAddress;
        // A start time the Builder never set defaults to the moment the call object is created.
        this.callStartTime = builder.callStartTime == null ? new Date() : builder.callStartTime;
        this.callUuid = builder.callUuid;
        this.callerIdDisplay = builder.callerName;
        this.callStatus = builder.callStatus;
        this.callDirection = builder.callDirection;
        this.previousCallStatus = builder.previousCallStatus;
        this.callAction = builder.callAction;
        this.masterUUID = builder.masterUUID;
        this.sipDomain = builder.sipDomain;
        this.dataServerName = builder.dataServerName;
        this.externalPrefix = builder.externalPrefix;
        this.appSwitchInfo = builder.appSwitchInfo;
        this.telecomConnection = builder.telecomConnection;
        // The queue is stored by reference, so the caller who passed it to the Builder and this
        // call share the same instance.
        this.extensionKeys = builder.extensionKeys;
    }


	/**
	 * Reverses writeToParcel, using this class's loader so the serialized enums, the dates and the
	 * parcelable BSSID and app-switch objects can be restored. Fields that are not in the bundle
	 * stay null.
	 */
	private Call(Parcel in) {
		Bundle bundle = in.readBundle(getClass().getClassLoader());
		this.callerIdDisplay = bundle.getString(CALLER_NAME);
		this.sipAddress = bundle.getString(CALLER_SIP_ADDRESS);
		this.callDirection = (CallDirection) bundle.getSerializable(CALL_DIRECTION);
		this.callStartTime = (Date) bundle.getSerializable(CALL_START_TIME);
		this.callUuid = bundle.getString(CALL_UUID);
		this.masterUUID = bundle.getString(MASTER_CALL_UUID);
		this.callStatus = (CallStatus) bundle.getSerializable(CALL_STATUS);
		this.previousCallStatus = (CallStatus) bundle.getSerializable(PREVIOUS_CALL_STATE);
		this.bssids = bundle.getParcelableArrayList(BSSID_LIST);
		this.callAction = (CallAction) bundle.getSerializable(CALL_ACTION);
		this.sipDomain = bundle.getString(SIP_DOMAIN);
		this.dataServerName = bundle.getString(DATA_SERVER_NAME);
		this.externalPrefix = bundle.getString(EXTERNAL_PREFIX);
		this.appSwitchInfo = bundle.getParcelable(APP_SWITCH_INFO);
	}

	@Override
	public int describeContents() {
		return 0;
	}


	public String getCallUuid() {
		return callUuid;
	}

	public String getSipAddress() {
		return sipAddress;
	}

	public Date getCallStartTime() {
		return callStartTime;
	}

	/**
	 * Synchronized because updateCallStatus sets the end time while holding the same lock.
	 */
	public synchronized Date getCallEndTime() {
		return callEndTime;
	}

	public String getCallerIdDisplay() {
		return callerIdDisplay;
	}

	public CallStatus getCallStatus() {
		return callStatus;
	}

	public CallStatus getPreviousCallStatus() {
		return previousCallStatus;
	}

	public CallDirection getCallDirection() {
		return callDirection;
	}

	public String getSipDomain() {
		return sipDomain;
	}

	public String getDataServerName() {
		return dataServerName;
	}

	public String getExternalPrefix() {
		return externalPrefix;
	}

	public AppSwitchInfo getAppSwitchInfo() {
        return this.appSwitchInfo;
    }

	/**
	 * Refuses only RINGING once the status has left UN_ESTABLISHED, returning false with no state
	 * change. For example, UN_ESTABLISHED to RINGING is accepted, but ESTABLISHED to RINGING is
	 * rejected. Every other change is accepted, including a repeat of the current status, which
	 * makes the previous status equal to the current one.
	 */
	public synchronized boolean updateCallStatus(CallStatus status) {
		if (status == CallStatus.RINGING
			&& this.callStatus != CallStatus.UN_ESTABLISHED) {
            CLog.e(TAG, "Invalid call status transition. Call status : " + status + ". Previous call status "
					+ this.callStatus);
            return false;
        }

        CLog.d(TAG, "Setting call status to " + status);

        // A null status throws here, after the RINGING test and the log line but before any field
        // changes.
        Preconditions.checkNotNull(status, "callStatus cannot be null");
		// The prior status is kept so CallRecord can tell an answered call from a missed one when
		// the other party hangs up.
		this.previousCallStatus = this.callStatus;
		this.callStatus = status;

		// Every ending status except AUTO_REJECTED is tested on the field just assigned, which
		// equals status. UN_ESTABLISHED, RINGING, EARLY_MEDIA, ESTABLISHED and ON_HOLD never set
		// the end time. Because of the null check, the first ending status wins: ESTABLISHED then
		// HANG_UP_BY_SELF stamps the time, and a later ERROR leaves it as it is.
		if (this.callEndTime == null &&
            (status == CallStatus.AUTO_REJECTED ||
             this.callStatus == CallStatus.DECLINED ||
			 this.callStatus == CallStatus.HANG_UP_BY_OTHER_PARTY ||
			 this.callStatus == CallStatus.HANG_UP_BY_SELF ||
			 this.callStatus == CallStatus.TERMINATED_BY_SELF ||
			 this.callStatus == CallStatus.OTHER_PARTY_UNAVAILABLE ||
			 this.callStatus == CallStatus.MISSED ||
			 this.callStatus == CallStatus.TRANSFERRED_BY_SELF ||
			 this.callStatus == CallStatus.TRANSFERRED_REMOTELY ||
			 this.callStatus == CallStatus.ERROR)) {
			this.callEndTime = new Date();
		}
		return true;
	}

	/**
	 * Overwrites both values from a directory lookup result, which must not be null because it is
	 * dereferenced directly.
	 */
	public synchronized void updateCallerNameAndDataServerName(DirectorySearchResponse user) {
		this.callerIdDisplay = user.getDisplay();
		this.dataServerName = user.getDataServerName();
	}

	/**
	 * Replaces the start time with the current time and leaves the end time untouched.
	 */
	public void updateCallStartTimeToNow() {
		this.callStartTime = new Date();
	}

	/**
	 * A read-only view over the live list, so records added later by onNetworkStatusChange show
	 * through it.
	 */
	public List<BSSIDRecord> getBSSIDs() {
		return Collections.unmodifiableList(bssids);
	}

	public CallAction getCallAction() {
		return callAction;
	}

	public String getMasterCallUuid() {
		return masterUUID;
	}

	public void setVQStats(VQStats vqStats) {
		this.vqStats = vqStats;
	}

	public void setTelecomConnection(TelecomConnection telecomConnection) {
		this.telecomConnection = telecomConnection;
	}

	public VQStats getVqStats() {
		return vqStats;
	}

	/**
	 * Two calls are equal when both UUID and address match. Status, times and all other fields are
	 * ignored.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof Call) {
			Call call = (Call) other;
			return Objects.equal(this.callUuid, call.callUuid)
				&& Objects.equal(this.sipAddress, call.sipAddress);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal calls hash alike.
		return Objects.hashCode(sipAddress, callUuid);
	}

	@Override
	public String toString() {
		// The start time is logged as epoch milliseconds rather than as a formatted date.
		return MoreObjects.toStringHelper(this)
			.add("CallUuid", this.callUuid)
			.add("MasterUuid", this.masterUUID)
			.add("CallerName", this.callerIdDisplay)
			.add("SipAddress", this.sipAddress)
			.add("CallStartTime", this.callStartTime.getTime())
			.add("CallStatus", this.callStatus)
			.add("PreviousCallStatus", this.previousCallStatus)
			.add("CallDirection", this.callDirection)
			.add("CallAction", this.callAction)
			.add("BSSIDs", this.bssids)
			.add("VQStats", this.vqStats)
			.add("DataServerName", this.dataServerName)
			.add("SipDomain", this.sipDomain)
			.add("ExternalPrefix", this.externalPrefix)
			.add("AppSwitchInfo", this.appSwitchInfo)
            .add("telecomConnection", this.telecomConnection)
			.add("extensionKeys", this.extensionKeys)
			.toString();
	}

	/**
	 * Packs the fields into one Bundle, which the Parcel constructor unpacks by the same keys.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(CALL_DIRECTION, this.callDirection);
		bundle.putString(CALLER_NAME, this.callerIdDisplay);
		bundle.putString(CALLER_SIP_ADDRESS, this.sipAddress);
		bundle.putSerializable(CALL_START_TIME, this.callStartTime);
		bundle.putString(CALL_UUID, this.callUuid);
		bundle.putSerializable(CALL_STATUS, this.callStatus);
		bundle.putSerializable(PREVIOUS_CALL_STATE, this.previousCallStatus);
		bundle.putParcelableArrayList(BSSID_LIST, (ArrayList<? extends Parcelable>) this.bssids);
		bundle.putSerializable(CALL_ACTION, this.callAction);
		bundle.putString(MASTER_CALL_UUID, this.masterUUID);
		bundle.putString(SIP_DOMAIN, this.sipDomain);
		bundle.putString(DATA_SERVER_NAME, this.dataServerName);
		bundle.putString(EXTERNAL_PREFIX, this.externalPrefix);
		bundle.putParcelable(APP_SWITCH_INFO, this.appSwitchInfo);
		out.writeBundle(bundle);
	}

	@Override
	public void onNetworkStatusChange(BSSIDRecord bssidRecord) {
		CLog.d(TAG, String.format("Updating BSSID to %s for call %s.", bssidRecord, this));
		// Every report is appended, duplicates included, so the list records the access points in
		// the order they were reported.
		bssids.add(bssidRecord);
	}

	public TelecomConnection getTelecomConnection() {
		return telecomConnection;
	}

    public Queue<String> getExtensionKeys() {
        return this.extensionKeys;
    }

	/**
	 * Parcelable requires this static field so a call can be rebuilt from a Parcel.
	 */
	public static final Parcelable.Creator<Call> CREATOR = new Parcelable.Creator<Call>() {

		@Override
		public Call createFromParcel(Parcel in) {
			return new Call(in);
		}

		@Override
		public Call[] newArray(int size) {
			return new Call[size];
		}
    };


    /**
     * Required identity goes through the constructors; optional values go through chained
     * with-methods before build.
     */
    public static class Builder {

        private final String sipAddress;
        private final String sipDomain;
        private final String callUuid;
        private final String masterUUID;
        private final CallDirection callDirection;
        private Date callStartTime;
        private CallStatus callStatus = CallStatus.UN_ESTABLISHED;
        private CallStatus previousCallStatus = CallStatus.UN_ESTABLISHED;
        private String callerName;
        /**
         * KEYPAD is the dialing action used when withCallAction is not called.
         */
        private CallAction callAction = CallAction.KEYPAD;
        private String dataServerName;
        private String externalPrefix;
        private AppSwitchInfo appSwitchInfo;
        private TelecomConnection telecomConnection;
        private Queue<String> extensionKeys;

        /**
         * The master UUID defaults to the call's own UUID, so Builder("1234", "abc", OUTGOING)
         * produces a call with master UUID "abc".
         */
        public Builder(String dialNumber, String callUuid, CallDirection callDirection) {
            this(dialNumber, callUuid, callDirection, callUuid);
        }

        /**
         * Direction must be non-null and both UUIDs non-empty, otherwise an exception is thrown.
         * An incoming call with a null or empty number gets an address of "", while an outgoing
         * number is kept as given. The domain is derived from that resulting address.
         */
        public Builder(String dialNumber, String callUuid, CallDirection callDirection, String masterCallUuid) {
            Preconditions.checkNotNull(callDirection, "CallDirection cannot be null");
            Preconditions.checkArgument(!StringUtils.isEmpty(callUuid), "callUuidD cannot be null or empty");
            Preconditions.checkArgument(!StringUtils.isEmpty(masterCallUuid), "callMasterUuidD cannot be null or empty");


            this.callDirection = callDirection;
            this.callUuid = callUuid;
            this.masterUUID = masterCallUuid;
            if (callDirection == CallDirection.INCOMING) {
                this.sipAddress = StringUtils.isEmpty(dialNumber) ? "" : dialNumber;
            } else {
                this.sipAddress = dialNumber;
            }
            this.sipDomain = KeypadUtils.extractDomainFromNumber(this.sipAddress);
        }

        public Builder withCallerIdDisplay(String callerName) {
            this.callerName = callerName;
            return this;
        }

        public Builder withDataServerName(String dataServerName) {
            this.dataServerName = dataServerName;
            return this;
        }

        public Builder withCallStartTime(Date callStartTime) {
            Preconditions.checkNotNull(callStartTime, "CallStartTime cannot be null");
            this.callStartTime = callStartTime;
            return this;
        }

        public Builder withCallStatus(CallStatus callStatus) {
            Preconditions.checkNotNull(callStatus, "CallStatus cannot be null");
            // Each call shifts the builder's current status into the previous one. For example,
            // withCallStatus(RINGING) then withCallStatus(ESTABLISHED) leaves the previous status
            // RINGING and the status ESTABLISHED. Unlike updateCallStatus, there is no RINGING
            // check and no end time.
            previousCallStatus = this.callStatus;
            this.callStatus = callStatus;
            return this;
        }

        public Builder withCallAction(CallAction callAction) {
            this.callAction = callAction;
            return this;
        }

        public Builder withExternalPrefix(String externalPrefix) {
            this.externalPrefix = externalPrefix;
            return this;
        }

        public Builder withAppSwitchInfo(AppSwitchInfo appSwitchInfo) {
            this.appSwitchInfo = appSwitchInfo;
            return this;
        }

        public Builder withExtensionKeys(Queue<String> extensionKeys) {
            this.extensionKeys = extensionKeys;
            return this;
        }

	    public Call build() {
            return new Call(this);
        }
    }
}
