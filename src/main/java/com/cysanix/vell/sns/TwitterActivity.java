/*
 * Shows a dimmed, untitled screen where the user edits a prefilled recommendation text before
 * posting. The user may keep or remove the saved profile thumbnail. The thumbnail path comes from
 * the profile_thumb_path preference that Util.setMyVell writes, and the image is attached only
 * while the file exists and has not been removed. Posting runs on an AsyncTask that signs in,
 * stores the account name and sends the status with the optional image. It then shows either the
 * error text or a success toast that also closes the screen.
 */
package com.cysanix.vell.sns;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.io.File;

import twitter.TwitterClient;
import twitter.TwitterException;

/**
 * 트위터로 Vell 추천 글을 (내 Vell 썸네일과 함께) 올린다. FacebookActivity와 짝이다.
 */
public class TwitterActivity extends Activity implements View.OnClickListener {
	private TwitterClient twitter = new TwitterClient();
	private SharedPrefUtils mPrefs;
	private EditText mEtTweet;
	private View mThumbExist;
	private View mThumbNotExist;
	/**
	 * Image to attach to the post; null means text only, and showThumb switches the two thumbnail
	 * panels on it.
	 */
	private File mThumbFile = null;

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, GlobalPreferences.flurry_project);

		// Makes this screen the target of Util's error-report popup while it is visible.
		GlobalPreferences.errorPopupContext=this;
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AnalyticsUtils.getInstance(this).trackPageView("/"+Util.getPackageName());

		// Fills the shared application context when no screen has stored one yet.
		if(GlobalPreferences.applicationContext == null)
			GlobalPreferences.applicationContext = getApplicationContext();

		// A fresh LayoutParams replaces the window's attributes, leaving dim-behind at half
		// strength.
		WindowManager.LayoutParams window = new WindowManager.LayoutParams();
		window.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.dimAmount=0.5f;
		getWindow().setAttributes(window);

		// Must come before setContentView, because the framework rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_twitter);

		mPrefs = SharedPrefUtils.getInstance();

		mEtTweet = (EditText) findViewById(R.id.et_msg);
		mEtTweet.setText(R.string.recommend_twitter);
		mThumbExist = findViewById(R.id.thumbExist);
		mThumbNotExist = findViewById(R.id.thumbNotExist);
		findViewById(R.id.thumbBigDelButton).setOnClickListener(this);
		findViewById(R.id.thumbDelButton).setOnClickListener(this);
		findViewById(R.id.btnPost).setOnClickListener(this);

		String thumbPath = mPrefs.getStringSharedPreference("profile_thumb_path");
		// A stale preference whose file is gone leaves mThumbFile null, so only the no-thumbnail
		// panel shows.
		if(thumbPath != null && new File(thumbPath).exists()) {
			mThumbFile = new File(thumbPath);
			ImageView ivThumb = (ImageView) findViewById(R.id.iv_thumb);
			ivThumb.setImageBitmap(BitmapFactory.decodeFile(thumbPath));
		}
		showThumb();
	}

	private void showThumb() {
		mThumbExist.setVisibility(mThumbFile != null ? View.VISIBLE : View.GONE);
		mThumbNotExist.setVisibility(mThumbFile != null ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// Both delete buttons drop the attachment; the image view keeps its bitmap, but its panel
		// is hidden.
		case R.id.thumbBigDelButton:
		case R.id.thumbDelButton:
			mThumbFile = null;
			showThumb();
			break;
		case R.id.btnPost:
			postTweet(mEtTweet.getText().toString());
			break;
		}
	}

	private void postTweet(final String status) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Runs on the worker thread; the account name from sign-in is saved before
				// posting, so it is kept even if the post then fails.
				String account = twitter.signIn();
				mPrefs.startEditing();
				mPrefs.setSharedPreference("account_twitter", account);
				mPrefs.endEditing();
				try {
					long statusId = twitter.updateStatus(status, mThumbFile);
					Ln.d("TwitterActivity, posted status : " + statusId);
					return null;
				}
				catch (TwitterException e) {
					// Returning the message hands it to onPostExecute, where null means success.
					Ln.e("TwitterActivity, post failed : " + e.getMessage());
					return e.getMessage();
				}
			}

			@Override
			protected void onPostExecute(String error) {
				super.onPostExecute(error);
				// Back on the main thread; on failure the screen stays open, so the user can post
				// again.
				if(error != null) {
					ToastUtils.showToast(error);
				}
				else {
					ToastUtils.showToast("트위터 업데이트를 완료하였습니다.");
					finish();
				}
			}
		};
		task.execute();
	}
}
