package com.ixravio.careaware.dialer.model;

/**
 * Different way of dialing the number
 */
public enum CallAction {
	/**
	 * KEYPAD is the builder's default when no action is given.
	 */
	INCOMING,
	KEYPAD,
	HISTORY,
	SPEED_DIAL,
	APP_SWITCH,
	MISSED_CALLBACK
}
