package com.facebook.android;

/**
 * Stand-in for the Facebook Android SDK 1.x FacebookError: an error answered by the service.
 */
public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
