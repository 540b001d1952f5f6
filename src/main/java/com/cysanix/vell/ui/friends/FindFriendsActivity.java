/*
 * Lists phone contacts that can still be invited and lets the user send each one a friend request.
 * onCreate binds the list adapter to phoneList, which starts empty, and asks ContactManager to
 * show its sync-permission popup. Each onResume refills phoneList from ContactManager's invite
 * list and refreshes the adapter. Tapping a row's button greys it out, sends the invite, then runs
 * a contact sync whose handler reloads the list. The adapter wraps phoneList itself, so
 * getInviteList changes the adapter's data in place and only notifyDataSetChanged is needed
 * afterwards.
 */
package com.cysanix.vell.ui.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactInfo;
import com.cysanix.vell.contact.ContactManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.widget.CustomTextView;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.util.ArrayList;

public class FindFriendsActivity extends Activity
{
	private ArrayList<ContactInfo> inviteList = new ArrayList<ContactInfo>();
	private ArrayList<ContactInfo> phoneList = new ArrayList<ContactInfo>();

	private int nSelectNumber, nTextLength;	
	private TextView tvSelect;
	private ArrayAdapter<ContactInfo> inviteAdapter;

	private final String strRequestSent = "Request Sent";
	private final String strAddFriend = "Add Friend";

	@Override
	protected void onStart() 
	{
		// Starts the analytics session and makes this activity the target for error popups while
		// it is started.
		FlurryAgent.onStartSession( this, GlobalPreferences.flurry_project );
		
		GlobalPreferences.errorPopupContext = this;
		
		super.onStart();
	}
	
	@Override
	protected void onStop() 
	{
		FlurryAgent.onEndSession(this);
		
		super.onStop();
	}
	
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );		
		AnalyticsUtils.getInstance( this ).trackPageView("/" + Util.getPackageName() );

		// Only the first screen to run fills the shared application context; later ones leave it
		// as is.
		if( GlobalPreferences.applicationContext == null ) {
			GlobalPreferences.applicationContext = this.getApplicationContext();
		}
		
		setContentView(R.layout.activity_friends_findfriends);

		findViewById(R.id.title_searchFriendBtn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), Search1WayFriendActivity.class);
				startActivity(intent);
			}
		});
		
		// phoneList is still empty here; onResume, which runs after onCreate, fills it.
		inviteAdapter = new ContactAdapter( this, R.layout.list_contact_test_row, phoneList );
		ListView list = (ListView) findViewById( R.id.lv_results );
		list.setAdapter( inviteAdapter );

		// popupContext must point at this activity before the call that may show the sync popup.
		ContactManager.popupContext = this;
		ContactManager.getInstance().showSyncAllowPopup( ContactManager.SYNC_MODE_FULL, null, true );
	}

	/**
	 * Clears phoneList first so repeated calls do not pile up duplicates. A contact whose number
	 * is null or empty is skipped, so only dialable entries reach the list.
	 */
	private void getInviteList() {
		phoneList.clear();
		ContactManager.getInstance().getInviteFriendList( inviteList );
		for( ContactInfo con : inviteList )
		{
			String strPhone = con.getNumber();
			if(strPhone==null || strPhone.length()<=0 ) continue;
			phoneList.add( con );
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume means the button states reflect invites made while this screen
		// was away.
		getInviteList();
		inviteAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Sends the invite, then syncs contacts. The Handler is created on the UI thread from a click,
	 * so handleMessage runs there and may touch the list and show a toast.
	 */
	private void sendRequest( final ContactInfo contactInfo ) {	
		ContactManager.getInstance().friendInvite( contactInfo );
		ContactManager.popupContext = FindFriendsActivity.this;
		ContactManager.getInstance().contactSync( ContactManager.getPreferedSyncMode(), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				
				getInviteList();
				inviteAdapter.notifyDataSetChanged();
				
				ToastUtils.showToast( "Send invite message!" );
				
			}
		}, true );
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) 
	{		
		// The back key finishes the activity and returns true to consume the event.
		if( keyCode == KeyEvent.KEYCODE_BACK ) 
		{
			finish();
		    return true;
		}		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() 
	{
		Ln.d("## onBackPressed() ");
		finish();
	}
	
	private class ContactAdapter extends ArrayAdapter<ContactInfo> 
	{
		private ArrayList<ContactInfo> items;

		public ContactAdapter( Context context, int textViewResourceId, ArrayList<ContactInfo> items ) 
		{
			super( context, textViewResourceId, items );
			this.items = items;
		}

		/**
		 * Rows are recycled, so both branches reset text, colour and clickability to stop a
		 * previous contact's state leaking in. The invite flag is compared to "yes" ignoring case.
		 */
		public View getView( final int position, View convertView, ViewGroup parent ) 
		{
			View v = convertView;

			if ( v == null )
			{
				LayoutInflater inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				v = inflater.inflate( R.layout.list_find_friends_row, null );
			}  
			v.setMinimumHeight( 82 );
			final ContactInfo contactInfo = items.get( position );
			if ( contactInfo != null )
			{
				CustomTextView tv_name = (CustomTextView)v.findViewById( R.id.tv_name );
				TextView tv_phone = (TextView)v.findViewById( R.id.tv_phone );
				
				if ( tv_name != null ) 
			    {				
					tv_name.setText( contactInfo.getName() );
					tv_name.setMaxLines( 1 );
				}
				if ( tv_phone != null ) 
			    {
					tv_phone.setText( Util.getNationalMDN( contactInfo.getNumber() ) );
				}
				Button bt_add = (Button)v.findViewById( R.id.ibt_addfriend );
				if( contactInfo.getInvite().equalsIgnoreCase( "yes" ) ) {
					bt_add.setText( getResources().getText( R.string.find_friends_reqsent ) );
					bt_add.setTextColor( Color.GRAY );
					bt_add.setClickable( false );
				}
				else {
					bt_add.setText( getResources().getText( R.string.find_friends_addfriend ) );
					setBtnClickListener( bt_add, contactInfo );
					bt_add.setTextColor( Color.BLACK );
					bt_add.setClickable( true );
				}
			}
			return v;
		}
		
		private void setBtnClickListener( final Button btn, final ContactInfo contactInfo ) {
			
			btn.setOnClickListener( new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Rechecks the flag at click time and switches the button to its sent state
					// before sending, so further taps do nothing.
					if( contactInfo.getInvite().equalsIgnoreCase( "yes" ) == false  ) {
						btn.setText( getResources().getText( R.string.find_friends_reqsent ) );
						btn.setTextColor( Color.GRAY );
						btn.setClickable( false );
						sendRequest( contactInfo );
					
					}
				}
			});
		}
		
	}
}
