/*
 * Restores a backed-up profile: the screen collects a phone number, email and password, checks
 * them locally, and sends them as one XML request through the XMLSendWorker inner class.
 * initLayout fills the fields from the device number, from saved backup preferences or from the
 * market email, and onClick validates them and starts the worker. The worker shows a loading popup
 * before the request, then parses the XML reply. On success it stores the greeting, selects or
 * downloads the matching video and calls showCompletePopup, whose OK button closes the activity.
 * The context field set in onCreate is what the worker's popups are shown on.
 */
package com.cysanix.vell.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.db.Vell;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.network.ThreadWorker;
import com.cysanix.vell.network.XMLFactory;
import com.cysanix.vell.ui.widget.ByteLengthFilter;
import com.cysanix.vell.ui.widget.CustomButton;
import com.cysanix.vell.ui.widget.PopupManager;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.DownloadManager;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.util.ArrayList;

public class ImportProfileActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Set to this activity in onCreate; XMLSendWorker uses it to show the loading popup and to
	 * read its text.
	 */
	private Context context;
	
	private EditText mEtEmail, mEtPassword, mEtMdn;
	private CustomButton mCbRestoreProcess;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsUtils.getInstance(this).trackPageView("/" + Util.getPackageName());
		// Filled only while still null, so an application context stored earlier is kept.
		if (GlobalPreferences.applicationContext == null) {
			GlobalPreferences.applicationContext = getApplicationContext();
		}
		context = this;
		initLayout();
	}

	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, GlobalPreferences.flurry_project);	
		// Set on every start, so GlobalPreferences.errorPopupContext points at this activity
		// whenever it becomes visible.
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
		// Must run before setContentView, because the platform rejects window features requested
		// after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings_import);

		Button btDone = (Button) findViewById(R.id.title_doneBtn);
		btDone.setOnClickListener(this);

		ImageButton ibtDel = (ImageButton) findViewById(R.id.btn_del);
		ibtDel.setOnClickListener(this);
		
		ImageButton ibtDelPw = (ImageButton) findViewById(R.id.btn_del_pw);
		ibtDelPw.setOnClickListener(this);
		
		ImageButton ibtDelMdn = (ImageButton) findViewById(R.id.btn_del_mdn);
		ibtDelMdn.setOnClickListener(this);
		
		mCbRestoreProcess = (CustomButton) findViewById(R.id.ok_btn);
		mCbRestoreProcess.setOnClickListener(this);

		mEtEmail = (EditText) findViewById(R.id.et_email);
		
		mEtPassword = (EditText) findViewById(R.id.et_pw);
		// The password field gets a ByteLengthFilter built with 12 and EUC-KR; the lower bound of
		// 4 is checked separately in onClick.
		InputFilter[] lengthFilters = { new ByteLengthFilter(12, "EUC-KR") };
		mEtPassword.setFilters(lengthFilters);
		
		mEtMdn = (EditText) findViewById(R.id.et_mdn);
		// Prefilled from the device number through Util.getNationalMDN, and the cursor is then
		// moved to the end of any text.
		mEtMdn.setText(Util.getNationalMDN(GlobalPreferences.DEVICE_MDN));
		
		if(mEtMdn.length() > 0)
			mEtMdn.setSelection(mEtMdn.length());
		
		SharedPrefUtils prefs = SharedPrefUtils.getInstance();

		String email = prefs.getStringSharedPreference("prefs_backup_profile_email");
		String password = prefs.getStringSharedPreference("prefs_backup_profile_password");
		boolean isChecked = prefs.getBoolSharedPreference("prefs_backup_profile_checked");
		// Saved credentials are used only when the checked flag is set and both the email and the
		// password are non-empty; otherwise the fields stay blank here.
		if (isChecked && email != null && !email.isEmpty() && password != null && !password.isEmpty()) {			
			mEtEmail.setText(email);
			mEtPassword.setText(password);
		}
		
		// Falls back to the market email when no email is stored, or when the stored one is empty
		// and a market email exists. A non-empty saved email with the flag unchecked matches
		// neither branch, so the field stays empty.
		if(email == null ||(email.isEmpty() && GlobalPreferences.DEVICE_MARKET_EMAIL != null)){
			mEtEmail.setText(GlobalPreferences.DEVICE_MARKET_EMAIL);
		}

		if (mEtEmail.length() > 0)
			mEtEmail.setSelection(mEtEmail.length());
		if (mEtPassword.length() > 0)
			mEtPassword.setSelection(mEtPassword.length());
		
		// On focus, scrolls sv down by 800 pixels after 100 ms. sv is assigned only at the end of
		// initLayout, which works because the listener reads it later, when focus changes.
		mEtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					sv.postDelayed(new Runnable() {
			            @Override
			            public void run() {
			            	sv.smoothScrollBy(0, 800);
			            }
			        }, 100L);
				}
			}
		});
		
		sv = (ScrollView) findViewById(R.id.scrollView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_del:
			mEtEmail.setText("");
			break;
		case R.id.btn_del_pw:
			mEtPassword.setText("");
			break;
		case R.id.btn_del_mdn:
			mEtMdn.setText("");
			break;
		// Each check below shows a toast and breaks out, so at most one message appears and
		// nothing is sent until every check passes. The order is number, email, password presence,
		// password length, then number conversion.
		case R.id.ok_btn:
			String mdn = mEtMdn.getText().toString();
			String globalMdn = Util.convertNationalToGlobal(mdn);
			String email = mEtEmail.getText().toString();
			String password = mEtPassword.getText().toString();
			Ln.d("ImportProfileActivity, globalMdn : " + globalMdn + ", email : " + email);
			
			if(mdn == null || mdn.isEmpty()){
				ToastUtils.showToast(getResources().getString(R.string.restore_profile_mdn_null));
				break;
			}
			
			if (email == null || email.isEmpty()) {
				ToastUtils.showToast(getResources().getString(R.string.restore_profile_email_null));
				break;
			}
			
			if(password == null || password.isEmpty()){
				ToastUtils.showToast(getResources().getString(R.string.restore_profile_password_null));
				break;
			}
			
			// Counts bytes in the platform default charset, not characters. For example, two
			// characters that take three bytes each pass, while three ASCII letters fail.
			if(password.getBytes().length < 4) {
				ToastUtils.showToast(getString(R.string.backup_profile_password_length_limit));
				break;
			}
			
			// A non-empty number is still rejected here if converting it gives null or an empty
			// string.
			if(globalMdn == null || globalMdn.isEmpty()){
				ToastUtils.showToast("전화번호 형식이 올바른지 확인해 주세요.");
				break;
			}

			String xmlBody = XMLFactory.writeXML(XMLFactory.FORM_RESTORE_PROFILE, globalMdn, email, password);

			// A new worker is created for every accepted tap, and the XML body is its only
			// argument.
			XMLSendWorker worker = new XMLSendWorker();
			worker.execute(xmlBody);
			break;
		}
	}
	
	ScrollView sv;
	RelativeLayout rlEmail, rlPw;
	int viewHeight = 0, viewSipHeight = 0;
	
	private class XMLSendWorker extends ThreadWorker {
		/**
		 * Handle of the loading popup now shown, or null when none is shown; startLoading and
		 * stopLoading keep at most one open.
		 */
		Handler popupHandler = null;
		
		private void stopLoading() {
			if (popupHandler != null) {
				popupHandler.sendEmptyMessage(PopupManager.MESSAGE_POPUP_DISMISS);
				popupHandler = null;
			}
		}
		
		/**
		 * Dismisses any existing popup first, so a replaced handler is never left open. Cancelling
		 * the popup calls cancel(true) on this worker.
		 */
		private void startLoading() {
			if (popupHandler != null)
				stopLoading();
			
			popupHandler = PopupManager.showLoadingPopup(context, null, context.getString(R.string.popup_loading), new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			startLoading();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// The loading popup is closed before parsing, whatever the status.
			stopLoading();
			
			String status = XMLFactory.parseXML(result, "status");
			Ln.d("ImportProfileActivity, onPostExecute, status : " + status);

			// Only OK and ENOTEXIST are handled; any other status ends with the loader dismissed
			// and no message shown.
			if (status.equalsIgnoreCase("OK")) {
				// 성공
				String greeting = XMLFactory.parseXML(result, "greeting");
				final String date = XMLFactory.parseXML(result, "date");
				final String videoId = XMLFactory.parseXML(result, "video", "id");
				Ln.d("greeting : " + greeting + ", date : " + date + ", videoId : " + videoId);
				SharedPrefUtils prefs = SharedPrefUtils.getInstance();
				prefs.startEditing();
				prefs.setSharedPreference("greeting_msg", greeting);
				prefs.endEditing();

				String currentVideoId = prefs.getStringSharedPreference("prefs_profile_video_id");
				Ln.d("videoId : " + videoId + ", currentVideoId : " + currentVideoId);
				
				if (videoId != null && !videoId.isEmpty()) {
					// When the stored id equals the returned id (ignoring case), only the complete
					// popup is shown. Otherwise a local vell with is_myvell "0" and a matching
					// video id is reused, and a download is attempted only if none is found.
					if (!currentVideoId.equalsIgnoreCase(videoId)) {
						ArrayList<Vell> vellList = DBManager.getInstance().getVells("is_myvell", "0");
						boolean isExist = false;
						Vell existVell = null;
						for (Vell vell : vellList) {
							if (vell.getVideoId() != null && vell.getVideoId().equalsIgnoreCase(videoId)) {
								isExist = true;
								existVell = vell;
								break;
							}
						}
						
						if (isExist) {
							Util.setMyVell(existVell);	
							
							showCompletePopup(date);
						} else {
							// The handler reopens the loading popup on a session request and
							// closes it on failure without any message. On completion it closes
							// the popup and shows the complete popup with the date captured above.
							DownloadManager.getInstance().downloadMyVideo(videoId, new Handler() {
								@Override
								public void handleMessage(Message msg) {
									super.handleMessage(msg);
									if (msg.what == DownloadManager.MESSAGE_SESSION_REQUEST) {
										startLoading();
									} else if (msg.what == DownloadManager.MESSAGE_DOWNLOAD_FAIL) {
										stopLoading();
									} else if (msg.what == DownloadManager.MESSAGE_DOWNLOAD_COMPLETE) {
										stopLoading();
										
										showCompletePopup(date);
									}
								}
							});
						}
					} else {
						
						showCompletePopup(date);
					}
				} else {
					// With no video id returned and a stored id other than "0", each vell whose
					// video_id is "0" is passed to Util.setMyVell in turn.
					if (!currentVideoId.equalsIgnoreCase("0")) {
						ArrayList<Vell> vellList = DBManager.getInstance().getVells("video_id", "0");
						Ln.e("velllist count : "+vellList.size());
						if (vellList != null && vellList.size() > 0) {
							for (Vell vell : vellList) {
								Util.setMyVell(vell);
							}
						}
					}
					
					showCompletePopup(date);
				}
			} else if (status.equalsIgnoreCase("ENOTEXIST")) {
				showExceptionPopup(getResources().getString(R.string.restore_profile_backup_info_not_exist));
			}
		}
	}

	/**
	 * The OK listener does nothing, so the popup just closes and the user stays on this screen to
	 * edit the fields.
	 */
	private void showExceptionPopup(String popupMsg) {
		PopupManager.showAlertPopup(ImportProfileActivity.this, null, popupMsg, getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

	/**
	 * A null date shows nothing and leaves the activity open. Every 'T' and 'Z' in the string is
	 * replaced, not only the first. For numbers starting with +82 the date comes before the
	 * completion text, otherwise after it, and OK finishes the activity.
	 */
	public void showCompletePopup(String date) {
		// drop the ISO 8601 'T' separator and 'Z' suffix for display
		
		if (date != null) {
			String s = date.replace("T", " ").replace("Z", "");
			
			String strMsg;
			if (GlobalPreferences.DEVICE_MDN.startsWith("+82")) {
				strMsg = s;
				strMsg += getString(R.string.backup_complete_msg);
			} else {
				strMsg = getString(R.string.backup_complete_msg);
				strMsg += s;
			}
			
			PopupManager.showAlertPopup(ImportProfileActivity.this, null, strMsg, getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Ln.d("FirstTabGrou onKeyDown " + event.getAction());
		
		boolean result = false;
		// Returning true consumes the back key, so the activity finishes through goBack.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public void onBackPressed() {
		Ln.d("## onBackPressed() ");
		
		goBack();
	}
	
	private void goBack() {
		finish();
	}
}
