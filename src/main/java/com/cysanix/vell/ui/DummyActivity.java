/*
 * Shows a dimmed layout and closes itself when the phone's call state is reported as ringing,
 * off-hook or idle. onCreate registers a PhoneStateListener with the system TelephonyManager, and
 * onDestroy detaches it with LISTEN_NONE. The null check on the receiver field keeps this instance
 * to a single registered listener.
 */
package com.cysanix.vell.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.cysanix.vell.R;
import com.cysanix.vell.util.Ln;

public class DummyActivity extends Activity {
	private TelephonyManager mTelephonyManager;
	private PhoneStateReceiver mPhoneStateReceiver;
	/**
	 * Holds the last reported call state; it starts at RINGING and is only read by the switch
	 * right after each callback overwrites it.
	 */
	private int mPhoneState = TelephonyManager.CALL_STATE_RINGING;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dummy);
		
		// A fresh LayoutParams object replaces the window attributes, so every attribute not set
		// here takes its default value.
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
	    lpWindow.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
	    lpWindow.dimAmount = 0.4f;
	    getWindow().setAttributes(lpWindow);		
	    
	    registerListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterListener();
	}
	
	private void registerListener() {
		Ln.d("Listen for phone state ");
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	if(mPhoneStateReceiver == null) {
	    	Ln.d("Listen for phone state 1");
	        mPhoneStateReceiver = new PhoneStateReceiver();
	        // Only call-state changes are requested, so onCallStateChanged is the only callback
	        // this listener receives.
	        mTelephonyManager.listen(mPhoneStateReceiver, PhoneStateListener.LISTEN_CALL_STATE);        		
    	}
	}
	
	private void unregisterListener() {
		if(mPhoneStateReceiver != null) {
	        // LISTEN_NONE stops all callbacks; nulling the field lets registerListener attach a
	        // new receiver later.
	        mTelephonyManager.listen(mPhoneStateReceiver, PhoneStateListener.LISTEN_NONE);
	        mPhoneStateReceiver = null;			
		}
	}	
	

    @SuppressWarnings("deprecation")
	private class PhoneStateReceiver extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            Ln.e("########################## Call state has changed " + state + " : " + incomingNumber);
            mPhoneState = state;
            switch (mPhoneState) {
            case TelephonyManager.CALL_STATE_RINGING:
            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_IDLE:
            	finish();
            	break;
            // Any state value other than the three listed leaves the activity open.
            default:
            	break;
            }
        }
    }	
}
