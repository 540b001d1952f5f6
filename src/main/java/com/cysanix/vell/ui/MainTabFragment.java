/*
 * Hosts the app's tab bar and title bar, and swaps the fragment shown in R.id.fragment_content
 * when a tab or title button is tapped. Clicks go through onClick, which calls replaceView with a
 * STATE_ constant, opens the share popup, or starts a contact sync that ends by queueing missing
 * videos on the hosting FragmentTabActivity. replaceView records the new screen in mTabState,
 * hides every title button, re-shows only the buttons the new screen uses, and commits a fragment
 * transaction tagged with the matching TAG_ constant. The two search screens are pushed on the
 * back stack. visibleSearchButton and visibleFriendSearchButton restore the title bar and
 * mTabState for the store and friends screens without a transaction. Lifecycle callbacks put the
 * activity into GlobalPreferences statics and pair the Flurry session start and end.
 */
package com.cysanix.vell.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.AppCircle;
import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.sns.FacebookActivity;
import com.cysanix.vell.sns.TwitterActivity;
import com.cysanix.vell.ui.friends.FindFriendsActivity;
import com.cysanix.vell.ui.friends.FriendFragment;
import com.cysanix.vell.ui.friends.FriendSearchFragment;
import com.cysanix.vell.ui.friends.ShareEmailActivity;
import com.cysanix.vell.ui.friends.ShareSMSActivity;
import com.cysanix.vell.ui.my.MyMainListFragment;
import com.cysanix.vell.ui.record.RecFragment;
import com.cysanix.vell.ui.settings.SettingFragment;
import com.cysanix.vell.ui.store.StoreListFragment;
import com.cysanix.vell.ui.store.StoreSearchFragment;
import com.cysanix.vell.ui.widget.CustomButton;
import com.cysanix.vell.ui.widget.PopupManager;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.DownloadManager;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.util.ArrayList;
import java.util.Random;

public class MainTabFragment extends Fragment implements View.OnClickListener {

	/**
	 * Fragment tags passed to ft.replace. TAG_FRIENDS and TAG_STORE are also the back stack entry
	 * names used when their search screens are pushed.
	 */
	public static final String TAG_MY = "MY";
	public static final String TAG_STORE = "STORE";
	public static final String TAG_RECORD = "RECORD";
	public static final String TAG_FRIENDS = "FRIENDS";
	public static final String TAG_SETTINGS = "SETTINGS";
	public static final String TAG_SEARCH_FRIENDS = "SEARCH_FRIENDS";
	public static final String TAG_SEARCH_STORE = "SEARCH_STORE";

	/**
	 * Screen ids held in mTabState. resetBtnState handles only 1 to 4 and 6, so the search states
	 * 5 and 7 leave the tab selection as it was.
	 */
	public static final int STATE_MY = 1;
	public static final int STATE_STORE = 2;
	public static final int STATE_RECORD = 3;
	public static final int STATE_FRIENDS = 4;
	public static final int STATE_FRIENDS_SEARCH = 5;
	public static final int STATE_SETTINGS = 6;
	public static final int STATE_STORE_SEARCH = 7;

	private CustomButton mBtnMy, mBtnStore, mBtnFriends, mBtnSettings;
	private ImageView mIvRecord;

	private ImageButton mBtnRefresh;
	private ImageButton mBtnVellSearch;	
	private ImageButton mBtnFriendSearch;
	private ImageButton mBtnFriendShare;

	private RelativeLayout mRefreshBtnLine;
	private RelativeLayout mSearchVellBtnLine;
	private RelativeLayout mSearchFriendBtnLine;
	private RelativeLayout mShareFriendBtnLine;

	private TextView mTvTitle;
	private TextView tvFriendsBadge, tvSettingBadge;

	/**
	 * Current screen. It starts at 0, which matches no STATE_ constant, so the first replaceView
	 * call always goes through. visibleSearchButton and visibleFriendSearchButton also set it
	 * directly.
	 */
	private int mTabState;
	/**
	 * Cleared on each real state change in replaceView; outside callers read and set it through
	 * getIsExit and setIsExit.
	 */
	private boolean mIsExit;

	/**
	 * True between onPause and the following onResume.
	 */
	private boolean isPaused = false;

