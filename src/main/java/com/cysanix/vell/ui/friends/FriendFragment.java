/*
 * Shows the user's friends in one ListView, built by merging new friends, friends with an updated
 * video, pending requests and the remaining friends, in that order, into one list behind
 * ContactAdapter. The list is rebuilt from ContactManager in onCreateView, on resume, and whenever
 * the FRIENDS_LIST_UPDATE broadcast reaches the receiver registered in onCreateView, which stays
 * registered until onDestroy. ContactAdapter also implements SectionIndexer, so the index bar can
 * jump to the first friend whose name starts with a given letter or Hangul initial consonant. Rows
 * start video and thumbnail downloads through DownloadManager, and the static maps boxProgress and
 * boxThumbnail let download handlers find the view bound to an id right now. The two ThreadWorker
 * subclasses chain a download session: a session reply starts the file download, and finishing it
 * closes the session and broadcasts the list update.
 */
package com.cysanix.vell.ui.friends;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactInfo;
import com.cysanix.vell.contact.ContactManager;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.network.ThreadWorker;
import com.cysanix.vell.network.XMLFactory;
import com.cysanix.vell.ui.call.PreviewPhotoActivity;
import com.cysanix.vell.ui.call.PreviewVideoActivity;
import com.cysanix.vell.ui.widget.CustomTextView;
import com.cysanix.vell.ui.widget.Custom_Dialog;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.DownloadManager;
import com.cysanix.vell.util.GuideViewManager;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * onCreateView must run before notifyFriendListRefresh, because the refresh uses listview and the
 * activity field, which are both set there.
 */
public class FriendFragment extends Fragment{
	private ListView listview;

	/**
	 * Replaced by a new ContactAdapter on every initAdapter call, so any older reference to it
	 * shows stale rows.
	 */
	ArrayAdapter<ContactInfo> contactAdapter;
	ArrayAdapter<ContactInfo> recommendAdapter;
	ArrayAdapter<ContactInfo> requestAdapter;
	ArrayAdapter<ContactInfo> inviteAdapter;
	ArrayAdapter<ContactInfo> blockAdapter;
	/**
	 * Filled with friends from ContactManager. After initAdapter runs, it holds only the friends
	 * that were not copied into newList or updateList.
	 */
	private ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();
	private ArrayList<ContactInfo> requestList = new ArrayList<ContactInfo>();
	/**
	 * Copies of friends with a pending new video id or an update flag, tagged UPDATEVELL.
	 */
	private ArrayList<ContactInfo> updateList = new ArrayList<ContactInfo>();
	private ArrayList<ContactInfo> newList = new ArrayList<ContactInfo>();
	/**
	 * Backing list of the adapter. It is cleared and refilled in place, in the order new, updated,
	 * requests, then the rest.
	 */
	private ArrayList<ContactInfo> friendsList = new ArrayList<ContactInfo>();
    /**
     * Static, so they are shared by every instance and set in onCreateView. The same application
     * context registers and unregisters mReceiver, so both calls use one context.
     */
    private static Context context;
    private static Activity activity; 
    
	/**
	 * Decoded thumbnails keyed by video id, with the key "0" for the shared default thumbnail.
	 * Cleared in onDestroy.
	 */
	private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

	private IndexBar indexBar;
	private TextView indexNotice;
	private TextView noItemText;
	
	private Custom_Dialog mDialog;
	private AnimationSet mAniSet;
	private LayoutAnimationController mController;
	/**
	 * Map ids to the row views currently bound to them. ListView recycles rows, so getView first
	 * drops any entry that still points at a recycled view, then re-keys it. A handler that gets
	 * null knows no visible row shows that id.
	 */
	private static HashMap<String, ProgressBar> boxProgress = new HashMap<String, ProgressBar>();
	private static HashMap<String, ImageButton> boxThumbnail = new HashMap<String, ImageButton>();
	/**
	 * Stops a second registration when onCreateView runs again on the same instance.
	 */
	private boolean isReceiverRegister = false;

	@Override
	public void onStart() {
		FlurryAgent.onStartSession(getActivity(), GlobalPreferences.flurry_project);
		// Points error popups at the current activity each time the fragment starts.
		GlobalPreferences.errorPopupContext = getActivity();
		super.onStart();
	}

	@Override
	public void onStop() {
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}

