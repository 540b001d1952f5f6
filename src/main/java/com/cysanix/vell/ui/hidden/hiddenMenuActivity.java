/*
 * Lists every video row from the external video media store in a ListView, showing each one's
 * display name and size, and opens PreviewVideoActivity with the tapped file's path. onCreate
 * calls initPhoneVideoList, which runs one query; the resulting cursor and its row count are then
 * shared by VideoAdapter and the click listener. Because count is cached at query time, the list
 * length stays fixed for the life of the activity. Both readers move the same cursor, so each
 * reads its column straight after its own moveToPosition. onStart and onStop bracket a Flurry
 * session.
 */
package com.cysanix.vell.ui.hidden;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.call.PreviewVideoActivity;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.Util;

public class hiddenMenuActivity extends Activity {
	public static final int REQ_SELECT_VIDEO = 1001;
	private  Cursor videocursor;
	/**
	 * Scratch value reassigned before every cursor read by getView and the click listener; it
	 * never carries meaning between calls.
	 */
	private int video_column_index;
	/**
	 * Row count read once from the cursor; VideoAdapter.getCount returns it, so it must be set
	 * before the adapter is attached.
	 */
	int count;
	ListView videolist;
	
	@Override
	protected void onStart(){
		FlurryAgent.onStartSession(this, GlobalPreferences.flurry_project);
		GlobalPreferences.errorPopupContext = this;
		super.onStart();
	}
	
	@Override
	protected void onStop(){
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// GA
		AnalyticsUtils.getInstance(this).trackPageView( "/" + Util.getPackageName());

		if ( GlobalPreferences.applicationContext == null ) {
			GlobalPreferences.applicationContext = this.getApplicationContext();
		}
		
		Ln.d("## hiddenMenuActivity");
		if(GlobalPreferences.getContext() == null) {
			GlobalPreferences.context = getApplicationContext();
		}
		
		setContentView(R.layout.activity_hiddenmenu);
		
		initPhoneVideoList();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initPhoneVideoList() {
		System.gc();
		String[] proj = { MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.DISPLAY_NAME,
				MediaStore.Video.Media.SIZE

		};
		// managedQuery lets the activity manage the cursor's lifecycle; the null selection,
		// arguments and sort order return all external video rows in the provider's default order,
		// with only these four columns.
		videocursor = managedQuery( MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				proj, null, null, null);
		count = videocursor.getCount();

		videolist = (ListView) findViewById(R.id.PhoneVideoList);
		videolist.setAdapter(new VideoAdapter( getApplicationContext()) );
		videolist.setOnItemClickListener(videoListListener);
	}

	private AdapterView.OnItemClickListener videoListListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView parent, View v, int position, long id) {
			System.gc();
			String filename = "";
			// The list position is used directly as the cursor row, which holds because the
			// adapter maps row i to cursor position i.
			video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
			videocursor.moveToPosition(position);
			filename = videocursor.getString(video_column_index);
		
			Intent it = new Intent(GlobalPreferences.getContext(), PreviewVideoActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// name, greeting and number are fixed literals; only videopath changes with the tapped
			// row.
			it.putExtra("name", "test");
			it.putExtra("greeting", "ehehiehe");
			it.putExtra("number", "000-0000-0000" );
			it.putExtra("videopath", filename);
			
			hiddenMenuActivity.this.startActivity(it);
		}
	};

	/**
	 * Rows carry no data of their own: getItem and getItemId return the position, and getView
	 * reads that row from the outer cursor on demand.
	 */
	public class VideoAdapter extends BaseAdapter {
		private Context vContext;
		private LayoutInflater mInflater;

		public VideoAdapter(Context c) {
			vContext = c;
			mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		}

		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			System.gc();
			TextView tv;
			String label = null;
			View v = convertView;
			
			// A recycled convertView is reused rather than inflated again; in both branches the
			// label is found by its tv_name id.
			if (convertView == null) {
				v = mInflater.inflate(R.layout.list_hidden_video, parent, false);
				tv = (TextView) v.findViewById(R.id.tv_name);
			}
			else {
				tv = (TextView) v.findViewById(R.id.tv_name);
			}			
			
			video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
			videocursor.moveToPosition(position);
			label = videocursor.getString(video_column_index);
			
			// The SIZE column is appended as the raw string the cursor returns, so a row named
			// "a.mp4" with SIZE 2048 shows "a.mp4 Size(KB):2048".
			video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
			videocursor.moveToPosition(position);
			label = label + " Size(KB):" + videocursor.getString(video_column_index);	
			tv.setText(label);
			
			return v;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
