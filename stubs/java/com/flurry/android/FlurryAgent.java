/*
 * Counts open contexts, so only the first start and the last matching end log a session boundary.
 */
package com.flurry.android;

import android.content.Context;

import com.cysanix.vell.util.Ln;

/**
 * Stand-in for the Flurry Analytics SDK's FlurryAgent (AppCircle era): sessions are only logged, nothing is sent.
 */
public final class FlurryAgent {
	private static final AppCircle appCircle = new AppCircle();
	private static int openContexts = 0;

	public static synchronized void onStartSession(Context context, String apiKey) {
		if (openContexts++ == 0)
			Ln.d("FlurryAgent, session start, key : " + apiKey);
		Ln.d("FlurryAgent, onStartSession : " + context.getClass().getSimpleName());
	}

	public static synchronized void onEndSession(Context context) {
		Ln.d("FlurryAgent, onEndSession : " + context.getClass().getSimpleName());
		if (openContexts > 0 && --openContexts == 0)
			Ln.d("FlurryAgent, session end");
	}

	public static void enableAppCircle() {
		Ln.d("FlurryAgent, enableAppCircle");
	}

	public static AppCircle getAppCircle() {
		return appCircle;
	}

	public static void setCatalogIntentName(String name) {
		Ln.d("FlurryAgent, setCatalogIntentName : " + name);
	}
}
