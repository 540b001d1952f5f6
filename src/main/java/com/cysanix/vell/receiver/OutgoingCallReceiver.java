/*
 * Starts OutgoingCallService with the dialed number for each new outgoing call broadcast, and
 * stores that number in the shared GlobalPreferences.CALL_MDN field.
 */
package com.cysanix.vell.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.service.OutgoingCallService;

/**
 * 전화 걸때(out) 가로 채서 OutgoingCallService를 기동하는 BroadcastReceiver
 */
public class OutgoingCallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		GlobalPreferences.CALL_MDN = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		
		if (GlobalPreferences.getContext() == null) {
			GlobalPreferences.applicationContext = context.getApplicationContext();
		}
		
		// Other actions, or a broadcast with no number, start nothing, but CALL_MDN has already
		// been overwritten above.
		if(action.equals(Intent.ACTION_NEW_OUTGOING_CALL) && GlobalPreferences.CALL_MDN != null) {
			Intent service = new Intent(context, OutgoingCallService.class);
			service.putExtra("number", GlobalPreferences.CALL_MDN);
			
		    context.startService(service);
		}
	}
}
