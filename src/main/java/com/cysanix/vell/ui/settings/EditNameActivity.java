/*
 * Edits the user's nickname, sending it to the server before storing it locally. initLayout limits
 * input with a ByteLengthFilter of 20 using EUC-KR, keeps an "n/20" counter and the clear button's
 * visibility in step through the text length listener, and prefills the field from the "nickname"
 * preference. Done calls setName, which rejects empty text and otherwise runs an XMLWorker with a
 * username-update request. The worker shows a cancellable loading popup in onPreExecute, removes
 * it in onPostExecute, and only on status "ok" saves the nickname and finishes; cancelling the
 * popup cancels the worker.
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

public class EditNameActivity extends Activity implements View.OnClickListener {
    private CustomEditText mEtName;
    private SharedPrefUtils mSharedPref;
    private CustomTextView mTvIndicator;
    /**
     * Assigned at the end of onCreate; the worker reads it for the loading popup, which only
     * appears after Done is pressed, so it is set by then.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsUtils.getInstance(this).trackPageView("/" + Util.getPackageName());

        if (GlobalPreferences.applicationContext == null) {
            GlobalPreferences.applicationContext = getApplicationContext();
        }

        mSharedPref = SharedPrefUtils.getInstance();

        initLayout();
        context = this;
    }

    @Override
    protected void onStart() {
        // FLURRY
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
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initLayout() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings_name);

        Button btDone = (Button) findViewById(R.id.title_doneBtn);
        btDone.setOnClickListener(this);

        final ImageButton ibtDel = (ImageButton) findViewById(R.id.btn_del);
        ibtDel.setOnClickListener(this);

        mEtName = (CustomEditText) findViewById(R.id.et_name);
        mTvIndicator = (CustomTextView) findViewById(R.id.tv_msg_02);

        InputFilter[] arrFilter;
        int maxlength = 20;
        // The filter gets the limit together with the EUC-KR charset name; under that charset a
        // Hangul syllable encodes to two bytes and an ASCII letter to one.
        arrFilter = new InputFilter[] { new ByteLengthFilter(maxlength, "EUC-KR") };
        mEtName.setFilters(arrFilter);

        mEtName.setOnTextLengthListener(new CustomEditText.OnTextLengthListener() {
            public void onTextLength(int length) {
                // The clear button is hidden while the field is empty; e.g. length 5 shows it and
                // the counter reads "5/20".
                if (length > 0) {
                    ibtDel.setVisibility(View.VISIBLE);
                } else {
                    ibtDel.setVisibility(View.INVISIBLE);
                }
                // The counter's denominator is a literal 20, separate from maxlength, so changing
                // the limit means changing both.
                String noti = length + "/" + 20;
                mTvIndicator.setText(noti);
            }
        });

        // Hide the soft keyboard on Enter
        mEtName.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;

                // Only the ACTION_DOWN of Enter is consumed: the keyboard is hidden and the key
                // does not reach the field.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        im.hideSoftInputFromWindow(mEtName.getWindowToken(), 0);
                        ret = true;
                    }
                }
                return ret;
            }
        });

        // Default Name (Custom)
        final String name = mEtName.getText().toString();
        // Hint text restored when the field is emptied; name, read above before the stored
        // nickname is loaded, is compared against it.
        final String origValue = getResources().getText(R.string.setting_profile_name_hint).toString();
        
        String prefName = mSharedPref.getStringSharedPreference("nickname");
        // Only a non-empty stored nickname replaces the layout's initial text.
        if(prefName!=null && prefName.length()>0) {
            mEtName.setText(prefName);
        }

        if (mEtName.length() > 0)
           mEtName.setSelection(mEtName.length()); // Move cursor to the end

        mEtName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionid, KeyEvent event) {
                // event can be null for editor actions, hence the check; a CLEAR key on an empty
                // field puts the hint back.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_CLEAR) {
                    if (mEtName.length() == 0) {
                        mEtName.setHint(origValue);
                    }
                }
                // Returning false keeps the editor's default action handling.
                return false;
            }
        });

        mEtName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                // name holds the text read before the prefill; when it equals the hint text,
                // tapping the field empties it.
                if (name.equals(origValue)) {
                    mEtName.setText("");// Remove Custom name when it's default name
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
          case R.id.title_doneBtn:
              setName();
              break;
          case R.id.btn_del:
              // After emptying the field the hint is set again; the case then falls into default,
              // which only breaks.
              mEtName.setText("");
              
              String origValue = getResources().getText(R.string.setting_profile_name_hint).toString();
              mEtName.setHint(origValue);
              
          default:
              break;
        }
    }

    private void setName() {
        String strName = mEtName.getText().toString();

        // Insert Name
        if (strName.length() == 0) {
            // Empty names never reach the server; the toast is the only response.
            ToastUtils.showToast("Insert Name!");
        } else {
            XMLWorker worker = new XMLWorker();
            String xmlBody = XMLFactory.writeXML(XMLFactory.FORM_USERNAME_UPDATE, strName);
            worker.execute(xmlBody);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Ln.d("FirstTabGrou onKeyDown " + event.getAction());
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            ret = true;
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

    private class XMLWorker extends ThreadWorker {
        /**
         * Handler returned by PopupManager.showLoadingPopup; it is null while no popup is tracked,
         * so stopLoading can be called twice.
         */
        Handler popupHandler = null;

        private void stopLoading() {
            if (popupHandler != null) {
                popupHandler.sendEmptyMessage(PopupManager.MESSAGE_POPUP_DISMISS);
                popupHandler = null;
            }
        }

        private void startLoading() {
            if (popupHandler != null) {
                // Dismisses any earlier popup first so only one is tracked at a time.
                stopLoading();
            }

            popupHandler = PopupManager.showLoadingPopup(context, null, context.getString(R.string.popup_loading), new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the popup cancels this worker through ThreadWorker's cancel.
                    XMLWorker.this.cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The status is parsed from the response before the popup is removed.
            String status = XMLFactory.parseXML(result, "status");

            stopLoading();

            // On "ok" the name is read from the field again and stored, then the screen closes;
            // otherwise the screen stays open and the toast shows the status.
            if (status.equalsIgnoreCase("ok")) {
                String strName = mEtName.getText().toString();
               
                mSharedPref.startEditing();
                mSharedPref.setSharedPreference("nickname", strName);
                mSharedPref.endEditing();

                goBack();
            } else {
                ToastUtils.showToast("user name update fail : " + status);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The popup is shown before the background work starts, so it covers the whole
            // request.
            startLoading();
        }
    }
}
