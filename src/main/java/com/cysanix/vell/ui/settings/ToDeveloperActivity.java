/*
 * Provides a contact form that sends a question to the developer. The sender field is prefilled
 * from the device's market email, and the recipient is fixed from a string resource. On send, the
 * sender, subject and message are checked in that order, and the first empty one shows a toast and
 * stops the send. Otherwise the three values are written into an XML body by XMLFactory and posted
 * by ContactUsWorker to REQUEST_ASK_TO_DEVELOPER_URL. A cancellable loading popup is shown while
 * the request runs. The result's status decides whether the screen closes with a success toast or
 * stays open with a network failure toast.
 */
package com.cysanix.vell.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.network.ThreadWorker;
import com.cysanix.vell.network.XMLFactory;
import com.cysanix.vell.ui.widget.CustomButton;
import com.cysanix.vell.ui.widget.CustomEditText;
import com.cysanix.vell.ui.widget.CustomTextView;
import com.cysanix.vell.ui.widget.PopupManager;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

public class ToDeveloperActivity extends Activity implements View.OnClickListener {

	ScrollView sv;
	CustomEditText etFrom;
	CustomTextView etTo;
	CustomEditText etSubject;
	CustomEditText etMessage;
	CustomButton btnSend;
	ImageButton delFrom;
	ImageButton delSubject;

	/**
	 * Set to this activity in onCreate. The worker uses it to show and anchor the loading popup
	 * and to finish the screen after a successful send.
	 */
	Context context = null;

	protected void onStart() {
		FlurryAgent.onStartSession(this, GlobalPreferences.flurry_project);
		GlobalPreferences.errorPopupContext = this;
		super.onStart();
	}

	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsUtils.getInstance(this).trackPageView(
				"/" + Util.getPackageName());

		if (GlobalPreferences.applicationContext == null) {
			GlobalPreferences.applicationContext = getApplicationContext();
		}

		// The no-title feature has to be requested before setContentView, which is why these two
		// calls come in this order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings_asktodeveloper);

		context = this;
		initLayout();
	}

	private void initLayout() {

		sv = (ScrollView) findViewById(R.id.scrollView);
		etFrom = (CustomEditText) findViewById(R.id.tv_from);
		etTo = (CustomTextView) findViewById(R.id.tv_to);
		etSubject = (CustomEditText) findViewById(R.id.et_sub);
		etMessage = (CustomEditText) findViewById(R.id.et_msg);
		btnSend = (CustomButton) findViewById(R.id.ok_btn);
		delFrom = (ImageButton) findViewById(R.id.btn_from_del);
		delSubject = (ImageButton) findViewById(R.id.btn_sub_del);

		delFrom.setOnClickListener(this);
		delSubject.setOnClickListener(this);

		etFrom.setText(GlobalPreferences.DEVICE_MARKET_EMAIL);

		etTo.setText(getString(R.string.contact_us_dest));
		etSubject.setHint(getString(R.string.contact_us_subject));
		etMessage.setHint(getString(R.string.contact_us_ask_hint));

		// Puts the cursor after the prefilled email, so typing appends to it.
		etFrom.setSelection(etFrom.length());

		btnSend.setOnClickListener(this);

		etMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus == true) {
					// Scrolls the form 800 pixels down when the message box gains focus, keeping
					// it in view above the keyboard.
					sv.smoothScrollBy(0, 800);
				}

			}
		});

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_from_del:
			etFrom.setText("");
			break;
		case R.id.btn_sub_del:
			etSubject.setText("");
			break;
		case R.id.ok_btn:

			String from = etFrom.getText().toString();
			String subject = etSubject.getText().toString();
			String message = etMessage.getText().toString();
			// Each failed check breaks out of the switch, so only the first empty field's toast is
			// shown and no request is sent.
			if (from == null || from.isEmpty()) {
				ToastUtils
						.showToast(getString(R.string.contact_us_result_empty_email));
				break;
			}

			if (subject == null || subject.isEmpty()) {
				ToastUtils
						.showToast(getString(R.string.contact_us_result_empty_subject));
				break;
			}

			if (message == null || message.isEmpty()) {
				ToastUtils
						.showToast(getString(R.string.contact_us_result_empty_message));
				break;
			}

			Ln.d("from : " + from + ", subject : " + subject + ", message : "
					+ message);

			String xmlBody = XMLFactory.writeXML(
					XMLFactory.FORM_ASK_TO_DEVELOPER, from, subject,
					message);
			ContactUsWorker worker = new ContactUsWorker();
			worker.setRequestUrl(GlobalPreferences.REQUEST_ASK_TO_DEVELOPER_URL);
			worker.execute(xmlBody);

			break;
		default:
			break;
		}

	}

	private class ContactUsWorker extends ThreadWorker {
		Handler popupHandler = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading popup is driven through the returned Handler. Cancelling the popup
			// cancels the worker with interruption allowed.
			popupHandler = PopupManager.showLoadingPopup(context, null,
					getString(R.string.popup_loading),
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							ContactUsWorker.this.cancel(true);
						}
					});
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Ln.e("ContactUsWorker, onPostExecute, result : " + result);
			// The popup is dismissed before the result is inspected, so it closes on both success
			// and failure.
			popupHandler.sendEmptyMessage(PopupManager.MESSAGE_POPUP_DISMISS);
			if (result != null && !result.isEmpty()) {
				String status = XMLFactory.parseXML(result,
						"status");
				// Only a status of "ok", compared ignoring case, counts as success and closes the
				// form. Any other status, or an empty or null result, shows the network failure
				// toast and leaves the form filled in.
				if (status.equalsIgnoreCase("ok")) {
					ToastUtils
							.showToast(context
									.getString(R.string.contact_us_result_success));
					((Activity) context).finish();
				} else {
					ToastUtils
							.showToast(context
									.getString(R.string.exception_network_connect_fail));
				}
			} else {
				ToastUtils
						.showToast(context
								.getString(R.string.exception_network_connect_fail));
			}
		}
	}
}
