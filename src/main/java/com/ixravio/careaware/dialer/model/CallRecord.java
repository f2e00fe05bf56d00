package com.ixravio.careaware.dialer.model;

import com.ixravio.careaware.dialer.utils.StringUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Date;

/**
 * <p>
 * Record of a call.  A call record represents the call that is shown in recent calls page.
 */
public class CallRecord {

	/**
	 * All fields are fixed at construction; a record never changes after creation.
	 */
	private final String sipAddress;
	private final String callerName;
	private final Date callStartTime;
	private final Date callEndTime;
	private final CallRecordState callRecordState;
    private final String callUuid;
    private final String callDataServerName;
    private final String callExternalPrefix;

	/**
	 * Constructs a CallRecord
	 * @param number - The number, must not be null or empty
	 * @param callerName - the name of the caller
	 * @param callStartTime - the time the call started
	 * @param callEndTime - the time the call ended
	 * @param callRecordState - the state the call ended in
	 */
	public CallRecord(String number, String callerName, Date callStartTime, Date callEndTime, CallRecordState callRecordState,
					  String callUuid, String callDataServerName, String callExternalPrefix) {
		// Number, both times and state are required. Name, UUID, server name and prefix may be
		// null.
		Preconditions.checkArgument(!StringUtils.isEmpty(number), "Number cannot be null or empty");
		Preconditions.checkNotNull(callStartTime, "Call start time cannot be null");
		Preconditions.checkNotNull(callEndTime, "Call end time cannot be null");
		Preconditions.checkNotNull(callRecordState, "Call record state cannot be null");
		this.sipAddress = number;
		this.callerName = callerName;
		this.callStartTime = callStartTime;
		this.callEndTime = callEndTime;
		this.callRecordState = callRecordState;
        this.callUuid = callUuid;
        this.callDataServerName = callDataServerName;
        this.callExternalPrefix = callExternalPrefix;
	}

	/**
	 * Constructs a CallRecord
	 * @param call - the call to be recorded
	 * @throws NullPointerException if the Call is null
	 */
	public CallRecord(Call call) {
		Preconditions.checkNotNull(call, "Call object cannot be null when creating call record");
		this.sipAddress = call.getSipAddress();
		this.callerName = call.getCallerIdDisplay();
		this.callStartTime = call.getCallStartTime();
		this.callEndTime = new Date();
        this.callUuid = call.getCallUuid();
		this.callDataServerName = call.getDataServerName();
	    this.callExternalPrefix = call.getExternalPrefix();

		if (call.getCallDirection() == CallDirection.OUTGOING) {
			this.callRecordState = CallRecordState.OUTGOING;
			return;
		}

		switch(call.getCallStatus()) {
			case TRANSFERRED_BY_SELF:
			case TRANSFERRED_REMOTELY:
			case ESTABLISHED:
			case ON_HOLD:
			case HANG_UP_BY_SELF:
				this.callRecordState = CallRecordState.INCOMING_ANSWERED;
				break;
			case DECLINED:
				this.callRecordState = CallRecordState.INCOMING_DECLINED;
				break;
			case RINGING: // If the call was still ringing the call should be recorded as missed
			case EARLY_MEDIA:
			case UN_ESTABLISHED:
				this.callRecordState = CallRecordState.INCOMING_MISSED;
				break;
			// Examples: RINGING then HANG_UP_BY_OTHER_PARTY records missed; ESTABLISHED or ON_HOLD
			// then HANG_UP_BY_OTHER_PARTY records answered.
			case HANG_UP_BY_OTHER_PARTY:
				// If previous call status is UN_ESTABLISHED, RINGING or EARLY_MEDIA then the call should be recorded as missed.
				// Otherwise answered call
				if (call.getPreviousCallStatus() == CallStatus.UN_ESTABLISHED ||
										call.getPreviousCallStatus() == CallStatus.RINGING ||
										call.getPreviousCallStatus() == CallStatus.EARLY_MEDIA) {

					this.callRecordState = CallRecordState.INCOMING_MISSED;
				} else {
					this.callRecordState = CallRecordState.INCOMING_ANSWERED;
				}
				break;
			// Every other status, such as AUTO_REJECTED, MISSED, ERROR or TERMINATED_BY_SELF,
			// records as missed.
			default:
				this.callRecordState = CallRecordState.INCOMING_MISSED;
		}

	}

	public String getSipAddress() {
		return sipAddress;
	}

	public String getCallerName() {
		return callerName;
	}

	public Date getCallStartTime() {
		return callStartTime;
	}

	public Date getCallEndTime() {
		return callEndTime;
	}

	public CallRecordState getCallRecordState() {
		return callRecordState;
	}

   public String getCallUUID() {
      return callUuid;
   }

	public String getCallDataServerName() {
		return callDataServerName;
	}

	public String getCallExternalPrefix() {
		return callExternalPrefix;
	}

   /**
    * When both records carry a UUID, only the UUIDs are compared. Otherwise start time in
    * milliseconds plus address decide.
    */
   @Override
   public boolean equals(Object other) {
      if (other instanceof CallRecord) {
         String uuid = this.callUuid;
         String otherUuid = ((CallRecord) other).callUuid;
         if (uuid != null && otherUuid != null) {
            return Objects.equal(uuid, otherUuid);
         }

         return Objects.equal(callStartTime.getTime(), ((CallRecord) other).callStartTime.getTime())
               && Objects.equal(sipAddress, ((CallRecord) other).sipAddress);
      }
      return false;
   }

   /**
    * Hashes the address alone: equals may match a record with a UUID to one without by start
    * time and address, and records with the same UUID are the same call, so the same address.
    */
   @Override
   public int hashCode() {
      return Objects.hashCode(sipAddress);
   }

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("CallUUID", callUuid)
				.add("CallerName", callerName)
				.add("SipAddress", sipAddress)
				.add("CallStartTime", callStartTime.getTime()) //for log readability
				.add("CallEndTime", callEndTime.getTime()) //for log readability
				.add("CallRecordState", callRecordState)
				.add("DataServerName", callDataServerName)
				.add("ExternalPrefix", callExternalPrefix)
				.toString();

	}

}
