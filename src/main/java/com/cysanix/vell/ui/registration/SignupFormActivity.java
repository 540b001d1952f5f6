/*
 * Shows the device's number in national format and the terms to agree to, then opens the name and
 * greeting step and finishes. The layout is chosen once, from whether DEVICE_MDN starts with +82.
 * The +82 variant has two agreement checkboxes with detail buttons, and agreeing is refused until
 * both are ticked. The other variant turns matching words of the terms text into a link with the
 * termsofservice scheme.
 */
package com.cysanix.vell.ui.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 가입 첫 화면: 전화번호와 약관을 보여 주고, 동의하면 이름/인사말 입력(SignupNameGreetings)으로 간다.
 */
public class SignupFormActivity extends Activity implements View.OnClickListener {
	/**
	 * Decides the layout, the view lookups and the agreement check; mCbTerms and mCbPrivacy are
	 * set only when it is true.
	 */
	private boolean isDomestic = false;
	private CheckBox mCbTerms;
	private CheckBox mCbPrivacy;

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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsUtils.getInstance(this).trackPageView("/" + Util.getPackageName());
		if (GlobalPreferences.applicationContext == null) {
			GlobalPreferences.applicationContext = getApplicationContext();
		}
		// Helpers that call GlobalPreferences.getContext resolve to this activity from here on.
		GlobalPreferences.context = this;

		// Requires DEVICE_MDN to be set already, in the international form Util stores; a +82
		// prefix selects the domestic layout.
		isDomestic = GlobalPreferences.DEVICE_MDN.startsWith("+82");
		Ln.d("SignupFormActivity, isDomestic : " + isDomestic);
		setContentView(isDomestic ? R.layout.activity_signup_kr : R.layout.activity_signup);

		TextView tvPhoneNumber = (TextView) findViewById(R.id.et_phonenumber);
		tvPhoneNumber.setText(Util.getNationalMDN(GlobalPreferences.DEVICE_MDN));

		if (isDomestic) {
			mCbTerms = (CheckBox) findViewById(R.id.signup_btn_agree_1_check_btn);
			mCbPrivacy = (CheckBox) findViewById(R.id.signup_btn_agree_2_check_btn);
			Button btTermsDetail = (Button) findViewById(R.id.signup_btn_agree_1_btn_detail);
			btTermsDetail.setOnClickListener(this);
			Button btPrivacyDetail = (Button) findViewById(R.id.signup_btn_agree_2_btn_detail);
			btPrivacyDetail.setOnClickListener(this);
		} else {
			TextView tvTerms = (TextView) findViewById(R.id.tv_signup_content_2);
			// The link text from resources is compiled as a case-insensitive regular expression,
			// so any characters special to regular expressions in it take effect.
			Pattern pattern = Pattern.compile(getText(R.string.signup_tou_link).toString(), Pattern.CASE_INSENSITIVE);
			Linkify.addLinks(tvTerms, pattern, "termsofservice://", null, filter);
		}

		Button btAgree = (Button) findViewById(R.id.btn_agree);
		btAgree.setOnClickListener(this);
	}

	/**
	 * Field initialisers run at construction, so the filter exists before onCreate uses it.
	 * Returning an empty string leaves only the scheme prefix, so every match links to the bare
	 * termsofservice scheme.
	 */
	Linkify.TransformFilter filter = new Linkify.TransformFilter() {
		@Override
		public String transformUrl(Matcher match, String url) {
			return "";
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.signup_btn_agree_1_btn_detail:
			startActivity(new Intent(this, TermsActivity.class));
			break;
		case R.id.signup_btn_agree_2_btn_detail:
			// Opens the same screen as the terms button; the only difference is the privacy extra.
			Intent intent = new Intent(this, TermsActivity.class);
			intent.putExtra("privacy", "true");
			startActivity(intent);
			break;
		case R.id.btn_agree:
			// Only the domestic layout has checkboxes, so the check is skipped otherwise; a
			// refusal keeps this screen open.
			if (isDomestic && !(mCbTerms.isChecked() && mCbPrivacy.isChecked())) {
				ToastUtils.showToast("이용약관과 개인정보 취급방침에 모두 동의해 주세요.");
				break;
			}
			startActivity(new Intent(this, SignupNameGreetings.class));
			// Finishing takes this step off the back stack.
			finish();
			break;
		}
	}
}
