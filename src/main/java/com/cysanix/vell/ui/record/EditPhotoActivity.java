/*
 * Shows a captured photo, chosen by id, in a full-screen TransitionViewScreen with a layer of
 * play, cancel and save buttons on top, then either stores the photo as a database record or
 * removes its files. onCreate builds the image path from the "photoid" extra and publishes it and
 * the preview flag through GlobalPreferences. It then creates the screen before initLayout stacks
 * the button layout over it. The "delete" extra decides whether leaving by back or cancel also
 * deletes the image and thumbnail files. Save builds a Vell record from the same id and path and
 * hands its content values to DBManager.
 */
package com.cysanix.vell.ui.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.db.Vell;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.call.TransitionViewScreen;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditPhotoActivity extends Activity implements View.OnClickListener {
	private final static String TAG = "EditPhotoActivity";
	
	private int mLayoutWidth;
	private int mLayoutHeight;	
	private int mVideoWidth;
	private int mVideoHeight;
	private Button mPlayBtn;
	private Button mCancelBtn;
	private Button mSaveBtn;
	private FrameLayout rl;
	private boolean mRepeat = false;	// 애니메이셔 재실행 여부
	private boolean mPrepared = false;
	
	/** preview를 위한 변수 시작 */
	private Bitmap bmOrigin = null;
	private ImageView ivPreview;	
	/** preview를 위한 변수 끝 */
		
	/** preview screen */
	private TransitionViewScreen _screen;
	
    /**
     * Serves both as the file-name key and, in savePhoto, as epoch milliseconds for the title and
     * dates.
     */
    private Long photoId;
    /**
     * When true, back and cancel remove the photo's image and thumbnail files instead of keeping
     * them.
     */
    private boolean mDelete = false;

	@Override
	protected void onStart() {
		// The Flurry session opened here is paired with onEndSession in onStop; error popups are
		// pointed at this activity while it is visible.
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
		
		AnalyticsUtils.getInstance(this).trackPageView("/" + Util.getPackageName());
				
		if(null == GlobalPreferences.applicationContext) {
			GlobalPreferences.applicationContext = this.getApplicationContext();
		}
		
		Log.d(TAG, TAG + " onCreate");
		Intent intent = getIntent();
		// A missing extra yields 0, so the path becomes MY_VELL_DEFAULT_PATH + "myVell_0.png".
		photoId = intent.getLongExtra("photoid", 0);		
		mDelete = intent.getBooleanExtra("delete", false);			
		
		String filename = String.valueOf(photoId);
		// For example, photoid 42 gives MY_VELL_DEFAULT_PATH + "myVell_42.png"; the thumbnail uses
		// the same name under MY_VELL_THUMB_PATH.
		String destPhotoPath = GlobalPreferences.MY_VELL_DEFAULT_PATH + "myVell_" + filename + ".png";
		
		GlobalPreferences.PREVIEW_IMAGE_PATH = destPhotoPath;
		
		GlobalPreferences.IS_PREVIEW_STATE = true;
		
		// 소스동영상이 없으면 종료.
		if (null == GlobalPreferences.PREVIEW_IMAGE_PATH || GlobalPreferences.PREVIEW_IMAGE_PATH.length() == 0) {
			ToastUtils.showToast("File URL/path is empty");
			goBack();
		}
		
		if(null == _screen) {
			try {
				// If construction throws, the method returns before initLayout, so initLayout only
				// runs with a non-null screen.
				_screen = new TransitionViewScreen(this);
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtils.showToast("Decode fail");
				goBack();
				return;
			}
		}	
		Log.d(TAG, "m_strSourceVideoPath : " + GlobalPreferences.PREVIEW_IMAGE_PATH);
		
		initLayout();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Ln.d("FirstTabGrou onKeyDown " + event.getAction());
		boolean bKeyProcess = false;
		// Back is consumed here and routed through goBack, so the photo's files get the same
		// delete handling as the cancel path.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			bKeyProcess = true;
		} else {
			bKeyProcess =super.onKeyDown(keyCode, event);
		}
		
		return bKeyProcess;
	}

	@Override
	public void onBackPressed() {
		Ln.d("## onBackPressed() ");
		goBack();
	}
	
	private void goBack() {
		if (mDelete) {
			deletePhoto();
		}
		
		// Resources are released and the field cleared so a later deletePhoto call skips
		// stopAnimation on a released screen.
		if (null != _screen) {
			_screen.releaseResource();
		}
		_screen = null; 				
		finish();
	}
	
	
	/**
	 * 이미지 애니메이션을 화면에 뿌려 줌.
	 */
	private void initLayout() {
		Ln.d("initLayout");
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so its size comes from the layout params given to
		// addContentView below.
		rl = (FrameLayout) inflater.inflate(R.layout.activity_editphoto, null);
		mLayoutWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		mLayoutHeight = this.getWindowManager().getDefaultDisplay().getHeight();		

		mPlayBtn = (Button)rl.findViewById(R.id.btn_play);
		mCancelBtn = (Button)rl.findViewById(R.id.btn_cancel);
		mSaveBtn = (Button)rl.findViewById(R.id.btn_save);
		mPlayBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
		mSaveBtn.setOnClickListener(this);
        // Order matters: the screen becomes the base content, its animation is stopped so it waits
        // for Play, and the buttons are then layered over it filling the window.
        setContentView(_screen);
        _screen.stopAnimation();
        addContentView(rl, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == mPlayBtn.getId()) { // Play
			playPhoto();
		} else if(v.getId() == mCancelBtn.getId()) { // Cancel
			deletePhoto();
		} else if(v.getId() == mSaveBtn.getId()) { // Save
			savePhoto();
		}
	}
	
	private void playPhoto() {		
		// The play button is hidden once the animation restarts.
		mPlayBtn.setVisibility(View.INVISIBLE);
		_screen.restartAnimation();
	}
	
	private void deletePhoto() {
		boolean succeed = true;
		if (null != _screen) {
			_screen.stopAnimation();
		}
		// Without the delete flag, cancel only stops the animation and closes the screen, leaving
		// both files on disk.
		if (mDelete) {
			//		delete image and thumb files
			String filename = String.valueOf(photoId);
			String thumbPath = GlobalPreferences.MY_VELL_THUMB_PATH + "myVell_" + filename + ".png";
		
			File file = new File(GlobalPreferences.PREVIEW_IMAGE_PATH);
			// File.delete returns false both on failure and when the file does not exist; the
			// toast appears only if both deletions succeed.
			if(!file.delete()) {
				Ln.d("delete error!");
				succeed = false;
			}
			File thumbFile = new File(thumbPath);
			if(!thumbFile.delete()) {
				Ln.d("delete error!");
				succeed = false;
			}
			if (succeed) {
				ToastUtils.showToast(getResources().getString(R.string.edit_content_delete));
			}
		}
		
		finish();
	}
	
	private void savePhoto() {
		// save db
		String filename = String.valueOf(photoId);
		String thumbPath = GlobalPreferences.MY_VELL_THUMB_PATH + "myVell_" + filename + ".png";
		// Formats photoId as a local time, giving a title such as "Vell yyyy-MM-dd HH:mm:ss".
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		String title = "Vell " + format.format(new Date(photoId));
		Vell mVell = new Vell();
		mVell.setTitle(title);
		mVell.setPath(GlobalPreferences.PREVIEW_IMAGE_PATH);
		mVell.setThumbPath(thumbPath);
		// The same id is stored as a double date and as a long add time.
		mVell.setDate(photoId.doubleValue());
		mVell.setIsVideo(0);
		mVell.setIsStoreContent(0);
		mVell.setIsMyVell("0");
		mVell.setIsUnknownVell("0");
		mVell.setAddTime(photoId);
		DBManager.getInstance().addVell(mVell.getContentValues());
		
		ToastUtils.showToast(getResources().getString(R.string.edit_content_save));
		// Finishing here skips goBack, so the image and thumbnail files are kept for the saved
		// record.
		finish();
	}
}
