/*
 * Shows device contacts that have both an email address and a phone number, lets the user filter
 * them by name or number and tick rows, and passes the ticked addresses to Util.sendRecommendMail.
 * onCreate starts a background load into emailList, sorted by name, and only when that load
 * finishes are the list, search box and send button wired up. Typing swaps the ListView to a new
 * ContactAdapter over searchResultList, which a background search fills, and clearing the box goes
 * back to emailList. sendList is emptied on every text change, and checkMap is emptied whenever a
 * new adapter is built.
 */
package com.cysanix.vell.ui.friends;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactInfo;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.widget.CustomButton;
import com.cysanix.vell.ui.widget.CustomTextView;
import com.cysanix.vell.ui.widget.PopupManager;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ShareEmailActivity extends Activity {
	private ArrayList<ContactInfo> recommendList = new ArrayList<ContactInfo>();
	/**
	 * Every contact email row that has a phone row for the same contact, sorted by name; filled
	 * once by the loader in onCreate.
	 */
	private ArrayList<ContactInfo> emailList = new ArrayList<ContactInfo>();
	/**
	 * Current search hits. Whether it has entries decides whether checkbox positions index into it
	 * or into emailList.
	 */
	private ArrayList<ContactInfo> searchResultList = new ArrayList<ContactInfo>();
	private ArrayList<ContactInfo> sendList = new ArrayList<ContactInfo>();
	/**
	 * Checked state keyed by row position in the adapter on screen; emptied each time a
	 * ContactAdapter is built, so ticks never carry over to a new list.
	 */
	private HashMap<Integer, Boolean> checkMap = new HashMap<Integer, Boolean>();
	/**
	 * Pending thumbnail loads keyed by the contact number a row was tagged with, so a recycled row
	 * can cancel its earlier load.
	 */
	private HashMap<String, AsyncTask<Void, Void, Void>> thumbnailTasks = new HashMap<String, AsyncTask<Void, Void, Void>>();

	private ArrayAdapter<ContactInfo> recommendAdapter;
	private EditText etName;
	private Context context = this;
	/**
	 * Number of search tasks queued but not yet run; see onTextChanged.
	 */
	private final AtomicInteger typeQueue = new AtomicInteger();
	private int nTextLength;
	/**
	 * Number of ticked rows shown in tvSelect; zeroed on each text change.
	 */
	private int nSelectNumber;
	private TextView tvSelect;
	/**
	 * The search whose results may be shown. It is volatile because background search threads and
	 * the main thread both read and write it. Setting it to another task or to null ends a running
	 * searchList loop.
	 */
	private volatile AsyncTask<Void, Void, Boolean> currentSearch;

	@Override
	protected void onStart() {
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsUtils.getInstance(this).trackPageView("/" +Util.getPackageName());
		
		if (GlobalPreferences.applicationContext==null) GlobalPreferences.applicationContext = getApplicationContext();
		
		setContentView(R.layout.activity_friends_shareemail);

		// Loads contacts off the main thread behind a cancellable loading popup, then builds the
		// screen in onPostExecute. Cancelling the popup cancels this task, and a cancelled
		// AsyncTask does not run onPostExecute, so the list and listeners are then not set up.
		final AsyncTask<Void, Void, Void> dbWorker = new AsyncTask<Void, Void, Void>() {
			Handler popupHandler = null;
			private void stopLoading() {
				if(popupHandler!=null) {
					popupHandler.sendEmptyMessage(PopupManager.MESSAGE_POPUP_DISMISS);
					popupHandler = null;
				}			
			}
			// Dismisses any earlier popup first, so only one popup handler is held at a time.
			private void startLoading() {
				if(popupHandler!=null) {
					stopLoading();
				}
				
				popupHandler = PopupManager.showLoadingPopup(
						context, null, context.getString(R.string.popup_loading),
						new OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								cancel(true);						
							}
						});	
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				startLoading();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Cursor email_cursor = getContentResolver().query (CommonDataKinds.Email.CONTENT_URI, 
							new String [] { CommonDataKinds.Email.CONTACT_ID, CommonDataKinds.Email.DATA, CommonDataKinds.Email.TYPE }, null, null, null);

					// One ContactInfo is made per email row, so a contact with two addresses
					// appears twice. An email whose contact has no phone row is skipped.
					while (email_cursor.moveToNext()) {
						String contactId = email_cursor.getString(0);
						String email = email_cursor.getString(1);
						
						if( email==null || email.isEmpty() )	continue;
						
						String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " == ?";
						
						Cursor phones_cursor = getContentResolver().query(Phone.CONTENT_URI, 
								new String[] {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER },
								where, new String[] { contactId }, null);
						
						// Only the first phone row of the contact is used.
						if(phones_cursor.moveToNext()) {
							String name = phones_cursor.getString(1);
							String number = phones_cursor.getString(2);
							
							String convNumber = Util.convertNationalToGlobal(number);
							
							ContactInfo ci = new ContactInfo();
							ci.setEmail(email);
							ci.setName(name);
							ci.setNumber(convNumber);
							ci.setContactId(contactId);
							emailList.add(ci);
						}
						
						phones_cursor.close();
					}
					email_cursor.close();
					
					Collections.sort(emailList, myComparator);
				}catch(Exception e) {
					e.printStackTrace();
					Util.getInstance().sendErrorReport(e);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				stopLoading();
				
				// The toast only informs; the empty list is still set up below.
				if( emailList == null || emailList.size() == 0 ) {
					Toast.makeText(getApplicationContext(), R.string.share_email_toast_not_exists, Toast.LENGTH_SHORT).show();
				}
				
				recommendAdapter = new ContactAdapter(context, R.layout.list_contact_test_row, emailList);
		        
		        final ListView list = (ListView) findViewById(R.id.lv_results);
		        list.setAdapter(recommendAdapter);
		        recommendAdapter.notifyDataSetChanged();
		        
		        final ImageButton ibDel = (ImageButton)findViewById(R.id.btn_del_search);
		        ibDel.setOnClickListener(new OnClickListener() {				
					@Override
					public void onClick(View v) {
						if(etName != null) {
							etName.setText("");
						}
					}
				});
		        ibDel.setVisibility(View.INVISIBLE);

		        
		        tvSelect = (TextView) findViewById(R.id.tv_result);
		        if(tvSelect != null) {
		        	// For 12 loaded contacts with nothing ticked, the label ends in "( 0 / 12 )".
		        	tvSelect.setText(getString(R.string.share_email_select) + " ( 0" + " / " + list.getCount() + " )");
		        }
		        
				etName = (EditText) findViewById(R.id.et_name);
		        etName.addTextChangedListener( new TextWatcher() {			
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						nTextLength = etName.getText().length();
						
						searchResultList = new ArrayList<ContactInfo>(); // a new list: the adapter on screen keeps the one it shows
						nSelectNumber = 0;
						// Ticks are dropped because the rows are about to be replaced, and
						// nSelectNumber restarts with them.
						sendList.clear();
						
						// An empty box shows the full list again, and nulling currentSearch stops
						// any search still looping in searchList.
						if( tvSelect != null && s.length()==0 ) {
							ibDel.setVisibility(View.INVISIBLE);
							
							currentSearch = null;
							initList(true);
						}else {
							ibDel.setVisibility(View.VISIBLE);
							
							// only the last queued search task runs the search
							typeQueue.incrementAndGet();
							// Each keystroke increments typeQueue and queues a task that
							// decrements it. Typing "ab" fast queues two tasks before either runs,
							// and the counter goes 0, 1, 2. The first task takes it to 1 and
							// returns false. Only the second reaches 0 and searches, using the
							// text then in etName.
							new AsyncTask<Void, Void, Boolean>() {
								private ArrayList<ContactInfo> found;

								@Override
								protected Boolean doInBackground(Void... params) {
									if( typeQueue.decrementAndGet() == 0 ) {
										currentSearch = this;
										found = searchList(this);
										return true;
									}else {
										return false;
									}
								}
								
								@Override
								protected void onPostExecute(Boolean result) {
									super.onPostExecute(result);
									
									// A result is applied only if no newer search, and no clearing
									// of the box, has replaced currentSearch in the meantime.
									if( result && currentSearch==this ) {
										searchResultList = found;
										initList(false);
									}
								}
							}.execute();
						}
			    	}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						;
					}

					@Override
					public void afterTextChanged(Editable s) {
						;
					}
				});
		        
		        final Button btSearch = (Button)findViewById(R.id.bt_search);
		        btSearch.setOnClickListener(new OnClickListener() {				
					@Override
					public void onClick(View v) {
					}
				});
		        
				CustomButton cbSend = (CustomButton)findViewById(R.id.title_sendBtn);
				cbSend.setOnClickListener(new OnClickListener() {						
					@Override
					public void onClick(View v) {
						sendEmail();							
					}
				});
			}
		};
		
		dbWorker.execute();
	}
	
	/**
	 * Builds a new ContactAdapter over emailList when isInit is true, else over searchResultList,
	 * and updates the count label. Building the adapter empties checkMap, so every checkbox starts
	 * unticked.
	 */
	private void initList(boolean isInit) {
		recommendAdapter = null;
		if( isInit )
			recommendAdapter = 	new ContactAdapter(this, R.layout.list_contact_test_row, emailList);
		else
			recommendAdapter = 	new ContactAdapter(this, R.layout.list_contact_test_row, searchResultList);
	        
        final ListView list = (ListView) findViewById(R.id.lv_results);
        list.setAdapter(recommendAdapter);
        recommendAdapter.notifyDataSetChanged();
        
        tvSelect.setText(getString(R.string.share_email_select) + " ( " + nSelectNumber + " / " + list.getCount() + " )");
	}
	
	/**
	 * Runs on a search task's background thread. A contact matches when its name contains the
	 * text, ignoring case; otherwise it matches when its national number contains the text as
	 * typed. Each contact is added at most once, in emailList's sorted order. The loop ends early
	 * once thread is no longer currentSearch, and onPostExecute then drops the partial list.
	 */
	private ArrayList<ContactInfo> searchList(AsyncTask<Void, Void, Boolean> thread) {
		String strSearch = etName.getText().toString();
		nTextLength = strSearch.length();
		ArrayList<ContactInfo> found = new ArrayList<ContactInfo>();
		
		for( int i=0; i<emailList.size() && thread==currentSearch; i++ ) {
			boolean addList = false;
			ContactInfo info = emailList.get(i);
			String strName = info.getName();
			String strNumber = info.getNationalNumber();
			
			// The length checks skip names and numbers shorter than the text, which could not
			// contain it anyway.
			if( nTextLength <= strName.length() && strName.toLowerCase().contains(strSearch.toLowerCase()) ) {
				found.add(info);
				addList = true;
			}
			if( addList == false ) {
				if( nTextLength <= strNumber.length() && strNumber.contains(strSearch) ) {
					found.add(info);
				}
			}
		}
		return found;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
	}

	/**
	 * Back finishes the activity and is consumed here; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Ln.d("FirstTabGrou onKeyDown " + event.getAction());
		boolean result = false;	       
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}			

		return result;
	}
	
	@Override
	public void onBackPressed() {
		Ln.d("## onBackPressed() ");
		goBack();
		return;
	}
	
	private void goBack() {
		finish();
	}
	
	/**
	 * Collects the email of every ticked contact into one recipient array, in the order they were
	 * ticked, and hands it to Util.sendRecommendMail. With nothing ticked, only a toast is shown.
	 */
	private void sendEmail() {
		if( sendList.size() > 0 ) {
			String strTo[] = new String[sendList.size()];
			for( int index=0; index<sendList.size(); index++ ) {
				ContactInfo info = sendList.get(index);
				strTo[index] = info.getEmail();
			}
			
			if( strTo.length > 0 )
				Util.sendRecommendMail(strTo);
		}else {
			ToastUtils.showToast("not select any friends...");
		}
	}
		
	/**
	 * Orders contacts by name with the default-locale Collator, so the order follows locale rules
	 * rather than raw character codes; one instance is shared by all sorts.
	 */
	private static final Comparator<ContactInfo> myComparator = new Comparator<ContactInfo>() 
	{
		private final Collator   collator = Collator.getInstance();
	
		@Override
		public int compare(ContactInfo object1, ContactInfo object2) 
		{
			return collator.compare(object1.getName(), object2.getName());
		}
	};
	
	/**
	 * Row adapter whose checkbox positions index into items. Building one empties the shared
	 * checkMap.
	 */
	private class ContactAdapter extends ArrayAdapter<ContactInfo> {
		private ArrayList<ContactInfo> items;
		

		public ContactAdapter(Context context, int textViewResourceId,
				ArrayList<ContactInfo> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			checkMap.clear();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			// A recycled row is reused as is; its old tag is read below to cancel its earlier
			// thumbnail load.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_friends_shareemail_row, null);
			}
		
			v.setMinimumHeight(82);				
			final ContactInfo contactInfo = items.get(position);
			if (contactInfo != null ) {
				CustomTextView tv_name = (CustomTextView) v.findViewById(R.id.tv_name);
				TextView  tv_email =(TextView) v.findViewById(R.id.tv_email);
				 
				if( tv_name != null ) {
					tv_name.setText(contactInfo.getName());				
					tv_name.setMaxLines(1);
				}
				
				if( tv_email != null )
					tv_email.setText(contactInfo.getEmail());
				
				final ImageButton ibt_Play = (ImageButton)v.findViewById(R.id.btn_play);
				ibt_Play.setBackgroundResource(R.drawable.list_defaultimage_w);
				// The contact number is the row's tag; it ties delayed thumbnail work to the
				// contact the row shows.
				String tag = contactInfo.getNumber();

				// cancel the thumbnail task still bound to a recycled row
				String preTag = (String) v.getTag();
				if( preTag!=null && thumbnailTasks.containsKey(preTag) ) {
					AsyncTask<Void, Void, Void> task = thumbnailTasks.get(preTag);
					task.cancel(true);
					thumbnailTasks.remove(preTag);
					Ln.e("cancel thread");
				}

				final View view = v;
				// Loads the contact's thumbnail in the background and sets it only if the row
				// still shows the same number when the load finishes.
				final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
					Bitmap bm = null;
					@Override
					protected Void doInBackground(Void... params) {
						if( isCancelled() == false ) {
							bm = Util.getContactThumbnail(contactInfo.getNumber(),this);
						}else {
							Ln.e("view is expired...");
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						if(isCancelled()==false) {
							if(bm!=null) {
								String ctag = (String) view.getTag();								
								if( ctag.equalsIgnoreCase(contactInfo.getNumber()) )
								{
									ibt_Play.setBackgroundDrawable(new BitmapDrawable(bm));
								}
							}
						}
					}
				};
				
				// The load starts 500 ms later, and only if the row's tag still matches this
				// contact. A row that is rebound to another contact in that time fails the check,
				// so fast scrolling does not start loads for rows no longer shown. A started task
				// is registered under the tag so that a later rebind can cancel it.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						String tag = (String) view.getTag();
						if( tag.equalsIgnoreCase(contactInfo.getNumber())) {
							task.execute();
							thumbnailTasks.put(tag, task);
						}
						else {
							Ln.e("view is expired... #2");
						}
					}
				}, 500);
				
				// Set after the previous tag was read above, and before the delayed check runs.
				v.setTag(tag);

				CheckBox btnCheck = (CheckBox) v.findViewById(R.id.checkBox);
				btnCheck.setTag(position);
				// A position with no entry in checkMap counts as unticked.
				btnCheck.setChecked( checkMap.get(position)==null ? false : (checkMap.get(position) ? true : false) );
				btnCheck.setOnClickListener(listener);
			}
			return v;
		}
		
		/**
		 * Keeps checkMap, sendList and nSelectNumber in step with each tap. The position indexes
		 * into searchResultList when it has entries, otherwise into emailList, matching the list
		 * initList shows.
		 */
		private OnClickListener listener = new OnClickListener() {			
			@Override
			public void onClick(View v) {
				int position = (Integer)v.getTag();
				if( v instanceof CheckBox ) {
					boolean isChecked = ((CheckBox)v).isChecked();
					Ln.e("setOnClick : " + position + " : " + isChecked );
					checkMap.put(position, isChecked);
					if( isChecked ) {
						nSelectNumber++;
						if( searchResultList.size() <= 0 ) {
							sendList.add(emailList.get(position));
							Ln.d("## add " + emailList.get(position));
						}else {
							sendList.add(searchResultList.get(position));
							Ln.d("@@ add " + searchResultList.get(position));
						}
					}else {
						nSelectNumber--;
						if( searchResultList.size() <= 0 ) {
							sendList.remove(emailList.get(position));
							Ln.d("## remove " + emailList.get(position));
						}else {
							sendList.remove(searchResultList.get(position));
							Ln.d("@@ remove " + searchResultList.get(position));
						}
					}

					// After ticking 2 of 5 search hits, the label ends in "( 2 / 5 )".
					if( tvSelect != null ) {
						String strText = getString(R.string.share_email_select);
						if( searchResultList.size() <= 0 ) {
							strText += " ( " + nSelectNumber + " / " + emailList.size() + " )";
						}else {
							strText += " ( " + nSelectNumber + " / " + searchResultList.size() + " )";
						}
						tvSelect.setText(strText);
					}
				}
			}
		};
	}
}
