/*
 * Collects an email and a password entered twice, and asks the server to back up the profile under
 * them. The email is prefilled from the saved backup email or, failing that, the device market
 * email; the passwords and the checkbox are prefilled from preferences. On the OK button, onClick
 * checks the fields in order and stores them if the save checkbox is ticked. It then builds the
 * FORM_BACKUP_PROFILE request and hands it to XMLSendWorker. That worker shows a loading popup
 * while it runs, then shows a completion popup that finishes the screen or an error popup that
 * keeps it open.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.network.ThreadWorker;
import com.cysanix.vell.network.XMLFactory;
import com.cysanix.vell.ui.widget.ByteLengthFilter;
import com.cysanix.vell.ui.widget.CustomButton;
import com.cysanix.vell.ui.widget.PopupManager;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

public class ExportProfileActivity extends Activity implements View.OnClickListener {

	/**
	 * Activity reference that XMLSendWorker uses for its popup and strings; it is set in onCreate
	 * before initLayout.
	 */
	private Context context;
	private EditText mEtEmail;
	private EditText mEtPassword;
	private EditText mEtPasswordConfirm;
	private CheckBox mCbSaveInfo;
	private CustomButton mCbBackupProgress;
	
	/**
	 * Taken when the activity object is constructed, so it is already available in onCreate.
	 */
	private SharedPrefUtils prefs = SharedPrefUtils.getInstance();
	/**
	 * Written from the checkbox each time OK is pressed; initLayout reads the stored flag into a
	 * local variable of the same name, not into this field.
	 */
	boolean isChecked = false;
	
	RelativeLayout rlPw;
	RelativeLayout rlPwConfirm;
	ScrollView sv;
	int viewHeight = 0;
	int viewSipHeight = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Google Analytics activity 기록
		AnalyticsUtils.getInstance(this).trackPageView("/" + Util.getPackageName());

		if(GlobalPreferences.applicationContext == null)
			GlobalPreferences.applicationContext = getApplicationContext();

		context = this;
		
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
		setContentView(R.layout.activity_settings_export);
		
		// scroll view 초기화
 		sv = (ScrollView) findViewById(R.id.scrollView);
		
		// title Done button
		Button btDone = (Button) findViewById(R.id.title_doneBtn);
		btDone.setOnClickListener(this);

		final ImageButton ibtDel = (ImageButton) findViewById(R.id.btn_del);
		ibtDel.setOnClickListener(this);
		
		final ImageButton ibtDelPw = (ImageButton) findViewById(R.id.btn_del_pw);
		ibtDelPw.setOnClickListener(this);
		
		final ImageButton ibtDelPwConfirm = (ImageButton) findViewById(R.id.btn_del_pwconfirm);
		ibtDelPwConfirm.setOnClickListener(this);

		mEtEmail = (EditText) findViewById(R.id.et_email);
		String email = prefs.getStringSharedPreference("prefs_backup_profile_email");
		// Falls back to the device market email when no backup email was saved; if both are empty,
		// the field stays empty.
		if(email == null || email.isEmpty()) {
			email = GlobalPreferences.DEVICE_MARKET_EMAIL;
		}

		if(email != null && !email.isEmpty()) {
			mEtEmail.setText(email);
		}
		
		if(mEtEmail.length() > 0)
			mEtEmail.setSelection(mEtEmail.length());
		
		// 암호
		String password = prefs.getStringSharedPreference("prefs_backup_profile_password");
		mEtPassword = (EditText) findViewById(R.id.et_pw);
		mEtPasswordConfirm = (EditText) findViewById(R.id.et_pwconfirm);
		
		InputFilter[] nameFilters = new InputFilter[1];
		// One ByteLengthFilter, given 12 and EUC-KR, is shared by both password fields, so they
		// follow the same limit.
		nameFilters[0] = new ByteLengthFilter(12, "EUC-KR");
		mEtPassword.setFilters(nameFilters);
		mEtPasswordConfirm.setFilters(nameFilters);

		// A saved password fills both fields, so a user who saved earlier can press OK without
		// retyping.
		if(password != null && !password.isEmpty()) {
			mEtPassword.setText(password);
			mEtPasswordConfirm.setText(password);
		}
		
		if(mEtPassword.length() > 0)
			mEtPassword.setSelection(mEtPassword.length());
		
		if(mEtPasswordConfirm.length() > 0)
			mEtPasswordConfirm.setSelection(mEtPasswordConfirm.length());
		
		mEtPasswordConfirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// 암호 확인 부분은 화면 끝에 있어 키패드에 가려 보이지 않을 수 있음
				// 이를 해결하기 위해 포커스가 가면 키패드 만큼 올려줌
				if(hasFocus){
					// The 100 ms delay lets the keyboard start opening before the ScrollView
					// scrolls 800 pixels down to bring the confirm field into view.
					sv.postDelayed(new Runnable(){
						@Override
						public void run() {
							sv.smoothScrollBy(0, 800);
						}
					}, 100L);
				}
			}
		});
		
		
		// 저장
		mCbSaveInfo = (CheckBox) findViewById(R.id.save_checkbox);
		mCbSaveInfo.setOnClickListener(this);
		// Only a stored true ticks the box; otherwise the layout's default state is kept.
		boolean isChecked = prefs.getBoolSharedPreference("prefs_backup_profile_checked");
		if(isChecked){
			mCbSaveInfo.setChecked(true);
		}
		
		
		rlPw = (RelativeLayout)findViewById(R.id.rl_editbox_pw);
		rlPwConfirm = (RelativeLayout)findViewById(R.id.rl_editbox_pwconfirm);

		// 백업하기
		mCbBackupProgress = (CustomButton) findViewById(R.id.ok_btn);
		mCbBackupProgress.setOnClickListener(this);
		
		sv = (ScrollView) findViewById(R.id.scrollView);
	}

	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.btn_del:
			mEtEmail.setText("");
			break;
		case R.id.btn_del_pw:
			mEtPassword.setText("");
			break;
		case R.id.btn_del_pwconfirm:
			mEtPasswordConfirm.setText("");
			break;
		case R.id.ok_btn:
			String email = mEtEmail.getText().toString();
			String password = mEtPassword.getText().toString();
			String passwordConfirm = mEtPasswordConfirm.getText().toString();
			// The checkbox state is read at the moment OK is pressed.
			isChecked = mCbSaveInfo.isChecked();
			
			Ln.d("email : "+email+", isChecked : "+isChecked);
			
			// email 유효성 체크
			if(email == null || email.isEmpty()){
				// Each failed check shows its own toast and breaks out of the switch, so nothing
				// is saved or sent.
				ToastUtils.showToast(getResources().getString(R.string.backup_profile_email_null));
				break;
			}
			
			// password 유효성 체크			
			if(password != null && !password.isEmpty()){
				// With both entries present, each must be at least 4 bytes in the platform default
				// charset ("abc" is 3 bytes and is rejected, "abcd" passes), and only then are
				// they compared. An empty confirm entry gets its own toast.
				if(passwordConfirm != null && !passwordConfirm.isEmpty()){
					// 4byte 이상
					if(password.getBytes().length < 4 || passwordConfirm.getBytes().length < 4){
						ToastUtils.showToast(getString(R.string.backup_profile_password_length_limit));
						break;
					}

					// password와 passwordConfirm은 동일해야함
					if(!password.equals(passwordConfirm)){
						ToastUtils.showToast(getResources().getString(R.string.backup_profile_password_not_same));
						break;
					}
				}else {
					ToastUtils.showToast(getResources().getString(R.string.backup_profile_password_confirm_null));
					break;
				}
			}else {
				ToastUtils.showToast(getResources().getString(R.string.backup_profile_password_null));
				break;				
			}
			
			// 백업하기 선택되었을 때 email, password 저장
			if(isChecked){
				// A ticked box stores the email, the password and the checked flag before the
				// request is sent; an unticked box leaves earlier saved values in place.
				prefs.startEditing();
				prefs.setSharedPreference("prefs_backup_profile_email", email);
				prefs.setSharedPreference("prefs_backup_profile_password", password);
				prefs.setSharedPreference("prefs_backup_profile_checked", true);
				prefs.endEditing();
			}
			
			// setting 서버로 전달
			String xmlBody = XMLFactory.writeXML(XMLFactory.FORM_BACKUP_PROFILE, email, password);
			
			// The request is sent whether or not the details were saved.
			XMLSendWorker worker = new XMLSendWorker();
			worker.execute(xmlBody);
	
			break;
		}
	}
	
	/**
	 * 
	 * Desc : 백업설정 완료 메시지
	 * Name : showBackupCompletePopup
	 * @return void
	 */
	private void showBackupCompletePopup() {
		// The screen closes only when the user confirms this popup.
		PopupManager.showAlertPopup(this, null,
				getString(R.string.backup_profile_complete_msg),
				getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}
	
	private class XMLSendWorker extends ThreadWorker {
		
		Handler popupHandler = null;
		
		/**
		 * Nulls the handler after dismissing, so a second call does nothing.
		 */
		private void stopLoading() {
			if( popupHandler != null ) {
				popupHandler.sendEmptyMessage(PopupManager.MESSAGE_POPUP_DISMISS);
				popupHandler = null;
			}
		}
		
		private void startLoading() {
			// A popup that is still showing is dismissed first, so this worker never holds two.
			if( popupHandler != null ) {
				stopLoading();
			}
			// Canceling the loading popup cancels this worker.
			popupHandler = PopupManager.showLoadingPopup(context, null,
					context.getString(R.string.popup_loading), new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							XMLSendWorker.this.cancel(true);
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
			
			// The popup is dismissed before the status is checked, so it closes on every outcome.
			stopLoading();
			String status = XMLFactory.parseXML(result, "status");
			Ln.d("ExportProfileActivity, onPostExecute, status : "+status);
			
			// Three outcomes: OK shows the completion popup, EALREADY shows the address-in-use
			// message, and any other status shows a generic retry message. Both error cases keep
			// the screen open with the entries intact.
			if( status.equalsIgnoreCase("OK") ) {
				showBackupCompletePopup();
			} else if(status.equalsIgnoreCase("EALREADY")){
				showExceptionPopup(getResources().getString(R.string.backup_profile_mail_address_in_use));
			} else {
				showExceptionPopup("일시적인 오류입니다. 다시 시도해 주세요.");
			}
		}
	}
	
	/**
	 * 
	 * Desc : setting server 처리 중 오류 발생시 메시지 팝업
	 * Name : showExceptionPopup
	 * @param popupMsg
	 * @return void
	 */
	private void showExceptionPopup(String popupMsg){
		// The OK button's listener does nothing, so the popup only closes and the user can correct
		// the fields.
		PopupManager.showAlertPopup(this, null,
				popupMsg,
				getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Ln.d("FirstTabGrou onKeyDown " + event.getAction());

		boolean ret = true;
		// Back finishes the screen at once, even while a request is running, and is reported as
		// handled.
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
