/*
 * Runs the settings screen: it builds the view from stored preferences, showing the nickname,
 * greeting, last sync time and outgoing delay, plus eight seek bars that act as on/off switches,
 * each tied to one boolean preference key. Taps on any registered view go through one onClick
 * switch, which opens another activity, shows a popup, or starts a contact sync. A broadcast
 * receiver registered in onCreateView and unregistered in onDestroy refreshes the two "N" badges.
 * onResume re-reads the name and greeting and reloads the two preview thumbnails, recycling the
 * previous bitmaps. The static activity field is set in onCreateView and used later for intents
 * and the content resolver, so those paths depend on onCreateView having run first.
 */
package com.cysanix.vell.ui.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.sns.FacebookActivity;
import com.cysanix.vell.sns.TwitterActivity;
import com.cysanix.vell.ui.call.PreviewPhotoActivity;
import com.cysanix.vell.ui.call.PreviewVideoActivity;
import com.cysanix.vell.ui.friends.FindFriendsActivity;
import com.cysanix.vell.ui.friends.ShareEmailActivity;
import com.cysanix.vell.ui.friends.ShareSMSActivity;
import com.cysanix.vell.ui.widget.CustomButton;
import com.cysanix.vell.ui.widget.CustomTextView;
import com.cysanix.vell.ui.widget.PopupManager;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.GuideViewManager;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SettingFragment extends Fragment implements View.OnClickListener {
	/**
	 * Set on each onCreateView. The intents in onClick, showVideo and the seek bar listener use it
	 * as their context, and updateBtn uses it for the content resolver.
	 */
	private static Activity activity;

	private Button mbtName; 
	private Button mbtGreeting;

	private Button mbtNameArrow;
	private Button mbtGreetingArrow;
	private Button mbtExport;
	private Button mbtImport;
	private Button mbtRecentSync;
	private Button mbtBlock;
	private Button mbtOutgoingDelayArrow;

	private CustomButton btn_version;

	private SeekBar mSBIncomingCall;
	private SeekBar mSBOutgoingCall;
	private SeekBar mSBNotiAccept; 
	private SeekBar mSBNotiRequest;
	private SeekBar mSBNotiNewFriend;
	private SeekBar mSBNotiNewNotice;
	private SeekBar mSBNotiVellUpdate;
	private SeekBar mSBDefaultVell;
	private SeekBar mSBSaveImg;

	private String strEmail;
	private String strPass;
	private String strConfirmPass;

	/**
	 * Preference store behind every value shown here. Each write in this class is wrapped in
	 * startEditing and endEditing.
	 */
	private SharedPrefUtils mSharedPref;

	/**
	 * Bitmaps currently used as the two play buttons' backgrounds. updateBtn detaches and recycles
	 * them before decoding new ones.
	 */
	private Bitmap bmMyVellThumb;
	private Bitmap bmDefaultThumb;

	private ImageButton mBtMyVell;
	private ImageButton mBtDefaultVell;

	private CustomTextView tv_badge;
	private CustomTextView tv_version_badge;
	private CustomTextView tv_outgoing_delay;

	@Override
	public void onStart() {
		// The Flurry session opened here is closed in onStop, so each started period of the
		// fragment is one session. The global errorPopupContext is also pointed at the host
		// activity each time the fragment starts.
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
	public void onDestroy() {
		super.onDestroy();

		// Undoes the registration made in onCreateView.
		if (mReceiver != null) getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Page path is "/" followed by Util's package name and ".SettingFragment".
		AnalyticsUtils.getInstance(getActivity()).trackPageView("/" + Util.getPackageName() + ".SettingFragment");
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// Cached in the static field so that the anonymous listeners and later calls can build
		// intents without calling getActivity again.
		activity = getActivity();
		this.mSharedPref = SharedPrefUtils.getInstance();

		// hide guide
		GuideViewManager.getInstance().close();

		View view = inflater.inflate( R.layout.activity_settings_main, container, false );

		// The receiver only refreshes badges when the broadcast carries a true "update" extra.
		IntentFilter filter = new IntentFilter("com.cysanix.vell.action.UPDATE_BADGE");
		getActivity().registerReceiver(mReceiver, filter);

		TextView tvPhoneNumber = (TextView) view.findViewById(R.id.pnumber02);
		tvPhoneNumber.setText(Util.getNationalMDN(GlobalPreferences.DEVICE_MDN));

		view.findViewById( R.id.tv_unknown_setting).setOnClickListener(this);

		mSharedPref = SharedPrefUtils.getInstance();

		mbtName = (Button) view.findViewById( R.id.bt_name );
		mbtName.setText(mSharedPref.getStringSharedPreference("nickname"));
		mbtName.setOnClickListener(this);
		mbtNameArrow = (Button) view.findViewById( R.id.bt_name_arrow );
		mbtNameArrow.setOnClickListener(this);
		mbtGreeting = (Button) view.findViewById( R.id.bt_greetingmsg );
		mbtGreeting.setText(mSharedPref.getStringSharedPreference("greeting_msg"));
		mbtGreeting.setOnClickListener(this);
		mbtGreetingArrow = (Button) view.findViewById( R.id.bt_greetingmsg_arrow );
		mbtGreetingArrow.setOnClickListener(this);

		mbtExport = (Button) view.findViewById( R.id.btn_export );
		mbtExport.setOnClickListener(this);
		mbtImport = (Button) view.findViewById( R.id.btn_import );
		mbtImport.setOnClickListener(this);

		mbtBlock = (Button) view.findViewById( R.id.btn_blocklist );
		mbtBlock.setOnClickListener(this);
		mbtRecentSync = (Button) view.findViewById( R.id.btn_recentSync );
		mbtRecentSync.setOnClickListener(this);	   
		// The last sync time is read as a long and formatted as "yyyy-MM-dd HH:mm" in the default
		// time zone. The sync handler in onClick repeats this same formatting after a sync
		// finishes.
		Long syncTime = mSharedPref.getLongSharedPreference("recent_sync_date");
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String strTime = formatter.format(syncTime);
		mbtRecentSync.setText(strTime);

		Button btShare = (Button) view.findViewById( R.id.btn_share );
		btShare.setOnClickListener(this);

		Button rbtNotices = (Button) view.findViewById( R.id.bt_notices );
		rbtNotices.setOnClickListener(this);

		Button rbtHelp = (Button) view.findViewById( R.id.bt_help );
		rbtHelp.setOnClickListener(this);

		btn_version = (CustomButton) view.findViewById( R.id.btn_version);
		btn_version.setOnClickListener(this);

		mBtMyVell = (ImageButton)view.findViewById(R.id.btn_play);
		mBtMyVell.setOnClickListener(this);
		mBtDefaultVell = (ImageButton)view.findViewById(R.id.btn_play_01);
		mBtDefaultVell.setOnClickListener(this);

		// Must come after the two play buttons are looked up, because updateBtn sets their
		// backgrounds.
		updateBtn();

		this.mSBIncomingCall = (SeekBar) view.findViewById(R.id.seekBar_incoming);
		// Each switch starts at progress 17, the top value the listener allows, with the on thumb
		// when its preference is true; otherwise it starts at 0 with the off thumb. The same
		// pattern repeats for all eight switches below.
		if (mSharedPref.getBoolSharedPreference("activate_incomingcall")) {
			this.mSBIncomingCall.setProgress(17);
			this.mSBIncomingCall.setThumb(getResources().getDrawable(R.drawable.list_switch_on));
		} else {
			this.mSBIncomingCall.setProgress(0);
			this.mSBIncomingCall.setThumb(getResources().getDrawable(R.drawable.list_switch_off));
		}

		// The listener is attached only after the initial setProgress, so that call does not pass
		// through its snapping logic.
		setSeekBarChangeListener(this.mSBIncomingCall, "activate_incomingcall");

		this.mSBOutgoingCall = (SeekBar) view.findViewById(R.id.seekBar_outgoing);
		if (mSharedPref.getBoolSharedPreference("activate_outgoingcall")) {
			this.mSBOutgoingCall.setProgress(17);
			this.mSBOutgoingCall.setThumb(getResources().getDrawable(R.drawable.list_switch_on));
		} else {
			this.mSBOutgoingCall.setProgress(0);
			this.mSBOutgoingCall.setThumb(getResources().getDrawable(R.drawable.list_switch_off));
		}

		setSeekBarChangeListener(this.mSBOutgoingCall, "activate_outgoingcall");

		this.mSBNotiAccept = (SeekBar) view.findViewById(R.id.seekBar_noti_accpet);
		if (mSharedPref.getBoolSharedPreference("prefs_noti_accept_friend")) {
			this.mSBNotiAccept.setProgress(17);
			this.mSBNotiAccept.setThumb(getResources().getDrawable(R.drawable.list_switch_on));
		} else {
			this.mSBNotiAccept.setProgress(0);
			this.mSBNotiAccept.setThumb(getResources().getDrawable(R.drawable.list_switch_off));
		}

		setSeekBarChangeListener( this.mSBNotiAccept, "prefs_noti_accept_friend" );

		this.mSBNotiRequest = (SeekBar) view.findViewById(R.id.seekBar_noti_request);
		if (mSharedPref.getBoolSharedPreference("prefs_noti_requst_friend")) {
			this.mSBNotiRequest.setProgress(17);
			this.mSBNotiRequest.setThumb(getResources().getDrawable(R.drawable.list_switch_on));
		} else {
			this.mSBNotiRequest.setProgress(0);
			this.mSBNotiRequest.setThumb(getResources().getDrawable(R.drawable.list_switch_off));
		}

		setSeekBarChangeListener( this.mSBNotiRequest, "prefs_noti_requst_friend" );

		this.mSBNotiNewFriend = (SeekBar) view.findViewById(R.id.seekBar_noti_new_friend);
		if (mSharedPref.getBoolSharedPreference("prefs_noti_new_friend")) {
			this.mSBNotiNewFriend.setProgress(17);
			this.mSBNotiNewFriend.setThumb(getResources().getDrawable(R.drawable.list_switch_on));
		} else {
			this.mSBNotiNewFriend.setProgress(0);
			this.mSBNotiNewFriend.setThumb(getResources().getDrawable(R.drawable.list_switch_off));
		}

		setSeekBarChangeListener( this.mSBNotiNewFriend, "prefs_noti_new_friend" );

		this.mSBNotiNewNotice = (SeekBar) view.findViewById(R.id.seekBar_noti_new_notice);
		if (mSharedPref.getBoolSharedPreference("prefs_noti_new_notice")) {
			this.mSBNotiNewNotice.setProgress(17);
			this.mSBNotiNewNotice.setThumb(getResources().getDrawable(R.drawable.list_switch_on));
		} else {
			this.mSBNotiNewNotice.setProgress(0);
			this.mSBNotiNewNotice.setThumb(getResources().getDrawable(R.drawable.list_switch_off));
		}

		setSeekBarChangeListener( this.mSBNotiNewNotice, "prefs_noti_new_notice" );

		this.mSBNotiVellUpdate = (SeekBar) view.findViewById(R.id.seekBar_noti_update_friend_vell);
		if (mSharedPref.getBoolSharedPreference("prefs_noti_friend_vell_update")) {
			this.mSBNotiVellUpdate.setProgress(17);
			this.mSBNotiVellUpdate.setThumb(getResources().getDrawable(R.drawable.list_switch_on));
		} else {
			this.mSBNotiVellUpdate.setProgress(0);
			this.mSBNotiVellUpdate.setThumb(getResources().getDrawable(R.drawable.list_switch_off));
		}

		setSeekBarChangeListener( this.mSBNotiVellUpdate, "prefs_noti_friend_vell_update" );

		this.mSBDefaultVell = (SeekBar) view.findViewById(R.id.seekBar_defaultsetting);
		if (mSharedPref.getBoolSharedPreference("activate_unknowncall")) {
			this.mSBDefaultVell.setProgress(17);
			this.mSBDefaultVell.setThumb(getResources().getDrawable(R.drawable.list_switch_on));
		} else {
			this.mSBDefaultVell.setProgress(0);
			this.mSBDefaultVell.setThumb(getResources().getDrawable(R.drawable.list_switch_off));
		}

		setSeekBarChangeListener(this.mSBDefaultVell, "activate_unknowncall");

		this.mSBSaveImg = (SeekBar) view.findViewById(R.id.seekBar_saveimg);
		if (mSharedPref.getBoolSharedPreference("activate_save_contact_img")) {
			this.mSBSaveImg.setProgress(17);
			this.mSBSaveImg.setThumb(getResources().getDrawable(R.drawable.list_switch_on));
		} else {
			this.mSBSaveImg.setProgress(0);
			this.mSBSaveImg.setThumb(getResources().getDrawable(R.drawable.list_switch_off));
		}

		setSeekBarChangeListener(this.mSBSaveImg, "activate_save_contact_img");

		tv_badge = (CustomTextView) view.findViewById(R.id.badge_settings);
		tv_version_badge = (CustomTextView) view.findViewById(R.id.badge_version);
		// Needs both badge views assigned; updateBadge also skips whichever one is null.
		updateBadge();

		FrameLayout rl = (FrameLayout) view.findViewById( R.id.rl_notices_about );
		rl.setOnClickListener(this);

		mbtOutgoingDelayArrow = (Button) view.findViewById( R.id.btn_outgoing_delay );
		mbtOutgoingDelayArrow.setOnClickListener(this);

		tv_outgoing_delay = (CustomTextView) view.findViewById(R.id.tv_outgoing_delay);
		// The delay is stored in milliseconds and shown in seconds, followed by the R.string.sec
		// label. For example, 1500 becomes 1.5.
		if (tv_outgoing_delay != null) {
			int delay = mSharedPref.getIntSharedPreference("pref_outgoing_delay");
			double convDelay = (double)delay/1000;
			tv_outgoing_delay.setText(String.valueOf(convDelay) + " " + getString(R.string.sec));
		}

		return view;
	}

	/**
	 * If the intent has no extras, or no "update" key, Bundle.getBoolean returns false and the
	 * badges are left unchanged.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean update = false;
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				update = bundle.getBoolean("update");
			}

			if (update) updateBadge();
		}
	};

	/**
	 * Reads badge slots 5 and 6 from Util: slot 5 drives the settings badge and slot 6 the version
	 * badge. Any count above zero shows "N". Zero or less hides the badge with INVISIBLE, so its
	 * layout space is kept. onClick clears slot 5 when notices are opened.
	 */
	private void updateBadge() {
		int nSetting = Util.getBadgeNumAtIndex(5);
		int isUpdate = Util.getBadgeNumAtIndex(6);

		if (tv_badge != null) {
			if (nSetting > 0) {
				tv_badge.setText("N");
				tv_badge.setVisibility(View.VISIBLE);
			}
			else tv_badge.setVisibility(View.INVISIBLE);
		}

		if (tv_version_badge != null) {
			if (isUpdate > 0) {
				tv_version_badge.setText("N");
				tv_version_badge.setVisibility(View.VISIBLE);
			}
			else tv_version_badge.setVisibility(View.INVISIBLE);
		}
	}

	private void reloadSetting() {
		this.mbtName.setText(mSharedPref.getStringSharedPreference("nickname"));
		this.mbtGreeting.setText(mSharedPref.getStringSharedPreference("greeting_msg"));
	}

	// The seek bar acts as a toggle switch: progress 0 is off, 17 is on
	private void setSeekBarChangeListener(final SeekBar seekbar, final String ref){
		// Captured when the listener is attached. onStartTrackingTouch reads the preference again
		// instead, so it sees the value stored by later releases.
		final boolean bRef = mSharedPref.getBoolSharedPreference(ref);
		
		// Bounds are set from each drawable's intrinsic size before it is used as a thumb. dOff
		// and dOff_nor load the same resource as separate instances: dOff is used while dragging
		// and dOff_nor after release.
		final Drawable dOff = getResources().getDrawable(R.drawable.list_switch_off);
		dOff.setBounds(new Rect(0, 0, dOff.getIntrinsicWidth(), dOff.getIntrinsicHeight()));
		final Drawable dOn = getResources().getDrawable(R.drawable.list_switch_on);
		dOn.setBounds(new Rect(0, 0, dOn.getIntrinsicWidth(), dOn.getIntrinsicHeight()));
		final Drawable dOff_nor = getResources().getDrawable(R.drawable.list_switch_off);
		dOff_nor.setBounds(new Rect(0, 0, dOff_nor.getIntrinsicWidth(), dOff_nor.getIntrinsicHeight()));

		Ln.d("### setSeekBarChangeListener ");
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			// mProgress holds the last progress seen while dragging. isStop becomes true on
			// release, so the setProgress calls in onStopTrackingTouch, which fire
			// onProgressChanged again, skip this dragging logic.
			int mProgress;
			boolean isStop;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!isStop) {
					mProgress = progress;

					Ln.d("### onProgressChanged progress: " + progress);

					// While dragging, progress below 10 shows the off thumb and 10 or more shows
					// the on thumb, with progress clamped to 0..17. Progress exactly 10 shows on
					// here, but onStopTrackingTouch treats 10 as off.
					if(mProgress < 10){
						if(mProgress < 0) seekBar.setProgress(0);
						seekBar.setThumb(dOff); // off
					}
					else{
						if(mProgress > 17) seekBar.setProgress(17);
						seekBar.setThumb(dOn); // on
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				Ln.d("### onStartTrackingTouch mProgress : " + mProgress);
				// Re-enables tracking in onProgressChanged and shows the thumb for the value
				// currently stored.
				isStop = false;
				
				if (mSharedPref.getBoolSharedPreference(ref)) {
					seekBar.setThumb(dOn); // on
				} else {
					seekBar.setThumb(dOff); // off
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				isStop = true;
				Ln.d("### onStopTrackingTouch mProgress : " + mProgress);
				boolean bValue = false;
				// On release, 0 stays off, 1 to 10 snaps to 0 (off), and 11 or more snaps to 17
				// (on) and stores true. For example, releasing at 12 gives progress 17 and true.
				// Turning the "activate_unknowncall" switch on also opens SettingVellActivity.
				if(mProgress == 0){
					seekBar.setThumb(dOff_nor); // off
				}
				else if(mProgress <= 10){
					seekBar.setThumb(dOff_nor); // snap back to off
					mProgress = 0;
				}
				else{
					seekBar.setThumb(dOn); // on
					mProgress = 17;
					bValue = true;
					
					if(ref.equalsIgnoreCase("activate_unknowncall")){
						Intent intent = new Intent(activity, SettingVellActivity.class);
						startActivity(intent);
					}
 				}

				// Passing through 0 makes the final call differ from the current value whenever
				// mProgress is 17, so the bar moves to the snapped position. Because isStop is
				// already true, these calls do not rerun the dragging logic.
				seekBar.setProgress(0);
				seekBar.setProgress(mProgress);

				Ln.d("## onStopTrackingTouch bRef : " + bRef + " mProgress : " + mProgress);
				// Every release writes the preference, even when the value did not change.
				mSharedPref.startEditing();
				mSharedPref.setSharedPreference(ref, bValue);
				mSharedPref.endEditing();
			}});
	}

	/**
	 * Decodes the two thumbnails from the paths stored in preferences and sets them as the play
	 * buttons' backgrounds. Each previous bitmap is first detached from its button and then
	 * recycled. The personal thumbnail is loaded only if its file exists. The default thumbnail
	 * has no existence check; a missing file there ends in the caught FileNotFoundException. An
	 * empty path loads nothing for that button.
	 */
	private void updateBtn() {
		String strMyVellThumb = mSharedPref.getStringSharedPreference("profile_thumb_path");
		String strDefaultThumb = mSharedPref.getStringSharedPreference("profile_unknownvell_thumb_path");

		if(bmMyVellThumb != null){
			mBtMyVell.setBackgroundDrawable(null); // the button must not draw the recycled bitmap
			bmMyVellThumb.recycle();
			bmMyVellThumb = null;
		}

		if(strMyVellThumb != null && strMyVellThumb.length() > 0){
			File filemyVell = new File(strMyVellThumb);
			if(filemyVell.exists()){
				Ln.d("## strMyVellThumb :  " + strMyVellThumb);
				Uri urimyVell = Uri.fromFile(filemyVell);
				try {
					bmMyVellThumb = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), urimyVell);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					Drawable thumbImg = new BitmapDrawable(bmMyVellThumb);
					mBtMyVell.setBackgroundDrawable(thumbImg);
				}
			}
		}

		if(bmDefaultThumb != null){
			mBtDefaultVell.setBackgroundDrawable(null); // the button must not draw the recycled bitmap
			bmDefaultThumb.recycle();
			bmDefaultThumb = null;
		}

		if(strDefaultThumb != null && strDefaultThumb.length() > 0){
			File fileDefault = new File(strDefaultThumb);
			Uri uriDefault = Uri.fromFile(fileDefault);
			try {
				bmDefaultThumb = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uriDefault);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				Drawable thumbImg = new BitmapDrawable(bmDefaultThumb);
				mBtDefaultVell.setBackgroundDrawable(thumbImg);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The guard skips the refresh when the views or the preference store have not been set
		// yet. Otherwise it re-reads name and greeting so the screen shows the stored values on
		// return.
		if( this.mbtName != null && this.mbtGreeting != null && this.mSharedPref != null ) {
			this.mbtName.setText(this.mSharedPref.getStringSharedPreference("nickname"));
			this.mbtGreeting.setText(this.mSharedPref.getStringSharedPreference("greeting_msg"));
		}

		// Runs on every resume, so on first display the thumbnails are decoded twice: once from
		// onCreateView and once here.
		updateBtn();
	}

	@Override
	public void onClick(View v) {
		// Several views share a target: the name and its arrow, the greeting and its arrow, and
		// the notices row and notices button.
		switch(v.getId()){
		case R.id.bt_name : 
		case R.id.bt_name_arrow : {
			Intent intent = new Intent(activity, EditNameActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.bt_greetingmsg :
		case R.id.bt_greetingmsg_arrow : {
			Intent intent = new Intent(activity, EditProfileActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.btn_export : {
			Intent intent = new Intent(activity, ExportProfileActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.btn_import : {
			Intent intent = new Intent(activity, ImportProfileActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.btn_outgoing_delay : {
			createOutgoingDelayDialog();
			break;
		}
		case R.id.btn_play:
		{
			String strMyVell = mSharedPref.getStringSharedPreference("profile_video_path");
			showVideo(strMyVell);
			break;
		}
		case R.id.btn_play_01:
		{
			String strVideoPath = mSharedPref.getStringSharedPreference("profile_unknownvell_path");
			showVideo(strVideoPath);
			break;
		}
		case R.id.tv_unknown_setting:
		{
			Intent intent = new Intent(activity, SettingVellActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.btn_recentSync:
		{
			Ln.e("SettingsMainActivity, onClick, btn_recentSync IN");
			// The sync uses ContactManager's preferred mode. The Handler is created on the thread
			// running onClick and, when called back, re-reads recent_sync_date, so the button
			// shows whatever time the sync stored.
			ContactManager.getInstance().contactSync(ContactManager.getPreferedSyncMode(), new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);		    		
					Ln.d("Contact sync complete and update last sync time...");
					// update last sync date and time 
					Long syncTime = mSharedPref.getLongSharedPreference("recent_sync_date");
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					String strTime = formatter.format(syncTime);
					mbtRecentSync.setText(strTime); 
				}
			}, true);
			break;

		}
		case R.id.btn_share:
		{
			createContextMenu();
			break;
		}
		case R.id.btn_blocklist: {
			Intent intent = new Intent(activity, BlockListActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.rl_notices_about:
		case R.id.bt_notices: {
			// Marks every notice as read by copying the total count into the read count, then
			// clears badge slot 5. The visible badge only changes on the next updateBadge call.
			int total = mSharedPref.getIntSharedPreference("prefs_notice_count_total");
			mSharedPref.startEditing();
			mSharedPref.setSharedPreference("prefs_notice_count_read", total);
			mSharedPref.endEditing();

			Ln.d("total : " + total);
			Util.setBadgeAtIndex(5, 0);

			Intent intent = new Intent(activity, NoticeActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.bt_help: {
			Intent intent = new Intent(activity, ToDeveloperActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.btn_version:
		{
			Intent intent = new Intent(activity, VersionActivity.class);
			// Unlike the other activities opened here, the version screen is started with
			// FLAG_ACTIVITY_NEW_TASK.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		}
		}
	}
	
	/**
	 * Builds five icon-and-text items. The dialog's which index follows list order, so items must
	 * stay in the same order as cases 0 to 4 below.
	 */
	private void createContextMenu() {
		ArrayList<PopupManager.IconTextDialogItem> items = new ArrayList<PopupManager.IconTextDialogItem>();

		items.add((new PopupManager()).new IconTextDialogItem(getResources(), R.drawable.icon, R.string.share_friends_menu_find));
		items.add((new PopupManager()).new IconTextDialogItem(getResources(), Util.getAppIcon(1), R.string.share_friends_menu_email));
		items.add((new PopupManager()).new IconTextDialogItem(getResources(), Util.getAppIcon(2), R.string.share_friends_menu_message));
		items.add((new PopupManager()).new IconTextDialogItem(getResources(), R.drawable.facebook, R.string.share_friends_menu_facebook));
		items.add((new PopupManager()).new IconTextDialogItem(getResources(), R.drawable.twitter, R.string.share_friends_menu_twitter));

		DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismissed before the chosen activity is started. An index outside 0 to 4 only
				// closes the dialog.
				dialog.dismiss();

				Intent intent;
				switch (which) {
				// Find friends
				case 0: {
					intent = new Intent(getActivity(), FindFriendsActivity.class);					
					startActivity(intent);
					break;
				}
				// Share by email 
				case 1: {
					intent = new Intent(getActivity(), ShareEmailActivity.class);
					startActivity(intent);
					break;
				}
				// Share by SMS
				case 2: {
					intent = new Intent(getActivity(), ShareSMSActivity.class);
					startActivity(intent);
					break;
				}
				// Share by Facebook
				case 3: {
					intent = new Intent(getActivity(), FacebookActivity.class);
					startActivity(intent);
					break;
				}
				// Share by twitter
				case 4: {
					intent = new Intent(getActivity(), TwitterActivity.class);
					startActivity(intent);
					break;
				}
				default:
					break;
				}
			}
		};

		// Shown with the global context from GlobalPreferences rather than the fragment's
		// activity.
		PopupManager.showIconTextListPopup(GlobalPreferences.getContext(), activity.getString(R.string.setting_managefriends_share), items, onItemClickListener);
	}
	
	/**
	 * A path ending in ".vell" opens the video preview with a "videopath" extra. Any other path
	 * opens the photo preview with "isPreview" true and a "photopath" extra. For example, "a.vell"
	 * goes to video and "a.jpg" to photo. Both screens also receive the number, nickname and
	 * greeting.
	 */
	private void showVideo(String aStrPath){
		Intent i;
		if(aStrPath.endsWith(".vell")){
			i = new Intent(activity, PreviewVideoActivity.class);
			i.putExtra("videopath", aStrPath);
		}
		else{
			i = new Intent(activity, PreviewPhotoActivity.class);
			i.putExtra("isPreview", true);
			i.putExtra("photopath", aStrPath);
		}

		String strGreeting = mSharedPref.getStringSharedPreference("greeting_msg");
		// A null or empty greeting is replaced by the preview_no_greeting string.
		if(strGreeting == null || strGreeting.isEmpty()) strGreeting = getString(R.string.preview_no_greeting);

		i.putExtra("number", Util.getNationalMDN(GlobalPreferences.DEVICE_MDN));
		i.putExtra("name", mSharedPref.getStringSharedPreference("nickname"));
		i.putExtra("greeting", strGreeting);
		startActivity(i);
	}

	/**
	 * Shows a single-choice list of four delays. The chosen index maps to milliseconds: 0 to 500,
	 * 1 to 1000, 2 to 1500 and 3 to 2000; any other index keeps 500. The entries come from
	 * R.array.outgoing_delay, whose order must match this mapping.
	 */
	private void createOutgoingDelayDialog() {
		DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int delay = 500;
				dialog.dismiss();
				switch (which) {
				case 0:
					delay = 500;
					break;
				case 1:
					delay = 1000;
					break;
				case 2:
					delay = 1500;
					break;
				case 3:
					delay = 2000;
					break;
				default:
					break;
				}
				
				mSharedPref.startEditing();
				mSharedPref.setSharedPreference("pref_outgoing_delay", delay);
				mSharedPref.endEditing();

				Ln.d("outgoing_delay = " + mSharedPref.getIntSharedPreference("pref_outgoing_delay"));

				// For example, choosing index 2 stores 1500 and shows 1.5 with the seconds label.
				double convDelay = (double)delay/1000;
				tv_outgoing_delay.setText(String.valueOf(convDelay) + " " + getString(R.string.sec));
			}
		};

		// Reverse mapping that preselects the stored delay. A stored value that is not one of the
		// four leaves index 0 (500 ms) selected.
		int delay = mSharedPref.getIntSharedPreference("pref_outgoing_delay");
		
		int selected = 0;
		switch (delay) {
		case 500:
			selected = 0;
			break;
			
		case 1000:
			selected = 1;
			break;
			
		case 1500:
			selected = 2;
			break;
		
		case 2000:
			selected = 3;
			break;
			
		default:
			break;
		}
		
		PopupManager.showSingleChoicePopup(
				GlobalPreferences.getContext(), 
				getString(R.string.setting_outgoing_delay),
				R.array.outgoing_delay,
				selected,
				onItemClickListener);
	}
}
