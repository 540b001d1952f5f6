/*
 * Syncs the device address book with a server-side friend list and wraps the local friend database
 * for list lookups, block/invite updates and contact inserts. A call to contactSync checks the
 * stored consent flag and the global in-progress flag, and can show a loading popup. It then
 * either sends an XML request directly (soft, block, unblock) or runs a background task that reads
 * phone and email rows into listContactInfo before sending the request. XMLWorker handles the
 * response: it dismisses the popup, parses the result, stores the sync time, updates the badge,
 * broadcasts a list refresh and always clears the in-progress flag. The shared singleton fields
 * are listContactInfo, worker, dbWorker, popupHandler, callbackHandler and the one-shot strings,
 * plus GlobalPreferences.isContactSyncProgress.
 */
package com.cysanix.vell.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;

import com.cysanix.vell.R;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.network.ThreadWorker;
import com.cysanix.vell.network.XMLFactory;
import com.cysanix.vell.ui.registration.SignupContactSyncAllow;
import com.cysanix.vell.ui.widget.Custom_Dialog;
import com.cysanix.vell.ui.widget.PopupManager;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.util.ArrayList;

/**
 * Also listens for account changes, but only long enough to capture the first Google-type account
 * for writeContacts.
 */
public class ContactManager implements OnAccountsUpdateListener {

	Custom_Dialog mDialog;
	/**
	 * Captured once at field initialization; the content resolver queries, the batch insert and
	 * the account manager all use it.
	 */
	Context context = GlobalPreferences.getContext();
	
	/**
	 * Rebuilt on every address-book sync; its number-based contains() keeps each normalized phone
	 * number only once.
	 */
	ContactInfoArrayList listContactInfo = new ContactInfoArrayList();
	/**
	 * Both task references are kept so the popup's cancel listener and cancelContactSync can stop
	 * them mid-sync.
	 */
	AsyncTask<Void, Void, Void> dbWorker = null;
	private XMLWorker worker = null;
	
	/**
	 * Static one-shot context. showSyncAllowPopup and contactSync reset it to null after use, so
	 * later calls fall back to the global context.
	 */
	public static Context popupContext = null;
	/**
	 * Returned by PopupManager.showLoadingPopup; sending MESSAGE_POPUP_DISMISS closes the popup,
	 * and it is nulled afterwards so dismissal happens once.
	 */
	Handler popupHandler = null;
	/**
	 * Set by the contactSync overloads and consumed by the next progress popup, which resets it to
	 * null.
	 */
	private String customProgressString = null;
	/**
	 * Number used only by the block and unblock modes; it is nulled after the request is sent.
	 */
	private String targetMdn = null;
	/**
	 * Stays -1 until a sync passes the consent and in-progress checks.
	 */
	int lastSyncMode = -1;
	/**
	 * Receives 1 after a successful parse and 0 on an empty result or a cancel; it is nulled after
	 * one message. A sync started with a null handler keeps the previous one.
	 */
	private Handler callbackHandler = null;		//contact sync callback 처리할 handler

	private static ContactManager mInstance = null;

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized ContactManager getInstance() {
		if (null == mInstance)
			mInstance = new ContactManager();
		
		return mInstance;
	}
	
	public ContactManager() {
		// Passing true asks AccountManager to call onAccountsUpdated right away with the current
		// accounts, and that callback unregisters the listener.
		AccountManager.get(context).addOnAccountsUpdatedListener(this, null, true);
	}

	public ContactInfoArrayList getContactInfoList() {
		return listContactInfo;
	}

	public void clearList() {
		listContactInfo.clear();
	}

	/**
	 * Matches elements by phone number text, ignoring case, instead of by ContactInfo equality.
	 * Arguments must be Strings or the cast throws. Example: a list holding "+8210..." reports
	 * contains("+8210...") as true.
	 */
	public class ContactInfoArrayList extends ArrayList<ContactInfo> {
		private static final long serialVersionUID = 10201225L;

		public boolean contains(Object object) {
			boolean ret = false;

			for (int i = 0; i < size(); i++) {
				if (get(i).getNumber().equalsIgnoreCase((String) object)) {
					ret = true;
					break;
				}
			}
			return ret;
		}

