/*
 * Lets the user edit a Twitter account name stored under the "account_twitter" preference. The
 * field is filled from that preference on creation. Done, or any editor action, saves the current
 * text through setTwitter and closes the screen, while the delete button only clears the field.
 * Nothing here is sent to a server; the value is kept only in local preferences.
 */
package com.cysanix.vell.ui.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

/**
 * 
 * Desc  : 트위터계정 수정 화면
 * 
 */
public class EditTwitterActivity extends Activity implements View.OnClickListener{
	private EditText mEtTwitter;
	private SharedPrefUtils mSharedPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Google Analytics activity 기록
		AnalyticsUtils.getInstance(this).trackPageView("/" + Util.getPackageName());

		if(GlobalPreferences.applicationContext == null)
			GlobalPreferences.applicationContext = getApplicationContext();

		// preference
		mSharedPref = SharedPrefUtils.getInstance();

		initLayout();
	}

	@Override
	protected void onStart() {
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

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings_twitter);

		// Title Done
		Button btDone = (Button) findViewById(R.id.title_doneBtn);
		btDone.setOnClickListener(this);

		ImageButton ibtDel = (ImageButton) findViewById(R.id.btn_del);
		ibtDel.setOnClickListener(this);

		mEtTwitter = (EditText) findViewById(R.id.et_twitter);
		// Loads the saved account directly into the field; the cursor is then moved to the end of
		// any loaded text.
		mEtTwitter.setText(mSharedPref.getStringSharedPreference("account_twitter"));

		if(mEtTwitter.length() > 0) {
			mEtTwitter.setSelection(mEtTwitter.length());
		}

		mEtTwitter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action saves and finishes, whatever its id or event; returning false
				// lets the default handling continue.
				setTwitter();
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.title_doneBtn:
			setTwitter();
			break;

		case R.id.btn_del:
			// Clears only the field; the stored account changes only if the empty text is saved
			// afterwards.
			mEtTwitter.setText("");
			break;

		default:
			break;
		}
	}

	/**
	 * Writes the text as it stands, including an empty string, between startEditing and
	 * endEditing, then finishes the screen.
	 */
	private void setTwitter() {
		String strTwitter = mEtTwitter.getText().toString();
		mSharedPref.startEditing();
		mSharedPref.setSharedPreference("account_twitter", strTwitter);
		mSharedPref.endEditing();

		/* go back to previous activity */
		goBack();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Ln.d("FirstTabGrou onKeyDown " + event.getAction());

		boolean ret = true;
		// Back finishes without saving and is reported as handled.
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

	private void goBack() {
		finish();
	}

}
