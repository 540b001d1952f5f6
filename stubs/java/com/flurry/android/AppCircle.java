package com.flurry.android;

import android.content.Context;

import com.cysanix.vell.util.Ln;

/**
 * Stand-in for the Flurry SDK's AppCircle: the ad catalogue service is gone, so opening it shows nothing.
 */
public class AppCircle {
	public void openCatalog(Context context) {
		Ln.d("AppCircle, openCatalog : no catalogue available");
	}
}