		/**
		 * Returns the position of the first element whose number equals the given string ignoring
		 * case, or -1 when none matches.
		 */
		public int indexOf(Object object) {
			int ret = -1;

			for (int i = 0; i < size(); i++) {
				if (get(i).getNumber().equalsIgnoreCase((String) object)) {
					ret = i;
					break;
				}
			}
			return ret;
		}
	}

	/**
	 * Like the other list getters, this fills the caller's list in place through DBManager and
	 * returns that same list for chaining.
	 */
	public ArrayList<ContactInfo> getFriendList(ArrayList<ContactInfo> cl) {
		
		DBManager.getInstance().getFriendList2WayFromDB(cl);
		return cl;
	}

	public ArrayList<ContactInfo> getInviteFriendList(ArrayList<ContactInfo> il) {

		DBManager.getInstance().getFriendList1WayFromDB(il);
		return il;
	}

	public ArrayList<ContactInfo> getBlockFriendList(ArrayList<ContactInfo> bl) {

		DBManager.getInstance().getFriendListBlockFromDB(bl);
		return bl;
	}
	
	public ArrayList<ContactInfo> getRecommendFriendList(ArrayList<ContactInfo> rl, String mode) {

		DBManager.getInstance().getFriendListRecommendFromDB(rl, mode);
		return rl;
	}
	
	public ArrayList<ContactInfo> getRequestFriendList(ArrayList<ContactInfo> rl) {

		DBManager.getInstance().getFriendListRequestFromDB(rl);
		return rl;
	}
	
	public ArrayList<String> getAllNeedDownloadVideoID() {
		return DBManager.getInstance().getAllNeedDownloadVideoID();
	}
	
	public ArrayList<String> getAllDownloadVideoID() {
		return DBManager.getInstance().getAllDownloadVideoID();
	}

	public ContactInfo getContactInfoByNumber(String phoneNumber) {

		ContactInfo ci = null;

		// The number is normalized to global form before lookup; when conversion yields null, no
		// query runs and null is returned.
		String number = Util.convertNationalToGlobal(phoneNumber);

		if (number != null) {
			ci = DBManager.getInstance().getFriendInfoByNumber(number);
		}

		return ci;
	}

	public String getString(int resId) {

		String info = null;

		Context context = GlobalPreferences.getContext();
		// Returns null instead of throwing when no global context is available.
		if (context != null) {
			info = context.getString(resId);
		}

		return info;
	}

	public static int getPreferedSyncMode() {

		// recent_sync_date is written only after a successful server response. Any positive value
		// selects the incremental HALF mode; otherwise it is FULL. Example: a stored 0 gives
		// SYNC_MODE_FULL.
		return (SharedPrefUtils.getInstance().getLongSharedPreference("recent_sync_date") > 0L) ? SYNC_MODE_HALF
				: SYNC_MODE_FULL;
	}

