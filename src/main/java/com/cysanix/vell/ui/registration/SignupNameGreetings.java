/*
 * Collects a nickname and a greeting during signup, with each field capped by a ByteLengthFilter
 * and a live counter under it, and sends both to the server as a sign-up XML form through the
 * XMLSendWorker background task. The counters stay current through the CustomEditText length
 * callbacks. When the reply's status is OK, the worker copies the bundled default video and
 * thumbnail into internal storage and inserts a welcome Vell row into the database. It also stores
 * the user id, the profile paths, the nickname and the greeting in shared preferences, then opens
 * SignupContactSyncAllow and finishes. An exception during setup is reported through Util, not
 * rethrown.
 */
package com.cysanix.vell.ui.registration;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.db.Vell;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.network.ThreadWorker;
import com.cysanix.vell.network.XMLFactory;
import com.cysanix.vell.ui.widget.ByteLengthFilter;
import com.cysanix.vell.ui.widget.CustomButton;
import com.cysanix.vell.ui.widget.CustomEditText;
import com.cysanix.vell.ui.widget.CustomTextView;
import com.cysanix.vell.ui.widget.Custom_Dialog;
import com.cysanix.vell.ui.widget.PopupManager;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.FileUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.util.GregorianCalendar;

/**
 * 사용자 등록 이름입력,  인사말 입력 화면
 */
public class SignupNameGreetings extends Activity {
	CustomEditText nameEditText;
	CustomEditText greetingEditText;
	CustomButton registerBtn;
	CustomTextView nameTypeIndicator, greetingTypeIndicator;
	ImageButton nameDeleteButton;
	ImageButton greetingDeleteButton;
	RelativeLayout rl;
	Context context;
	private Custom_Dialog dialog;
	/**
	 * 사용자 닉네임
	 */
	String name = null;
	
	/**
	 * 사용자의 인사말
	 */
	String greeting = null;
	/**
	 * 닉네임 텍스트 그룹 크기
	 */
	final int MAX_NAME_LENGTH = 20;
	/**
	 * 닉네임 인사말 크기
	 */
	final int MAX_GREETING_LENGTH = 64;
	