	/**
	 * True until the friends tab is first opened in this fragment instance; that first visit skips
	 * writing prefs_last_friend_launch_time.
	 */
	private boolean isFirstFriendTabView = true;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Puts the hosting activity into GlobalPreferences statics, overwritten on each
		// onActivityCreated; createContextMenu later passes GlobalPreferences.getContext() to the
		// popup.
		GlobalPreferences.context = getActivity();
		GlobalPreferences.fragmentActivity = getActivity();
		
		// The result is discarded; the call only makes sure the shared preference helper exists
		// before updateBadge and replaceView use it.
		SharedPrefUtils.getInstance();

		// The badge views are already assigned here, because onCreateView runs before
		// onActivityCreated.
		updateBadge();

		Ln.d("## MainTabFragment getParent() : ");
		
		AnalyticsUtils.getInstance(getActivity()).trackPageView("/" + Util.getPackageName() + ".MainTabFragment");
		
		// Occasionally open the Flurry app catalog
		int random = new Random().nextInt(99);
		Ln.d("random : " + random);
		// nextInt(99) returns 0 to 98, so the catalog opens on about one call in 99.
		if (random == 0) {
			AppCircle appCircle = FlurryAgent.getAppCircle();
			FlurryAgent.setCatalogIntentName("com.cysanix.vell.action.APP_CIRCLE");
			FlurryAgent.enableAppCircle();
			appCircle.openCatalog(getActivity());
		}
		
