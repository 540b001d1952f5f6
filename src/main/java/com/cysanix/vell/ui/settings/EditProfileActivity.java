/*
 * Lets the user edit a greeting message, prefilled from the "greeting_msg" preference, with a
 * counter shown against 64. Pressing Done hides the keyboard and sends the text to the server
 * through XMLWorker. Only when the response status is "ok" does setProfile store the same text in
 * preferences and finish the screen; any other status shows a toast and keeps the screen open. The
 * text-length listener keeps the clear button's visibility and the counter in step with the field.
 * Back finishes without saving.
 */
package com.cysanix.vell.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.network.ThreadWorker;
import com.cysanix.vell.network.XMLFactory;
import com.cysanix.vell.ui.widget.ByteLengthFilter;
import com.cysanix.vell.ui.widget.CustomEditText;
import com.cysanix.vell.ui.widget.CustomTextView;
import com.cysanix.vell.ui.widget.PopupManager;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

/**
 * 
 * Desc  : 사용자프로파일 수정 화면
 * 
 */
public class EditProfileActivity extends Activity implements View.OnClickListener{

	/**
	 * Activity reference that XMLWorker uses to anchor its loading popup; it is assigned at the
	 * end of onCreate, before any click can start the worker.
	 */
	private Context context;
	private CustomEditText mEtProfile;
	private CustomTextView mTvIndicator;

	private SharedPrefUtils mSharedPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Google Analytics activity 기록
		AnalyticsUtils.getInstance(this).trackPageView("/" + Util.getPackageName());

		// Fills the shared application context only if no earlier screen has already set it.
		if(GlobalPreferences.applicationContext == null)
			GlobalPreferences.applicationContext = getApplicationContext();

		// preference
		mSharedPref = SharedPrefUtils.getInstance();

		initLayout();

		context = this;
	}

	@Override
	protected void onStart() {
		// Pairs with onEndSession in onStop, so each visible period of this screen is one
		// analytics session.
		FlurryAgent.onStartSession(this, GlobalPreferences.flurry_project);

		// set current context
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

		// The no-title feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings_profile);

		// Title Done
		Button btDone = (Button) findViewById(R.id.title_doneBtn);
		btDone.setOnClickListener(this);

		final ImageButton ibtDel = (ImageButton) findViewById(R.id.btn_del);
		ibtDel.setOnClickListener(this);

		mEtProfile = (CustomEditText) findViewById(R.id.et_profile);
		mTvIndicator = (CustomTextView)findViewById(R.id.tv_msg_02);
		InputFilter[] nameFilters = new InputFilter[1];
		// Limits the field with a ByteLengthFilter given 64 and EUC-KR; the counter below shows
		// the reported length against the same 64.
		nameFilters[0] = new ByteLengthFilter(64, "EUC-KR");
		mEtProfile.setFilters(nameFilters);

		mEtProfile.setOnTextLengthListener(new CustomEditText.OnTextLengthListener() {
			@Override
			public void onTextLength(int length) {
				// The clear button is visible only while the field has text; for a reported length
				// of 12 the counter reads "12/64".
				if(length > 0)
					ibtDel.setVisibility(View.VISIBLE);
				else
					ibtDel.setVisibility(View.INVISIBLE);

				String noti = length+"/"+64;
				mTvIndicator.setText(noti);

			}
		});

		// 엔터 키 처리	
		mEtProfile.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only the key-down half of Enter is consumed, so Enter hides the soft keyboard
				// instead of reaching the field; other keys return false and get the default
				// handling.
				if( event.getAction() == KeyEvent.ACTION_DOWN ) {
					if( event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) {
						InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(mEtProfile.getWindowToken(), 0);
						handled = true;
					}
				}
				return handled;
			}
		});

		// Read before the saved message is loaded below, so this holds the layout's initial text,
		// not the preference.
		final String name = mEtProfile.getText().toString();
		final String origValue = getResources().getText(R.string.setting_profile_greet_hint).toString();

		// saved greeting message
		String prefName = mSharedPref.getStringSharedPreference("greeting_msg");
		// A null or empty preference leaves the field empty, which lets the hint show.
		if(prefName != null && prefName.length() > 0) {
			mEtProfile.setText(prefName);
		} else {
			mEtProfile.setText("");
		}

		if(mEtProfile.length() > 0) {
			// Places the cursor after the loaded text, so editing continues at its end.
			mEtProfile.setSelection(mEtProfile.length());
		}

		mEtProfile.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionid, KeyEvent event) {
				// When a clear key arrives and the field is empty, the greeting hint is restored;
				// returning false leaves the action to the default handling.
				if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_CLEAR) {
					if(mEtProfile.length() == 0) {
						mEtProfile.setHint(origValue);
					}
				}
				return false;
			}
		});

		mEtProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap clears the field only when the text captured at layout time equals the
				// hint string.
				if(name.equals(origValue)) {
					mEtProfile.setText("");
				}
			}
		});
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.title_doneBtn:
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard before the loading popup appears, then starts the server update;
			// the local save waits for the response.
			im.hideSoftInputFromWindow(mEtProfile.getWindowToken(), 0);

			updateGreetingMsg();
			break;

		case R.id.btn_del:
			// Clearing also resets the hint to the greeting hint string.
			mEtProfile.setText("");
			String origValue = getResources().getText(R.string.setting_profile_greet_hint).toString();
			mEtProfile.setHint(origValue);
			break;

		default:
			break;
		}
	}

	/**
	 * Runs only after the server accepted the message: it writes the text between startEditing and
	 * endEditing, then closes the screen.
	 */
	private void setProfile() {
		String strProfile = mEtProfile.getText().toString();
		mSharedPref.startEditing();
		mSharedPref.setSharedPreference("greeting_msg", strProfile);
		mSharedPref.endEditing();

		/* go back to previous activity */
		goBack();
	}

	// send the greeting message to the server
	private void updateGreetingMsg() {
		// A new worker is created for each click, and each worker holds its own popup handler.
		XMLWorker worker = new XMLWorker();
		String xmlBody = XMLFactory.writeXML(XMLFactory.FORM_GREETING_MSG_UPDATE, mEtProfile.getText().toString());
		worker.execute(xmlBody);
	}

	private class XMLWorker extends ThreadWorker {

		Handler popupHandler = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows a cancelable loading popup; canceling it cancels this worker. The returned
			// handler is kept so that onPostExecute can dismiss the popup.
			popupHandler = PopupManager.showLoadingPopup(context, null,
					getString(R.string.popup_loading), new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					XMLWorker.this.cancel(true);
				}
			});
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The status is read from the response before the popup is dismissed; the handler is
			// then nulled so it is not messaged twice.
			String status = XMLFactory.parseXML(result, "status");

			if( popupHandler != null ) {
				popupHandler.sendEmptyMessage(PopupManager.MESSAGE_POPUP_DISMISS);
				popupHandler = null;
			}

			// Case-insensitive match on "ok"; any other status leaves the preference unchanged and
			// the screen open, with the status shown in a toast.
			if(status.equalsIgnoreCase("ok")) {
				setProfile();
			} else {
				ToastUtils.showToast("greeting msg update fail : " + status);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Ln.d("FirstTabGrou onKeyDown " + event.getAction());

		boolean ret = true;
		// Back is consumed here and finishes the screen without saving; true is returned so the
		// framework does not handle it again. Other keys get the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	public void onBackPressed() {
		Ln.d("## onBackPressed() ");
		goBack();
	}

	/**
	 * Single exit point, used by back and by a successful save.
	 */
	private void goBack() {
		finish();
	}
}
