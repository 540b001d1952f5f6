/*
 * Edits the account's Facebook entry, which lives only in the local "account_facebook" shared
 * preference with no network request. initLayout prefills the field from that preference. The Done
 * button and the keyboard action each call setFaceBook and then goBack, so whatever text is
 * present, including empty text, is saved and the screen closes. The clear button empties the
 * field without saving, and Back closes without saving.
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

public class EditFaceBookActivity extends Activity implements View.OnClickListener {
    private EditText mEtFaceBook;
    private SharedPrefUtils mSharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsUtils.getInstance(this).trackPageView("/" + Util.getPackageName());

        if (GlobalPreferences.applicationContext == null) {
            GlobalPreferences.applicationContext = getApplicationContext();
        }

        mSharedPref = SharedPrefUtils.getInstance();

        initLayout();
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
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings_facebook);

        Button btDone = (Button) findViewById(R.id.title_doneBtn);
        btDone.setOnClickListener(this);

        ImageButton ibtDel = (ImageButton) findViewById(R.id.btn_del);
        ibtDel.setOnClickListener(this);

        mEtFaceBook = (EditText) findViewById(R.id.et_facebook);
        // Loads the previously saved value; the cursor is then moved to its end so typing appends.
        mEtFaceBook.setText(mSharedPref.getStringSharedPreference("account_facebook"));
        
        if (mEtFaceBook.length() > 0)
            mEtFaceBook.setSelection(mEtFaceBook.length());

        mEtFaceBook.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action saves and closes without validation; empty text overwrites the
                // preference with an empty string.
                setFaceBook();
                goBack();
                // Returning false lets the editor also apply its default handling of the action.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
          case R.id.title_doneBtn:
              setFaceBook();
              goBack();
              break;
          case R.id.btn_del:
              mEtFaceBook.setText("");
              break;
          
          default:
              break;
        }

    }

    /**
     * Brackets the write with startEditing and endEditing, the same pairing every preference write
     * in these settings screens uses.
     */
    private void setFaceBook() {
        String strFaceBook = mEtFaceBook.getText().toString();

        mSharedPref.startEditing();
        mSharedPref.setSharedPreference("account_facebook", strFaceBook);
        mSharedPref.endEditing();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Ln.d("FirstTabGrou onKeyDown " + event.getAction());
        boolean ret = false;
        // Back finishes without calling setFaceBook, so unsaved edits are dropped.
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
}
