/*
 * Shows the splash screen, records this activity and its application context in shared globals,
 * and sizes the logo container to the screen. It then branches on the code returned by
 * Util.checkPhoneIntegrity, and the useCustomMdn test flag forces that code to 1. For code 1 it
 * runs a one-time preference migration, stores the launch time and clears the saved user id if the
 * device number changed. After 500 ms it opens the tab screen or the signup form, depending on
 * whether a user id remains, and finishes. Codes 2 to 7 instead show an alert after 300 ms whose
 * OK button closes the app; any other code leaves the splash on screen.
 */
package com.cysanix.vell.ui.intro;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.FragmentTabActivity;
import com.cysanix.vell.ui.registration.SignupFormActivity;
import com.cysanix.vell.ui.widget.PopupManager;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

public class SplashActivity extends Activity {
	private int m_nSplashTime = 1000;
	/**
	 * Bound to this activity when the instance is built; the delayed popup runnables read
	 * resources through it.
	 */
	private Context context = this;
	
	// logo container, resized to fit the screen
	private RelativeLayout rl;
	
	@Override
	protected void onStart() {
		FlurryAgent.enableAppCircle();
		FlurryAgent.onStartSession(this, GlobalPreferences.flurry_project);
		GlobalPreferences.errorPopupContext = this;
		super.onStart();
	}	

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);			
		super.onStop();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ( GlobalPreferences.applicationContext == null ) {
			GlobalPreferences.applicationContext = this.getApplicationContext();
		}
		// GA
		AnalyticsUtils.getInstance(this).trackPageView( "/" + Util.getPackageName());

		Ln.d( "SplashActivity, onCreate IN" );
		
		// Unlike applicationContext above, context is overwritten on every launch with this
		// activity.
		GlobalPreferences.context = this;
		GlobalPreferences.applicationContext = this.getApplicationContext();	// update application context
		
		Util.getInstance();
		setContentView(R.layout.activity_splash);
		
		rl = (RelativeLayout) findViewById(R.id.rl_resize);
		
		
		// resizeLogo reads rl's layout params, so it must run after setContentView and the
		// findViewById above.
		resizeLogo();
		SharedPrefUtils prefs = SharedPrefUtils.getInstance();
		
		int result = Util.checkPhoneIntegrity( SplashActivity.this );
		
		// One listener is shared by every error popup: it dismisses the dialog and then finishes
		// the splash.
		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				SplashActivity.this.finish();
			}
		};
		// for test mdn
		if ( GlobalPreferences.useCustomMdn ) {
			// Forces the success path and sets the carrier codes as literal strings, skipping
			// whatever the integrity check returned.
			result = 1;
			GlobalPreferences.DEVICE_MCC = "450";
			GlobalPreferences.DEVICE_MNC = "08";
		}
		
		switch( result )
		{
		case 1:
			// migration for GCM
			boolean isGcmKey = prefs.getBoolSharedPreference("pref_is_gcm_key");
			// Migration runs only while the flag reads false: it clears the stored token and then
			// sets the flag, so later launches skip it.
			if ( isGcmKey == false ) {
				Ln.e("reset c2dm token -> migration gcm key");
				prefs.startEditing();
				prefs.setSharedPreference("prefs_c2dm_token", null);
				prefs.setSharedPreference("pref_is_gcm_key", true);
				prefs.endEditing();
			}
			
			// The launch time and any user id reset are written in one edit session, which
			// endEditing closes.
			prefs.startEditing();
			prefs.setSharedPreference("prefs_last_app_launch_time", System.currentTimeMillis());
			// Phone number verification
			String lastReadMdn = prefs.getStringSharedPreference("prefs_last_read_mdn");
			String currentMdn = GlobalPreferences.DEVICE_MDN;
			Ln.e("lastReadMdn : " +lastReadMdn + ", currentMdn : " + currentMdn);
			// A null last number, as on a first run, keeps the user id. A number that differs,
			// ignoring case, clears the id so this launch routes to signup.
			if ( lastReadMdn != null && !lastReadMdn.equalsIgnoreCase( currentMdn ) ) {
				// change mdn - set uid to null
				prefs.setSharedPreference("prefs_user_id", null);
			}
			prefs.endEditing();
			
			GlobalPreferences.isNetworkAlertPopupShow = false;
			
			// Captured once as final, so the delayed routing and the notice check below both act
			// on the same value.
			final String uid = prefs.getStringSharedPreference("prefs_user_id");
			// The 500 ms delay keeps the splash visible. finish runs after startActivity, so
			// pressing back from the next screen does not return here.
			new Handler().postDelayed( new Runnable() {
				@Override
				public void run() {
					if(uid!=null)
					{
						SplashActivity.this.startActivity(new Intent( SplashActivity.this.getApplication(), FragmentTabActivity.class ).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("needContactSync", -1));
					}
					else
					{
						// clean leave user process
						Util.leaveUserProcess();
						SplashActivity.this.startActivity(new Intent( SplashActivity.this.getApplication(), SignupFormActivity.class ).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					}
					finish();
				}
			}, 500L);
			
			if (uid != null)
				Util.getInstance().checkNoticeCount();
			break;
		// Each error code shows its own string resource (4 flight mode, 5 low resolution, 6 SD
		// card not mounted, 2 and 3 no service, 7 low OS version) after a 300 ms delay.
		case 4:
			new Handler().postDelayed( new Runnable() {
				@Override
				public void run() {
					PopupManager.showAlertPopup(SplashActivity.this, "Vell", getResources().getString(R.string.exception_flightmode), "OK", onClickListener );	
				}
			}, 300L);
			break;
		case 5:
			new Handler().postDelayed( new Runnable() {
				@Override
				public void run() {
					PopupManager.showAlertPopup( SplashActivity.this, "Vell", context.getResources().getString(R.string.exception_low_resolution), "OK", onClickListener );	
				}
			}, 300L);
			break;
		case 6:
			new Handler().postDelayed( new Runnable() {
				@Override
				public void run() {
					PopupManager.showAlertPopup( SplashActivity.this, "Vell", context.getResources().getString(R.string.exception_sdcard_not_mounted), "OK", onClickListener );	
				}
			}, 300L);
			break;
		case 2:
		case 3:
			new Handler().postDelayed( new Runnable() {
				@Override
				public void run() {
					PopupManager.showAlertPopup(SplashActivity.this, "Vell", context.getResources().getString(R.string.exception_no_service), "OK",  onClickListener );	
				}
			}, 300L);
			break;
		case 7:
			new Handler().postDelayed( new Runnable() {
				@Override
				public void run() {
					PopupManager.showAlertPopup( SplashActivity.this, "Vell", context.getResources().getString(R.string.exception_low_os_version), "OK", onClickListener );	
				}
			}, 300L);
			break;
		}
	}

	/**
	 * Starts from the screen size minus a density-dependent offset, takes three quarters of the
	 * width and half the height, then pulls them toward a 36:35 ratio. For example, 720x1280 at
	 * xhigh density gives 540 by 615; the difference is -75, so the height becomes 540*35/36 =
	 * 525.
	 */
	private void resizeLogo()
	{
		int nLCDW = Util.getLCDW();	// LCD Width
		int nLCDH = Util.getLCDH();	// LCD Height
		
		// detect device density
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		
		if ( metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH )
			nLCDH -= 50;
		else
			nLCDH -= 38;
		
		// The integer divisions truncate, so odd sizes lose their remainder.
		int nResizeW = nLCDW*3/4;	// Resized Width
		int nResizeH = nLCDH/2;			// Resized Height
		
		int nTemp = nResizeW - nResizeH;
		// Width that exceeds height by 40 or more is cut to height*36/35; for example, 360 by 251
		// becomes 258 by 251. A difference under 10, including any negative one, shrinks the
		// height instead. Differences from 10 to 39 are left as they are.
		if( nTemp >= 40 )
		{
			nResizeW = nResizeH*36/35;
		}
		else if( nTemp < 10 )
		{
			nResizeH = nResizeW*35/36;
		}

		RelativeLayout.LayoutParams layer = (RelativeLayout.LayoutParams)rl.getLayoutParams();
		layer.width = nResizeW;
		layer.height = nResizeH;
		rl.setLayoutParams(layer);
	}
}
