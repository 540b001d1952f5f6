/*
 * Shows the user's friend list with a live text filter and per-friend preview actions.
 * onCreateView loads friends from ContactManager and, only if there are any, wires a TextWatcher
 * and a search button that both call searchList and then swap in a new adapter over
 * searchResultList with an updated "Result ( matches / total )" label. Each row shows name,
 * greeting and a thumbnail button. Tapping the name or greeting opens InfoPopupActivity unless the
 * contact is a REQUEST; tapping the thumbnail opens a video or photo preview. The static activity
 * and boxThumbnail are shared by all instances and read by the adapter.
 */
package com.cysanix.vell.ui.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactInfo;
import com.cysanix.vell.contact.ContactManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.call.PreviewPhotoActivity;
import com.cysanix.vell.ui.call.PreviewVideoActivity;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FriendSearchFragment extends Fragment
{

	/**
	 * Maps a contact's thumbnail video id to the row button now showing it. getView removes a
	 * recycled button's old entry before adding the new one, so each button sits under at most one
	 * key.
	 */
	private static HashMap<String, ImageButton> boxThumbnail = new HashMap<String, ImageButton>();
	/**
	 * Set in onCreateView; the adapter uses it for inflating rows and building intents.
	 */
	private static Activity activity;
	private ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();
	/**
	 * Reused between searches: searchList clears and refills this same list object.
	 */
	private ArrayList<ContactInfo> searchResultList = new ArrayList<ContactInfo>();
	private ArrayAdapter<ContactInfo> contactAdapter;
	/**
	 * Stays null when the friend list is empty, since it is only looked up in that branch.
	 */
	private TextView tvResult;
	private EditText etName;
	private int nTextLength;
	private AnimationSet mAniSet;
	private LayoutAnimationController mController;

	@Override
	public void onStart() 
	{
		FlurryAgent.onStartSession( getActivity(), GlobalPreferences.flurry_project );
		
		GlobalPreferences.errorPopupContext = getActivity();
		
		super.onStart();
	}
	
	@Override
	public void onStop() 
	{
		FlurryAgent.onEndSession( getActivity() );
		
		// Hides the soft keyboard on stop, but only once the view and its text field exist.
		if (etName != null) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
		}
		
		super.onStop();
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);		
		AnalyticsUtils.getInstance( getActivity() ).trackPageView("/" + Util.getPackageName() + ".FriendSearchFragment" );
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		activity = getActivity();
		View view = inflater.inflate(R.layout.activity_friends_search, container, false);
		final ListView list = (ListView) view.findViewById(R.id.lv_results);
		
		// The size of contactList after this call decides whether any search UI is wired below.
		ContactManager.getInstance().getFriendList( contactList );
		
		Ln.d("## FriendSearchFragment size: " +  contactList.size() );
		
		etName = (EditText) view.findViewById(R.id.et_name);
		final ImageButton ibDel = (ImageButton) view.findViewById( R.id.btn_del_search );
		ibDel.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick( View arg0 ) 
			{
				if ( etName != null ) {
					etName.setText("");
				}
			}
		});
		
		// The clear button stays hidden until the text watcher sees non-empty text.
		ibDel.setVisibility( View.INVISIBLE );
		
		
		// With no friends there is no adapter, no listeners and no result label.
		if ( contactList.size() > 0 ) {
			
			mAniSet = getAnimationSet();
			// Each row starts 0.5 of the animation's duration after the previous one, which is 50
			// ms here because the set's longest part lasts 100 ms.
			mController = new LayoutAnimationController( mAniSet, 0.5f );
			
			contactAdapter = new ContactAdapter( activity, R.layout.list_friends_search_row, contactList );
			list.setAdapter( contactAdapter );

			list.setLayoutAnimation(mController);
			ContactManager.getInstance().getFriendList( contactList );
			contactAdapter.notifyDataSetChanged();
			
			tvResult = (TextView) view.findViewById(R.id.tv_result);
			// The label starts at 0 matches before any search.
			tvResult.setText( "Result ( 0 / " +  contactList.size() + " )" );
			
			if ( etName.length() > 0 ) {
				etName.setSelection( etName.length() );
			}
			etName.addTextChangedListener( new TextWatcher() {
				// 텍스트 변경 전 호출
				public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
				
				// 텍스트 변경 중 호출
				public void onTextChanged( CharSequence s, int start, int before, int count ) 
				{
					// Shows the clear button whenever text is present, for example after typing
					// one letter.
					if ( tvResult != null && s.length() == 0) {
						ibDel.setVisibility( View.INVISIBLE );
					}
					else {
						ibDel.setVisibility( View.VISIBLE );
					}
					
					
					
					// Each keystroke rebuilds the results and attaches a fresh adapter over
					// searchResultList.
					searchList();
					
					contactAdapter = null;
					contactAdapter = new ContactAdapter( activity, R.layout.list_friends_search_row, searchResultList );
					
					list.setAdapter( contactAdapter );
					contactAdapter.notifyDataSetChanged();

					if ( tvResult != null ) {
						// An empty query puts every contact into searchResultList, since each name
						// contains it, but the label still reads 0 matches.
						if ( s.length() == 0) {
							tvResult.setText( "Result ( 0 / " +  contactList.size() + " )" );
						} else {
							tvResult.setText( "Result ( " + searchResultList.size() + " / " +  contactList.size() + " )" );
						}
					}
				}
				
				// 텍스트 변경 후 호출
				public void afterTextChanged( Editable arg0 ) 
				{
					
				}
			});
			
			Button btSearch = (Button) view.findViewById(R.id.bt_search);
			btSearch.setOnClickListener( new OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					searchList();
					
					contactAdapter = null;
					contactAdapter = new ContactAdapter( activity, R.layout.list_friends_search_row, searchResultList );
					list.setAdapter( contactAdapter );
					contactAdapter.notifyDataSetChanged();

					if ( tvResult != null ) {
						tvResult.setText( "Result ( " + searchResultList.size() + " / " +  contactList.size() + " )" );
					}
				}
			});
		}	
		return view;
	}
	
	/**
	 * Matching ignores case and looks for the query inside the name first, then inside the
	 * national number. For example, "ki" adds "Mike" on the name, and "12" adds "Bob" whose number
	 * is "0101234". addList stops a contact that matches both from being added twice. The length
	 * checks skip a field shorter than the query, which could not contain it anyway.
	 */
	private void searchList() {
		String strSearch = etName.getText().toString();
		nTextLength = strSearch.length();
		
		searchResultList.clear();
		
		for ( int i = 0; i < contactList.size(); i++ ) {
			boolean addList = false;
			ContactInfo contactInfo = contactList.get( i );
			String strName = contactInfo.getName();
			String strNumber = contactInfo.getNationalNumber();
			
			if ( nTextLength <= strName.length() ) {
				if ( strName.toLowerCase().contains( strSearch.toLowerCase() ) ) {
					searchResultList.add( contactInfo );
					addList = true;
				}
			}
			
			if ( addList == false && nTextLength <= contactInfo.getNationalNumber().length() ) {
				if ( strNumber.toLowerCase().contains( strSearch.toLowerCase() ) ) {
					searchResultList.add( contactInfo );
				}
			}
		}
	}
	
	private AnimationSet getAnimationSet() {
		// With true, both animations share one interpolator. Rows fade in over 50 ms while sliding
		// down from one row height above their place over 100 ms.
		AnimationSet mAniSet = new AnimationSet( true );

		Animation mAnimation = new AlphaAnimation( 0.0f, 1.0f );
		mAnimation.setDuration( 50 );
		mAniSet.addAnimation( mAnimation );

		mAnimation = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0.0f );
		mAnimation.setDuration( 100 );
		mAniSet.addAnimation( mAnimation );

		return mAniSet;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private class ContactAdapter extends ArrayAdapter<ContactInfo> 
	{
		private ArrayList<ContactInfo> items;

		public ContactAdapter( Context context, int textViewResourceId, ArrayList<ContactInfo> items ) 
		{
			super(context, textViewResourceId, items);
			this.items = items;
		}

		/**
		 * Recycled views are reused; otherwise a new row is inflated through the shared activity.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;

			if (v == null) 
			{
				LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.list_friends_search_row, null);
			}  

			ContactInfo contactInfo = items.get(position);
			
			if (contactInfo != null)
			{
				TextView tv_name = (TextView) v.findViewById(R.id.tv_name);
				TextView tv_greeting = (TextView) v.findViewById(R.id.tv_greetingMsg);	
				if (tv_name != null) 
			    {
					tv_name.setText( contactInfo.getName() );
				}
				if (tv_greeting != null) 
			    {
					tv_greeting.setText( contactInfo.getGreeting() );
				}
				
				// REQUEST contacts get their listeners cleared explicitly because a recycled row
				// may still carry one from another contact.
				if( contactInfo.getContactKind() != ContactInfo.ContactKind.REQUEST ) {		
					setSubMenuClickListener( tv_name, contactInfo );
					setSubMenuClickListener( tv_greeting, contactInfo );
				} else {
					tv_name.setOnClickListener( null );
					tv_greeting.setOnClickListener( null );
				}

				ImageButton ibt_Play = (ImageButton) v.findViewById(R.id.btn_play);	
				
				SharedPrefUtils prefs = SharedPrefUtils.getInstance();
				
				// The thumbnail is the contact's video id plus ".png" in the friends thumbnail
				// folder. The stored default thumbnail path is used when the id is null or empty,
				// or when that file is absent.
				String strThumbPath = GlobalPreferences.MY_VELL_FRIENDS_THUMB_PATH + contactInfo.getVideoId() + ".png";
				if( contactInfo.getVideoId() == null || contactInfo.getVideoId().isEmpty() || !Util.isFileExist( strThumbPath ) ) {			
					strThumbPath = prefs.getStringSharedPreference( "profile_defaultvell_thumb_path" );
				}

				/**
				 * remove the previous mapping of this reused button
				 */
				if ( boxThumbnail.containsValue( ibt_Play ) ) {

					// Entries are compared by button identity. Removing the key and breaking at
					// once avoids going on with an iterator over a map that was just changed.
					Set<Map.Entry<String, ImageButton>> s =  boxThumbnail.entrySet();
					Iterator<Map.Entry<String, ImageButton>> it = s.iterator();
					while ( it.hasNext() ) {
						Map.Entry<String,ImageButton> e = it.next();
						if ( e.getValue() == ibt_Play ) {
							String key = e.getKey();
							boxThumbnail.remove( key );
							break;
						}
					}
					
				}

				String thumbId = contactInfo.getThumbVideoId();
				
				// If this thumbnail id already pointed at another button, that mapping is replaced
				// by this one.
				boxThumbnail.put( thumbId, ibt_Play );
				
				
				// An empty path skips image loading and leaves the button's current background.
				if ( strThumbPath.length() > 0 ) {
									
					File file = new File( strThumbPath );
					if (file.exists()) {						
						
						Uri uri = Uri.fromFile( file );
						Bitmap bm = null;
						try
						{
							// If decoding throws, bm stays null, and the finally block still sets
							// the background from that null bitmap.
							bm = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
						} 
						catch (FileNotFoundException e) {
							e.printStackTrace();
						} 
						catch (IOException e) {
							e.printStackTrace();
						}
						finally {
							Drawable thumbImg = new BitmapDrawable(bm);
							ibt_Play.setBackgroundDrawable( thumbImg );
						}
					}
				}
				setPlayClickListener( ibt_Play, contactInfo );
			}
			return v;
		}
				
		/**
		 * Passes the single contact as a one-element parcelable list under "contactInfo", with
		 * dialogType 12 as given.
		 */
		private void setSubMenuClickListener( TextView tv, final ContactInfo contactInfo ) {
			
			tv.setOnClickListener( new OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{			
					Ln.d("## setSubMenuClickListener");
					
					ArrayList<ContactInfo> tempList = new ArrayList<ContactInfo>();
					tempList.add( contactInfo );
					
					Intent intent = new Intent( activity, InfoPopupActivity.class );
					intent.putParcelableArrayListExtra( "contactInfo", tempList );
					intent.putExtra( "dialogType", 12 );							
					startActivity( intent );
				}
					
			});	
		}
		
		/**
		 * At click time the local video path is looked up, falling back to the stored default when
		 * none is found. A path ending in ".vell" opens PreviewVideoActivity with "videopath"; any
		 * other path opens PreviewPhotoActivity with "photopath" in single-item preview mode. Both
		 * launches add NEW_TASK and CLEAR_TOP and format the number as a national number.
		 */
		private void setPlayClickListener( ImageButton btn, final ContactInfo contactInfo ) {
			
			btn.setOnClickListener( new OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					String strVideoPath = Util.checkFriendFileExist( contactInfo.getVideoId() );
					Ln.d("### strVideoPath : " + strVideoPath);
					
					if ( strVideoPath == null ) {
						SharedPrefUtils prefs = SharedPrefUtils.getInstance();						
						strVideoPath = prefs.getStringSharedPreference( "profile_defaultvell_path" );
					}
					
					if ( strVideoPath.endsWith( ".vell" ) ) {
						Intent i = new Intent( GlobalPreferences.getContext(), PreviewVideoActivity.class );
						i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
						i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
						
						i.putExtra("name", contactInfo.getName() );
						i.putExtra("greeting", contactInfo.getGreeting() );
						i.putExtra("number", Util.getNationalMDN( contactInfo.getNumber() ) );
						i.putExtra("videopath", strVideoPath );
						startActivity( i );
						
					}
					else {
						Intent i = new Intent( GlobalPreferences.getContext(), PreviewPhotoActivity.class );
						i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
						i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
						
						i.putExtra("name", contactInfo.getName() );
						i.putExtra("greeting", contactInfo.getGreeting() );
						i.putExtra("number", Util.getNationalMDN( contactInfo.getNumber() ) );
						i.putExtra("photopath", strVideoPath );	
						i.putExtra("isMultiple", false);
						i.putExtra("isPreview", true);
						startActivity( i );
						
					}
				}
			});
		}
	}
}