		Util.getInstance().getLatestAppVersionInfo();
	}

	@Override
	public void onStart() {
		// Each onStart opens a Flurry session that onStop closes with onEndSession, and points
		// errorPopupContext at this activity.
		FlurryAgent.onStartSession(getActivity(), GlobalPreferences.flurry_project);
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
		Ln.d("onPause IN");

		isPaused = true;

		super.onPause();
	}

	@Override
	public void onResume() {
		Ln.d("onResume IN");

		if(isPaused)	isPaused = false;

		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false leaves attaching the view to the fragment manager, which adds the returned
		// view itself.
		View view = inflater.inflate(R.layout.fragment_main, container, false);

		mBtnMy = (CustomButton) view.findViewById(R.id.tab_my);
		mBtnMy.setOnClickListener(this);

		mBtnStore = (CustomButton) view.findViewById(R.id.tab_store);
		mBtnStore.setOnClickListener(this);

		mIvRecord = (ImageView) view.findViewById(R.id.tab_record);
		mIvRecord.setOnClickListener(this);

		mBtnFriends = (CustomButton) view.findViewById(R.id.tab_friends);
		mBtnFriends.setOnClickListener(this);

		mBtnSettings = (CustomButton) view.findViewById(R.id.tab_setting);
		mBtnSettings.setOnClickListener(this);

		tvFriendsBadge = (TextView) view.findViewById(R.id.badge_friends);
		// Both badges start hidden; updateBadge shows them only when its counts are positive.
		tvFriendsBadge.setVisibility(View.INVISIBLE);
		tvSettingBadge = (TextView) view.findViewById(R.id.badge_settings);
		tvSettingBadge.setVisibility(View.INVISIBLE);

		// All four title buttons share this fragment as their click listener; their visibility is
		// set by invisibleResource and the replaceView cases.
		mBtnRefresh = (ImageButton) view.findViewById(R.id.title_refreshBtn);
		mBtnRefresh.setOnClickListener(this);

		mBtnVellSearch = (ImageButton) view.findViewById(R.id.title_searchVellBtn);
		mBtnVellSearch.setOnClickListener(this);

		mBtnFriendSearch = (ImageButton) view.findViewById(R.id.title_searchFriendBtn);
		mBtnFriendSearch.setOnClickListener(this);

		mBtnFriendShare = (ImageButton) view.findViewById(R.id.title_shareFriendBtn);
		mBtnFriendShare.setOnClickListener(this);

		mTvTitle = (TextView) view.findViewById(R.id.tv_title);

		// Separator layouts paired with the title buttons; each is shown or hidden together with
		// its button.
		mRefreshBtnLine = (RelativeLayout) view.findViewById(R.id.title_l_line);
		mSearchVellBtnLine = (RelativeLayout) view.findViewById(R.id.title_r1_line);		
		mSearchFriendBtnLine = (RelativeLayout) view.findViewById(R.id.title_r2_line);
		mShareFriendBtnLine = (RelativeLayout) view.findViewById(R.id.title_r3_line);

		return view;
	}

	/**
	 * Reads Util badge slots 4, 5 and 6. The friends badge shows the slot 4 count, and the
	 * settings badge shows the letter N. Example: slots 4, 5 and 6 holding 3, 0 and 1 give a
	 * friends badge reading 3 and a visible N badge.
	 */
	public void updateBadge() {
		int nDensityDpi = Util.getDensityDpi();
		int nFriends = Util.getBadgeNumAtIndex(4);
		int nSetting = Util.getBadgeNumAtIndex(5);
		int isUpdate = Util.getBadgeNumAtIndex(6);
		
		
		if(nFriends > 0) {
			tvFriendsBadge.setText(nFriends + "");
			// setPadding takes raw pixels, so screens at 320 dpi or above get the larger padding
			// set.
			if(nDensityDpi >= 320) {
				tvFriendsBadge.setPadding(16, 7, 15, 9);
			}
			else {
				tvFriendsBadge.setPadding(11, 4, 10, 6);
			}
			tvFriendsBadge.setVisibility(View.VISIBLE);
		} else {
			tvFriendsBadge.setText("");
			tvFriendsBadge.setVisibility(View.INVISIBLE);
		}
		
		// The settings badge turns on if either slot 5 or slot 6 is positive; it never shows a
		// count.
		if(nSetting > 0 || isUpdate > 0) {
			tvSettingBadge.setText("N");
			if(nDensityDpi >= 320) {
				tvSettingBadge.setPadding(16, 7, 15, 9);
			}
			else {
				tvSettingBadge.setPadding(11, 4, 10, 6);
			}
			tvSettingBadge.setVisibility(View.VISIBLE);
		} else {
			tvSettingBadge.setText("");
			tvSettingBadge.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_refreshBtn:
			// Refresh starts a sync only when no video download is running; otherwise it only
			// shows a toast.
			if(DownloadManager.currentDownloadVideoId == null) {
				// The handler is the callback given to contactSync; it compares the ids needing
				// download with the files already downloaded.
				ContactManager.getInstance().contactSync(ContactManager.getPreferedSyncMode(), new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						
						ArrayList<String> videoList = ContactManager.getInstance().getAllNeedDownloadVideoID();
						ArrayList<String> filesList = Util.getDownloadedVideoList();
						
						// This block and the next only log the two lists; they change nothing.
						if (videoList != null) {
							Ln.d("videoList length : " + videoList.size());
							if (videoList.size() > 0) {
								String logString = "videoList : ";
								for (String s : videoList) {
									logString += s + " ";
								}
								
								Ln.d(logString);
							}
						} else {
							Ln.d("videoList is null!");
						}
						
						if (filesList != null) {
							Ln.d("filesList size : " + filesList.size());
							if (filesList.size() > 0) {
								String logString = "filesList : ";
								for (String s : filesList) {
									logString += s + " ";
								}
								
								Ln.d(logString);
							}
						} else {
							Ln.d("filesList is null!");
						}
						
						
						// Queue every video that has not been downloaded yet
						ArrayList<String> needDownloadVideoFiles = new ArrayList<String>();
						// Example: videoList [a, b, c] and filesList [b] queue a and c. A null
						// filesList queues every id.
						for (String id : videoList) {
							if(filesList != null) {
								if(!filesList.contains(id)) {
									needDownloadVideoFiles.add(id);
									Ln.d("video Id (" + id + ") is not existing, queue added.");
								}
							}
							else {
								needDownloadVideoFiles.add(id);
								Ln.d("video Id (" + id + ") is not existing, queue added.");
							}
						}
						
						Ln.d("needDownloadVideoFiles size : " + needDownloadVideoFiles.size());
						
						if(needDownloadVideoFiles.size() > 0) {
							// getActivity returns null once the fragment is detached, so a
							// callback arriving after that drops the queue.
							FragmentTabActivity activity = (FragmentTabActivity) getActivity();
							if(activity != null) {
								activity.downloadVell(needDownloadVideoFiles);
							}
						}
						else {
							// When nothing needs downloading, Util.cleanVideoFiles runs instead.
							Util.cleanVideoFiles();
						}
					}
				}, true);
			}
			else {
				Ln.e("download progress, show toast and break...");
				ToastUtils.showToast(getActivity().getString(R.string.exception_download_in_progress));
			}
			break;

		// The two search buttons open search screens that go on the back stack; the share button
		// opens a popup and leaves mTabState unchanged.
		case R.id.title_searchFriendBtn:
			replaceView(STATE_FRIENDS_SEARCH);
			break;
		case R.id.title_searchVellBtn:
			replaceView(STATE_STORE_SEARCH);
			break;
		case R.id.title_shareFriendBtn:
			createContextMenu();
			break;
		case R.id.tab_my:
			replaceView(STATE_MY);
			break;
		case R.id.tab_store:
			replaceView(STATE_STORE);
			break;
		case R.id.tab_record:
			replaceView(STATE_RECORD);
			break;
		case R.id.tab_friends:
			replaceView(STATE_FRIENDS);
			break;
		case R.id.tab_setting:
			replaceView(STATE_SETTINGS);
			break;	
		default:
			break;
		}
	}

	public int getTabState() {
		return mTabState;
	}

	public boolean getIsExit() {
		return mIsExit;
	}

	public void setIsExit(boolean bIsExit) {
		mIsExit = bIsExit;
	}

	/**
	 * Switches to nState. Asking for the current state returns at once, so tapping the active tab
	 * does not rebuild its fragment.
	 */
	public void replaceView(int nState) {
		
		Ln.e("MainTabFragment, nState : " + nState);

		if (mTabState == nState) {
			return;
		}

		// mTabState is set first, then every title button is hidden, then each case below re-shows
		// only its own buttons.
		mIsExit = false;
		mTabState = nState;

		invisibleResource();

		resetBtnState(nState);

		// getFragmentManager can return null when the fragment is not attached; then only the
		// fields and buttons change.
		FragmentManager fm = getFragmentManager();
		// Every switch to a state other than STATE_MY, search states included, stores the current
		// time under pref_last_my_vell_tab_appear.
		if (nState != STATE_MY) {
			SharedPrefUtils prefs = SharedPrefUtils.getInstance();
			prefs.startEditing();
			prefs.setSharedPreference("pref_last_my_vell_tab_appear", System.currentTimeMillis());
			prefs.endEditing();
		}
		
		if (fm != null) {
			FragmentTransaction ft = fm.beginTransaction();
			switch (nState) {
			case STATE_MY:
				mTvTitle.setText(R.string.title_tv_my);
				ft.replace(R.id.fragment_content, new MyMainListFragment(), TAG_MY);
				break;
			case STATE_STORE:
				mTvTitle.setText(R.string.title_tv_store);
				mBtnVellSearch.setVisibility(View.VISIBLE);
				mSearchVellBtnLine.setVisibility(View.VISIBLE);
				ft.replace(R.id.fragment_content, new StoreListFragment(), TAG_STORE);
				break;
			case STATE_RECORD:
				mTvTitle.setText(R.string.title_tv_record);
				ft.replace(R.id.fragment_content, new RecFragment(), TAG_RECORD);
				break;
			// The title and buttons for this case come from visibleFriendSearchButton, which also
			// sets mTabState to STATE_FRIENDS again.
			case STATE_FRIENDS:

				SharedPrefUtils prefs = SharedPrefUtils.getInstance();
				

				if( isFirstFriendTabView )
				{
					isFirstFriendTabView = false;				
				}else{
					prefs.startEditing();
					prefs.setSharedPreference("prefs_last_friend_launch_time", System.currentTimeMillis());
					prefs.endEditing();
				}

				visibleFriendSearchButton();

				ft.replace(R.id.fragment_content, new FriendFragment(), TAG_FRIENDS);
				
				
				// Without sync permission, the allow popup is shown in full mode. With permission,
				// a resync starts only under the conditions below.
				boolean isSyncAllow = prefs.getBoolSharedPreference("allow_contact_sync");
				if (!isSyncAllow) {
					ContactManager.getInstance().showSyncAllowPopup(ContactManager.SYNC_MODE_FULL, null, true);
				} else {
					long lastSyncTime = prefs.getLongSharedPreference("recent_sync_date");
					long currentTime = System.currentTimeMillis();
					// Example: a last sync at 1,000,000 ms and a current time of 1,200,000 give a
					// diff of 200,000. That is above the 180,000 ms limit, so a sync starts even
					// with no notifications.
					long diff = currentTime - lastSyncTime;
					int lastSyncMode = ContactManager.getInstance().getLastSyncMode();
					Ln.d("lastSyncTime : " + lastSyncTime + ", currentTime : " + currentTime + ", diff : " + diff);
					// Resync when there are friend notifications, the last sync is older than 3 minutes, or the last sync mode was 4
					if (GlobalPreferences.NOTIFICATION_COUNT_FRIENDS > 0 || diff > 180000L || lastSyncMode == ContactManager.SYNC_MODE_SOFT) {
						Ln.e("contactSync, start #3");
						ContactManager.getInstance().contactSync(ContactManager.getPreferedSyncMode(), null, false);
						ToastUtils.showToast(getString(R.string.popup_friends_updating));
					}
				}
				break;
			case STATE_FRIENDS_SEARCH:
				mTvTitle.setText(R.string.title_tv_friends);

				mBtnRefresh.setVisibility(View.INVISIBLE);
				mRefreshBtnLine.setVisibility(View.INVISIBLE);

				mBtnFriendSearch.setVisibility(View.INVISIBLE);
				mSearchFriendBtnLine.setVisibility(View.INVISIBLE);

				ft.replace(R.id.fragment_content, new FriendSearchFragment(), TAG_SEARCH_FRIENDS);
				// Pushed with the friends tag as the entry name, so popping the back stack returns
				// to the friends list fragment.
				ft.addToBackStack(TAG_FRIENDS);
				break;
			case STATE_SETTINGS:
				mTvTitle.setText(R.string.title_tv_settings);
				ft.replace(R.id.fragment_content, new SettingFragment(), TAG_SETTINGS);
				break;
			case STATE_STORE_SEARCH:
				mTvTitle.setText(R.string.title_tv_store);
				
				mBtnVellSearch.setVisibility(View.INVISIBLE);
				mSearchVellBtnLine.setVisibility(View.INVISIBLE);
				
				
				ft.replace(R.id.fragment_content, new StoreSearchFragment(), TAG_SEARCH_STORE);		
				ft.addToBackStack(TAG_STORE);
				break;
			}
			// Committed once for whichever case ran; a state outside the switch commits an empty
			// transaction.
			ft.commit();
		}
	}

	/**
	 * Puts the title bar back into store mode and sets mTabState without a fragment transaction. A
	 * later tap on the store tab is then treated as a repeat and ignored.
	 */
	public void visibleSearchButton() {
		mTvTitle.setText(R.string.title_tv_store);

		mBtnVellSearch.setVisibility(View.VISIBLE);
		mSearchVellBtnLine.setVisibility(View.VISIBLE);

		mTabState = STATE_STORE;
	}

	/**
	 * Shows the refresh, search and share buttons with their separators, and marks the state as
	 * friends without a transaction; replaceView also calls it for the friends tab.
	 */
	public void visibleFriendSearchButton() {	
		
		mTvTitle.setText(R.string.title_tv_friends);

		mBtnRefresh.setVisibility(View.VISIBLE);
		mRefreshBtnLine.setVisibility(View.VISIBLE);

		mBtnFriendSearch.setVisibility(View.VISIBLE);
		mSearchFriendBtnLine.setVisibility(View.VISIBLE);

		mBtnFriendShare.setVisibility(View.VISIBLE);
		mShareFriendBtnLine.setVisibility(View.VISIBLE);

		mTabState = STATE_FRIENDS;

	}	

	/**
	 * Hides all four title buttons and their separators so each screen starts from a bare title
	 * bar.
	 */
	private void invisibleResource() {

		mBtnRefresh.setVisibility(View.INVISIBLE);		
		mBtnVellSearch.setVisibility(View.INVISIBLE);
		mBtnFriendSearch.setVisibility(View.INVISIBLE);
		mBtnFriendShare.setVisibility(View.INVISIBLE);

		mRefreshBtnLine.setVisibility(View.INVISIBLE);		
		mSearchVellBtnLine.setVisibility(View.INVISIBLE);
		mSearchFriendBtnLine.setVisibility(View.INVISIBLE);
		mShareFriendBtnLine.setVisibility(View.INVISIBLE);
	}

	/**
	 * Marks exactly one tab as selected. The record tab is an ImageView, so its drawable is
	 * swapped instead of using setSelected.
	 */
	private void resetBtnState(int nState) {
		switch (nState) {
		case STATE_MY:
			mBtnMy.setSelected(true);
			mBtnStore.setSelected(false);
			mIvRecord.setImageDrawable(getResources().getDrawable(R.drawable.tabbar_recordselector));
			mBtnFriends.setSelected(false);
			mBtnSettings.setSelected(false);
			break;
		case STATE_STORE:
			mBtnMy.setSelected(false);
			mBtnStore.setSelected(true);
			mIvRecord.setImageDrawable(getResources().getDrawable(R.drawable.tabbar_recordselector));
			mBtnFriends.setSelected(false);
			mBtnSettings.setSelected(false);
			break;
		case STATE_RECORD:
			mBtnMy.setSelected(false);
			mBtnStore.setSelected(false);
			mIvRecord.setImageDrawable(getResources().getDrawable(R.drawable.menu_rec_sel));
			mBtnFriends.setSelected(false);
			mBtnSettings.setSelected(false);
			break;
		case STATE_FRIENDS:
			mBtnMy.setSelected(false);
			mBtnStore.setSelected(false);
			mIvRecord.setImageDrawable(getResources().getDrawable(R.drawable.tabbar_recordselector));
			mBtnFriends.setSelected(true);
			mBtnSettings.setSelected(false);
			break;
		case STATE_SETTINGS:
			mBtnMy.setSelected(false);
			mBtnStore.setSelected(false);
			mIvRecord.setImageDrawable(getResources().getDrawable(R.drawable.tabbar_recordselector));
			mBtnFriends.setSelected(false);
			mBtnSettings.setSelected(true);
			break;
		}
	}


	private void createContextMenu() {
		// The item order fixes the which index handled by the listener below: 0 find, 1 email, 2
		// SMS, 3 Facebook, 4 Twitter. Reordering one list requires reordering the other.
		ArrayList<PopupManager.IconTextDialogItem> items = new ArrayList<PopupManager.IconTextDialogItem>();
		// IconTextDialogItem is an inner class, so each item is built on its own new PopupManager
		// instance.
		items.add (
				(new PopupManager()).new IconTextDialogItem(getResources(), R.drawable.icon, R.string.share_friends_menu_find));
		items.add(
				(new PopupManager()).new IconTextDialogItem(getResources(), Util.getAppIcon(1), R.string.share_friends_menu_email));
		items.add(
				(new PopupManager()).new IconTextDialogItem(getResources(), Util.getAppIcon(2), R.string.share_friends_menu_message));
		items.add(
				(new PopupManager()).new IconTextDialogItem(getResources(), R.drawable.facebook, R.string.share_friends_menu_facebook));
		items.add(
				(new PopupManager()).new IconTextDialogItem(getResources(), R.drawable.twitter, R.string.share_friends_menu_twitter));

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The dialog closes before the chosen activity starts; an index outside 0 to 4
				// only closes it.
				dialog.dismiss();
				switch(which) {
				case 0: { // Find friends
					Intent intent = new Intent(getActivity(), FindFriendsActivity.class);
					startActivity(intent);
				} break;
				case 1: { // Email
					Intent intent = new Intent(getActivity(), ShareEmailActivity.class);
					startActivity(intent);
				} break;
				case 2: { // SMS
					Intent intent = new Intent(getActivity(), ShareSMSActivity.class);
					startActivity(intent);
				} break;
				case 3: { // Facebook
					Intent intent = new Intent(getActivity(), FacebookActivity.class);
					startActivity(intent);
				} break;
				case 4: { // Twitter
					Intent intent = new Intent(getActivity(), TwitterActivity.class);
					startActivity(intent);
				} break;				
				default: break;
				}
			}
		};

		// The popup is titled with the manage-friends share string and uses the listener above for
		// taps.
		PopupManager.showIconTextListPopup(GlobalPreferences.getContext(), getActivity().getString(R.string.setting_managefriends_share), items, listener);
	}

}