	@Override
    public void onPause() {
        super.onPause();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// The refresh is skipped when the user comes back from the popup or preview screens opened
		// from this list. setAdapter would otherwise rebuild the list and reset its scroll. The
		// check is a substring match on the last activity's class name.
		if(!Util.getLastActivityClassName().contains("InfoPopupActivity")
			&& !Util.getLastActivityClassName().contains("PreviewPhotoActivity")
			&& !Util.getLastActivityClassName().contains("PreviewVideoActivity")){
			notifyFriendListRefresh();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		context = activity.getApplicationContext();
		// Must come before setAdapter, because it creates contactAdapter, and it needs the
		// activity field set just above.
		initAdapter();
		mAniSet = getAnimationSet();
		// A delay of 0.5 starts each row's animation half an animation duration after the row
		// before it, so rows cascade in.
		mController = new LayoutAnimationController(mAniSet, 0.5f);
		View view = inflater.inflate(R.layout.activity_friends_main, container, false);
		listview = (ListView)view.findViewById(R.id.lv_friends);
		listview.setAdapter(contactAdapter);
		listview.setLayoutAnimation(mController);
		// noItemText is still null here on first creation, so the adapter's override skips the
		// empty-text update; that is why the check further down repeats it.
		contactAdapter.notifyDataSetChanged();
		indexNotice = (TextView)view.findViewById(R.id.indexNotice);
		indexBar = (IndexBar)view.findViewById(R.id.indexbar);
		indexBar.setListView(listview);
		// A long press calls willDisappear with 1000 and the notice view after showing the index
		// bar. Returning true consumes the press so no click follows. The same handler is set on
		// each row and its text views in getView.
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	@Override
        	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        		Ln.e("onItemLongClick IN");
        		indexBar.setVisibility(View.VISIBLE);
        		indexBar.willDisappear(1000, indexNotice);
        		return true;
        	}
		});  
		listview.setOnLongClickListener(new View.OnLongClickListener() {
        	@Override
        	public boolean onLongClick(View v) {
        		Ln.e("onLongClick IN");
        		indexBar.setVisibility(View.VISIBLE);
        		indexBar.willDisappear(1000, indexNotice);
        		return true;
        	}
		});
		noItemText= (TextView)view.findViewById(R.id.noItem);
		// Shows the "no items" text when the freshly built adapter has no rows.
		if(listview.getCount()>0){
			noItemText.setVisibility(View.GONE);
		}else{
			noItemText.setVisibility(View.VISIBLE);
		}
		
		// Registered on the application context, so broadcasts still arrive while the fragment's
		// view is gone, until onDestroy unregisters.
		if(isReceiverRegister == false){
			// 1. Create a new Intent filter
			IntentFilter filter = new IntentFilter("com.cysanix.vell.action.FRIENDS_LIST_UPDATE");
			
			Ln.d("FriendMainActivity, register B/C");
			
			// 2. Register the receiver
			context.registerReceiver(mReceiver, filter);
			isReceiverRegister = true;
		}
		
		GuideViewManager.getInstance().close();    		
		// The guide shows on the first visit or whenever the friend list is empty. The flag is
		// cleared right after, so later visits show it only for an empty list.
		boolean isFirstVisitFriend = SharedPrefUtils.getInstance().getBoolSharedPreference("pref_is_first_visit_friend");
		if(isFirstVisitFriend || 
				(friendsList == null || friendsList.size() == 0)){ 
			// user is not friend yet 
			GuideViewManager.getInstance().show(GuideViewManager.TYPE_GUIDE_FRIEND);
			
			// edit the pref to not show the guide message anymore
			SharedPrefUtils.getInstance().startEditing();
			SharedPrefUtils.getInstance().setSharedPreference("pref_is_first_visit_friend", false);
			SharedPrefUtils.getInstance().endEditing();
			
		}
        return view;
    }
	
	/**
	 * Each row fades in over 50 ms while sliding 100 ms from one row height above (-1.0 relative
	 * to itself on y) into place. AnimationSet(true) makes both animations share the set's
	 * interpolator.
	 */
	private AnimationSet getAnimationSet()
    {
    	// Fade in AND Translate move
    	AnimationSet as = new AnimationSet(true);
    	Animation mFadeIn = new AlphaAnimation(0.0f, 1.0f);
    	mFadeIn.setDuration(50);  // animation duration
    	as.addAnimation(mFadeIn);
    	Animation mMove = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,  
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    	mMove.setDuration(100); // animation duration
     	as.addAnimation(mMove);
    	return as;
    }
	
    private final static char HANGUL_BEGIN_UNICODE = 44032;  // 가(시작)
    private final static char HANGUL_LAST_UNICODE = 55203;   // 힣(끝)
    private final static char HANGUL_BASE_UNIT = 588;       // 각 자음 마다 가지는 글자수 (한글 유니코드 마다 588개씩 증가)
    //초성 (현대 한글 자모 갯수에 따라 변화합니다. )
    private final static char[] INITIAL_SOUND = { 0x3131, 0x3132, 0x3134, 0x3137, 0x3138,
            0x3139, 0x3141, 0x3142, 0x3143, 0x3145,
            0x3146, 0x3147, 0x3148, 0x3149, 0x314a,
            0x314b, 0x314c, 0x314d, 0x314e
    };
	
	/**
	 * Needs isHangul(s) to be true, or index falls outside INITIAL_SOUND. Each initial consonant
	 * covers 588 syllables (21 vowels × 28 finals). Example: U+B098 (45208) minus 44032 is 1176,
	 * and 1176/588 = 2, which gives INITIAL_SOUND[2] = 0x3134. The last syllable 55203 gives
	 * 11171/588 = 18, the final entry.
	 */
	private static char getInitialSound(char s)
	{
	    int hanBegin = (s - HANGUL_BEGIN_UNICODE);
	    int index = hanBegin / HANGUL_BASE_UNIT;
	    return INITIAL_SOUND[index];
	}
	
	private static boolean isHangul(char s)
	{
	    // Covers only precomposed syllables. Compatibility jamo such as 0x3131 are outside the
	    // range, so a name that already starts with one keeps that character as its index key.
	    return (HANGUL_BEGIN_UNICODE <= s && s <= HANGUL_LAST_UNICODE);
	}
	
	/**
	 * Needs listview to be non-null, so it may only run after onCreateView. Any attached adapter
	 * is swapped for a new one built by initAdapter. Once there is at least one row, the guide
	 * overlay is closed.
	 */
	public void notifyFriendListRefresh()
	{
		initAdapter();
		listview.setAdapter(contactAdapter);
		contactAdapter.notifyDataSetChanged();
		
		if(contactAdapter.getCount() > 0){
			GuideViewManager.getInstance().close();
		}
	}
	
	/**
	 * For each source, removes the first contactList entry whose number matches, ignoring case.
	 * The break allows at most one removal per source and also stops the index loop right after
	 * the list shrinks.
	 */
	private void deleteAlertContactInfo(ArrayList<ContactInfo> ciList){
		for(ContactInfo source : ciList){
			for(int i =0;i<contactList.size();i++){
				ContactInfo dest = contactList.get(i);
				if(dest.getNumber().equalsIgnoreCase(source.getNumber())){
					contactList.remove(i);
					break;
				}
			}
		}
	}
	
    /**
     * Rebuilds all lists from ContactManager. It splits new and updated friends into tagged
     * copies, removes them from contactList so each friend appears once, concatenates the groups
     * into friendsList, updates the badge and creates a fresh adapter.
     */
    private void initAdapter()
    {	
    	friendsList.clear();
    	newList.clear();
    	updateList.clear();
    	requestList.clear();
    	contactList.clear();

    	ContactManager.getInstance().getRequestFriendList(requestList);
    	ContactManager.getInstance().getFriendList(contactList);

    	//추가적으로 정렬하면 좋을 듯.
    	for(ContactInfo ci : contactList){
    		// A new friend wins over an update, so a friend that is both lands only in newList.
    		// Copies are made so the changed contact kind lives on the copy, not on the object
    		// from ContactManager.
    		if(ci.isNewFriend()){
    			ContactInfo newCi = new ContactInfo(ci.getNumber(), ci.getName(), ci.getEmail(), ci.getFromContact(), ci.getGreeting(),
        				ci.getVideoId(), ci.getStatus(), ci.getInvite(), ci.getBlock(), ci.getInviteRequest(), ci.getAddTime(),
        				ci.getContactId(), ci.getDownloadTime(), ci.getDisplayName());
            	// The new video id is copied only when non-empty; otherwise the copy keeps the
            	// default the constructor gives it.
            	if(!ci.getNewVideoId().isEmpty()){
            		newCi.setNewVideoId(ci.getNewVideoId());
            	}
            	newCi.setContactKind(ContactInfo.ContactKind.NEWFRIEND);
            	newList.add(newCi);
    		} else if(!ci.getNewVideoId().isEmpty() || ci.getIsUpdate()){
    			ContactInfo updateCi = new ContactInfo(ci.getNumber(), ci.getName(), ci.getEmail(), ci.getFromContact(), ci.getGreeting(),
        				ci.getVideoId(), ci.getStatus(), ci.getInvite(), ci.getBlock(), ci.getInviteRequest(), ci.getAddTime(),
        				ci.getContactId(), ci.getDownloadTime(), ci.getDisplayName());
    			updateCi.setNewVideoId(ci.getNewVideoId());
    			updateCi.setContactKind(ContactInfo.ContactKind.UPDATEVELL);
    			updateList.add(updateCi);
    		}
    	}
    	
    	// Matching is by number, so each tagged copy removes its original from contactList.
    	deleteAlertContactInfo(newList);
    	deleteAlertContactInfo(updateList);
    	
    	if(newList.size() > 0){
    		friendsList.addAll(newList);
    	}
    	if(updateList.size() > 0){
    		friendsList.addAll(updateList);
    	}
    	if(requestList.size() >0){
    		friendsList.addAll(requestList);
    	}
    	if(contactList.size() > 0){
    		friendsList.addAll(contactList);
    	}

    	// The badge counts only rows that need attention. For example, 2 new, 1 updated and 3
    	// requests set 6 on badge index 4.
    	int nBadge = newList.size() + updateList.size() + requestList.size();
    	Util.setBadgeAtIndex(4, nBadge);
    	
    	Ln.d("## FriendFragment initAdapter : " + Util.getLCDW());
    	
    	contactAdapter = null;
    	// The adapter wraps friendsList itself, not a copy. Its constructor builds the section
    	// index from the order above.
    	contactAdapter = new ContactAdapter(activity, R.layout.list_friends_group_row, friendsList);
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AnalyticsUtils.getInstance(getActivity()).trackPageView("/"+Util.getPackageName()+".FriendFragment");
	}

	/**
	 * Wraps the single contact in a list because the popup reads a parcelable list extra.
	 * dialogType 12 is used for non-request rows.
	 */
	private void startInfoPopup(ContactInfo contactInfo){
			ArrayList<ContactInfo> tempList = new ArrayList<ContactInfo>();
			tempList.add(contactInfo);
			Intent intent = new Intent(activity, InfoPopupActivity.class);
			intent.putParcelableArrayListExtra("contactInfo", tempList);
			intent.putExtra("dialogType", 12);
			startActivity(intent);
	}
	private void setSubMenuClickListener(TextView tv, final ContactInfo contactInfo){
		tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Ln.d("## setSubMenuClickListener");
        		startInfoPopup(contactInfo);
            }
        });
	}
	
	/**
	 * Shared by every row's click handler. Each Handler copies it into its own final videoId when
	 * created, so a later click on another row does not change which progress bar an earlier
	 * download updates.
	 */
	private String strDownloadVideo;
    /**
     * Request rows open the popup with dialogType 13. Other rows with a pending new video id hide
     * the button and start downloading it.
     */
    private void setBtnMenuClickListener(final ImageView iv, final ContactInfo info, final ProgressBar pBar){

		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				if(info.getContactKind() == ContactInfo.ContactKind.REQUEST){
					ArrayList<ContactInfo> tempList = new ArrayList<ContactInfo>();
					tempList.add(info);
					Intent intent = new Intent(activity, InfoPopupActivity.class);
					intent.putParcelableArrayListExtra("contactInfo", tempList);
					intent.putExtra("dialogType", 13);
					startActivity(intent);
				}else{
					strDownloadVideo = info.getNewVideoId();
					if(!strDownloadVideo.isEmpty()){
						iv.setVisibility(View.INVISIBLE);
						// The Handler is created in a click callback, so its messages are handled
						// on the main thread and may touch views.
						DownloadManager.getInstance().downloadVell(strDownloadVideo, new Handler(){						
							final String videoId = strDownloadVideo;
							
							@Override
				        	public void handleMessage(Message msg){
								super.handleMessage(msg);
								Ln.d("msg what : " + msg.what + ", arg1 : " + msg.arg1);
				        		// Looked up on every message, not captured, because the row may
				        		// have been recycled. A null result means no visible row is bound
				        		// to this video id, and the progress message is dropped.
				        		ProgressBar pb = boxProgress.get(videoId);						
				        		switch(msg.what)
				        		{
				        			case DownloadManager.MESSAGE_DOWNLOAD_START:
				        				if(pb != null)
				        				{
				        					pb.setVisibility(View.VISIBLE);
				        				}
				        				break;
				        			case DownloadManager.MESSAGE_DOWNLOAD_PROGRESS:
				        				if(pb != null){
				        					Ln.e("set progress");
				        					pb.setVisibility(View.VISIBLE);
				        					pb.setProgress(msg.arg1);
				        				}
				        				break;
				        			case DownloadManager.MESSAGE_DOWNLOAD_COMPLETE:
				        				// Records the completion time for this friend's number in
				        				// the database. The list itself is not refreshed here.
				        				DBManager.getInstance().friendUpdateDownloadTime(info.getNumber(), System.currentTimeMillis());
				        				break;
				        			case DownloadManager.MESSAGE_DOWNLOAD_FAIL:
				        				iv.setVisibility(View.VISIBLE);//Visible
				        				if(pb != null){
				        					pb.setVisibility(View.INVISIBLE);
				        				}
				        				break;
				        			default:
				        				break;	        			
				        		}
				        	}
			        	});
					}
				}
			}
		});
	}
    
    /**
     * Resolves the local file for the friend's current video id, falling back to the default video
     * path preference when none exists. A path ending in ".vell" opens the video preview, and any
     * other path opens the photo preview.
     */
    private void setPlayClickListener(ImageButton btn, final ContactInfo contactInfo){
    	btn.setOnClickListener(new View.OnClickListener() {		
		  	@Override		  	
		  	public void onClick(View v) {
		  		Intent i;
		  		String strVideoPath = Util.checkFriendFileExist(contactInfo.getVideoId());
		  		Ln.d("### strVideoPath : " + strVideoPath);
		  		if(strVideoPath == null)
		  			strVideoPath = SharedPrefUtils.getInstance().getStringSharedPreference("profile_defaultvell_path");
		  		
		  		if(strVideoPath.endsWith(".vell")){
					i = new Intent(GlobalPreferences.getContext(), PreviewVideoActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("name", contactInfo.getName());
					i.putExtra("greeting", contactInfo.getGreeting());
					// Both previews get the number converted by Util.getNationalMDN, not the raw
					// stored number.
					i.putExtra("number", Util.getNationalMDN(contactInfo.getNumber()));
					i.putExtra("videopath", strVideoPath);
				}else{
					i = new Intent(GlobalPreferences.getContext(), PreviewPhotoActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("name", contactInfo.getName());
					i.putExtra("greeting", contactInfo.getGreeting());
					i.putExtra("number", Util.getNationalMDN(contactInfo.getNumber()));
					i.putExtra("photopath", strVideoPath);
					i.putExtra("isMultiple", false);
					i.putExtra("isPreview", true);
				}
				startActivity(i);
		  	}
    	});
    }

	/**
	 * Adapter over friendsList that picks one of two row layouts by contact kind and also serves
	 * as the SectionIndexer for the index bar.
	 */
	private class ContactAdapter extends ArrayAdapter<ContactInfo> implements SectionIndexer
	{	
		private Context mContext;
        ArrayList<ContactInfo> items ;
        HashMap<String, Integer> indexer;
        String[] sections;
        
        /**
         * Runs only from the constructor, so the index matches the list at construction; a refresh
         * builds a new adapter anyway. Only TWOWAY_FRIEND rows with a non-empty name are indexed,
         * keyed by the upper-cased first character, with Hangul reduced to its initial consonant.
         */
        private void refreshIndexer()
		{
			indexer = new HashMap<String, Integer>();
			// Walks backwards so each key's final put holds the smallest position. Example: if
			// rows 9 and 5 both start with K, 9 is stored first and then replaced by 5.
			for(int i = items.size()-1;i>=0;i--)
			{
				if(items.get(i).getContactKind() == ContactInfo.ContactKind.TWOWAY_FRIEND){
					String name = items.get(i).getName();
					if(name==null || name.isEmpty()){
						continue;
					}
					char c = name.toUpperCase().charAt(0);
					
					if(isHangul(c))
		            {
		            	c = getInitialSound(c);
		            }
					
					indexer.put( String.valueOf(c), i);					
					Ln.d("Indexer put, char : " + c + ", index : " + i);
				}
			}
			
			Set<String> keys = indexer.keySet();
			Iterator<String> it = keys.iterator();
			ArrayList<String> keyList = new ArrayList<String>();
			while(it.hasNext())
			{
				String key = it.next();
				keyList.add(key);
				Ln.d("ContactAdapter, keyList add : " + key);
			}
			// Natural String order sorts by UTF-16 value, so digits come before Latin capitals,
			// which come before Hangul jamo at 0x3131 and up.
			Collections.sort(keyList);	

			sections = new String[keyList.size()];
			keyList.toArray(sections);			
		}
		
        public ContactAdapter(Context context, int textViewResourceId, ArrayList<ContactInfo> items) {
                super(context, textViewResourceId,items);   
                this.mContext = context;
                this.items = items;
                
                Ln.d("ContactAdapter, items size : " + items.size());
                
                refreshIndexer();
        }

        /**
         * Row views are built for the contact at position, and every listener and visibility is
         * set again on each call because recycled rows keep the previous contact's state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {        	
                final ContactInfo contactInfo = items.get(position);
                
                View vRow;
                
                LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                String tag = null;
                
                // The adapter declares no view types, so a recycled view may use the other layout.
                // The string tag set at inflation is checked before a view is reused.
                if(convertView != null){
                	tag = (String)convertView.getTag();
                }

                if(contactInfo.getContactKind() == ContactInfo.ContactKind.TWOWAY_FRIEND){
                	if(tag == null || tag.equalsIgnoreCase("list_friends_group_row") == false )
                	{
                		vRow = vi.inflate(R.layout.list_friends_group_row, null);
                		vRow.setTag("list_friends_group_row");
                	}
                	else  	
                	{
                		vRow = convertView;
                	}
                }
                else{
                	if(tag == null || tag.equalsIgnoreCase("list_friends_new_row") == false )
                	{
                		vRow = vi.inflate(R.layout.list_friends_new_row, null);
                		vRow.setTag("list_friends_new_row");
                	}
                	else  	
                	{
                		vRow = convertView;
                	}
                }
                
                vRow.setOnLongClickListener(new View.OnLongClickListener() {
                	@Override
                	public boolean onLongClick(View v) {
                		Ln.e("onLongClick IN");
                		indexBar.setVisibility(View.VISIBLE);
                		indexBar.willDisappear(1000, indexNotice);
                		return true;
                	}
				});
                // Request rows ignore row clicks. Their popup opens only from the download/request
                // button.
                vRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	if(contactInfo != null){
                    		if(contactInfo.getContactKind() != ContactInfo.ContactKind.REQUEST){
                    			startInfoPopup(contactInfo);
                    		}
                    	}
                    }
                });
                
                if(contactInfo != null)
                {
                	CustomTextView tv_name = (CustomTextView) vRow.findViewById(R.id.tv_name);
                	if (tv_name != null){
                		tv_name.setText(contactInfo.getName());
                		tv_name.setMaxLines(1);
                		tv_name.setOnLongClickListener(new View.OnLongClickListener() {
                        	@Override
                        	public boolean onLongClick(View v) {
                        		Ln.e("onLongClick IN");
                        		indexBar.setVisibility(View.VISIBLE);
                        		indexBar.willDisappear(1000, indexNotice);
                        		return true;
                        	}
        				});
                	}
                   
                    CustomTextView tv_greeting = (CustomTextView) vRow.findViewById(R.id.tv_greetingMsg);

                    if (tv_greeting != null){
                    	// Request rows show the national form of the number in place of the
                    	// greeting.
                    	if(contactInfo.getContactKind() == ContactInfo.ContactKind.REQUEST) {
                    		tv_greeting.setText(Util.getNationalMDN(contactInfo.getNumber()));
	                    } else {
	                    	tv_greeting.setText(contactInfo.getGreeting());
	                    }
                    	tv_greeting.setMaxLines(2);
                    	tv_greeting.setOnLongClickListener(new View.OnLongClickListener() {
                        	@Override
                        	public boolean onLongClick(View v) {
                        		Ln.e("onLongClick IN");
                        		indexBar.setVisibility(View.VISIBLE);
                        		indexBar.willDisappear(1000, indexNotice);
                        		return true;
                        	}
        				});
                    }
                    
                    if(contactInfo.getContactKind() != ContactInfo.ContactKind.REQUEST){
                    	setSubMenuClickListener(tv_name, contactInfo);
                        setSubMenuClickListener(tv_greeting, contactInfo);
                    }
                    
                    ImageButton ibt_Play = (ImageButton) vRow.findViewById(R.id.btn_play);
                    SharedPrefUtils prefs = SharedPrefUtils.getInstance();
                    // Default path is the friends thumbnail folder plus video id plus ".png". When
                    // the id is null or empty, or the file is missing, the default thumbnail path
                    // from preferences is used and isDefaultThumb selects the cache key "0".
                    String strThumbPath = new StringBuilder(String.valueOf(GlobalPreferences.MY_VELL_FRIENDS_THUMB_PATH)).append(contactInfo.getVideoId()).append(".png").toString();
                    boolean isDefaultThumb = false;
                    if(contactInfo.getVideoId() == null || contactInfo.getVideoId().isEmpty() || !Util.isFileExist(strThumbPath))
                    {
                    	strThumbPath = prefs.getStringSharedPreference("profile_defaultvell_thumb_path");
                    	isDefaultThumb = true;
                    }
                    
                    // Removes the stale key of a recycled button, so a download for that key
                    // cannot paint over the contact now shown in it.
                    if(boxThumbnail.containsValue(ibt_Play))
                    {
                    	Set<Map.Entry<String, ImageButton>> s = boxThumbnail.entrySet();
						Iterator<Map.Entry<String, ImageButton>> iterator = s.iterator();
						while(iterator.hasNext())
						{
							Map.Entry<String, ImageButton> e = iterator.next();
							if(e.getValue() == ibt_Play)
							{
								String key = e.getKey();
								boxThumbnail.remove(key);
								break;
							}
						}
                    }
					
                    final String thumbId = contactInfo.getThumbVideoId();
                    // HashMap accepts a null key, so a contact without a thumbnail id is stored
                    // under null.
                    boxThumbnail.put(thumbId, ibt_Play);
                    
                    // Request rows use the request thumbnail folder. When the file is missing, it
                    // is downloaded, and on completion the image is set on whichever button is
                    // mapped to thumbId at that moment.
                    if(contactInfo.getContactKind() == ContactInfo.ContactKind.REQUEST)
                    {
                    	if(thumbId != null && !thumbId.isEmpty())
                    	{
                    		final String thumbPath = new StringBuilder(String.valueOf(GlobalPreferences.MY_VELL_REQ_FRIENDS_THUMB_PATH)).append(thumbId).append(".png").toString();
                    		if(Util.isFileExist(thumbPath))
                    			strThumbPath = thumbPath;
                    		else
                    		{
                    			DownloadManager.getInstance().downloadReq(thumbId, new Handler(){
	                    	        @Override
	                    	        public void handleMessage(Message msg) {
	                    	        	if(msg.what == DownloadManager.MESSAGE_DOWNLOAD_COMPLETE)
	                    	        	{
	                    	        		ImageButton ib = boxThumbnail.get(thumbId);
	                    	        		Ln.e("request friend thumbnail download complete, set image, ib : " + ib + ", thumbPath : " + thumbPath);
	                    	        		if(ib != null && thumbPath.length() > 0)
	    									{
	    										File file = new File(thumbPath);
	    										if (file.exists()) {
	    											Bitmap bm = null;
	    											Uri.fromFile(file);
	    											try {
	    												BitmapFactory.Options options = new BitmapFactory.Options();
	    												// Files over 30 KB (30720 bytes) are decoded with
	    												// inSampleSize 4, which is a quarter of the width
	    												// and height, so 1/16 of the pixels.
	    												if (file.length() > 30 * 1024) {
	    													options.inSampleSize = 4;
	    												}
	    												bm = BitmapFactory.decodeFile(thumbPath, options);
	    											} catch (Exception e) {
	    												e.printStackTrace();
	    											} finally {
	    												Drawable thumbImg = new BitmapDrawable(bm);
	    												ib.setBackgroundDrawable(thumbImg);
	    												Ln.d("set complete...");
	    											}
	    										}
	    									}
	                    	        	}
	                    	        	super.handleMessage(msg);
	                    	        }
                    			});
                    		}
                    	}
                    }

					// The resolved path is empty when the default-thumbnail preference is empty,
					// and then no background is set.
					if(strThumbPath.length() > 0)
					{
						File file = new File(strThumbPath);
						if (file.exists()) {
							Bitmap bm = null;
							Uri.fromFile(file);
							
							if(isDefaultThumb)
							{
								// Rows share a bitmap through the cache, so each thumbnail file is
								// decoded at most once per cache key until onDestroy clears it.
								bm = bitmapCache.get("0");
							}
							else
							{
								bm = bitmapCache.get(contactInfo.getVideoId());
							}
							
							if(bm == null)
							{
								try {
									BitmapFactory.Options options = new BitmapFactory.Options();
									if (file.length() > 30 * 1024) {
										options.inSampleSize = 4;
									}
									bm = BitmapFactory.decodeFile(strThumbPath, options);
									if(isDefaultThumb)
									{
										bitmapCache.put("0", bm);
									}
									else
									{
										bitmapCache.put(contactInfo.getVideoId(), bm);
										Ln.d("thumbId : " + contactInfo.getVideoId() + ", strThumbPath : " + strThumbPath);
									}
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									// Runs even when decoding throws, so the button then gets a
									// drawable with a null bitmap.
									Drawable thumbImg = new BitmapDrawable(bm);
									ibt_Play.setBackgroundDrawable(thumbImg);
								}
							}
							else
							{
								Drawable thumbImg = new BitmapDrawable(bm);
								ibt_Play.setBackgroundDrawable(thumbImg);
							}
						}
					}
					
					// Only non-request rows can play. Request rows hide the play overlay instead.
					if(contactInfo.getContactKind() != ContactInfo.ContactKind.REQUEST){
                        setPlayClickListener(ibt_Play, contactInfo);
					}else{
						ImageView iv = (ImageView)vRow.findViewById(R.id.btn_play_my_list);
						if(iv!=null){
							iv.setVisibility(View.INVISIBLE);
						}
					}
					
					// The progress bar is hidden and removed from any id it was mapped to before.
					// Non-two-way rows map it again under their new video id below.
					ProgressBar pBar = (ProgressBar)vRow.findViewById(R.id.progressbar01);
					if(pBar != null){
						pBar.setVisibility(View.INVISIBLE);
						if(boxProgress.containsValue(pBar))
			            {
			            	Set<Map.Entry<String, ProgressBar>> s = boxProgress.entrySet();
							Iterator<Map.Entry<String, ProgressBar>> iterator = s.iterator();
							while(iterator.hasNext())
							{
								Map.Entry<String, ProgressBar> e = iterator.next();
								if(e.getValue() == pBar)
								{
									String key = e.getKey();
									boxProgress.remove(key);
									break;
								}
							}
			            }
					}

					// Two-way friends have no download control. Other rows map their new video id
					// to this row's progress bar so setBtnMenuClickListener's handler can find it.
					if(contactInfo.getContactKind() != ContactInfo.ContactKind.TWOWAY_FRIEND){
						ImageView iv = (ImageView)vRow.findViewById(R.id.iv_download);
						String newVideoId = contactInfo.getNewVideoId();
						if(newVideoId != null && !newVideoId.isEmpty())
						{
							boxProgress.put(newVideoId, pBar);
						}
						
						String strDownloadFile = contactInfo.getNewVideoId();
						
						// The button is active for requests, or when there is a new video id to
						// fetch.
						if(contactInfo.getContactKind() == ContactInfo.ContactKind.REQUEST || strDownloadFile.isEmpty() == false)//new video id가 있을 시에만... 다운로드 버튼 활성화(request는 예외)
						{
							// When the id is already queued in DownloadManager, the row shows the
							// progress bar at 0 in place of the button.
							if(DownloadManager.getInstance().queueCheck(strDownloadFile)){
								iv.setVisibility(View.INVISIBLE);
								pBar.setVisibility(View.VISIBLE);
								pBar.setProgress(0);
							}
							else
							{
								if(contactInfo.getContactKind() == ContactInfo.ContactKind.REQUEST){
									iv.setImageResource(R.drawable.btn_custom_friend_request);
								} else {
									iv.setImageResource(R.drawable.btn_custom_download);
								}
								iv.setVisibility(View.VISIBLE);
								pBar.setVisibility(View.INVISIBLE);
							}
							setBtnMenuClickListener(iv, contactInfo, pBar);
						}else{
							iv.setVisibility(View.INVISIBLE);//INVISIBLE
						}
					}
                    
                    // All three badges are hidden first because a recycled row may still show the
                    // previous contact's badge. Then at most one is shown, by kind, and two-way
                    // friends get none.
                    if(vRow.findViewById(R.id.iv_req) != null)
                    	vRow.findViewById(R.id.iv_req).setVisibility(View.INVISIBLE); 
                    if(vRow.findViewById(R.id.iv_update) != null)
                    	vRow.findViewById(R.id.iv_update).setVisibility(View.INVISIBLE);
                    if(vRow.findViewById(R.id.iv_new) != null)
                    	vRow.findViewById(R.id.iv_new).setVisibility(View.INVISIBLE);
                    
                    if(contactInfo.getContactKind() == ContactInfo.ContactKind.REQUEST)                   
                    	vRow.findViewById(R.id.iv_req).setVisibility(View.VISIBLE); 
                    else if(contactInfo.getContactKind() == ContactInfo.ContactKind.UPDATEVELL)
                    	vRow.findViewById(R.id.iv_update).setVisibility(View.VISIBLE);
                    else if(contactInfo.getContactKind() == ContactInfo.ContactKind.NEWFRIEND)
                    	vRow.findViewById(R.id.iv_new).setVisibility(View.VISIBLE);
                }

                return vRow;
        }

		@Override
		public int getPositionForSection(int section) {
			Ln.d("FriendMainActivity, getPositionForSection, section : " + section);
			final String letter = String.valueOf((char) section);
			
			Integer index = indexer.get(letter);
			if(index == null)
			{
				index = -1;
			}
			Ln.d("letter : " + letter + ", index : " + index);
			indexNotice.setText(letter);
			indexNotice.setVisibility(View.VISIBLE);
			indexNotice.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(indexNotice.getText() == letter) {
						indexNotice.setVisibility(View.GONE);
					}
				}
			}, 800);
			return index;
		}

		@Override
		public int getSectionForPosition(int position) {
			Ln.d("FriendMainActivity, getSectionForPosition, position : " + position);
			return 0;
		}

		@Override
		public Object[] getSections() {
			Ln.d("FriendMainActivity, getSections IN");
			return sections;
		}
		
		@Override
		public void notifyDataSetChanged(){
			if(noItemText !=null){
				if(this.getCount()>0){
					noItemText.setVisibility(View.GONE);
				}else{
					noItemText.setVisibility(View.VISIBLE);
				}
			}
			if(listview!=null && indexBar != null){
				indexBar.setListView(listview);
			}
			super.notifyDataSetChanged();
		}

	}
	/**
	 * Download worker: onPreExecute shows and resets the progress bar. When the result is "true",
	 * onPostExecute marks every video found on disk as downloaded, cleans video files and
	 * broadcasts FRIENDS_LIST_UPDATE so mReceiver rebuilds the list.
	 */
	private class FileSendWorker extends ThreadWorker{

		private ProgressBar mProgressBar;
        private TextView mCount;
        private TextView mPercent;
        private int totalProgress = 0;
		
        public void setProgressBar(ProgressBar pBar){
        	mProgressBar = pBar;
        }

		@Override
		protected void onPostExecute(String result) {
			try{
				super.onPostExecute(result);
				Ln.d("FileSendWorker, onPostExecute, result : " + result);
				
				if(result!=null){
					// The session is closed for any non-null result, success or failure.
					downloadSessionClose(session);
				}	
				
				if(result.equalsIgnoreCase("true")){
					ArrayList<String> newVideoList = ContactManager.getInstance().getAllNeedDownloadVideoID();
					for(String s : newVideoList){
						String path = Util.checkFriendFileExist(s);
						Ln.d("exist check, path : " + path);
						if(path != null)
						{
							// Only ids whose file is found on disk are updated in the database, so
							// a missing file stays pending.
							DBManager.getInstance().friendUpdateVideoId(s);
						}
					}
					Util.cleanVideoFiles();
				    Ln.d("FriendMainActivity, After file download, sendBroadcast : ACTION_NOTIFY_FRIEND_LIST_UPDATE");
				    Intent intent = new Intent("com.cysanix.vell.action.FRIENDS_LIST_UPDATE");
				    activity.sendBroadcast(intent);
				}else{
					ToastUtils.showToast("다운로드가 실패하였습니다. 다시 시도해 주세요.");
				}
			}catch(Exception e)
            {
            	Util.getInstance().sendErrorReport(e);
            }
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(mProgressBar != null){
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.setMax(100);
				mProgressBar.setProgress(0);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			Ln.d("FriendMainActivity, FileSendWorker, onProgressUpdate, value : " + values[0]);
			
			// Overall progress counts each finished file as 100. For example, with currentCount 2,
			// value 40 and totalCount 5, totalProgress is 240 and valueInt is 48. The bar itself
			// is set to the per-file value.
			totalProgress = currentCount * 100;
			totalProgress += values[0];
			
			if(mProgressBar != null){
				int valueInt = totalProgress / totalCount;
				String valueStr = Integer.toString(valueInt);

				mProgressBar.setProgress(values[0]);
				String mCountStr = new StringBuilder().append(currentCount + 1).append("/").append(totalCount).toString();
			}
		}
		
	}
	/**
	 * Sends an XML request. On an "OK" status it reads the session id, URL and key set from the
	 * reply and hands them to downloadFriendsVideoAndThumbnail with this worker's progress bar.
	 */
	private class XMLSendWorker extends ThreadWorker{
		
        private ProgressBar progressBar;
        public void setPBar(ProgressBar pBar){
        	progressBar = pBar;
        }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String status = XMLFactory.parseXML(result, "status");
			Ln.d("FriendMainActivity, XMLSendWorker, onPostExecute, TAG_DOWNLOAD, status : " + status);

			 /** parsing xml **/
            if(status.equalsIgnoreCase("OK"))
            { 
                String session = XMLFactory.parseXML(result, "session", "id");
                String uploadUrl = XMLFactory.parseXML(result, "session", "url");
                String[] keySet = XMLFactory.parseVideoXMLKeySet(result);
                
                downloadFriendsVideoAndThumbnail(session, uploadUrl, keySet, progressBar);
            }
            else
            {
            	Ln.e("Download Session Create Fail...");
            }
		}    
	}
	/** 다운로드 세션 생성 후 파일 다운로드 진행 **/
	private void downloadFriendsVideoAndThumbnail(String session, String uploadUrl, String[] keySet, ProgressBar pBar){
		Ln.d("downloadFriendsVideoAndThumbnail, session : " + session + ", uploadUrl : " + uploadUrl);
		Ln.d("keySet length : " + keySet.length);
		if(session != null && uploadUrl != null && keySet != null && !session.isEmpty() && !uploadUrl.isEmpty() && keySet.length != 0){ 
	    	FileSendWorker fileSendWorker = new FileSendWorker();

	    	fileSendWorker.setWorkerType(fileSendWorker.TYPE_FILE_DOWNLOAD);	    
			fileSendWorker.setRequestUrl(uploadUrl);
			fileSendWorker.setSession(session);
			fileSendWorker.setProgressBar(pBar);
			// The key set from the session reply becomes the worker's execute arguments.
			fileSendWorker.execute(keySet); //서버로부터 받은 idlist 삽입
		}
	}
	/**
	 * Sends the session-close request. Its reply also goes through XMLSendWorker.onPostExecute.
	 */
	private void downloadSessionClose(String session)
    {
        Ln.d("DownloadSessionClose, session : " + session);
        
        String xmlBody = XMLFactory.writeXML(XMLFactory.FORM_DOWNLOAD_SESSION_CLOSE, session);
        XMLSendWorker xmlSendWorker = new XMLSendWorker();
        xmlSendWorker.setTag(xmlSendWorker.TAG_DOWNLOAD_SESSION_CLOSE);
        xmlSendWorker.execute(xmlBody);
    }
	
	/**
	 * Rebuilds the list on each FRIENDS_LIST_UPDATE broadcast, including the one FileSendWorker
	 * sends after a download.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		 @Override
		 public void onReceive(Context context, Intent intent) {
			 Ln.d("FriendFragment Receiver");
			 notifyFriendListRefresh();
		 }
	};

    @Override
    public void onDestroy()
    {
    	super.onDestroy();
	    // Drops cached thumbnails before the receiver is unregistered, using the same static
	    // application context it was registered with, and the flag is reset so a later
	    // onCreateView registers again.
	    bitmapCache.clear();
	    if(mReceiver != null && isReceiverRegister == true)
   		{
   			context.unregisterReceiver(mReceiver);
   			isReceiverRegister = false;
   		}
    }

}
