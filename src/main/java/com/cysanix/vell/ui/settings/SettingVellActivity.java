/*
 * Lets the user choose which stored vell becomes the active one, shown by its is_unknownvell
 * column being "1", and preview any vell before choosing. VellListAdapter queries DBManager for
 * two lists: the vells flagged "1" and those flagged "0". Only the first entry of the flagged list
 * is ever drawn, as a header row at position 0, and the other rows are shifted down by one.
 * Tapping a row's radio image stores its position in mSelectedVariation, and the done button
 * passes that position to setDefaultVell. That method rewrites the flags in the database, saves
 * the chosen paths to shared preferences and closes the screen.
 */
package com.cysanix.vell.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.db.Vell;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.call.PreviewPhotoActivity;
import com.cysanix.vell.ui.call.PreviewVideoActivity;
import com.cysanix.vell.ui.widget.CustomTextView;
import com.cysanix.vell.ui.widget.Custom_Dialog;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class SettingVellActivity extends Activity {

	private ListView mListView;
	/**
	 * Adapter position of the row whose radio image is drawn as selected. It starts at 0, so the
	 * first row is selected until the user taps another one.
	 */
	private int mSelectedVariation;
	private VellListAdapter mAdapter;
	/**
	 * Staggers the row entry animation. It is applied in onCreate and applied again in
	 * setDefaultVell after the list is reloaded.
	 */
	private LayoutAnimationController mController;
	private AnimationSet mAniSet;
	private Custom_Dialog mDialog;

	protected void onStart() {
		FlurryAgent.onStartSession(this, GlobalPreferences.flurry_project);
		// Points the global error popup context at this screen before the platform start runs, so
		// later error popups attach to this activity.
		GlobalPreferences.errorPopupContext = this;
		super.onStart();
	}

	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsUtils.getInstance(this).trackPageView(
				"/" + Util.getPackageName());

		if (GlobalPreferences.applicationContext == null) {
			GlobalPreferences.applicationContext = getApplicationContext();
		}

		setContentView(R.layout.activity_settings_myvell);

		mAniSet = getAnimationSet();
		mController = new LayoutAnimationController(mAniSet, 0.5f);

		mAdapter = new VellListAdapter(this);
		mListView = (ListView) findViewById(R.id.vellList);
		mListView.setAdapter(mAdapter);
		mListView.setSelector(R.drawable.listview_child_selector);
		mListView.setDrawSelectorOnTop(true);
		mListView.setLayoutAnimation(mController);

		findViewById(R.id.title_doneBtn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						mAdapter.setDefaultVell(mSelectedVariation);
					}
				});

	}

	@Override
	protected void onPause() {
		super.onPause();
		Ln.d("MyMainActivity onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Ln.d("MyMainActivity onResume");

		// Requeries both lists every time the screen comes to the front, so changes made on other
		// screens show up here.
		mAdapter.initAdapter();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Ln.d("FirstTabGrou onKeyDown " + event.getAction());
		switch (keyCode) {
		// Back is consumed here (the method returns true) and routed through goBack. Every other
		// key falls through to the platform handling.
		case KeyEvent.KEYCODE_BACK:
			goBack();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}

		return true;

	}

	@Override
	public void onBackPressed() {
		Ln.d("## onBackPressed() ");
		goBack();
	}
	
	private void goBack(){
		finish();

	}
	
	public class VellListAdapter extends BaseAdapter {
		private static final int VIEW_TYPE_HEADER = 0;
		private static final int VIEW_TYPE_VELL_ITEM = 1;

		private Context mContext;
		private LayoutInflater mInflater;
		private ArrayList<Vell> mVellList;
		private ArrayList<Vell> mMainVell;
		private SharedPrefUtils mSharedPref;
		private DBManager mDBInstance;

		public VellListAdapter(Context context) {
			mContext = context;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mSharedPref = SharedPrefUtils.getInstance();
			mDBInstance = DBManager.getInstance();

			initAdapter();

		}

		/**
		 * Replaces both lists with fresh query results. Clearing the old lists first also empties
		 * any list the adapter still referenced.
		 */
		public void initAdapter() {
			if (mMainVell != null && mMainVell.size() > 0) {
				mMainVell.clear();
			}
			mMainVell = mDBInstance.getVells("is_unknownvell", "1");

			if (mVellList != null && mVellList.size() > 0) {
				mVellList.clear();
			}
			mVellList = mDBInstance.getVells("is_unknownvell", "0");
			
		}

		@Override
		public int getCount() {
			// With a flagged vell there is one extra header position. For example, one flagged
			// vell and three others give a count of 4.
			return mMainVell.size() > 0 ? mMainVell.size() + mVellList.size()
					: mVellList.size();
		}

		@Override
		public Object getItem(int position) {
			// Position mapping shared by getView, the play listener and setDefaultVell. With a
			// header, position p > 0 reads mVellList at p - 1, so position 2 returns
			// mVellList.get(1). Without a header, position p reads mVellList at p.
			return position == 0 && mMainVell.size() > 0 ? mMainVell.get(0)
					: mMainVell.size() > 0 ? mVellList.get(position - 1)
							: mVellList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			// The header type marks the pinned active vell at position 0. Every other row is a
			// plain vell item.
			return position == 0 && mMainVell.size() > 0 ? VIEW_TYPE_HEADER
					: VIEW_TYPE_VELL_ITEM;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = null;
			if (mMainVell.size() == 0 && mVellList.size() == 0) {
				return v;
			}

			Vell vell = null;

			// A new row view is inflated on every call. The header uses the group row layout, and
			// its date is the vell's millisecond timestamp formatted as yyyy-MM-dd.
			if (position == 0 && mMainVell.size() > 0) {
				vell = mMainVell.get(0);
				v = mInflater.inflate(R.layout.list_setting_group_row, parent,
						false);
				v.setBackgroundResource(R.drawable.listview_header_selector);

				CustomTextView tvGreeting = (CustomTextView) v
						.findViewById(R.id.tv_header_greetingMsg);
				tvGreeting.setText(vell.getTitle());
				tvGreeting.setMaxLines(2);
				TextView phoneNumber = (TextView) v
						.findViewById(R.id.tv_header_phoneNumber);
				phoneNumber.setText(DateFormat.format("yyyy-MM-dd",
						vell.getDate().longValue()));

			} else {
				if (mMainVell.size() > 0) {
					vell = mVellList.get(position - 1);
				} else {
					vell = mVellList.get(position);
				}
				v = mInflater.inflate(R.layout.list_setting_child_row, parent,
						false);
				
				// The store badge is shown only when getIsStoreContent is 1. INVISIBLE keeps its
				// space, so the row layout does not shift.
				if(1 == vell.getIsStoreContent()){
					v.findViewById(R.id.img_store).setVisibility(View.VISIBLE);
				}else{
					v.findViewById(R.id.img_store).setVisibility(View.INVISIBLE);
				}

				v.setBackgroundResource(R.drawable.listview_child_selector);
				CustomTextView tvGreeting = (CustomTextView) v
						.findViewById(R.id.tv_header_title);
				tvGreeting.setText(vell.getTitle());
				tvGreeting.setMaxLines(2);

				TextView date = (TextView) v
						.findViewById(R.id.tv_header_date);
				date.setText(DateFormat.format("yyyy-MM-dd",
						vell.getDate().longValue()));
			}

			ImageButton ibt_Play = (ImageButton) v.findViewById(R.id.btn_play);

			String strThumbPath = vell.getThumbPath();
			// The thumbnail is decoded through MediaStore only when the path is non-empty and the
			// file exists. Otherwise the play button keeps its layout background.
			if (strThumbPath.length() > 0) {
				File fileVell = new File(strThumbPath);
				if (fileVell.exists()) {
					Uri uriVell = Uri.fromFile(fileVell);

					Bitmap thumbBitmap = null;

					try {
						thumbBitmap = MediaStore.Images.Media.getBitmap(
								mContext.getContentResolver(), uriVell);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}finally{
						Drawable thumbImg = new BitmapDrawable(thumbBitmap);
						ibt_Play.setBackgroundDrawable(thumbImg);
					}
				}
			}

			setPlayClickListener(ibt_Play, position);

			final ImageView rbt_SetVell = (ImageView) v
					.findViewById(R.id.rbtn_set);

			Ln.d("### getView mSelectedVariation : " + mSelectedVariation
					+ " position : " + position);
			// The selected or unselected drawable is picked by comparing this row's position with
			// mSelectedVariation, so exactly one row shows as selected.
			if (position == mSelectedVariation) {
				Ln.d("@@ check true");
				rbt_SetVell.setFocusable(true);
				rbt_SetVell.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_radiobutton_default_sel));
			} else {
				rbt_SetVell.setFocusable(false);
				rbt_SetVell.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_custom_radiobox));
			}

			setDefaultVellClickListener(rbt_SetVell, position);

			return v;
		}

		private void setDefaultVellClickListener(final ImageView rbt,
				final int position) {
			rbt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Ln.d("## onClick in");
					// Records the tapped position, then redraws the list so the selected drawable
					// moves to that row. Nothing is saved until the done button is pressed.
					mSelectedVariation = position;
					notifyDataSetChanged();
				}
			});
		}

		private void setPlayClickListener(ImageButton btn, final int position) {

			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The vell is looked up again at click time from the current lists, using the
					// same position mapping as getView.
					Vell vell = null;
					if (position == 0 && mMainVell.size() > 0) {
						vell = mMainVell.get(0);
					} else {
						if (mMainVell.size() > 0) {
							vell = mVellList.get(position - 1);
						} else {
							vell = mVellList.get(position);
						}
					}

					Ln.d("setPlayClickListener path : " + vell.getPath());

					String strGreeting = mSharedPref
							.getStringSharedPreference("greeting_msg");
					// A missing or empty saved greeting is replaced by the preview_no_greeting
					// text.
					if (strGreeting == null || strGreeting.isEmpty()) {
						strGreeting = getString(R.string.preview_no_greeting);
					}

					Intent it = null;

					// An isVideo value of 0 opens the photo preview with a photopath extra and
					// isPreview set to true. Any other value opens the video preview with a
					// videopath extra.
					if (vell.getIsVideo() == 0) {
						// Photo
						it = new Intent(SettingVellActivity.this,
								PreviewPhotoActivity.class);
						it.putExtra("name",
								mSharedPref
										.getStringSharedPreference("nickname"));
						it.putExtra("greeting", strGreeting);
						it.putExtra("number", Util
								.getNationalMDN(GlobalPreferences.DEVICE_MDN));
						it.putExtra("photopath", vell.getPath());
						it.putExtra("isPreview", true);
					} else {
						// Video
						it = new Intent(SettingVellActivity.this,
								PreviewVideoActivity.class);
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						it.putExtra("name",
								mSharedPref
										.getStringSharedPreference("nickname"));
						it.putExtra("greeting", strGreeting);
						it.putExtra("number", Util
								.getNationalMDN(GlobalPreferences.DEVICE_MDN));
						it.putExtra("videopath", vell.getPath());
					}

					mContext.startActivity(it);
				}
			});
		}

		public void setDefaultVell(int nSelectedVariation) {
			// With an empty list there is nothing to choose from, so the screen closes without
			// touching the database.
			if (getCount() == 0) {
				// no vell to choose from: nothing to set
				finish();
				return;
			}

			Vell vell = null;
			if (nSelectedVariation == 0 && mMainVell.size() > 0) {
				vell = mMainVell.get(0);
			} else {
				if (mMainVell.size() > 0) {
					vell = mVellList.get(nSelectedVariation - 1);
				} else {
					vell = mVellList.get(nSelectedVariation);
				}
			}

			vell.setIsUnknownVell("1");
			Ln.d("setMyVellClickListener vell title : " + vell.getTitle());

			// The old active vell is demoted only if it is a different object. Picking row 0
			// returns the same instance from mMainVell, so nothing is demoted. Example: header A
			// and others [B, C] with selection 2 set C to "1", set A to "0", and write both rows.
			if (mMainVell.size() > 0 && mMainVell.get(0) != vell) {
				// 기존 MyVell이 있으면.
				Vell preMyVell = mMainVell.get(0);
				preMyVell.setIsUnknownVell("0");
				Ln.d("setMyVellClickListener preMyVell title : "
						+ preMyVell.getTitle());
				mDBInstance.updateVell(preMyVell.getContentValues());
			}

			mDBInstance.updateVell(vell.getContentValues());

			SharedPrefUtils sharedPref = SharedPrefUtils.getInstance();
			// The chosen vell's path and thumbnail path are written between startEditing and
			// endEditing, so both values are stored together.
			sharedPref.startEditing();
			sharedPref.setSharedPreference(
					"profile_unknownvell_path", vell.getPath());
			sharedPref.setSharedPreference(
					"profile_unknownvell_thumb_path",
					vell.getThumbPath());
			sharedPref.endEditing();

			initAdapter();
			notifyDataSetChanged();
			mListView.setLayoutAnimation(mController);
			
			finish();
		}
	}
	
	
	/**
	 * Each row fades from transparent to opaque over 50 ms while sliding down from one row height
	 * above into place over 100 ms. The set shares a single interpolator, and the controller's 0.5
	 * delay starts each row half an animation duration after the previous one.
	 */
	private AnimationSet getAnimationSet(){
		
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		return set;
		
	}
}
