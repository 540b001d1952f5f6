/*
 * Shows the app's current and latest-known version, enables an update button only when the stored
 * version is newer, and opens terms, privacy, website, Facebook and the stored update URL. All
 * layout and click wiring happens once in initLayout during onCreate, and one onClick switch
 * routes every tap. Tapping the logo and the version text in a set order opens a hidden menu, with
 * progress kept in mTouchCount. Account deletion runs a confirm popup, then an XML sign-out
 * request on a ThreadWorker. The reply either clears user data and kills the process or shows a
 * retry toast.
 */
package com.cysanix.vell.ui.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.network.ThreadWorker;
import com.cysanix.vell.network.XMLFactory;
import com.cysanix.vell.ui.hidden.hiddenMenuActivity;
import com.cysanix.vell.ui.registration.TermsActivity;
import com.cysanix.vell.ui.widget.CustomTextView;
import com.cysanix.vell.ui.widget.PopupManager;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionActivity extends Activity implements View.OnClickListener{
	/**
	 * Hidden-menu progress: logo taps raise it by one, and a version-text tap sets it to 999 when
	 * it is exactly 3 or back to 0 otherwise.
	 */
	private int mTouchCount;
	private String mStrHomePage;
	private String mStrFaceBook;
	private SharedPrefUtils mSharedPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsUtils.getInstance(this).trackPageView(
				"/" + Util.getPackageName());
		// Fills the shared application context only if no earlier screen has set it.
		if (GlobalPreferences.applicationContext == null) {
			GlobalPreferences.applicationContext = getApplicationContext();
		}
		mSharedPref = SharedPrefUtils.getInstance();
		initLayout();
	}
	
	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, GlobalPreferences.flurry_project);
		// Points the shared error-popup context at this activity each time it starts, so errors
		// raised while it is in front are shown over it.
		GlobalPreferences.errorPopupContext = this;
		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void initLayout() {
		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings_version);
		TextView tvCurrentVer = (TextView)findViewById(R.id.tv_current_version_detail);
		tvCurrentVer.setText(GlobalPreferences.DEVICE_APP_VERSION);
		TextView tvLatestVer = (TextView)findViewById(R.id.tv_latest_version_detail);
		// Shows the latest version stored in shared preferences as-is; the same key drives the
		// update check below.
		tvLatestVer.setText(mSharedPref.getStringSharedPreference("pref_app_info_version"));
		
		TextView tvTerms = (TextView)findViewById(R.id.tv_tou);
		Pattern pattern = Pattern.compile(getText(R.string.signup_tou_link).toString(), Pattern.CASE_INSENSITIVE);
		Linkify.addLinks(tvTerms, pattern, "termsofservice://", null, filter);
		tvTerms.setLinkTextColor(Color.rgb(97,106,113));
		
		RelativeLayout touKr = (RelativeLayout)findViewById(R.id.tou_kr);
	
		// Numbers starting with +82 get separate underlined terms and privacy views, which onClick
		// routes to TermsActivity; any other number keeps the single linkified terms text.
		if (GlobalPreferences.DEVICE_MDN.startsWith("+82")) {
			touKr.setVisibility(View.VISIBLE);
			tvTerms.setVisibility(View.GONE);
			
			CustomTextView termsKor = (CustomTextView)findViewById(R.id.tv_tou_kr);
			termsKor.setPaintFlags(termsKor.getPaintFlags() |Paint.UNDERLINE_TEXT_FLAG);
			termsKor.setOnClickListener(this);
			CustomTextView privacyKor = (CustomTextView)findViewById(R.id.tv_privacy_kr);
			privacyKor.setPaintFlags(termsKor.getPaintFlags() |Paint.UNDERLINE_TEXT_FLAG);
			privacyKor.setOnClickListener(this);
		}else{
			touKr.setVisibility(View.GONE);
			tvTerms.setVisibility(View.VISIBLE);
		}
		
		mStrHomePage = mSharedPref.getStringSharedPreference("skpvell_homepage");
		mStrFaceBook = mSharedPref.getStringSharedPreference("skpvell_faceBook");
		Button btUpdate = (Button)findViewById(R.id.btn_update);
		btUpdate.setOnClickListener(this);
		Button btHomePage = (Button)findViewById(R.id.btn_website);
		btHomePage.setOnClickListener(this);
		Button btFaceBook = (Button)findViewById(R.id.btn_facebook);
		btFaceBook.setOnClickListener(this);
		
		// add secret menu
		ImageView ivLogo = (ImageView)findViewById(R.id.iv_logo);
		ivLogo.setOnClickListener(this);
		// Same view as tvCurrentVer; here it also takes clicks as one step of the hidden-menu
		// sequence.
		TextView tvVersion = (TextView)findViewById(R.id.tv_current_version_detail);
		tvVersion.setOnClickListener(this);
		
		Button rbtDelAccount = (Button) findViewById(R.id.bt_delete);
		rbtDelAccount.setOnClickListener(this);

		int currentVersion = Integer.valueOf(GlobalPreferences.DEVICE_APP_VERSION.replace(".", ""));
		int receivedVersion = Integer.valueOf(mSharedPref.getStringSharedPreference("pref_app_info_version").replace(".", ""));
		String cVersion = GlobalPreferences.DEVICE_APP_VERSION;
		String rVersion = mSharedPref.getStringSharedPreference("pref_app_info_version");
		String[] cVersionArray = cVersion.split("\\.");
		String[] rVersionArray = rVersion.split("\\.");
		boolean isUpdate = false;
		
		// Splits both versions on dots and compares them field by field. For example, current
		// 1.2.10 against received 1.3.0 has equal majors and a received minor of 3 > 2, so
		// isUpdate becomes true. Fewer than three fields or a non-numeric field throws, is caught,
		// and leaves isUpdate false.
		try { 
			int cMajor = Integer.parseInt(cVersionArray[0]);
			int cMinor = Integer.parseInt(cVersionArray[1]);
			int cSubMinor = Integer.parseInt(cVersionArray[2]);
			
			int rMajor = Integer.parseInt(rVersionArray[0]);
			int rMinor = Integer.parseInt(rVersionArray[1]);
			int rSubMinor = Integer.parseInt(rVersionArray[2]);
			
			// compare major, then minor, then sub-minor
			if(rMajor > cMajor || (rMajor == cMajor && (rMinor > cMinor
					|| (rMinor == cMinor && rSubMinor > cSubMinor))))
				isUpdate = true;
		} catch (Exception e) {
		}
		Ln.d("shared version : " + mSharedPref.getStringSharedPreference("pref_app_info_version"));
		Ln.d("currentVersion : " + currentVersion + ", receivedVersion : " + receivedVersion);
	
		// Enabled only for a strictly newer received version; an equal or older one leaves the
		// button disabled.
		if(isUpdate){
			btUpdate.setEnabled(true);
		}else{
			btUpdate.setEnabled(false);
		}
	}
	
	/**
	 * Replaces the matched text with an empty string, so Linkify builds the URL from the scheme
	 * alone.
	 */
	Linkify.TransformFilter filter = new Linkify.TransformFilter() {
        @Override
        public String transformUrl(Matcher match, String url) {
            return "";
        }
    };
    
    public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_logo :
			// Example: three logo taps raise the count to 3, and a version-text tap then sets it
			// to 999. The next logo tap resets it to 0 and opens the hidden menu.
			if(mTouchCount == 999){
				mTouchCount = 0;
				Intent intent = new Intent(VersionActivity.this,
						hiddenMenuActivity.class);
				startActivity(intent);
			}else {
				mTouchCount++;
			}
			break;
		case R.id.tv_current_version_detail :
			if(mTouchCount == 3){
				mTouchCount = 999;
			}else {
				mTouchCount = 0;
			}
			break;
		
		case R.id.btn_update :
			// Opens whatever update URL was stored in shared preferences with the system's view
			// handler.
			String url = mSharedPref.getStringSharedPreference("pref_app_info_url");
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		case R.id.btn_website :
			uri = Uri.parse("http://www.product.example/");
			it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		case R.id.btn_facebook :
			uri = Uri.parse("http://www.facebook.com/examplepage");
			it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		case R.id.tv_tou_kr:
			Intent intent = new Intent(VersionActivity.this,TermsActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_privacy_kr:
			Intent intent2 = new Intent(VersionActivity.this,TermsActivity.class);
			// Opens the same TermsActivity as the terms case and differs only by this string
			// extra.
			intent2.putExtra("privacy", "true");
			startActivity(intent2);
			break;	
			
		case R.id.bt_delete:
			showAccountDeletePopup();
			break;
		}
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Ln.d("FirstTabGrou onKeyDown " + event.getAction());
		boolean retValue;
		// Back is consumed here and finishes the activity; all other keys keep the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			retValue = true;
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}
		return retValue;
	}

	@Override
	public void onBackPressed() {
		Ln.d("## onBackPressed() ");
		goBack();
	}

	private void goBack() {
		finish();
	}

	
	private void showAccountDeletePopup() {
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteAccount();
			}
		};
		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		PopupManager.showYesNoPopup(this,
				getResources().getString(R.string.delete_account_confirm_title),
				getResources().getString(	R.string.delete_account_confirm_description),
				getResources().getString( R.string.delete_account_confirm_ok),
				okListener,
				getResources().getString( R.string.delete_account_confirm_cancel),
				noListener);
	}
	
	private void deleteAccount() {
		Ln.d("SettingsMainActivity, AccountDelete IN");
		XMLWorker worker = new XMLWorker();
		// Builds the sign-out request body; XMLWorker runs it and handles the reply in
		// onPostExecute.
		String xmlBody = XMLFactory.writeXML(XMLFactory.FORM_SIGN_OUT);
		worker.execute(xmlBody);
	}
	
	private class XMLWorker extends ThreadWorker {
		/**
		 * Set in onPreExecute from the loading popup and cleared after the dismiss message is
		 * sent, so each worker sends that message at most once.
		 */
		Handler popupHandler = null;

		 @Override
		 protected void onPostExecute(String result) {
			super.onPostExecute(result);
			 if (popupHandler != null) {
				 popupHandler.sendEmptyMessage(PopupManager.MESSAGE_POPUP_DISMISS);
				 popupHandler = null;			
			 }
			 
			 String response = XMLFactory.parseXML(result, "status");
			 Ln.d("SettingsMainActivity, XMLWorker, onPostExecute, response : " + response);
 			 // The statuses ok, ENOTEXIST and EDENIED, compared ignoring case, all count as a
 			 // finished deletion: local user data is cleared and the completion alert is shown.
 			 // Any other status only shows a retry toast.
 			 if(response.equalsIgnoreCase("ok") || response.equalsIgnoreCase("ENOTEXIST") || response.equalsIgnoreCase("EDENIED")){
 				 Ln.d("status OK, delete account info and exit app...");
 				 Util.leaveUserProcess();
 				 PopupManager.showAlertPopup(VersionActivity.this,
						 VersionActivity.this.getResources().getString(R.string.delete_account_complete_title),
							VersionActivity.this.getResources().getString(R.string.delete_account_complete_description),
							VersionActivity.this.getResources().getString(R.string.delete_account_complete_ok),
								new DialogInterface.OnClickListener() {
					 				@Override
									public void onClick(DialogInterface dialog, int which) {
					 					dialog.dismiss();
					 					// Once the alert is confirmed, the task moves to the
					 					// background, the shared fragment activity is finished if
					 					// set, and then the process is killed.
					 					VersionActivity.this.moveTaskToBack(true);
					 					if (GlobalPreferences.fragmentActivity != null) {
					 						GlobalPreferences.fragmentActivity.finish();
					 					}
					 					android.os.Process.killProcess(android.os.Process.myPid());			
					 				}
					 			});
 			 }else{
 				 ToastUtils.showToast("일시적인 오류입니다. 잠시 후 다시 시도해 주세요.");
 			 }
		 }
		 
		 @Override
		 protected void onPreExecute() {
			super.onPreExecute();
			popupHandler = PopupManager.showLoadingPopup(VersionActivity.this,
					null,
					getString( R.string.popup_loading),
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the loading popup cancels the worker with interruption
							// allowed.
							cancel(true);
						}
					});
		 };
	}

}