	public void showSyncAllowPopup(final int mode, final Handler handler,
			final boolean displayProgress) {

		Context context = (popupContext != null) ? popupContext
				: GlobalPreferences.getContext();
		boolean isSyncAllow = SharedPrefUtils.getInstance().getBoolSharedPreference("allow_contact_sync");

		// The consent screen opens only while allow_contact_sync is false. popupContext is cleared
		// either way.
		if (!isSyncAllow && null != context) {

			Intent i = new Intent(context, SignupContactSyncAllow.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// NEW_TASK is required when starting an activity from a context that is not an
			// activity, such as the global application context.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("fromFragment", true);
			
	        context.startActivity(i);
		}

		popupContext = null;
	}
	
	/**
	 * FULL and HALF read the address book first; SOFT, BLOCK and UNBLOCK send their request
	 * without reading it.
	 */
	public static final int SYNC_MODE_FULL = 2;
	public static final int SYNC_MODE_HALF = 3;
	public static final int SYNC_MODE_SOFT = 4;
	public static final int SYNC_MODE_BLOCK = 5;
	public static final int SYNC_MODE_UNBLOCK = 6;
	public static final String SEPARATOR = ":";
	
	/**
	 * Stores the target number for BLOCK or UNBLOCK before delegating; the field is consumed and
	 * cleared only when one of those modes sends.
	 */
	public synchronized void contactSync(final int mode, final Handler handler, final boolean displayProgress, String customProgressString, String targetMdn) {
		this.customProgressString = customProgressString;
		this.targetMdn = targetMdn;
		contactSync(mode, handler, displayProgress);
	}
	
	public synchronized void contactSync(final int mode, final Handler handler, final boolean displayProgress, String customProgressString) {
		this.customProgressString = customProgressString;
		contactSync(mode, handler, displayProgress);
	}
	
	public synchronized void contactSync(final int mode, final Handler handler, final boolean displayProgress) {

		boolean allowContactSync = SharedPrefUtils.getInstance().getBoolSharedPreference("allow_contact_sync");
		
		// Without consent the call ends before the in-progress flag is set. The consent screen is
		// shown only when displayProgress is true.
		if (!allowContactSync) {
			if (displayProgress) {
				ContactManager.getInstance().showSyncAllowPopup(SYNC_MODE_FULL, null, true);
			}
			return;
		} 
		else if (GlobalPreferences.isContactSyncProgress) {
			Ln.e("ContactManager, isContactSyncProgress true, return...");
			ToastUtils.showToast("Sync in Progress...");
			return;
		} 
		else {
			// Flag and mode are set inside this synchronized method, so two callers cannot both
			// pass the check.
			GlobalPreferences.isContactSyncProgress = true;
			lastSyncMode = mode;
		}
		
		// Cleared before the background read so a new address-book pass starts from an empty list.
		clearList();

		if (handler != null) {
			callbackHandler = handler;
		}
		
		if (displayProgress) {
			String str = "";
			Context context = (popupContext != null) ? popupContext : GlobalPreferences.getContext();
			// A custom progress text is used for a single popup and then reset, so the next sync
			// shows the default string.
			if (customProgressString == null) {
				str = context.getString(R.string.popup_contact_sync);
			} else {
				str = customProgressString;
				customProgressString = null;
			}
			
			popupHandler = PopupManager.showLoadingPopup(context, null, str, new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the popup ends the whole sync: it clears the flag, cancels
					// whichever task is still running and dismisses the popup. The callback
					// handler is not notified here.
					GlobalPreferences.isContactSyncProgress = false;
					if (worker != null && worker.getStatus() == Status.RUNNING) {
						worker.cancel(true);
						worker = null;
					}

					if (dbWorker != null && dbWorker.getStatus() == Status.RUNNING) {
						dbWorker.cancel(true);
						dbWorker = null;
					}

					if (popupHandler != null) {
						popupHandler.sendEmptyMessage(PopupManager.MESSAGE_POPUP_DISMISS);
						popupHandler = null;
					}
				}
			});
			popupContext = null;
		}

		// Created for every mode but executed only in the final else branch. Rows are read off the
		// main thread; the network step starts from onPostExecute.
		dbWorker = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				try {
					Util.startTimeCheck("ContactManager, ContactSync, Step 1 - Prepare");
					
					Cursor phones = context.getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							new String[] {
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
									Phone.DISPLAY_NAME,
									Phone.NUMBER },
							null,
							null,
							null);

					Cursor emails = context.getContentResolver().query(
							CommonDataKinds.Email.CONTENT_URI,
							new String[] { CommonDataKinds.Email.CONTACT_ID,
									CommonDataKinds.Email.DATA }, null, null,
							null);
					
					// All email rows are loaded once into two parallel lists that share the same
					// index, so each phone row can look up its contact's emails without another
					// query.
					ArrayList<String> emailIdList = new ArrayList<String>();
					ArrayList<String> emailList = new ArrayList<String>();
					
					while (emails.moveToNext()) {
						emailIdList.add(emails.getString(0));
						emailList.add(emails.getString(1));
					}

