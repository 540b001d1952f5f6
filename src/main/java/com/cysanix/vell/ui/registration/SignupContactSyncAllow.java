/*
 * Asks the user whether contacts may be synced, saves the answer in shared preferences under
 * "allow_contact_sync", and then leaves the screen. Choosing yes shows a cancellable loading popup
 * while ContactManager runs a sync, and the sync handler closes the popup and moves on. Both
 * buttons open FragmentTabActivity unless the intent set "fromFragment" to true; in that case the
 * screen only finishes and control returns to whoever opened it. Pressing back twice closes the
 * screen.
 */
package com.cysanix.vell.ui.registration;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.FragmentTabActivity;
import com.cysanix.vell.ui.widget.CustomButton;
import com.cysanix.vell.ui.widget.Custom_Dialog;
import com.cysanix.vell.ui.widget.PopupManager;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

public class SignupContactSyncAllow extends Activity {
	SharedPrefUtils prefs;
	CustomButton btnYes, btnNo;
	Context context;
	private Custom_Dialog dialog;
	/**
	 * Set by the first back press so that the second one finishes; nothing here sets it back to
	 * false.
	 */
	boolean isExit = false;
	/**
	 * Handler returned by the loading popup, kept so the sync callback can dismiss that popup once
	 * and then drop it.
	 */
	Handler popupHandler = null;
	/**
	 * Read from the intent in onCreate; when true, the screen does not set the global context,
	 * skips the notice count check and does not launch the tab activity.
	 */
	boolean fromFragment = false;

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

	/**
	 * First back press shows the exit notice and arms isExit, the second finishes; for example
	 * back, toast, back, finish. Back always returns false here, while other keys go to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(isExit){
				finish();
				result = false;
			}else{
				ToastUtils.showToast(GlobalPreferences.getContext().getString(R.string.notice_exit_app));
				isExit = true;
				result = false;
			}
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsUtils.getInstance(this).trackPageView("/" + Util.getPackageName());
		fromFragment = getIntent().getBooleanExtra("fromFragment", false);
		Ln.d("fromFragment : " + fromFragment);
		if (GlobalPreferences.applicationContext == null) {
			GlobalPreferences.applicationContext = getApplicationContext();
		}
		setContentView(R.layout.activity_contactsyncallow);
		// Only a screen that was not opened from a fragment becomes the global context.
		if(!fromFragment) {
			GlobalPreferences.context = this;
		}
		prefs = SharedPrefUtils.getInstance();
		context = this;
		if(!fromFragment)
			Util.getInstance().checkNoticeCount();
		btnYes = (CustomButton) findViewById(R.id.btn_yes);
		btnNo  = (CustomButton) findViewById(R.id.btn_no);
		
		btnYes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The choice is saved before the sync starts, so it stays true even if the user
				// cancels the loading popup.
				prefs.startEditing();
				prefs.setSharedPreference("allow_contact_sync", true);
				prefs.endEditing();

				popupHandler = PopupManager.showLoadingPopup(context,
						getString(R.string.popup_loading_contacts),
						getString(R.string.popup_loading_contacts_description),
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the loading popup asks ContactManager to stop the
								// running sync.
								ContactManager.getInstance().cancelContactSync();
							}
						});

				// Any message this handler receives counts as the end of the sync, because its
				// content is never checked, so every outcome leads to the same exit.
				ContactManager.getInstance().contactSync(ContactManager.getPreferedSyncMode(), new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						// The null check and reset make sure the dismiss message goes out at most
						// once for this popup.
						if(popupHandler != null
								) {
							popupHandler.sendEmptyMessage(PopupManager.MESSAGE_POPUP_DISMISS);
							popupHandler = null;
						}
						if(!fromFragment) {
							Intent intent = new Intent(getApplication(), FragmentTabActivity.class);
							intent.putExtra("needContactSync", 0);
							startActivity(intent);
						}
						finish();
					}
				}, false);	
			}
		});
		
		btnNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Declining stores false and skips the sync entirely, then exits the same way as
				// the yes path.
				prefs.startEditing();
				prefs.setSharedPreference("allow_contact_sync", false);
				prefs.endEditing();
				if(!fromFragment) {
					Intent intent = new Intent(getApplication(), FragmentTabActivity.class);
					intent.putExtra("needContactSync", 0);
					startActivity(intent);
				}
				finish();
			}
		});
	}
}
