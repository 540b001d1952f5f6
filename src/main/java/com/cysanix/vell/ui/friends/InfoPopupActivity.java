/*
 * Shows one contact as a dimmed popup and carries out the action the user picks from it. onCreate
 * reads a dialog type and a parcelled contact list from the launching intent, keeps the first
 * contact, dims the window and lets initLayout build one of two layouts. Type 12 shows a known
 * friend with call, video call, SMS, email, block and edit actions. Type 13 shows a friend request
 * to accept or deny. Every action handler finishes the activity, so the popup never outlives one
 * choice.
 */
package com.cysanix.vell.ui.friends;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactInfo;
import com.cysanix.vell.contact.ContactManager;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.widget.CustomButton;
import com.cysanix.vell.ui.widget.CustomTextView;
import com.cysanix.vell.ui.widget.Custom_Dialog;
import com.cysanix.vell.ui.widget.PopupManager;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class InfoPopupActivity extends Activity {
	private static final String TAG = "InfoPopupActivity";
	
	/**
	 * Holds this activity itself, so it is valid only while the activity lives.
	 */
	Context				context	= this;
	private Custom_Dialog 	mDialog;
	
	/**
	 * Read from the "dialogType" extra, defaulting to 0. Only 12 and 13 produce a layout.
	 */
	private int	m_nDialogType;
	/**
	 * The first entry of the "contactInfo" list extra. All handlers read it after the layout is
	 * built.
	 */
	private ContactInfo contactInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AnalyticsUtils.getInstance(this).trackPageView("/" + Util.getPackageName());	// Google Analytics 추가
		
		// Later global helpers read this shared context. It is only filled when still unset, so an
		// existing value is kept.
		if(GlobalPreferences.applicationContext == null) {
			GlobalPreferences.applicationContext = getApplicationContext();
		}
		
		Intent intent = getIntent();
		m_nDialogType = intent.getIntExtra("dialogType", 0);
		// The intent must carry a non-empty list under this key. Only the first element is used
		// and the rest are ignored.
		ArrayList<ContactInfo> contactList =  intent.getParcelableArrayListExtra("contactInfo");
		contactInfo = contactList.get(0);
		
		// Dims whatever lies behind the popup by 40 percent, so the underlying screen stays
		// faintly visible.
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.4f;
		getWindow().setAttributes(lpWindow);
		// Runs after the window setup so the chosen layout is inflated into an already dimmed
		// window.
		initLayout(m_nDialogType);
	}

	/**
	 * Opens a Flurry session that onStop closes, keeping sessions paired with visibility.
	 */
	@Override
	protected void onStart()
	{
		// Flurry
		FlurryAgent.onStartSession(this, GlobalPreferences.flurry_project);
		
		// Points the global error popup at this activity while it is in front, so error dialogs
		// attach to the visible screen.
		GlobalPreferences.errorPopupContext = this;
		
		super.onStart();
	}
	
	@Override protected void onStop()
	{
		// Flurry
		FlurryAgent.onEndSession(this);
		{
			super.onStop();
		}
	}
	
	private void initLayout(int a_nDialogType){
		Ln.d("InfoPopupActivity initLayout : " + a_nDialogType);
		
		// Any type other than 12 or 13 falls through without calling setContentView, leaving the
		// window with no layout.
		switch(a_nDialogType){
		case 12:	// 친구정보
			createFriendInfo();
			break;
		case 13:	// 요청 받은 친구정보
			createReqFriendInfo();
			break;
		}
		
	}
	
	/*************************************************************************
	 * 친구정보 표시
	 *************************************************************************/
	
	@SuppressWarnings("unused")
	private void createFriendInfo(){
		// Builds the known-friend popup. Each button listener captures contactInfo and ends with
		// finish, and tapping the dim area outside the card closes it too.
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupLayout = inflater.inflate(R.layout.activity_infopopup, null);
      	
        setContentView(popupLayout);
        
        LinearLayout ll = (LinearLayout) popupLayout.findViewById(R.id.dimArea);
        ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InfoPopupActivity.this.finish();
			}
		});
        
        // Click 된 친구 name, number
        CustomTextView tvName = (CustomTextView)popupLayout.findViewById(R.id.tv_name);
		tvName.setText(contactInfo.getName());
		tvName.setMaxLines(1);
		
		TextView tvPhone = (TextView)popupLayout.findViewById(R.id.tv_phone);
		// Shows the stored number in national format, while the call and SMS actions format it
		// their own way.
		tvPhone.setText(Util.getNationalMDN(contactInfo.getNumber()));
		
		// 친구 thumb
		ImageView ivProfile = (ImageView)popupLayout.findViewById(R.id.iv_profile);
		if(ivProfile != null){
			// The thumbnail file name is the video id plus ".png" under the friends thumb
			// directory. For example, id "abc" gives that directory followed by "abc.png".
			String thumbPath = GlobalPreferences.MY_VELL_FRIENDS_THUMB_PATH + contactInfo.getVideoId() + ".png";
			Ln.d("thumbPath : " + thumbPath);
			File file = new File(thumbPath);
			// Falls back to the bundled unknown-person image in app storage. If that is also
			// missing, the image view is left untouched.
			if(!file.exists()){
				thumbPath = getFilesDir().getAbsolutePath() + "/img_unknown.png";
				Ln.d("default thumb path : " + thumbPath);
				file = new File(thumbPath);
			}
			
			if(file.exists()){
				Uri uri = Uri.fromFile(file);
				Bitmap bm = null;
				try{
					bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
				}catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					// Runs even after a decode failure, in which case the drawable is built from a
					// null bitmap.
					Drawable thumbImg = new BitmapDrawable(bm);
					ivProfile.setImageDrawable(null);
					ivProfile.setBackgroundDrawable(thumbImg);
				}
			}
		}
		
		// X Button
		View btn_close = popupLayout.findViewById(R.id.btnClose);
		btn_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InfoPopupActivity.this.finish();
			}
		});
		
		// call button
		View cb = popupLayout.findViewById(R.id.btn_call);
		cb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_CALL dials straight away rather than opening the dialer. The number is
				// first converted from global to national form.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+Util.convertGlobalToNational(contactInfo.getNumber())));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		});
		
		// video button
		View vb = popupLayout.findViewById(R.id.btn_videocall);
		vb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					// The video-call intent is only attempted when the device reports support,
					// otherwise a toast explains it is unavailable.
					if(Util.isVideoCallAvailable()) {
						Intent intent = new Intent("com.android.phone.videocall");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("videocall", true);
						intent.setData(Uri.parse("tel:"+contactInfo.getNationalNumber()));
						startActivity(intent);
					} else {
						ToastUtils.showToast(getResources().getString(R.string.video_call_not_supported));
					}
				}catch(Exception ex){
					// Any failure starting the video call is sent as an error report. The finally
					// block still closes the popup.
					Util.getInstance().sendErrorReport(ex);
				}
				finally{
					finish();
				}
			}
		});
		
		// msg button
		View mb = popupLayout.findViewById(R.id.btn_msg);
		mb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Util.sendSms(contactInfo.getNationalNumber());
				finish();
			}
		});
		
		// email button
		CustomButton cbEmail = (CustomButton)popupLayout.findViewById(R.id.btn_email);
		cbEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A non-empty email opens the mail helper. Otherwise a toast says there is no
				// email address.
				if(contactInfo.getEmail().length() > 0){
					Util.sendMail(contactInfo.getEmail());
				}else{
					ToastUtils.showToast("이메일 주소가 없습니다");
				}
				finish();
			}
		});
		// The button is also disabled up front for an empty address, so the toast branch is a
		// fallback.
		if(contactInfo.getEmail().length() == 0){	// 이메일 주소가 없으면 버튼 enable = false
			cbEmail.setEnabled(false);
		}
		// block button
		View blockbtn = popupLayout.findViewById(R.id.btnBlock);
		blockbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The confirmation dialog is shown on the activity in
				// GlobalPreferences.fragmentActivity, not on this one, so finishing right after
				// does not dismiss it.
				createDialog(contactInfo.getNumber());
				finish();
			}
		});
		
		// edit button
		View editbtn = popupLayout.findViewById(R.id.btnEdit);
		editbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stays 0 unless a lookup finds a contact, and 0 is what triggers the "contact not
				// in list" toast.
				long idPhone = 0L;
				String number = contactInfo.getNationalNumber();
				
				Ln.d("Build.MANUFACTURER : " + Build.MANUFACTURER);
				// On devices whose manufacturer string contains "LGE", the contact id comes from
				// an exact match on the phone-data NUMBER column. Other devices use the
				// PhoneLookup filter URI, which matches numbers more loosely.
				if(Build.MANUFACTURER.contains("LGE")){	// LG 
					String WHERE_CLAUSE = ContactsContract.CommonDataKinds.Phone.NUMBER + " == ?";

					Cursor phones = 
							getContentResolver ().query (ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
                                    new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                                   ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                                   ContactsContract.CommonDataKinds.Phone.NUMBER }, 
                                    WHERE_CLAUSE,
                                    new String[] { String.valueOf(contactInfo.getNationalNumber()) },
                                    null);
					Ln.d("phones count : " + phones.getCount());
					if (phones != null) {
						try {
							// Only the first matching row is used, and its CONTACT_ID string is
							// parsed to a long.
							if(phones.moveToFirst()) {
								String id = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
								Ln.d("idPhone : " + idPhone);
								idPhone = Long.valueOf(id);
							}
						}
						finally {
							// The cursor is closed in finally, so a parse failure does not leak
							// it.
							phones.close();
						}
					}
					
				}else{	// other devices
					// The number is URI-encoded because it becomes a path segment of the lookup
					// URI.
					Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
							Uri.encode(number));

					Cursor mcursor = getContentResolver().query(personUri, new String[] {
								ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID },
								null, null, null);
					Ln.d("mcursor count : " + mcursor.getCount());

					if (mcursor != null) {
						try {
							if (mcursor.moveToFirst()) {
								// PhoneLookup._ID here is the contact id, which is what the edit
								// intent below needs.
								String id = (mcursor.getString(mcursor.getColumnIndex(ContactsContract.PhoneLookup._ID)));
								idPhone = Long.valueOf(id);
								Ln.d("Contact id::" + idPhone);
							}
						}
						finally {
							mcursor.close();
						}
					}	
				}
				
				if(idPhone > 0){
					Intent intent = new Intent(Intent.ACTION_EDIT);
					intent.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, idPhone));
					startActivity(intent);
				}else{
					Toast.makeText(getApplicationContext(), "contact not in list", Toast.LENGTH_SHORT).show();
				}
				
				finish();
			}
		});
	}
	
	/*************************************************************************
	 * 요청 받은 친구정보 표시
	 *************************************************************************/
	
	@SuppressWarnings("unused")
	private void createReqFriendInfo(){
		// Builds the friend-request popup, with the same name, number and thumbnail display as the
		// friend popup, plus an add checkbox and accept and reject buttons.
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupLayout = inflater.inflate(R.layout.activity_reqpopup, null);
      	
        setContentView(popupLayout);

        LinearLayout ll = (LinearLayout) popupLayout.findViewById(R.id.dimArea);
        ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InfoPopupActivity.this.finish();
			}
		});
        
        // Click 된 요청받은 친구 name, number
        CustomTextView tvName = (CustomTextView)popupLayout.findViewById(R.id.tv_name);
        tvName.setText(contactInfo.getName());
        tvName.setMaxLines(1);
        
		TextView tvPhone = (TextView)popupLayout.findViewById(R.id.tv_phone);
		tvPhone.setText(Util.getNationalMDN(contactInfo.getNumber()));
		
		// 친구 thumb
		ImageView ivProfile = (ImageView)popupLayout.findViewById(R.id.iv_profile);
		if(ivProfile != null){
			// Request thumbnails live in a separate directory and are keyed by the thumb video id
			// rather than the video id.
			String thumbPath = GlobalPreferences.MY_VELL_REQ_FRIENDS_THUMB_PATH + contactInfo.getThumbVideoId() + ".png";
			Ln.d("thumbPath : " + thumbPath);
			File file = new File(thumbPath);
			if(!file.exists()){
				thumbPath = getFilesDir().getAbsolutePath() + "/img_unknown.png";
				Ln.d("default thumb path : " + thumbPath);
				file = new File(thumbPath);
			}
			
			if(file.exists()){
				Uri uri = Uri.fromFile(file);
				Bitmap bm = null;
				try{
					bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
				}catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					Drawable thumbImg = new BitmapDrawable(bm);
					ivProfile.setImageDrawable(null);
					ivProfile.setBackgroundDrawable(thumbImg);
				}
			}
		}
		
		// check Box
		final CheckBox checkbox = (CheckBox)popupLayout.findViewById(R.id.cb_add);
		
		// confirm button
		View confirmBtn = popupLayout.findViewById(R.id.btn_confirm);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When checked, the contact is saved and its database row is marked dirty. When
				// unchecked, the invite request is recorded as "no".
				boolean bIsChecked = checkbox.isChecked();
				if(bIsChecked){
					Util.saveContacts(contactInfo); // 서버에서 뿌려준 contact info 저장하는 부분
					DBManager.getInstance().friendUpdateDirty(contactInfo.getNumber(), true);
				}else{	// 자동친구추가 요청 > no로 update
					DBManager.getInstance().friendUpdateInviteRequest(contactInfo.getNumber(), "no");
				}
				
				// Both outcomes end with a sync in the preferred mode, so the local change reaches
				// the friend list.
				ContactManager.getInstance().contactSync(ContactManager.getPreferedSyncMode(), null, true);

				finish();
			}
		});
		
		// denye button
		View btnReject = popupLayout.findViewById(R.id.btn_reject);
		btnReject.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Rejecting records "deny" instead of "no", keeping a refused request apart from
				// an accept without adding.
				DBManager.getInstance().friendUpdateInviteRequest(contactInfo.getNumber(), "deny");
				
				ContactManager.getInstance().contactSync(ContactManager.getPreferedSyncMode(), null, true);
				
				finish();
			}
		});
	}
	
	
	/*************************************************************************
	 * 차단 Dialog
	 *************************************************************************/
	private void createDialog(final String number){
		// Asks for confirmation before blocking. Confirming sets the block flag to "yes" in the
		// database, then starts a block-mode sync whose handler shows a completion toast when the
		// message's what equals 1. Cancel does nothing. Any exception raised while showing the
		// popup is sent as an error report.
		try
		{
			PopupManager.showYesNoPopup(GlobalPreferences.fragmentActivity, null, getString(R.string.block_friend), getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					DBManager.getInstance().friendUpdateBlock(number, "yes");
					ContactManager.getInstance().contactSync(ContactManager.SYNC_MODE_BLOCK, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							if(msg.what == 1){
								ToastUtils.showToast(getString(R.string.block_complete));
							}
						}
					}, true, getString(R.string.popup_blocking), contactInfo.getNumber());
				}
			}, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
		}catch (Exception ex){
			Util.getInstance().sendErrorReport(ex);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