					while (phones.moveToNext()) {
						
						String contactId = phones
								.getString(phones
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
						String name = phones
								.getString(phones
										.getColumnIndex(Phone.DISPLAY_NAME));
						String number = phones
								.getString(phones.getColumnIndex(Phone.NUMBER));
						String email = null;

						if (emailIdList.contains(contactId)) {
							for (int k = 0; k < emailIdList.size(); k++) {
								String id = emailIdList.get(k);
								if (id.equalsIgnoreCase(contactId)) {
									String temp_email = emailList
											.get(k);
									if (temp_email != null && email == null) {
										email = temp_email;
									}
									//구글 이메일이 있으면 바로 기록
									if(temp_email != null && temp_email.contains("gmail.com")) {
										email = temp_email;
										break;
									}
								}

							}
						}

						String globalPhoneNumber = Util
								.convertNationalToGlobal(number);
						// Rows whose number fails normalization are skipped, as are repeated
						// numbers and the device's own number.
						if (globalPhoneNumber != null) {

							if (!listContactInfo
									.contains(globalPhoneNumber)
									&& !globalPhoneNumber
											.equalsIgnoreCase(GlobalPreferences.DEVICE_MDN)) {
								
								ContactInfo info = new ContactInfo(globalPhoneNumber, name, email, 
										"yes", null, null, null, null, null, null, 0L, contactId, 0L, null);
								
								listContactInfo.add(info);
							}
						}
					}
					phones.close();
					emails.close();
				} catch (Exception e) {
					e.printStackTrace();
					Util.getInstance().sendErrorReport(e);
					GlobalPreferences.isContactSyncProgress = false;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				try {
					if (mode == SYNC_MODE_FULL) {
						DBManager.getInstance().getAllContactInfoFromDB(listContactInfo);

						String xml = XMLFactory.writeXML(XMLFactory.FORM_FRIENDS_LIST_INIT);
						Util.stopTimeCheck();
						Util.startTimeCheck("ContactManager, ContactSync, Step 2 - Network");
						// The worker is stored so the cancel paths can stop the network request.
						worker = new XMLWorker(displayProgress);
						worker.setTag(worker.TAG_CONTACT_SYNC_FULL);
						worker.execute(xml);
						
					} else if(mode == SYNC_MODE_HALF) {
						DBManager.getInstance().getUpdatedContactInfoFromDB(listContactInfo);

						String xml = XMLFactory.writeXML(XMLFactory.FORM_FRIENDS_LIST_UPDATE);
						Util.stopTimeCheck();
						Util.startTimeCheck("ContactManager, ContactUpdate, Step 2 - Network");
						worker = new XMLWorker(displayProgress);
						worker.setTag(worker.TAG_CONTACT_SYNC_MODIFY);
						worker.execute(xml);							
					}

				} catch (Exception e) {
					e.printStackTrace();
					Util.getInstance().sendErrorReport(e);
					GlobalPreferences.isContactSyncProgress = false;
				}
			}
		};

		Ln.e("contact sync mode : " + mode);
		// SOFT skips the address-book read and sends an update request directly.
		if (mode == SYNC_MODE_SOFT) {
			
			Util.startTimeCheck("ContactManager, ContactSync, Step 1 - Prepare");
			String xml = XMLFactory.writeXML(XMLFactory.FORM_FRIENDS_LIST_UPDATE);
			Util.stopTimeCheck();
			Util.startTimeCheck("ContactManager, ContactUpdate, Step 2 - Network");
			
			worker = new XMLWorker(displayProgress);
			worker.setTag(worker.TAG_CONTACT_SYNC_MODIFY);
			worker.execute(xml);
			
		} else if (mode == SYNC_MODE_BLOCK) {
			// BLOCK and UNBLOCK send only when a target number was supplied through the
			// five-argument overload.
			if (targetMdn != null) {
				Util.startTimeCheck("ContactManager, ContactSync, Step 1 - Prepare");
				String xml = XMLFactory.writeXML(XMLFactory.FORM_APP_SYNC_BLOCK, targetMdn);
				Util.stopTimeCheck();
				Util.startTimeCheck("ContactManager, ContactUpdate, Step 2 - Network");
				
				worker = new XMLWorker(displayProgress);
				worker.setTag(worker.TAG_CONTACT_SYNC_MODIFY);
				worker.execute(xml);
				targetMdn = null;
				
			}
		} else if (mode == SYNC_MODE_UNBLOCK) {
			if (targetMdn != null) {
				Util.startTimeCheck("ContactManager, ContactSync, Step 1 - Prepare");
				String xml = XMLFactory.writeXML(XMLFactory.FORM_APP_SYNC_UNBLOCK, targetMdn);
				Util.stopTimeCheck();
				Util.startTimeCheck("ContactManager, ContactUpdate, Step 2 - Network");
				
				worker = new XMLWorker(displayProgress);
				worker.setTag(worker.TAG_CONTACT_SYNC_MODIFY);
				worker.execute(xml);
				targetMdn = null;
			}
		} else {
			// FULL, HALF and any unlisted mode value go through the background read.
			dbWorker.execute();
		}
	}

	public int getLastSyncMode() {
		return lastSyncMode;
	}
	
	/**
	 * Acts only while the network worker is running; it leaves dbWorker untouched. It reports the
	 * cancel to the callback handler with 0.
	 */
	public void cancelContactSync() {
		
    	if (worker != null && worker.getStatus() == Status.RUNNING) {
			worker.cancel(true);
			// a cancelled worker skips onPostExecute: end the sync here
			GlobalPreferences.isContactSyncProgress = false;
			if (popupHandler != null) {
				popupHandler.sendEmptyMessage(PopupManager.MESSAGE_POPUP_DISMISS);
				popupHandler = null;
			}
			if (callbackHandler != null) {
				callbackHandler.sendEmptyMessage(0);
				callbackHandler = null;
			}
    	}
	}
	
	/**
	 * Updates only the local database; no server request is made here.
	 */
	public void friendBlock(ContactInfo ci) {

		DBManager.getInstance().friendUpdateBlock(ci.getNumber(), "yes");
	}

	public void friendUnblock(ContactInfo ci) {

		DBManager.getInstance().friendUpdateBlock(ci.getNumber(), "unblock");
	}

	public void friendInvite(ContactInfo ci) {

		DBManager.getInstance().friendUpdateInvite(ci.getNumber(), "yes");
	}
	
	/**
	 * The phone number is converted to national form before insertion.
	 */
	public void writeContacts(String name, String phone) {

		phone = Util.convertGlobalToNational(phone);

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The raw contact is created under the account captured in onAccountsUpdated.
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE,
						GlobalPreferences.ACCOUNT_TYPE)
				.withValue(RawContacts.ACCOUNT_NAME,
						GlobalPreferences.ACCOUNT_NAME).build());

		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
				.withValue(StructuredName.MIMETYPE,
						StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name).build());

		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
				.withValue(StructuredName.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				.withValue(Phone.NUMBER, phone)
				.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());

		Ln.d("Contact Account : " + GlobalPreferences.ACCOUNT_NAME +", Type : " + GlobalPreferences.ACCOUNT_TYPE);
		Ln.d("Creating Contact Name : " + name + ", phone : " + phone);
		
		// The three inserts run as one batch; failures are reported and not rethrown.
		try {
			context.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
			Util.getInstance().sendErrorReport(e);
		}
	}

	@Override
	public void onAccountsUpdated(Account[] accounts) {
		Ln.d("onAccountsUpdated, arg0.length : " + accounts.length);
		for (int i = 0; i < accounts.length; i++) {
			Ln.d("accounts["+i+"].name : " + accounts[i].name);
			Ln.d("accounts["+i+"] type : " + accounts[i].type);
			
			// Only the first account whose type contains "google" is copied into
			// GlobalPreferences, and then the listener unregisters, so later account changes are
			// ignored.
			if(accounts[i].type.contains("google")) {
				Ln.d("set global preference...");
				GlobalPreferences.ACCOUNT_NAME = accounts[i].name;
				GlobalPreferences.ACCOUNT_TYPE = accounts[i].type;
				break;
			}
		}
		
		AccountManager.get(context).removeOnAccountsUpdatedListener(this);
	}

	
    /**
     * Network task for the sync. The tag set before execute selects the full-list or modify
     * parsing path.
     */
    private class XMLWorker extends ThreadWorker {
    	
    	boolean displayProgress = false;
		Context context = GlobalPreferences.getContext();
    	
		public XMLWorker(boolean displayProgress) {
			this.displayProgress = displayProgress;
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			try {
				Util.stopTimeCheck();
				
				// The popup is dismissed before the cancel check, so cancelled and empty results
				// still close it.
				if (displayProgress && popupHandler != null) {
					popupHandler.sendEmptyMessage(PopupManager.MESSAGE_POPUP_DISMISS);
					popupHandler = null;
				}

				// A cancelled result is dropped without a callback; the finally block still clears
				// the in-progress flag.
				if (isCancelled()) {
					return;
				}

				// An empty or null response reports 0 to the callback and skips parsing and the
				// refresh broadcast.
				if (result == null || result.isEmpty()) {
					Ln.e("ContactManager, result is empty, return...");
					if (callbackHandler != null) {
						callbackHandler.sendEmptyMessage(0);
						callbackHandler = null;
					}
					return;
				}
				
				Util.startTimeCheck("ContactManager, ContactSync, Step 3 - Parsing");
				if (tag == TAG_CONTACT_SYNC_FULL) {
	
					String res = XMLFactory.parseXML(result, "status");
					Ln.d("TAG_CONTACT_SYNC_FULL, response status : " + res);
	
					if (res.equalsIgnoreCase("OK")) {
	
						XMLFactory.parseContactXML(result);
	
						if (callbackHandler != null) {
							Ln.d("ContactManager, sendEmptyMessage");
							callbackHandler.sendEmptyMessage(1);
							callbackHandler = null;
						}
	
						// The local time goes into recent_sync_date, which makes
						// getPreferedSyncMode choose HALF from then on. The server's lastSync
						// string is stored alongside it.
						long time = System.currentTimeMillis();
						String contactlist_lastSync_str = XMLFactory.parseXML(result, "contactlist", "lastSync");
	
						SharedPrefUtils _sharedPrefUtils = SharedPrefUtils.getInstance();
						_sharedPrefUtils.startEditing();
						_sharedPrefUtils.setSharedPreference("recent_sync_date", time);
						_sharedPrefUtils.setSharedPreference(
								"recent_sync_date_xml", contactlist_lastSync_str);
						_sharedPrefUtils.endEditing();
						Util.removeFriendsNotification();
						updateBadge();
						
					} else if (res.equalsIgnoreCase("ebusy")) {
	
					}
				} else if (tag == TAG_CONTACT_SYNC_MODIFY) {
					
					String res = XMLFactory.parseXML(result, "status");
					Ln.d("TAG_CONTACT_SYNC_HALF, response status : " + res);
	
					if (res.equalsIgnoreCase("OK")) {
	
						XMLFactory.parseSyncContactXML(result);
	
						if (callbackHandler != null) {
							callbackHandler.sendEmptyMessage(1);
							callbackHandler = null;
						}
	
						long time = System.currentTimeMillis();
						String contactlist_lastSync_str = XMLFactory.parseXML(result, "contactlist", "lastSync");
						SharedPrefUtils _sharedPrefUtils = SharedPrefUtils.getInstance();
						_sharedPrefUtils.startEditing();
						_sharedPrefUtils.setSharedPreference("recent_sync_date", time);
						_sharedPrefUtils.setSharedPreference(
								"recent_sync_date_xml", contactlist_lastSync_str);
						_sharedPrefUtils.endEditing();
						Util.removeFriendsNotification();
						updateBadge();
					}
				}
				Util.stopTimeCheck();
				
        		// refresh friends list.
				Intent intent = new Intent("com.cysanix.vell.action.FRIENDS_LIST_UPDATE");
				GlobalPreferences.getContext().sendBroadcast(intent);
			} 
			catch (Exception e) {
				e.printStackTrace();
				Util.getInstance().sendErrorReport(e);	
			} finally {
				// Runs on every path, including the early returns, so the next sync is never
				// blocked by this one.
				GlobalPreferences.isContactSyncProgress = false;
			}
		}
		
		private void updateBadge() {
			
			// Badge count is all received requests plus friends that are new or have a non-empty
			// new video id. Example: 2 requests and friends {new, video, plain} give 4.
			ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();
			ArrayList<ContactInfo> requestList = new ArrayList<ContactInfo>();
			
			getFriendList(contactList);
			getRequestFriendList(requestList);
			
			int nCount = requestList.size();	//초대 받은 사람은 모두 new.
			for (ContactInfo info : contactList) {
				if (info.isNewFriend()) {
					++nCount;	//연락처가 새롭게 추가되었을 때만 new
				} else if (!info.getNewVideoId().isEmpty()) {
					++nCount;	//새로운 동영상이 추가되었을 때만 new.
				}
			}
			
			Util.setBadgeAtIndex(4, nCount);
		}
    }
}
