package com.ixravio.careaware.dialer.model;

/**
 * The state of the call record
 */
public enum CallRecordState {

	/**
	 * Set by CallRecord(Call) from direction, status and previous status.
	 */
	INCOMING_ANSWERED,
	INCOMING_DECLINED,
	INCOMING_MISSED,
	OUTGOING
}
