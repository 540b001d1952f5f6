/*
 * Reacts to phone-state broadcasts. On ringing, it starts IncomingCallService with the caller
 * number unless the previously stored call state was off-hook. After every broadcast that gets
 * past the bundle check, it saves the current state in default shared preferences. The number is
 * held in GlobalPreferences.CALL_MDN with a backup copy, and both are cleared after the ringing
 * case.
 */
package com.cysanix.vell.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.service.IncomingCallService;
import com.cysanix.vell.util.Ln;

public class IncomingCallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {		
		Ln.e("IncomingCallReceiver, onReceive IN");
		
		if (GlobalPreferences.getContext() == null) {
			GlobalPreferences.applicationContext = context.getApplicationContext();
		}
		
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);   
		// The state is read from TelephonyManager at receive time, not from the intent extra, and
		// it drives the switch below.
		int nState = telephony.getCallState();

		GlobalPreferences.CALL_MDN = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		Ln.d("nState : " + nState + ", CALL_MDN : " + GlobalPreferences.CALL_MDN);
		
		//위의 값은 다음 수신 시 null일 수도 있기 때문에 백업해 둔다.
		if(GlobalPreferences.CALL_MDN != null && !GlobalPreferences.CALL_MDN.isEmpty()) {
			Ln.d("Backup Current CALL_MDN");
			GlobalPreferences.CALL_MDN_BACKUP = GlobalPreferences.CALL_MDN;
		}
		
		//번호가 없는 경우 벨이 울리는 중이면 CALL_MDN을 빈 문자열로 설정한다.
		if(GlobalPreferences.CALL_MDN == null) {
			Bundle bundle = intent.getExtras(); 
			
			if(bundle == null){
				Ln.d("bundle null, return...");
				// Returning here also skips saving the call state, so the stored state keeps its
				// previous value.
				return;
			}
				
			String state = bundle.getString(TelephonyManager.EXTRA_STATE);
			
			if(state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) 
			{
				String strPhoneNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);  
				
				Ln.d("EXTRA_INCOMING_NUMBER phoneNumber : " + strPhoneNumber);
				
				if(strPhoneNumber == null) {
					Ln.d("set CALL_MDN null...");
					GlobalPreferences.CALL_MDN = "";
				}
			}
		}
		
		// first, get state.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int nSharedState = prefs.getInt("pref_call_state", TelephonyManager.CALL_STATE_IDLE);		
		
		switch( nState )
		{
			case TelephonyManager.CALL_STATE_RINGING:
				Ln.d("status case #1 : CALL_STATE_RINGING");
				
				Ln.d("CALL_MDN : " + GlobalPreferences.CALL_MDN + ", CALL_MDN_BACKUP : " + GlobalPreferences.CALL_MDN_BACKUP);
				
				// A stored off-hook state means a call was already in progress, so a second call
				// ringing during it starts no service. Example: stored CALL_STATE_OFFHOOK with
				// current RINGING skips startService.
				if(nSharedState != TelephonyManager.CALL_STATE_OFFHOOK) {
					Intent service = new Intent(context, IncomingCallService.class);
				      
					if(GlobalPreferences.CALL_MDN != null && !GlobalPreferences.CALL_MDN.isEmpty()) {
						Ln.d("use CALL_MDN");
						service.putExtra("number", GlobalPreferences.CALL_MDN);
					} else {
						Ln.d("use CALL_MDN_BACKUP");
						service.putExtra("number", GlobalPreferences.CALL_MDN_BACKUP);
					}
				    context.startService(service);
				}
				
				//번호 처리가 끝났으므로 초기화한다.
				GlobalPreferences.CALL_MDN = null;
				GlobalPreferences.CALL_MDN_BACKUP = null;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Ln.d("status case #2 : CALL_STATE_OFFHOOK");				
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				Ln.d("status case #3 : CALL_STATE_IDLE");
				break;
		}
		
		// The state is saved after the switch, so the next broadcast compares against this one;
		// commit writes synchronously.
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("pref_call_state", nState);
		
		edit.commit();
	}
}
