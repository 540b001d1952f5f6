/*
 * Shows a full-screen, lock-screen-capable preview of an incoming-call screen built from the name,
 * number, greeting and image paths passed in the launching intent. onCreate copies the extras into
 * fields and into static globals, stops early if the image path is empty or the
 * TransitionViewScreen cannot be built, and then initLayout lays the inflated call overlay over
 * that screen. A Timer posts clock updates to the UI thread through a Handler, and a second Timer
 * closes the preview after 30 seconds. Both slide widgets, the back key and the close timer end in
 * exit(), and onDestroy cancels the timers, recycles the thumbnail and releases the screen.
 */
package com.cysanix.vell.ui.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.widget.CustomTextView;
import com.cysanix.vell.ui.widget.WaveView;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PreviewPhotoActivity extends Activity implements View.OnClickListener {
	
	private String m_strNumber;
	public static String mPath_01 = "";
	/**
	 * Static, so the caller name set in onCreate can be read without an instance and keeps its
	 * value after this activity finishes.
	 */
	public static String mName = "";
    private String m_strGreeting;
    private String m_strThumbPath;
    private int mLayoutHeight;
    private Bitmap mThumb;
	private int mLayoutWidth;
	private View mAnswerWidget;
    private View mDeclineWidget;
    private UnlockWidgetCommonMethods mAnswerWidgetMethods;
    private UnlockWidgetCommonMethods mDeclineWidgetMethods;
    private TextView mCurTime;
    private String mStrTime = "";
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from Timer
     * threads run on the UI thread.
     */
    private Handler mHandler = new Handler();
    private Timer mTimer;
    private Timer mCloseTimer;
    

    /**
     * Formats the current time as 24-hour HH:mm and calls setText only when the text changes. For
     * example, ticks at 10:15:02 and 10:15:12 both give "10:15", so the second tick does nothing.
     * Because mStrTime starts as "", the first tick always sets the text.
     */
    private Runnable mUpdateTimerTask = new Runnable() {
        public void run() {
        	Date currentTime = new Date();
    		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
    		String dateString = formatter.format(currentTime);
    		if(!mStrTime.equals(dateString)){
    			mCurTime.setText(dateString);
    			mStrTime = dateString;
    		}
        }
    };
    
    // Refreshes the clock text on the UI thread
    class MainTimerTask extends TimerTask {
        /**
         * Runs on the Timer's own thread, which must not touch views, so the actual update is
         * handed to mHandler.
         */
        public void run() {
            mHandler.post(mUpdateTimerTask);
        }
    }
    
	private LinearLayout mFadeLayout;
	   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsUtils.getInstance(this).trackPageView("/" + Util.getPackageName());
		Intent parent = getIntent();
		mName= parent.getStringExtra("name");
		m_strGreeting= parent.getStringExtra("greeting");
		// The photo path goes into a static global rather than a field of this activity.
		GlobalPreferences.PREVIEW_IMAGE_PATH = parent.getStringExtra("photopath");
		m_strNumber= parent.getStringExtra("number");
		m_strThumbPath = parent.getStringExtra("thumbpath");
		
		// This is set before the empty-path check, so it is already true even when the activity
		// finishes right below.
		GlobalPreferences.IS_PREVIEW_STATE = true;
		
		// A null or empty path ends the activity; the return keeps initLayout from running.
		if ( GlobalPreferences.PREVIEW_IMAGE_PATH == null || GlobalPreferences.PREVIEW_IMAGE_PATH.length() <= 0){
			ToastUtils.showToast("File URL/path is empty");
			finish();
			return;
		}
		
		// The constructor may throw, which is reported as a decode failure. The return after
		// exit() skips initLayout, so no views or timers are created.
		if( _screen == null )
        {
			try {
				_screen = new TransitionViewScreen(this);
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtils.showToast("Decode fail");
				exit();
				return;
			} 
        }
		
		initLayout();
	}
	
    @Override
    protected void onStart()
    {
        // Paired with onEndSession in onStop. The global popup context points at this activity
        // while it is started.
        FlurryAgent.onStartSession(this, GlobalPreferences.flurry_project);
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
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pings both widgets 100 ms after resume. Both are WaveViewMethods, whose ping body is
        // empty.
        final Handler handler=new Handler();
        handler.postDelayed(mOnResumePing, 100);
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	// mTimer and mCloseTimer are both created in initLayout, so a non-null mTimer means both
    	// exist.
    	if(mTimer != null)
    	{
    		mTimer.cancel();
    		mCloseTimer.cancel();
    	}
    	
    	if(mThumb != null)
        {
    		mThumb.recycle();
    		mThumb = null;
        }
    	
    	// The screen is released here because exit() only calls finish().
    	if( _screen != null ){
    		_screen.releaseResource();
    	}	
    	_screen = null;
    	
    	rootLayout = null;
    }
    private FrameLayout rootLayout;
    private void initLayout()
    {
    	
    	// Lets the preview appear over the keyguard, dismiss it, wake the screen and keep it on,
    	// like a real incoming call.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	overridePendingTransition(0,0);
    	
        // requestWindowFeature must come before setContentView, which happens only at the end of
        // this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	rootLayout = (FrameLayout)inflater.inflate(R.layout.activity_incomingcall_photo, null);
 
        mLayoutWidth = getWindowManager().getDefaultDisplay().getWidth();
        mLayoutHeight = getWindowManager().getDefaultDisplay().getHeight();
        
        Ln.d(String.format("Display width:%d height:%d", mLayoutWidth, mLayoutHeight));
        
        
        DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        // Indicator height in pixels: 50 at exactly xhdpi and 38 at every other density, including
        // xxhdpi.
        int nHeight = 38;
        if(displayMetrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)
        {
        	nHeight = 50;
        }
        
        View status_ly = rootLayout.findViewById(R.id.lv_indicator);
    	ViewGroup.LayoutParams status_param = status_ly.getLayoutParams();
    	status_param.height = nHeight;
    	status_ly.setLayoutParams(status_param);
    	 
    	TextView tv_Name = (TextView)rootLayout.findViewById(R.id.tv_name);
    	if(mName != null && mName.length() > 0)
    		tv_Name.setText(mName);
    	else
    		tv_Name.setText(getString(R.string.preview_no_name));
    	
    	tv_Name.setMaxLines(1);
    	
    	// The number text and the thumbnail load both depend on a non-empty number, so with no
    	// number the photo view keeps its layout default.
    	if(m_strNumber != null && m_strNumber.length() > 0)
    	{
	    	TextView tv_Number = (TextView)rootLayout.findViewById(R.id.tv_number);
	    	tv_Number.setText(Util.getNationalMDN(m_strNumber));
			final ImageView iv_Profile = (ImageView) rootLayout.findViewById(R.id.iv_play);
			
			// Decodes the thumbnail off the UI thread into mThumb; onPostExecute, which runs on
			// the UI thread, puts it in the image view.
			final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params)
				{
					if(!isCancelled()) {
						
				        // An existing thumbnail file is preferred; otherwise the contact thumbnail
				        // is looked up by number.
				        if(m_strThumbPath != null && m_strThumbPath.length() > 0 && Util.isFileExist(m_strThumbPath))
				        {
				        	File f  = new File(m_strThumbPath);
		        			 
							 try {
								 BitmapFactory.Options option = new BitmapFactory.Options();
						        	// Files over 30 KB (30720 bytes) are decoded at a quarter of
						        	// their width and height. For example, an 800x800 image in a
						        	// 40 KB file becomes 200x200, a sixteenth of the pixels.
						        	if( f.length() > 30* 1024 )
						        	{	        		
						        		option.inSampleSize = 4;
						        	}
						        	
								 mThumb =  BitmapFactory.decodeFile(m_strThumbPath, option);
							} catch (Exception e) {
								e.printStackTrace();
								mThumb =null;
							} 
				        }
				        else
				        {
				        	mThumb = Util.getContactThumbnail(m_strNumber);
				        }
				    
					} else {
						Ln.e("view is expired...");
					}
					
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					
					if (!isCancelled() && mThumb != null)
					{
						iv_Profile.setImageBitmap(mThumb);
					}
				};
			};
			
			// Posting with zero delay runs execute() on a later pass of the main loop, after
			// initLayout has finished building the views.
			final Handler loadThumbHandler = new Handler();
			final Runnable loadThumbRunnable = new Runnable()
			{
				public void run()
				{
					task.execute();
				}
			};
			loadThumbHandler.postDelayed(loadThumbRunnable, 0);
		}
    	
    	CustomTextView tv_Greeting = (CustomTextView)rootLayout.findViewById(R.id.tv_greeting);
    	// Empty or missing greetings are shown as blank text.
    	if(m_strGreeting != null && m_strGreeting.length() > 0)
        {
    		tv_Greeting.setText(m_strGreeting);
        }
        else
        {
        	tv_Greeting.setText("");
        }
        
    	tv_Greeting.useCustomLinebreak = true;
    	
    	TextView tv_notibar = (TextView)rootLayout.findViewById(R.id.tv_incoming);
		tv_notibar.setText(getResources().getString(R.string.indicator_preview_msg));
		
		// The preview banner is shown here; tapping iv_close hides it again through onClick.
		rootLayout.findViewById(R.id.lv_previewmsg).setVisibility(View.VISIBLE);
		rootLayout.findViewById(R.id.iv_close).setOnClickListener(this);
    	
    	mFadeLayout = (LinearLayout) rootLayout.findViewById(R.id.main_fade_layout);
    	
    	mCurTime  = (TextView)rootLayout.findViewById(R.id.tv_time);
    	// Fires at once and then every 10 seconds, so the minute shown can lag the real time by up
    	// to 10 seconds.
    	TimerTask task = new MainTimerTask();
        mTimer = new Timer();
        mTimer.schedule(task, 0, 10000);
        
        // Each WaveView gets its own WaveViewMethods as trigger listener. The type string set here
        // picks the branch in onTrigger.
        mAnswerWidget = rootLayout.findViewById(R.id.incomingCallWidget);
        WaveView pWaveView = (WaveView) mAnswerWidget;
		WaveViewMethods pUnlockWidgetCommonMethods;
		pUnlockWidgetCommonMethods = new WaveViewMethods(pWaveView);
		pWaveView.setOnTriggerListener(pUnlockWidgetCommonMethods);
		pUnlockWidgetCommonMethods.setType("answer");
		mAnswerWidgetMethods = pUnlockWidgetCommonMethods;
		mAnswerWidgetMethods.updateResources();
		
		mDeclineWidget = rootLayout.findViewById(R.id.incomingCallWidget1);
        WaveView pWaveView1 = (WaveView) mDeclineWidget;
		WaveViewMethods pUnlockWidgetCommonMethods1;
		pUnlockWidgetCommonMethods1 = new WaveViewMethods(pWaveView1);
		pWaveView1.setOnTriggerListener(pUnlockWidgetCommonMethods1);
		pUnlockWidgetCommonMethods1.setType("decline");
		mDeclineWidgetMethods = pUnlockWidgetCommonMethods1;
		mDeclineWidgetMethods.updateResources();
    	
		fadeIn(mFadeLayout);
		
    	// The content view is set first and the overlay is added after it, so the overlay fills
    	// the window and is drawn on top of the screen.
    	setContentView(_screen);
    	addContentView(rootLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    	// The preview closes itself after 30 seconds
    	mCloseTimer = new Timer();
    	// A one-shot delay of 30*1000 = 30000 ms; the task runs on the Timer's thread.
    	mCloseTimer.schedule(previewTimerTask, 30*1000);
    }
    
    /**
     * A TimerTask can be scheduled only once, which fits because initLayout runs once per activity
     * instance.
     */
    TimerTask previewTimerTask = new TimerTask() {
		
		@Override
		public void run() {
			exit();
		}
	};
    
    /**
     * Makes the view visible and runs a one-second alpha animation; animationfadein hides the
     * layout when the animation ends.
     */
    private void fadeIn(View vg) { 
    	vg.setVisibility(View.VISIBLE);
    	Animation a = new AlphaAnimation(0.00f, 0.00f); 
    	a.setAnimationListener(animationfadein); 
    	a.setDuration(1000);
    	vg.startAnimation(a); 
    }
    
    public Animation.AnimationListener animationfadein = new Animation.AnimationListener(){ 
        @Override 
        public void onAnimationStart(Animation animation) {} 
     
        @Override 
        public void onAnimationRepeat(Animation animation) {} 
     
        @Override 
        public void onAnimationEnd(Animation animation) { 
        	// Always hides mFadeLayout, not the animated view; fadeIn is called only with that
        	// layout.
        	mFadeLayout.setVisibility( View.GONE);
        }
    }; 
    
	@Override
    public void onConfigurationChanged(Configuration config){
		
		super.onConfigurationChanged(config);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here (true) after exit(); other keys get the default handling.
        boolean result = false;
        
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exit();
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }
    
    @Override
    public void onBackPressed()
    {
    	// Also leads to exit() for back presses that reach this callback.
    	exit();
    }
    
    /**
     * Only logs and finishes; all cleanup is done in onDestroy.
     */
    private void exit()
    {
    	Ln.d("PreviewPhotoActivity exit() ");

    	finish();
    }
    private final Runnable mOnResumePing = new Runnable() {
        public void run() {
        	mAnswerWidgetMethods.ping();
        	mDeclineWidgetMethods.ping();
        }
    };
    
    private TransitionViewScreen _screen;
    
    /**
     * Adapts a WaveView to the common widget interface and handles its trigger callbacks.
     */
    class WaveViewMethods implements WaveView.OnTriggerListener, UnlockWidgetCommonMethods
    {
        private final WaveView mWaveView;
        private String strType;

        WaveViewMethods(WaveView waveView)
        {
            mWaveView = waveView;
        }
        
        public void setType(String type)
        {
        	strType = type;
        }

        public void updateResources()
        {    
        }

        public void onTrigger(View v, int whichHandle)
        {
        	// Only the center handle acts. Both "answer" and "decline" just close the preview, and
        	// any other type is only logged.
        	if(whichHandle == CENTER_HANDLE)
        	{
        		if (strType.equals("answer")) // Answer
        		{
        			exit();
        		}
        		else if (strType.equals("decline")) // Decline
        		{
        			exit();
        		}
        		else
        			Ln.d("*** ??? ***");
        	}
        }

        public void onGrabbedStateChange(View v, int grabbedState)
        {
        }

        public View getView()
        {
            return mWaveView;
        }

        /**
         * Resets the view without regard to the animate flag.
         */
        public void reset(boolean animate)
        {
            mWaveView.reset();
        }

        public void ping()
        {
        }
    }
    
    /**
     * The widget contract that onCreate/initLayout and onResume use through mAnswerWidgetMethods
     * and mDeclineWidgetMethods.
     */
    private interface UnlockWidgetCommonMethods
    {
        // Update the graphics and messaging for the widget
        void updateResources();

        // Get the view associated with this widget
        View getView();

        // Reset the view
        void reset(boolean animate);

        // Animate the widget to indicate the user how to interact with it
        void ping();
    }
    
	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		case R.id.iv_close:
			// INVISIBLE hides the banner but keeps its space in the layout, unlike GONE.
			rootLayout.findViewById(R.id.lv_previewmsg).setVisibility(View.INVISIBLE);
			break;
		}
	}
}
