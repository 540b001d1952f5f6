/*
 * Lets the user rename one stored Vell. onCreate turns the list position and main-vell count from
 * the intent extras into a database record, and initLayout puts that record's title in an edit
 * field. The done button, or any editor action, saves the edited title through setVellName and
 * closes the screen. The back key and back press close it without saving. A label shows the
 * current text length against a fixed limit.
 */
package com.cysanix.vell.ui.my;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.db.Vell;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.widget.ByteLengthFilter;
import com.cysanix.vell.ui.widget.CustomEditText;
import com.cysanix.vell.ui.widget.CustomTextView;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RenameActivity extends Activity implements View.OnClickListener{

	/**
	 * List position from the caller. When a main vell exists it sits at position 0, so later
	 * positions are shifted by one.
	 */
	private int m_nPosition;
	private Vell mVell;
	private DBManager mDBInstance;
	private CustomEditText mEtVell;
	private CustomTextView mTvIndicator;

	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, GlobalPreferences.flurry_project);

		// context used to present error popups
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
        
        // GOOGLE ANALYTICS - package name
        AnalyticsUtils.getInstance(this).trackPageView("/" + Util.getPackageName()); 
        	
        // save applicationContext
        if (GlobalPreferences.applicationContext == null) {
            GlobalPreferences.applicationContext = getApplicationContext();
        }

        // allocate mDBInstance before initLayout() because of listener
        Intent intent = getIntent();
        // The intent must carry extras here; a null bundle would throw before any record is
        // loaded.
        m_nPosition = intent.getExtras().getInt("position");
        boolean hasMyVell = intent.getExtras().getInt("mainVellSize") > 0;
        
        mDBInstance = DBManager.getInstance();
        if (m_nPosition == 0 && hasMyVell){
        	// Position 0 with a main vell takes the first record whose is_myvell is "1".
        	mVell = mDBInstance.getVells("is_myvell", "1").get(0);
        }else{
        	// With a main vell, position 3 maps to index 2 of the is_myvell "0" list; without one,
        	// position 3 stays index 3. An index past the list's end throws.
        	mVell = mDBInstance.getVells("is_myvell", "0").get(hasMyVell ? m_nPosition-1 : m_nPosition);
        }
        
        // set up UI
        initLayout();
    }
    
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private static final int VELL_NAME_MAX = 50;

	private void initLayout() {
		// set layout
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_rename);
			
		// set done button
		Button btDone = (Button) findViewById(R.id.title_doneBtn);
		btDone.setOnClickListener(this);
		
		//set delete button
		ImageButton ibtDel = (ImageButton)findViewById(R.id.btn_del);
		ibtDel.setOnClickListener(this);
			
		mEtVell = (CustomEditText) findViewById(R.id.et_vellname);
		mTvIndicator = (CustomTextView) findViewById(R.id.tv_indicator);
		
		// The filter is given the name limit and the EUC-KR charset name.
		InputFilter nameFilters[] = { new ByteLengthFilter(VELL_NAME_MAX, "EUC-KR") };
		mEtVell.setFilters(nameFilters);
        mEtVell.setOnTextLengthListener(new CustomEditText.OnTextLengthListener() {
            @Override
            public void onTextLength(int length) {
                // For a length of 12 the label reads "12/50".
                final String noti = "" + length + "/" + VELL_NAME_MAX;
                mTvIndicator.setText(noti);
            }
        });
		
		mEtVell.setText(mVell.getTitle());
		// The cursor goes after the loaded title so that typing adds to the end.
		if (mEtVell.length() > 0)
			mEtVell.setSelection(mEtVell.length()); // move cursor to end position

		mEtVell.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	// Every editor action id, not only done, saves and closes.
            	setVellName();
            	
            	finish();
                return true;
            }
        });
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_doneBtn:
			setVellName();
			finish();
			break;
		case R.id.btn_del:
			// This only empties the field; saving it empty later falls back to a timestamp title.
			mEtVell.setText("");
			break;
		default:
			break;
		}
	}
	
	private void setVellName(){
		String strTitle = mEtVell.getText().toString();
		// An empty field gets a default title built from the record's add time, as "Vell "
		// followed by year-month-day and 24-hour time.
		if ((strTitle == null) || strTitle.isEmpty()){
			SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			strTitle = "Vell " + simpleDate.format(new Date(mVell.getAddTime()));
		}
		mVell.setTitle(strTitle);
    	// The whole record is written back here; this is the only place the new title is
    	// persisted.
    	mDBInstance.updateVell(mVell.getContentValues());
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	boolean bReturn;
    	
    	Ln.d("FirstTabGrou onKeyDown " + event.getAction());
    	
    	// Returning true consumes the back key, so the default back handling is skipped and the
    	// screen closes without saving.
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    		goBack();
    		bReturn = true;
    	}else{
    		bReturn = super.onKeyDown(keyCode, event); 
    	}
    	
    	return bReturn;
    }
    
	@Override
	public void onBackPressed() {
		Ln.d("## onBackPressed() ");
		
		goBack();
	}
	
    private void goBack(){
    	finish();
    }
}
