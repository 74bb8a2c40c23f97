package com.dorrevik.j2me.smspack.views;

/**
 * Told by SMSPayCanvas whether the fee has been paid in full when the player leaves the pay screen.
 */
public interface PayedCallback {
	public void callback(boolean isPayed);
}