	/**
	 * Same two-step back handling as the contact sync screen: the first press arms this flag and
	 * shows a toast, and the second press finishes.
	 */
	boolean isExit = false;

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
		// All setup is inside the try, so an exception skips the rest of the wiring; the stack
		// trace is printed, an error report is sent, and the activity keeps whatever views were
		// set up before the failure.
		try {
			super.onCreate(savedInstanceState);
			AnalyticsUtils.getInstance(this).trackPageView("/" + Util.getPackageName());
			
			if (GlobalPreferences.applicationContext == null) {
				GlobalPreferences.applicationContext = getApplicationContext();
			}
			setContentView(R.layout.activity_signupnamegreetings);
			// Set on every create, with no condition, so this screen is the global context while
			// it is open.
			GlobalPreferences.context = this;
			nameEditText = (CustomEditText) findViewById(R.id.registration_name_edittext);
			greetingEditText = (CustomEditText) findViewById(R.id.registration_greeting_edittext);
			registerBtn = (CustomButton) findViewById(R.id.registration_btn_agree);
			nameTypeIndicator = (CustomTextView) findViewById(R.id.registration_name_type_indicator);
			greetingTypeIndicator = (CustomTextView) findViewById(R.id.registration_greeting_type_indicator);
			nameDeleteButton = (ImageButton) findViewById(R.id.registration_name_edittext_del_button);
			greetingDeleteButton = (ImageButton) findViewById(R.id.registration_greeting_edittext_del_button);
			rl = (RelativeLayout) findViewById(R.id.registration_main_layout);
			context = this;

			// When the name field gains focus, the window asks for the soft keyboard to show;
			// losing focus changes nothing.
			nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					}
				}
			});

			// Counters start at zero over each maximum, as "0/20" and "0/64", before any text is
			// entered.
			nameTypeIndicator.setText("0/" + MAX_NAME_LENGTH);
			greetingTypeIndicator.setText("0/" + MAX_GREETING_LENGTH);
			
			// Each field gets its own filter, built from the same maximum its counter shows and
			// the EUC-KR charset name.
			InputFilter[] nameFilters = {new ByteLengthFilter(MAX_NAME_LENGTH, "EUC-KR")};
			InputFilter[] greetingFilters = {new ByteLengthFilter(MAX_GREETING_LENGTH, "EUC-KR")};
			
			nameEditText.setFilters(nameFilters);
			greetingEditText.setFilters(greetingFilters);
			
			// The length reported by the edit text is shown against the name maximum, for example
			// 7 gives "7/20".
			nameEditText.setOnTextLengthListener(new CustomEditText.OnTextLengthListener() {
				@Override
				public void onTextLength(int length) {
					String noti = String.valueOf(length) + "/" + MAX_NAME_LENGTH;
					nameTypeIndicator.setText(noti);
				}
			});
			
			greetingEditText.setOnTextLengthListener(new CustomEditText.OnTextLengthListener() {
				@Override
				public void onTextLength(int length) {
					String noti = String.valueOf(length) + "/" + MAX_GREETING_LENGTH;
					greetingTypeIndicator.setText(noti);
				}
			});
			
			nameDeleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					nameEditText.setText("");
				}
			});

			greetingDeleteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					greetingEditText.setText("");
				}
			});
			
			// Only an Enter key-down in the greeting field hides the keyboard and returns true, so
			// that event counts as handled; other keys and key-up events return false and get
			// default handling.
			greetingEditText.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean result = false;
					if(event.getAction() == KeyEvent.ACTION_DOWN) {
						if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							im.hideSoftInputFromWindow(greetingEditText.getWindowToken(), 0);
							result = true;
						}
					}
					return result;
				}
			});
			
			registerBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {		
					// Both texts are read at click time and kept in fields, because onPostExecute
					// later saves these same values once the server replies.
					name = nameEditText.getText().toString();
					greeting = greetingEditText.getText().toString();
					// An empty nickname is rejected with a toast and nothing is sent; an empty
					// greeting is allowed and goes into the form as is.
					if(name != null && !name.isEmpty() ) {
						String xmlBody = XMLFactory.writeXML(XMLFactory.FORM_SIGN_UP, name, greeting);
						XMLSendWorker worker = new XMLSendWorker();
						// The tag decides which branch of onPostExecute handles the reply.
						worker.setTag(worker.TAG_SIGN_UP);
						worker.execute(xmlBody);
					}else {
						ToastUtils.showToast(getResources().getString(R.string.exception_empty_display_name));
					}
					
				}
			});
		}catch (Exception e) {
			e.printStackTrace();
			Util.getInstance().sendErrorReport(e);
		}
	}
	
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

	/**
	 * Called for touches that no child view handled; a touch-down there hides the keyboard for
	 * both fields and moves focus to the main layout, so neither field stays focused.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		Ln.d("nameEditText.isInEditMode() : " +nameEditText.isInEditMode());
		Ln.d("greetingEditText.isInEditMode() : " + greetingEditText.isInEditMode());
		
		Ln.d("nameEditText.isInEditMode() : " +nameEditText.isInEditMode());
		Ln.d("greetingEditText.isInEditMode() : " + greetingEditText.isInEditMode());
		if(im != null && event.getAction() == MotionEvent.ACTION_DOWN) {
			im.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
			im.hideSoftInputFromWindow(greetingEditText.getWindowToken(), 0);
			rl.requestFocus();
		}
		return super.onTouchEvent(event);
	};

	/**
	 * CLEAR_TOP means that if a SignupContactSyncAllow is already in the task, the activities
	 * above it are removed instead of another copy being stacked on top.
	 */
	private void startContactSyncAllowActivity() {
		Intent i = new Intent(this, SignupContactSyncAllow.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	/**
	 * xml 데이터 전송 및 결과 핸들
	 *
	 */
	private class XMLSendWorker extends ThreadWorker {
		Handler popupHandler = null;
		/**
		 * Self-reference set in onPreExecute so the anonymous cancel listener can reach this task.
		 */
		XMLSendWorker worker = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			worker = this;
			popupHandler = PopupManager.showLoadingPopup(context, null,
					getString(R.string.popup_loading),
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the loading popup cancels this worker, and with it the
							// pending sign-up request.
							worker.cancel(true);
						}
					});
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// The popup is dismissed before the result is checked, so it closes whatever the
			// server answered.
			if(popupHandler != null) {
				popupHandler.sendEmptyMessage(PopupManager.MESSAGE_POPUP_DISMISS);
				popupHandler = null;
			}

			if(tag == TAG_SIGN_UP) {
				String status = XMLFactory.parseXML(result, "status");
				Ln.d("SignupNameGreetings, onPostExecute, status : " + status);
				// When the status is not OK, nothing more happens: the popup is already gone and
				// the screen stays open for another attempt.
				if ( status.equalsIgnoreCase("OK") ){
					String userId = XMLFactory.parseXML(result, "userid");
					Ln.d("userId : " + userId);
					// 기본 vell 파일을 내부 저장소로 복사
					String strFile = GlobalPreferences.getContext().getFilesDir().getAbsolutePath();

					// The files are copied before the Vell row and the preferences point at these
					// paths.
					FileUtils.copyRawIntoFile(R.raw.unknown, strFile + "/" + "unknown.vell");
					FileUtils.copyRawIntoFile(R.raw.img_unknown, strFile + "/" + "img_unknown.png");

					// One timestamp feeds both the date (as a double) and the add time (as a
					// Long), so the two fields agree.
					GregorianCalendar calendar = new GregorianCalendar();
					Long time = calendar.getTimeInMillis();

					Vell myVell = new Vell();
					myVell.setTitle("Welcome to Vell");
					myVell.setPath(strFile + "/" + "unknown.vell");
					myVell.setThumbPath(strFile + "/" + "img_unknown.png");
					myVell.setDate(time.doubleValue());
					myVell.setIsVideo(1);
					myVell.setIsStoreContent(0);
					myVell.setIsMyVell("1");
					myVell.setIsUnknownVell("1");
					myVell.setVideoId("0");
					myVell.setAddTime(time);

					DBManager.getInstance().addVell(myVell.getContentValues());

					// All profile keys are written inside one startEditing/endEditing pair; the
					// default, unknown and profile video paths all point to the same two copied
					// files, and recent_sync_date starts at 0.
					SharedPrefUtils prefs = SharedPrefUtils.getInstance();
					prefs.startEditing();
					prefs.setSharedPreference("prefs_user_id", userId);
					prefs.setSharedPreference("recent_sync_date", 0L);
					prefs.setSharedPreference("prefs_last_read_mdn", GlobalPreferences.DEVICE_MDN);
					prefs.setSharedPreference("prefs_profile_video_id", "0");
					prefs.setSharedPreference("profile_video_path", strFile + "/" + "unknown.vell");
					prefs.setSharedPreference("profile_thumb_path", strFile + "/" + "img_unknown.png");
					prefs.setSharedPreference("profile_defaultvell_path", strFile + "/" + "unknown.vell");
					prefs.setSharedPreference("profile_defaultvell_thumb_path", strFile + "/" + "img_unknown.png");
					prefs.setSharedPreference("profile_unknownvell_path", strFile + "/" + "unknown.vell");
					prefs.setSharedPreference("profile_unknownvell_thumb_path", strFile + "/" + "img_unknown.png");
					prefs.setSharedPreference("nickname", name);
					prefs.setSharedPreference("greeting_msg", greeting);
					prefs.endEditing();

					// The next screen is started before finish so that the signup screen leaves
					// the back stack once the flow moves on.
					startContactSyncAllowActivity();
					finish();
				}
			}else if(tag == TAG_NAME_GREETING_UPDATE) {
				// The update branch saves only the nickname and greeting, with no file copy or
				// database row, then goes to the same contact sync screen.
				String status = XMLFactory.parseXML(result, "status");
				Ln.d("SignupNameGreetings, onPostExecute, status : " + status);
				if ( status.equalsIgnoreCase("OK") ){
					SharedPrefUtils prefs = SharedPrefUtils.getInstance();
					prefs.startEditing();
					prefs.setSharedPreference("nickname", name);
					prefs.setSharedPreference("greeting_msg", greeting);
					prefs.endEditing();

					//연락처 추가하는 부분
					startContactSyncAllowActivity();
					finish();
				}
			}
		}
	}
}
