/*
 * Shows the terms of service in one of three layouts. Devices whose DEVICE_MDN starts with the +82
 * country code get the Korean terms, or the Korean privacy version when the intent asks for
 * privacy. All other numbers get the general terms whatever the intent carries. Every click routed
 * to onClick closes the screen.
 */
package com.cysanix.vell.ui.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.Util;

/**
 * 서비스 안내 팝업. <br>
 * 서비스 안내페이지를 출력한다.
 */
public class TermsActivity extends Activity implements android.view.View.OnClickListener {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsUtils.getInstance(this).trackPageView("/" + Util.getPackageName());
		boolean isDomestic = false;
		boolean isPrivacy = false;
		if (GlobalPreferences.applicationContext == null) {
			GlobalPreferences.applicationContext = getApplicationContext();
		}
		
		if(GlobalPreferences.DEVICE_MDN.startsWith("+82")) {
			isDomestic = true;
		}
		
		Intent i = getIntent();
		if(i != null) {
			String privacy = i.getStringExtra("privacy");
			String data = i.getDataString();
			Ln.d("privacy : " + privacy + ", data : " + data);
			if((privacy != null) && (!privacy.isEmpty()) || (data != null) && data.contains("privacy")) { // privacy 표시할 것
				isPrivacy = true;
			}
		}
		
		Ln.d("TermsActivity, isDomestic : " + isDomestic + ", isPrivacy : " + isPrivacy);
		// isPrivacy only matters for +82 numbers; the general layout has no privacy variant.
		if(isDomestic) {
			if(isPrivacy)
				setContentView(R.layout.activity_termsofservice_kr_privacy);
			else
				setContentView(R.layout.activity_termsofservice_kr);
		}else {
			setContentView(R.layout.activity_termsofservice);
		}
	}

	/**
	 * Closes the screen whichever view sent the click.
	 */
	@Override
	public void onClick(View v) {
		finish();
	}
	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, GlobalPreferences.flurry_project);
		GlobalPreferences.errorPopupContext = this;
		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	
	
}
