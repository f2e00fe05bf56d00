package com.ixravio.careaware.dialer.model;

/**
 * The enumeration for the call direction
 */
public enum CallDirection {
	/**
	 * OUTGOING calls always record as OUTGOING, whatever their final status.
	 */
	INCOMING,
	OUTGOING
}
