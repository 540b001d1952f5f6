/*
 * Debug logging that writes to the Android Log under GlobalPreferences.DEBUG_TAG only while
 * GlobalPreferences.DEBUG_TRACE is true. d also catches any exception thrown by Log.
 */
package com.cysanix.vell.util;

import android.util.Log;

import com.cysanix.vell.global.GlobalPreferences;

public class Ln {
	public static void e(String log) {
		if (GlobalPreferences.DEBUG_TRACE) {
			Log.e(GlobalPreferences.DEBUG_TAG,
					log);
		}
	}
	
	public static void d(String log) {
		if (GlobalPreferences.DEBUG_TRACE) {
			try {
				Log.d(GlobalPreferences.DEBUG_TAG,
						log);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
