package com.cysanix.vell.util;

import android.content.Context;

/**
 * Google Analytics page tracking. The analytics service cannot be had here, so a page view is only logged.
 */
public class AnalyticsUtils {
	private static AnalyticsUtils mInstance = null;

	public static synchronized AnalyticsUtils getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AnalyticsUtils();
		}
		return mInstance;
	}

	public void trackPageView(String path) {
		Ln.d("AnalyticsUtils, trackPageView : " + path);
	}
}
