/*
 * Handles C2DM push intents. A registration result passes a new registration id to Util. A message
 * intent either rebroadcasts an accept-call action or, once a user id is stored, records the guid
 * in DBManager and posts a status-bar notification. registerNotification is public and static, so
 * it can be called without a receiver instance. It filters by per-type preferences and local
 * contact status, then uses counters in GlobalPreferences to turn repeated notifications into a
 * summary text.
 */
package com.cysanix.vell.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactInfo;
import com.cysanix.vell.contact.ContactManager;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.FragmentTabActivity;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

public class C2DMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Ln.d("C2DM onReceive intent.getAction() : " + intent.getAction());
		
		// Fills the global application context only if it is still unset, so the code below can
		// reach a context through GlobalPreferences even when this receiver runs first.
		if (GlobalPreferences.getContext() == null) {
			GlobalPreferences.applicationContext = context.getApplicationContext();
		}
		
		// Only the registration and receive actions are handled; any other action is logged and
		// otherwise ignored.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		} 
		else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			handleMessage(context, intent);
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		Ln.d("C2DM handleRegistration");
		
		String registration = intent.getStringExtra("registration_id");
		SharedPrefUtils.getInstance();

		// The checks run in the order error, unregistered, registration id, so an id that arrives
		// together with an error or unregistered extra is not sent.
		if (intent.getStringExtra("error") != null) {
			// Registration failed
			Ln.e("C2DM Error");
		}
		else if (intent.getStringExtra("unregistered") != null) {			
			// unregistration done
			Ln.e("C2DM unregistered");
		} 
		else if (registration != null) {
			Util.getInstance().sendC2dmRegister(registration);
		}
	}
	
	private void handleMessage(Context context, Intent intent) {
		String acceptCall = intent.getStringExtra("acceptCall");		
		// Any non-empty acceptCall value takes priority and only triggers the ACCEPT_CALL
		// broadcast; the guid and type path is skipped, and the number is logged but not added to
		// the broadcast.
		if(acceptCall != null && !acceptCall.isEmpty()) {
			acceptCall = acceptCall.trim();
			Ln.d("C2DMReceiver, handleMessage, acceptCall received, fromMdn : " + acceptCall);
			if(context != null) {
				Intent si = new Intent("com.cysanix.vell.action.ACCEPT_CALL");
				
				context.sendBroadcast(si);
			}
		} else {
			String guid = intent.getStringExtra("guid");
			String type = intent.getStringExtra("type");
			
			Ln.d("C2DM handleMessage IN" + ", guid : " + guid + ", type : " + type);
			
			// 로그인 전(UID 없음)에는 push 알림을 처리하지 않는다.
			String uid = SharedPrefUtils.getInstance().getStringSharedPreference("prefs_user_id");
			if(uid == null) {
				Ln.e("C2DM, handleMessage, UID is null, return...");
				return;
			}
			
			// Both guid and type are required; mdn, name and subject are optional and are trimmed
			// only when present.
			if (guid != null && type != null) {
				guid = guid.trim();
				type = type.trim();

				String mdn = intent.getStringExtra("mdn");
				if(mdn != null) {
					mdn = mdn.trim();
				}
				String name = intent.getStringExtra("name");
				if(name != null) {
					name = name.trim();
				}
				String subject = intent.getStringExtra("subject");
				if(subject != null) {
					subject = subject.trim();
				}
				
				// Missing or empty name and subject are replaced with fixed fallback strings, so
				// the notification text never concatenates a null; the name may still be replaced
				// later by a local contact name.
				if(name == null || name.isEmpty()) {
					name = "\uc54c \uc218 \uc5c6\ub294 \uc0ac\uc6a9\uc790";
				}
				if(subject == null || subject.isEmpty()) {
					subject = "\uc81c\ubaa9 \uc5c6\uc74c";
				}
				
				Ln.d("mdn : " + mdn + ", name : " + name + ", subject : " + subject);
				
				// The guid is recorded before registerNotification runs, so it is stored even when
				// that method later drops the message because of a preference or the contact
				// status.
				DBManager.getInstance().setReceiveNotification(guid);
				registerNotification(context, type, mdn, name, subject);
			} else {
				Ln.e("C2DM message null, return...");
			}
		}
	}
	
	/**
	 * Posts at most one notification per call. contentTitle and contentText stay null for an
	 * unknown type or a disabled preference, and the final check then skips posting. Example: an
	 * Invite with its preference on, from a contact whose status is friend, returns early.
	 */
	public static void registerNotification(Context context, String type, String mdn, String name, String subject) {
		Ln.d("registerNotification, type : " + type + ", mdn : " + mdn + ", name : " + name 
				+ ", subject : " + subject);
		
		int notificationID = GlobalPreferences.NOTIFICATION_TAG_FRIENDS;
		String contentTitle = null;
		String contentText = null;
		String tickerText = null;
		
		//단말에서 알림 설정 여부 확인
		SharedPrefUtils sharedInst = SharedPrefUtils.getInstance();
		boolean notiUpdateFriend = sharedInst.getBoolSharedPreference("prefs_noti_friend_vell_update");
		boolean notiInviteRequest = sharedInst.getBoolSharedPreference("prefs_noti_requst_friend");
		boolean notiAcceptInvite = sharedInst.getBoolSharedPreference("prefs_noti_accept_friend");
		boolean notiNewFriend = sharedInst.getBoolSharedPreference("prefs_noti_new_friend");
		boolean notiNewNotice = sharedInst.getBoolSharedPreference("prefs_noti_new_notice");

		// The contact lookup by mdn has two uses: it prefers the locally stored name, and it drops
		// Invite and UpdateFriend pushes from contacts whose status is friend.
		ContactInfo contactInfo = ContactManager.getInstance().getContactInfoByNumber(mdn);
		
		if(contactInfo != null) {
			//로컬 연락처에 이름이 있으면 C2DM으로 받은 이름 대신 사용한다.
			String contactName = contactInfo.getName();
			if(contactName != null) {
				name = contactName;
				Ln.d("contactName replace, name : " + name);
			}
		}
		
		// Type names are matched ignoring case, and each branch fills the texts only when its own
		// preference flag is true.
		if(type.equalsIgnoreCase("UpdateVideo")) {
			if(notiUpdateFriend) {
			    tickerText = "Vell" + "\n" + name + context.getString(R.string.c2dm_update_video);	
			    contentTitle = "Vell";
				contentText = name + context.getString(R.string.c2dm_update_video);
			}
		} else if(type.equalsIgnoreCase("Invite")) {
			if(notiInviteRequest) {
				tickerText = "Vell" + "\n" + name + context.getString(R.string.c2dm_invite);
				contentTitle = "Vell";
				contentText = name + context.getString(R.string.c2dm_invite);
				
				// The texts are already set here, but returning skips posting, so an invite from
				// an existing friend never shows.
				if(contactInfo != null) {
					if(contactInfo.getStatus().equalsIgnoreCase("friend")) {
						return;
					}
				}
			}
		} else if(type.equalsIgnoreCase("AcceptInvite")) {
			if(notiAcceptInvite) {
				tickerText = "Vell" + "\n" + name + context.getString(R.string.c2dm_accept_invite);
				contentTitle = "Vell";
				contentText = context.getString(R.string.c2dm_accept_invite_prefix) + name + context.getString(R.string.c2dm_accept_invite);
			}
		} else if(type.equalsIgnoreCase("UpdateNotice")) {
			if(notiNewNotice) {
				tickerText = "Vell\n" + context.getString(R.string.c2dm_update_notice);
				contentTitle = "Vell";
				contentText = context.getString(R.string.c2dm_update_notice) + " : " + subject;
				
				// The notice count is refreshed through Util only when a notice will actually be
				// shown.
				Util.getInstance().checkNoticeCount();
				//공지의 경우, 친구/공지를 따로 카운팅 한다.
				notificationID = GlobalPreferences.NOTIFICATION_TAG_NOTICE;
			}
		} else if(type.equalsIgnoreCase("UpdateFriend")) {
			if(notiNewFriend) {		
				if(contactInfo != null) {
					if(contactInfo.getStatus().equalsIgnoreCase("friend")) {
						return;
					}
				}
				
				tickerText = "Vell" + "\n" + name + context.getString(R.string.c2dm_update_friend);
				contentTitle = "Vell";
				contentText = context.getString(R.string.c2dm_update_friend_prefix) + name + " " + context.getString(R.string.c2dm_update_friend);
			}
		}
		
		if(contentText != null && contentTitle != null) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    Notification notification = new Notification(R.drawable.icon, tickerText, System.currentTimeMillis());
		    
		    int notificationCount = 0;
		    
		    // Each posted notification raises its group's counter, and from the second one on the
		    // text becomes a summary. Example: a third friend push shows the recent-message head,
		    // then 3, then the recent-activities string.
		    if(notificationID == GlobalPreferences.NOTIFICATION_TAG_FRIENDS) {
		    	++GlobalPreferences.NOTIFICATION_COUNT_FRIENDS;
		    	Ln.d("GlobalPreferences.NOTIFICATION_COUNT_FRIENDS : " + GlobalPreferences.NOTIFICATION_COUNT_FRIENDS);
		    	
		    	notificationCount = GlobalPreferences.NOTIFICATION_COUNT_FRIENDS;

		    	if(notificationCount > 1) {
		    		contentText = context.getString(R.string.c2dm_recent_msg_head) + notificationCount + context.getString(R.string.c2dm_recent_activities);
		    	}
		    	
		    } else {
		    	++GlobalPreferences.NOTIFICATION_COUNT_NOTICE;
		    	Ln.d("GlobalPreferences.NOTIFICATION_COUNT_NOTICE : " + GlobalPreferences.NOTIFICATION_COUNT_NOTICE);
		    	
		    	notificationCount = GlobalPreferences.NOTIFICATION_COUNT_NOTICE;
		    	
		    	if(notificationCount > 1) {
		    		contentText = context.getString(R.string.c2dm_recent_msg_head) + notificationCount + context.getString(R.string.c2dm_recent_notices);
		    	}
		    }
		    
		    // 사용자가 알림을 지울 수 없도록 설정한다.
		    notification.flags |= Notification.FLAG_NO_CLEAR;
		    
		    // 소리/진동 설정
		    notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_SOUND;
		    
			//타입을 담아서 액티비티가 전이되도록 만든다.
			Intent intent = new Intent(context, FragmentTabActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("type", type);	
			
			// 단말에서 알림을 눌렀을 때 실행될 Intent
			PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID,	// requestCode 를 알림 ID 로 지정
					intent,
					PendingIntent.FLAG_ONE_SHOT	// 한번 사용된 PendingIntent 는 재사용되지 않음
			);
		    
		    //뒤에 set..은 status bar를 스크롤 다운했을때 나타나는 ui에서 클릭했을 때 던져지는 intent를 정의한다.
			notification.setLatestEventInfo(context, contentTitle, contentText, 
					pendingIntent);
			
			// Posting again under the same notificationID replaces the earlier notification of
			// that group instead of adding one, which is why the count-based summary text is used.
			notificationManager.notify(notificationID, notification);
		} else {
			Ln.d("c2dm return...");
		}
	}
}
