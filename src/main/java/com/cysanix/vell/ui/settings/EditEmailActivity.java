/*
 * Edits the account email address and submits it to the server. initLayout prefills the field from
 * GlobalPreferences.DEVICE_MARKET_EMAIL; the Done button or the keyboard action calls setEmail,
 * which shows a loading dialog and runs an XMLWorker with an email-update request.
 * XMLWorker.onPostExecute dismisses that dialog, saves the address under "account_email" with a
 * suffix when the status is "ok", and finishes the activity whatever the status. mDialog is shared
 * by setEmail and the worker, so setEmail must run before onPostExecute can use it.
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
import com.cysanix.vell.network.ThreadWorker;
import com.cysanix.vell.network.XMLFactory;
import com.cysanix.vell.ui.widget.Custom_Dialog;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

public class EditEmailActivity extends Activity implements View.OnClickListener {
    private EditText mEtEmail;
    private SharedPrefUtils mSharedPref;
    /**
     * Created in setEmail and cleared in onPostExecute, so it refers to the dialog of the request
     * in flight.
     */
    private Custom_Dialog mDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	AnalyticsUtils.getInstance(this).trackPageView("/" + Util.getPackageName());
    	
    	if(GlobalPreferences.applicationContext == null) {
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
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	Ln.d( "FirstTabGrou onKeyDown " + event.getAction() );
    	boolean ret = false;
    	if( keyCode == KeyEvent.KEYCODE_BACK ) {
    		goBack();
    		ret = true;
    	} else {
    		ret = super.onKeyDown( keyCode, event );
    	}
    	return ret;
    }
    
    @Override
    public void onBackPressed() {
    	Ln.d( "## onBackPressed() " );
    	goBack();
    }
    
    private void goBack() {
    	finish();
    }
    private void initLayout() {
    	// requestWindowFeature has to come before setContentView, or the platform throws.
    	requestWindowFeature( Window.FEATURE_NO_TITLE );   
        setContentView( R.layout.activity_settings_email );
        
        Button btDone = (Button)findViewById( R.id.title_doneBtn );
        btDone.setOnClickListener( this );
        
        ImageButton ibtDel = (ImageButton)findViewById( R.id.btn_del );
        ibtDel.setOnClickListener( this );
        
        mEtEmail = (EditText)findViewById( R.id.et_email );
        mEtEmail.setText( GlobalPreferences.DEVICE_MARKET_EMAIL );
        // Puts the cursor after the prefilled text; e.g. a 12-character address sets selection 12.
        if( mEtEmail.length() > 0 )
        	mEtEmail.setSelection( mEtEmail.length() );
        
        mEtEmail.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
				// Only the keyboard action checks the text with Util.checkEmail; the Done button
				// path in onClick calls setEmail directly.
				if( !Util.checkEmail( mEtEmail.getText().toString() ) ) {
					ToastUtils.showToast( "invalid email!!" );
				} else {
					setEmail();
				}
				// Returning false leaves the editor's default handling of the action in place.
				return false;
			}
		} );
    }

	@Override
	public void onClick( View v ) {
		switch ( v.getId() ) {
		case R.id.title_doneBtn:
			setEmail();
			break;
		case R.id.btn_del:
			// Clearing only changes the field; nothing is stored or sent until setEmail runs.
			mEtEmail.setText( "" );
			break;
		
		default:
			break;
		}
		
	}
	
	private void setEmail() {
		String strEmail = mEtEmail.getText().toString();
		
		mDialog = new Custom_Dialog( this );
		mDialog.setContentView( 6 );
		mDialog.setMsg( getString( R.string.popup_loading ) );
		mDialog.show();
		
		XMLWorker worker = new XMLWorker();
		// The request body is built from the current field text and handed to the worker's
		// background execution.
		String xmlBody = XMLFactory.writeXML( XMLFactory.FORM_EMAIL_ADDR_UPDATE, strEmail );
		worker.execute( xmlBody );
	}
	
	private class XMLWorker extends ThreadWorker {
		
        @Override
        protected void onPostExecute( String result ) {
        	super.onPostExecute( result );
        	
        	// Removes the dialog from setEmail before the result is inspected, and drops the
        	// reference.
        	mDialog.dismiss();
        	mDialog = null;
        	
        	String status = XMLFactory.parseXML(result, "status");    			
	          Ln.d("EditEmailActivity, onPostExecute, response status : " + status);
	          
	          // Only "ok", compared ignoring case, updates the stored email; the stored value is
	          // the field text plus a fixed suffix.
	          if (status.equalsIgnoreCase("ok")) {
	        	   ToastUtils.showToast( "이메일이 발송되었습니다. 확인해 주세요." );
	        	   mSharedPref.startEditing();
	        	   mSharedPref.setSharedPreference( "account_email", mEtEmail.getText().toString() + " (미인증)" );
	        	   mSharedPref.endEditing();
	          }
	          // Finishes on success and failure alike, so after a failed update the earlier stored
	          // value stays as it was.
	          goBack();
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
	}
}
