/*
 * Synchronises push notifications with the server through ThreadWorker. onPreExecute builds the
 * request XML from the notifications stored in DBManager, or an empty sync form when there are
 * none. onPostExecute reads the reply. On an "ok" status it clears the notification table, stores
 * the reply's lastSync value and registers each returned notification through C2DMReceiver. The
 * static isRunning flag, shared by all instances, is set before a sync and cleared after the
 * reply.
 */
package com.cysanix.vell.util;

import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.network.ThreadWorker;
import com.cysanix.vell.network.XMLFactory;
import com.cysanix.vell.receiver.C2DMReceiver;
import com.cysanix.vell.receiver.NotifyInfo;

import java.util.ArrayList;

public class PushSync extends ThreadWorker {
	/**
	 * Shared by every instance. It is set in onPreExecute and cleared in onPostExecute, so a
	 * second sync started in between cancels itself.
	 */
	public static boolean isRunning = false;
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		String status = XMLFactory.parseXML(result, "status");
		Ln.d("PushSync, onPostExecute, status : " + status);
		
		// The local notification table is cleared only when the status is "ok"; on any other
		// status the stored data is left unchanged.
		if(status.equalsIgnoreCase("ok")) {
			DBManager.getInstance().clearNotificationDB();
			
			String lastSyncTime = XMLFactory.parseXML(result, "notificationlist", "lastSync");
			Ln.d("lastSyncTime : " + lastSyncTime);
			
			SharedPrefUtils prefs = SharedPrefUtils.getInstance();
            prefs.startEditing();
            prefs.setSharedPreference(SharedPrefUtils.LAST_NOTIFICATION_LIST_SYNC_TIME, lastSyncTime);
            prefs.endEditing();
			
			ArrayList<NotifyInfo> notiList = XMLFactory.parseNotificationXMLNotiSet(result);
			
			if(notiList != null && notiList.size() > 0) {
				for (NotifyInfo ni : notiList) {
					C2DMReceiver.registerNotification(GlobalPreferences.getContext(), ni.getType(), ni.getMdn(), ni.getName(), ni.getSubject());
				}
			}
		}
		// Cleared whatever the status, so a failed sync does not block the next one.
		isRunning = false;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		String currentLocale = GlobalPreferences.getCurrentLocale();
		if(currentLocale == null) {
			// A null locale cancels without setting isRunning, so the flag stays false.
			cancel(true);
		} else {
			if (isRunning) {
				cancel(true);
			} else {
				isRunning = true;
				ArrayList<String> notificationList = DBManager.getInstance().getReceiveNotification();
				String[] notifyStringList = new String[notificationList.size()];
				if(notificationList != null && notificationList.size() > 0) {
					xmlBody = XMLFactory.writeXML(XMLFactory.FORM_C2DM_NOTIFICATION_SYNC, notificationList.toArray(notifyStringList));
				} else {
					xmlBody = XMLFactory.writeXML(XMLFactory.FORM_C2DM_NOTIFICATION_SYNC);
				}
				setWorkerType(TYPE_XML_INTERNAL);
			}
		}
	}
}
