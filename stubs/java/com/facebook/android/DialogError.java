package com.facebook.android;

/**
 * Stand-in for the Facebook Android SDK 1.x DialogError (a Throwable, not an Exception, as in the SDK).
 */
public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
