package com.ixravio.careaware.dialer.model;

/**
 * <b> The statuses of the call as it goes through the ringing and answering process. </b>
 */
public enum CallStatus {

	/**
	 * <b>When a call has been initiated and is yet to get connected.</b>
	 */
	UN_ESTABLISHED,
	/**
	 * <b> When the incoming call is ringing. The ring will initiate from here. </b>
	 */
	RINGING,
	/**
	 * <b> When the other party media is available. </b>
	 */
	EARLY_MEDIA,
	/**
	 * <b>When a call is active. Speech path(speech channel) between two parties is available. </b>
	 */
	ESTABLISHED,
	/**
	 * <b> When a call is put on hold. </b>
	 */
	ON_HOLD,
	/**
	 * <b>When a call is terminated by self.</b>
	 */
	TERMINATED_BY_SELF,
	/**
	 * <b> When a call is declined </b>
	 */
	DECLINED,
	/**
	 * <b> When the call was not answered </b>
	 */
	MISSED,
	/**
	 * <b> When the other party is unavailable </b>
	 */
	OTHER_PARTY_UNAVAILABLE,
	/**
	 * <b> When the hand set hangs up the call </b>
	 */
	HANG_UP_BY_SELF,
	/**
	 * <b> When the other party hangs up the call </b>
	 */
	HANG_UP_BY_OTHER_PARTY,
	/**
	 * <b> When a call is transferred locally </b>
	 */
	TRANSFERRED_BY_SELF,
	/**
	 * <b> When a call is remotely transferred </b>
	 */
	TRANSFERRED_REMOTELY,
	/**
	 * <b> When a call is rejected automatically by the phone service </b>
	 */
	AUTO_REJECTED,
	/**
	 * <b> When a error was encountered when making the call </b>
	 */
	ERROR;
}
