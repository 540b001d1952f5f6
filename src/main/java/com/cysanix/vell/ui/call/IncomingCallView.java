/*
 * Shows a full-screen overlay window during an incoming call that loops a video, along with the
 * caller's name, number, contact thumbnail, greeting and a clock, plus two slide widgets that
 * answer or decline the call. init stores the caller data, registers a call-state listener, builds
 * the layout and adds the window. The surface callback then opens the video, onPrepared sizes and
 * starts playback, and onCompletion reopens the same file so it repeats. exit is the teardown
 * path, reached from the widgets, call-state changes, proximity events, surface destruction or a
 * missing path; m_bIsExit stops its body from running twice. Two timers tick on worker threads and
 * post to the main thread: one refreshes the clock, the other checks whether playback is near its
 * end so the fade animation can start.
 */
package com.cysanix.vell.ui.call;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.telecom.TelecomManager;
import com.cysanix.vell.PlayerControl;
import com.cysanix.vell.R;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.widget.CustomTextView;
import com.cysanix.vell.ui.widget.WaveView;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.PushSync;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Not an Activity but a plain object that owns a WindowManager overlay; it implements the player
 * and SurfaceHolder callbacks so it receives both surface lifecycle and playback events.
 */
public class IncomingCallView  implements PlayerControl.OnVideoSizeChangedListener,
PlayerControl.OnCompletionListener, PlayerControl.OnPreparedListener, PlayerControl.OnErrorListener, SurfaceHolder.Callback{
	
	private SurfaceHolder mSurfaceHolder;
	private Uri mUri;
	/**
	 * A content URI string that is resolved to a file path through MediaStore before opening; it
	 * is used only when m_strSourceVideoPath is empty.
	 */
	private String m_strLocalPath;
	/**
	 * Opened directly as given, and it takes precedence over m_strLocalPath in init,
	 * surfaceCreated and onCompletion.
	 */
	private String m_strSourceVideoPath;
	private String m_strName;
	private String m_strNumber;
	private String m_strGreeting;
	/**
	 * Becomes true once the window has been removed, so removeView calls WindowManager.removeView
	 * at most once after each addView.
	 */
	private boolean mIsRemoveView;
	private FrameLayout mFrameLayout;
	private View mVideoView;
	private View mAnswerWidget;
	private View mDeclineWidget;
	public PlayerControl playerControl;
	/**
	 * False for the first open and set to true by onCompletion; setScreenSize reads it to decide
	 * whether rendering stays enabled while resizing.
	 */
	private boolean mRepeat = false;
	private Bitmap mThumb;
	private String mAuth = "YOUR_PLAYER_AUTH_KEY";
	/**
	 * Set by onPrepared; onCompletion only restarts playback after this is true.
	 */
	private boolean mPrepared = false;
	/**
	 * Guards exit so its teardown runs once; onCompletion also checks it so a finished video is
	 * not reopened after exit.
	 */
	private boolean m_bIsExit;
	private Context mContext;
	private TextView mCurTime; 

	private static final float DEFAULT_HDIP_DENSITY_SCALE = 1.5f;
	private Toast toast;

	private UnlockWidgetCommonMethods mAnswerWidgetMethods;
	private UnlockWidgetCommonMethods mDeclineWidgetMethods;

    private Timer mTimer;
    private Timer mFadeTimer;
    private RelativeLayout view_layout;

    //player fade out, fade in animation
	private static int duration_check_Count_ms = 0;
	private static int duration_check_Count_max_ms = 0;
	private static int player_content_total_timer_count_ms = 0;
	private static int player_content_total_timer_position_count_ms = 0;
	/**
	 * Period of the fade-check timer, and also the width of the time window in which Update
	 * triggers the fade.
	 */
	private static int timer_task_event_duration_ms = 300;
	/**
	 * Both the alpha animation length and how many milliseconds before the end of the video the
	 * fade is triggered.
	 */
	private static int fade_in_and_fade_out_animation_time_ms = 1000;
	private LinearLayout mFadeLayout;


	/**
	 * Bound to the thread that constructs this object; Update posts here so the player queries and
	 * view animation leave the Timer thread.
	 */
	private final Handler handler = new Handler();
	TimerTask timer_task;

	private int mLayoutWidth;
	private int mLayoutHeight;

	private int mVideoWidth;
	private int mVideoHeight;
	
 	private String mStrTime = "";
 	
 	/**
 	 * Starts as RINGING so addView shows the window unless PhoneStateReceiver has already reported
 	 * another state by then.
 	 */
 	private int mPhoneState = TelephonyManager.CALL_STATE_RINGING;

	/**
	 * Registers the call-state listener before building the layout and adding the window, so a
	 * state reported in the meantime is visible to addView through mPhoneState.
	 */
	public void init(Context context, String strName, String strNumber, String strGreeting, String strSourceVideoPath, String strLocalPath) {
		mContext = context;
		m_strName = strName;
		m_strNumber = strNumber;
		m_strGreeting = strGreeting;
		m_strSourceVideoPath = strSourceVideoPath;
		m_strLocalPath = strLocalPath;

		// The source path wins; the local path is checked only when the source path is null or
		// empty.
		if(m_strSourceVideoPath != null&&m_strSourceVideoPath.length() !=0) {
			Ln.d("m_strSourceVideoPath : " + m_strSourceVideoPath);
		} else {
			if(m_strLocalPath != null&&m_strLocalPath.length() !=0) {
				Ln.d("m_strLocalPath : " + m_strLocalPath);
			} else {
				ToastUtils.showToast("File URL/path is empty");
				// When both paths are empty, exit runs before the listener, layout or window
				// exist, and the return skips all setup.
				exit();
				return;
			}
		}

		registerListener();
		initLayout();
		addView();
	}
	

	public String getPackageName() {
		return mContext.getPackageName();
	}

	/**
	 * Inflates the overlay, creates the player and wires its listeners, then fills in the caller
	 * fields, widgets and timers; the video itself is opened later in surfaceCreated.
	 */
	private void initLayout() {
    	mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFrameLayout = (FrameLayout)inflater.inflate(R.layout.activity_incomingcall, null);

		mFadeLayout =  (LinearLayout)mFrameLayout.findViewById(R.id.main_fade_layout);
		view_layout =  (RelativeLayout)mFrameLayout.findViewById(R.id.video_view_layer);

		playerControl = new PlayerControl();
		// The player is set up here, but Open needs the surface, so it waits for surfaceCreated
		// through the holder callback added below.
		playerControl.load();
		playerControl.setOnVideoSizeChangedListener(this);
		playerControl.setOnCompletionListener(this);
		playerControl.setOnPreparedListener(this);
		playerControl.setOnErrorListener(this);
		playerControl.Initialize();
    	
    	
		SurfaceView videoView = (SurfaceView)mFrameLayout.findViewById(R.id.sv_SurfaceView);
		videoView.setKeepScreenOn(true);
		videoView.getHolder().addCallback(this);
		
    	mVideoView = videoView;
		mSurfaceHolder = videoView.getHolder();

		// Display size in pixels; setScreenSize uses it as the target width for scaling and as the
		// height its cases compare against.
		mLayoutWidth = mWindowManager.getDefaultDisplay().getWidth();
		mLayoutHeight = mWindowManager.getDefaultDisplay().getHeight();
		Ln.d(String.format("Display width:%d height:%d", mLayoutWidth, mLayoutHeight));
		
		// LayoutParams heights are in pixels, so the value from Util.getIndicatorHeight is applied
		// as is.
		int nHeight = Util.getIndicatorHeight();
		View indicatorView = mFrameLayout.findViewById(R.id.lv_indicator);
		
		ViewGroup.LayoutParams viewparams = indicatorView.getLayoutParams();
        viewparams.height = nHeight;
        indicatorView.setLayoutParams(viewparams);

		TextView tv_Name = (TextView)mFrameLayout.findViewById(R.id.tv_name);
        // An empty or null name falls back to a string resource, while an empty number leaves the
        // number text and thumbnail untouched.
        if(m_strName != null && m_strName.length() > 0) {
        	tv_Name.setText(m_strName);
        } else {
        	tv_Name.setText(mContext.getString(R.string.preview_no_name));
        }
        tv_Name.setMaxLines(1);
        
        if(m_strNumber != null && m_strNumber.length() > 0) {
        	TextView tv_Number = (TextView)mFrameLayout.findViewById(R.id.tv_number);
        	tv_Number.setText(Util.getNationalMDN(m_strNumber));        	

			final ImageView iv_Profile = (ImageView)mFrameLayout.findViewById(R.id.iv_play);
 			
			// Loads the contact thumbnail off the main thread and sets it in onPostExecute, which
			// runs on the main thread; a null result leaves the default image.
			final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					Ln.d("## PreviewVideoActivity +1");
					if(!isCancelled()) {
						mThumb = Util.getContactThumbnail(m_strNumber);
					} else {
						Ln.e("view is expired...");
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					if(!isCancelled()) {
						if(mThumb != null) {
							iv_Profile.setImageBitmap(mThumb);
						}
					}
				}
			};

			Handler handler = new Handler();
			// A zero delay still defers execute until the current message finishes, so initLayout
			// and addView complete before the lookup starts.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					task.execute();
				}
			}, 0L);			
        }

        CustomTextView tv_Greeting = (CustomTextView)mFrameLayout.findViewById(R.id.tv_greeting);
        if(m_strGreeting != null && m_strGreeting.length() > 0) {
        	tv_Greeting.setText(m_strGreeting);
        } else {
        	tv_Greeting.setText(mContext.getString(R.string.unknown_user_msg));
        }
        tv_Greeting.useCustomLinebreak = true;

		TextView tv_notibar = (TextView)mFrameLayout.findViewById(R.id.tv_incoming);
		tv_notibar.setText("Vell Incoming Call");		

		// Both widgets are WaveViews with their own WaveViewMethods listener; the type string
		// chooses the answer or decline branch in onTrigger.
		mAnswerWidget = mFrameLayout.findViewById(R.id.incomingCallWidget);
        final WaveView answerWaveView = (WaveView) mAnswerWidget; 
		WaveViewMethods answerMethods = new WaveViewMethods(answerWaveView);
		answerWaveView.setOnTriggerListener(answerMethods);
		answerMethods.setType("answer");
		mAnswerWidgetMethods = answerMethods;
		mAnswerWidgetMethods.updateResources();

		mDeclineWidget = mFrameLayout.findViewById(R.id.incomingCallWidget1);
		final WaveView declineWaveView = (WaveView) mDeclineWidget; 
		WaveViewMethods declineMethods = new WaveViewMethods(declineWaveView);
		declineWaveView.setOnTriggerListener(declineMethods);
		declineMethods.setType("decline");
		mDeclineWidgetMethods = declineMethods;
		mDeclineWidgetMethods.updateResources();

		mCurTime = (TextView)mFrameLayout.findViewById(R.id.tv_time);

 		// Runs at once and then every 10 seconds; because only HH:mm is shown, a minute change can
 		// appear up to 10 seconds late.
 		MainTimerTask timerTask = new MainTimerTask();
		mTimer = new Timer();
		mTimer.schedule(timerTask, 0, 10000);

		// Starts the 300 ms fade-check timer; both timers are cancelled in removeView.
		Animation_Fade_Out_Process();
	}

    /**
     * Adds the window only while the call is ringing. TYPE_PRIORITY_PHONE places it above the call
     * screen, and FLAG_NOT_FOCUSABLE keeps key input going to the window behind.
     */
    public void addView() {
    	Ln.d("IncomingCallView addView mPhoneState : " + mPhoneState);

		if(mPhoneState == TelephonyManager.CALL_STATE_RINGING) {
			Ln.d("addView #1");
			m_bIsExit = false;
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
					PixelFormat.TRANSLUCENT);
			
			mWindowManager.addView(mFrameLayout, params);
			mIsRemoveView = false;

			
			// Play is also called in onPrepared, so this only matters if the player is already
			// open and idle.
			if (!playerControl.IsPlaying())
			{ 
				playerControl.Play(); 
			}
		} else {
			Ln.d("IncomingCallActivity onResume #2");
			m_bIsExit = true;
			exit();
		}

		// Calls ping on both widgets 100 ms later; WaveViewMethods.ping does nothing.
		new Handler().postDelayed(mOnResumePing, 100);
    }
    
    /**
     * Stops and finalizes the player, drops the call-state listener and recycles the thumbnail,
     * then removes the window and cancels both timers if it is still attached.
     */
    protected void removeView() {
    	Ln.d("removeView");
    	
    	movieStop();
    	
    	if(playerControl != null) {
    		playerControl.Finalize();
    	}
    	
		unregisterListener();
    	
    	if(mThumb != null) {
    		mThumb.recycle();
    		mThumb = null;
    	}

        if(mFrameLayout!=null&&mIsRemoveView==false) {
        	mWindowManager.removeView(mFrameLayout);
        	mIsRemoveView = true;
        	mTimer.cancel();
        	mFadeTimer.cancel();
		}

        // Cleared unconditionally, so a later call skips the window-removal branch even if
        // mIsRemoveView was left false.
        mFrameLayout = null;
    }

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Ln.d(String.format("surfaceChanged format:%d width:%d height:%d", format, width, height));
		Ln.e("surfaceChanged surface.isValid()= "+Boolean.toString(holder.getSurface().isValid()) );
		// Rendering is switched on at every surface change, overriding the off state that
		// setScreenSize may set for the first open.
		playerControl.SetVideoRender(true);
	}
	
	/**
	 * Opens the video once the surface exists. A local URI is resolved through MediaStore first,
	 * and an empty result shows a toast and exits. nResult is only logged.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		int nResult = 0;

		if(m_strSourceVideoPath != null&&m_strSourceVideoPath.length() !=0) {
			nResult = playerControl.Open(this, mAuth, m_strSourceVideoPath, true, false);
		} else {
			if(m_strLocalPath != null&&m_strLocalPath.length() > 0) {
				mUri = Uri.parse(m_strLocalPath);
				String strPath = getRealPathFromURI(mUri);
				Ln.d("surfaceCreated strPath : " + strPath);
				// getRealPathFromURI returns an empty string when the query gives no cursor or no
				// first row.
				if(strPath.length() > 0) {
					nResult = playerControl.Open(this, mAuth, strPath, true, false);
				} else {
					ToastUtils.showToast("uri is null!!");
					exit();
				}
			}
		}

		Ln.d("surfaceCreated open result : " + nResult);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The surface is released before exit, so the player no longer holds it while teardown
		// runs.
		playerControl.ReleaseSurface();
		exit();
	}

	/**
	 * With no Toast held, it delegates to ToastUtils; otherwise it cancels the held toast and
	 * reshows it with the new text.
	 */
	private void showMessage(String msg) {
		if (toast == null) {
			ToastUtils.showToast(msg);
		}
		else {
			toast.cancel();
			toast.setText(msg);
			toast.show();
		}
	}
	
	/**
	 * Scales by the device density relative to 1.5; for example, at density 3.0, an input of 10
	 * gives 10 / 1.5 * 3.0 = 20, and at density 1.5 the value is unchanged.
	 */
	public int DPFromPixel(int pixel)
	{
        float scale = mContext.getResources().getDisplayMetrics().density;
        return (int)(pixel / DEFAULT_HDIP_DENSITY_SCALE * scale);
    }
	
	/**
	 * Scales the video layer to the display width, keeping the aspect ratio, and picks a top
	 * margin. For a 1080x1920 display, a 720x1280 video gives ratio 1.5 and height 1920 (case 1,
	 * margin 0); a 1280x720 video gives height 607 (case 3, margin 10); a height of 1915 falls in
	 * case 2 with margin 1920 - 1915 = 5.
	 */
	private void setScreenSize() {
		int videoWidth = mVideoWidth;
		int videoHeight = mVideoHeight;

		// Rendering is off during the first open and on for repeats, and it is forced on when the
		// video exactly matches the display size.
		if(!mRepeat) {
			playerControl.SetVideoRender(false);
		} else {
			playerControl.SetVideoRender(true);
		}

		if(mLayoutWidth == mVideoWidth && mLayoutHeight == mVideoHeight) {
			playerControl.SetVideoRender(true);	
		}

		Ln.d(String.format("setScreenSize mVideoWidth:%d mVideoHeight:%d", mVideoWidth, mVideoHeight));
		
		double width_ratio = (double) mLayoutWidth/videoWidth;
		int resize_height = (int)(videoHeight * width_ratio);
		// A fixed 10 px band at the top: case 2 covers heights that fall short of the display by
		// less than this band, and case 3 uses it as the margin.
		int indicator_height = 10;

		int top_margin = 0;
		if( resize_height >= mLayoutHeight )
		{// case #1(0)
			top_margin = 0;
			Ln.d("Case #1");
		}
		else if( ( resize_height < mLayoutHeight ) && ( resize_height >= mLayoutHeight - indicator_height ) )
		{// case #2 (empty:filler:empty)
			top_margin = mLayoutHeight - resize_height;
			Ln.d("Case #2");
		}
		else if( ( resize_height < mLayoutHeight ) && ( resize_height < mLayoutHeight - indicator_height ) )
		{// case #3 (summary:empty:picture:empty) 
			top_margin = indicator_height;
			Ln.d("Case #3");
		}


		RelativeLayout.LayoutParams layer = (RelativeLayout.LayoutParams) view_layout.getLayoutParams();
		layer.width = mLayoutWidth;
		layer.height = resize_height;

		// The margin is converted by DPFromPixel and applied as both a positive top margin and an
		// equal negative bottom margin.
		layer.setMargins( 0, DPFromPixel(top_margin), 0, -DPFromPixel(top_margin) );
		view_layout.setLayoutParams(layer);

		Ln.d(String.format("     resize_height (%d)", resize_height));
		Ln.d(String.format("     video (%d %d) layout (%d, %d) resize (%d, %d) top_margine (%d)", 
				videoWidth, 
				videoHeight, 
				mLayoutWidth, 
				mLayoutHeight, 
				layer.width, 
				layer.height, 
				top_margin
				));


// Auto size

		mVideoView.setLayoutParams(layer);

// Fixed size
		mSurfaceHolder.setFixedSize(videoWidth, videoHeight);

	}

	// PlayerControl.OnPreparedListener
	public void onPrepared(PlayerControl pc) {
		// Resizes the layer from the dimensions onVideoSizeChanged stored, then binds the display,
		// initializes the surface and plays. It runs again after each reopen from onCompletion,
		// and it also starts the fade animation on mFadeLayout.
		mPrepared = true;
		
		Ln.d(String.format("onPrepared GetFileInfo:%s", playerControl.GetFileInfo()));
		Ln.d(String.format("onPrepared GetVideoInfo:%s", playerControl.GetVideoInfo()));

		if (mVideoView instanceof SurfaceView) {
			setScreenSize();

			Ln.d(String.format("onPrepared mLayoutWidth:%d mLayoutHeight:%d",mLayoutWidth, mLayoutHeight));
			playerControl.SetDispDemension(mLayoutWidth, mLayoutHeight);
			playerControl.setDisplay(((SurfaceView)mVideoView).getHolder());
			playerControl.InitSurface();
			playerControl.Play();

            fadeIn(mFadeLayout);
		} 
	}

	// PlayerControl.OnVideoSizeChangedListener
	public void onVideoSizeChanged(PlayerControl pc, int width, int height) {
		Ln.e(String.format("onVideoSizeChanged %d %d", width, height));
		// Only stored; setScreenSize reads these when onPrepared next runs.
		mVideoWidth = width;
		mVideoHeight = height;
	}

	public void onCompletion(PlayerControl pc, int demo) {
		//播放结束后重复播放
		if( mPrepared && m_bIsExit == false ) {
			if(playerControl != null) {
				movieStop();
				mRepeat = true;
				
				playerControl.Open(this, mAuth, mUri != null ? getRealPathFromURI(mUri) : m_strSourceVideoPath, true, false);
			}			
		} else {
			Ln.e("received onCompletion in not prepared");
		}
	}

	// PlayerControl.OnErrorListener
	public boolean onError(PlayerControl pc, int what, int extra) {
		// Shows a fixed message and returns false, leaving further handling to the player.
		showMessage("재생 중 오류가 발생하였습니다.");
		return false;
	}

	private SensorManager mSensorManager;
	private Sensor mSensor;
	private WindowManager mWindowManager;
	private SensorReceiver mSensorListener;
	/**
	 * Exceptions are swallowed so that removeView and onCompletion continue even if the player
	 * fails to stop.
	 */
	private void movieStop() {
		try {
			if (playerControl.IsPlaying())
				playerControl.Stop();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both listeners hide mFadeLayout when their animation ends, so the layout is only visible
	 * while an animation runs.
	 */
	public Animation.AnimationListener animationfadeout = new Animation.AnimationListener()                 {
		public void onAnimationEnd(Animation animation) {
			mFadeLayout.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {}

		public void onAnimationStart(Animation animation) {}
	};

	public Animation.AnimationListener animationfadein = new Animation.AnimationListener()                 {
		public void onAnimationEnd(Animation animation) {
			mFadeLayout.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {}

		public void onAnimationStart(Animation animation) {}
	};

	/**
	 * Makes the view visible and raises its alpha from 0 to 0.5 over 1000 ms; animationfadeout
	 * then hides it.
	 */
	private void fadeOut(View view) {
		AlphaAnimation animation2;
		view.setVisibility(View.VISIBLE);
		animation2 = new AlphaAnimation(0.0f, 0.5f);
		animation2.setAnimationListener(animationfadeout);
		animation2.setDuration(fade_in_and_fade_out_animation_time_ms);
		view.startAnimation(animation2);

	}
	
	/**
	 * Makes the view visible and lowers its alpha from 0.5 to 0 over 1000 ms; animationfadein then
	 * hides it.
	 */
	private void fadeIn(View view) {
		view.setVisibility(View.VISIBLE);
		AlphaAnimation animation = new AlphaAnimation(0.5f, 0.0f);
		animation.setAnimationListener(animationfadein);
		animation.setDuration(fade_in_and_fade_out_animation_time_ms);

		view.startAnimation(animation);
	}
	
	/**
	 * TimerTask runs on the Timer's own thread, so Update hands its work to the handler instead of
	 * touching views.
	 */
	private void Animation_Fade_Out_Process() {
		timer_task = new TimerTask() {
			@Override
			public void run() {
				Update();
			} };

			mFadeTimer = new Timer();
			mFadeTimer.schedule(timer_task, 0, timer_task_event_duration_ms);
	}

	/**
	 * Triggers fadeOut when the position falls in a window that starts one animation length before
	 * the end and spans one timer period. For a 15000 ms video, the window is 14000 to 14300 ms,
	 * so a tick landing in it starts the fade.
	 */
	protected void Update() {

		Runnable updater = new Runnable() {
			public void run() { 

				player_content_total_timer_count_ms = playerControl.GetDuration();   
				player_content_total_timer_position_count_ms = playerControl.GetPosition();

				duration_check_Count_ms = player_content_total_timer_count_ms -
						fade_in_and_fade_out_animation_time_ms;

				duration_check_Count_max_ms = duration_check_Count_ms + timer_task_event_duration_ms;

				if(duration_check_Count_ms <= player_content_total_timer_position_count_ms &&
						player_content_total_timer_position_count_ms <= duration_check_Count_max_ms ) 
				{  

					fadeOut(mFadeLayout);
				}}
		};
		handler.post(updater);
	}

	/**
	 * Hides the video, both widgets and the root view, sets the flag before removeView, and then
	 * runs a PushSync task.
	 */
	void exit() {
		Ln.d("exit");

		if(!m_bIsExit) {
			if(mVideoView != null) {
				mVideoView.setVisibility(View.INVISIBLE);
			}
			
			if(mAnswerWidget != null) {
				mAnswerWidget.setVisibility(View.INVISIBLE);
			}
			
			if(mDeclineWidget != null) {
				mDeclineWidget.setVisibility(View.INVISIBLE);
			}
			
			if(mFrameLayout != null) {
				mFrameLayout.setVisibility(View.INVISIBLE);
			}
			
			m_bIsExit = true;
			
			removeView();
			
			PushSync ps = new PushSync();
			ps.execute();
		}
	
	}

	/**
	 * Reads the MediaStore DATA column of the first row as a file path, and closes the cursor on
	 * the paths where one was returned.
	 */
	public String getRealPathFromURI(Uri contentUri) {
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = mContext.getContentResolver().query(contentUri, proj, null, null, null);
	    if(cursor == null) {
	    	return "";
	    }
	    // getColumnIndexOrThrow throws IllegalArgumentException if the result has no DATA column.
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    String result = cursor.moveToFirst() ? cursor.getString(column_index) : "";
	    cursor.close();
	    return result;
	}
	
	/**
	 * Any proximity sensor event, whatever its value, calls exit.
	 */
	private class SensorReceiver implements SensorEventListener {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
				exit();
			}
		}
	}

	/**
	 * On Back, moves the task of GlobalPreferences.fragmentActivity to the background; it returns
	 * false so the key event is still passed on.
	 */
	public View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && GlobalPreferences.fragmentActivity != null) {
                boolean result = GlobalPreferences.fragmentActivity.moveTaskToBack(true);
                Ln.e("moveTaskToBack : "+result);
            }
            return false;
        }
    };
    
	/**
	 * Pings both slide widgets shortly after the view has been added.
	 */
	private final Runnable mOnResumePing = new Runnable() {
		public void run() {
			if (mAnswerWidgetMethods != null) {
				mAnswerWidgetMethods.ping();
			}
			if (mDeclineWidgetMethods != null) {
				mDeclineWidgetMethods.ping();
			}
		}
	};

	/**
	 * The operations this view uses on a slide widget, so both widgets are driven through the same
	 * interface.
	 */
	private interface UnlockWidgetCommonMethods {
		View getView();
		boolean getIsFingerDown();
		void updateResources();
		void reset(boolean animate);
		void ping();
	}
	
	/**
	 * Adapts a WaveView to UnlockWidgetCommonMethods. Only onTrigger acts; updateResources, ping
	 * and onGrabbedStateChange do nothing.
	 */
	class WaveViewMethods implements WaveView.OnTriggerListener, UnlockWidgetCommonMethods {
		private final WaveView mWaveView;
		private String strType;

		WaveViewMethods(WaveView waveView) {
			mWaveView = waveView;
		}

		public void setType(String a_strType) {
			strType = a_strType;
		}
		
		/**
		 * Acts only on the center handle. Answer sends the accept notification first, then tries
		 * TelecomManager; if that throws, it falls back to the simulated headset press, and exit
		 * only runs on the success path. For decline, a failure leaves the overlay shown.
		 */
		public void onTrigger(View v, int whichHandle) {
			if(whichHandle == CENTER_HANDLE) {
				if(strType.equals("answer")){
					Util.getInstance().sendAcceptCallNotification(m_strNumber);

					try {
						answerPhoneAidl(mContext);
						exit();
					} catch (Exception e) {
						e.printStackTrace();
						try {
							answerPhoneHeadsethook(mContext);
						} catch (SecurityException se) {
							se.printStackTrace();
						}
					}
				}else if(strType.equals("decline")){
					try {
						endCallAidl(mContext);
						exit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Ln.d("*** ??? ***");
				}
			}
		}

		public void onGrabbedStateChange(View v, int grabbedState) {
		}

		public void updateResources() {
		}

		public View getView() {
			return mWaveView;
		}

		public void reset(boolean animate) {
			mWaveView.reset();
		}

		public void ping() {
		}

		public boolean getIsFingerDown() {
			return mWaveView.getIsFingerDown();
		}
	}
	
	/**
	 * Silences the ringer and accepts the ringing call through TelecomManager. The finally block
	 * still calls acceptRingingCall when silenceRinger throws, and any exception from that call
	 * reaches onTrigger, which then tries the headset fallback.
	 */
	void answerPhoneAidl(Context context) throws Exception {
		// Set up communication with the telephony service
		TelephonyManager localTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		Class localClass = Class.forName(localTelephonyManager.getClass().getName());
		Class[] arrayOfClass = new Class[0];
		try {
			Method localMethod = localClass.getDeclaredMethod("getITelephony", arrayOfClass);
			localMethod.setAccessible(true);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		TelecomManager telecomManager = (TelecomManager)mContext.getSystemService(Context.TELECOM_SERVICE);
		// Silence the ringer and answer the call!
		try {
			telecomManager.silenceRinger();
		}catch(Exception e) {
			return;
		}
		finally {
			telecomManager.acceptRingingCall();
		}
	}
	
	/**
	 * Same pattern as answerPhoneAidl, but the finally block calls endCall, and its exceptions are
	 * caught in onTrigger.
	 */
	void endCallAidl(Context context) throws Exception {
		// Set up communication with the telephony service
		TelephonyManager localTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		Class localClass = Class.forName(localTelephonyManager.getClass().getName());
		Class[] arrayOfClass = new Class[0];
		try {
			Method localMethod = localClass.getDeclaredMethod("getITelephony", arrayOfClass);
			localMethod.setAccessible(true);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		TelecomManager telecomManager = (TelecomManager)mContext.getSystemService(Context.TELECOM_SERVICE);
		// Silence the ringer and end the call!
		try {
			telecomManager.silenceRinger();
		}catch(Exception e) {
			return;
		}
		finally {
			telecomManager.endCall();
		}
	}
	
	/**
	 * Broadcasts a headset plug, a HEADSETHOOK key down and up, then an unplug, in that order.
	 * Each is an ordered broadcast delivered only to receivers holding CALL_PRIVILEGED.
	 */
	private void answerPhoneHeadsethook(Context context) {
		// Simulate a press of the headset button to pick up the call
		Intent headSetPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
		headSetPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		headSetPluggedIntent.putExtra("state", 1);
		headSetPluggedIntent.putExtra("microphone", 1);
		headSetPluggedIntent.putExtra("name", "Headset");
		context.sendOrderedBroadcast(headSetPluggedIntent, "android.permission.CALL_PRIVILEGED");

		Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");

		Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");

		Intent headSetUnPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
		headSetUnPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		headSetUnPluggedIntent.putExtra("state", 0);
		headSetUnPluggedIntent.putExtra("microphone", 1);
		headSetUnPluggedIntent.putExtra("name", "Headset");
		context.sendOrderedBroadcast(headSetUnPluggedIntent, "android.permission.CALL_PRIVILEGED");
	}
	
	/**
	 * The null check keeps repeated calls from registering a second listener.
	 */
	private void registerListener() {
		Ln.d("Listen for phone state ");
		mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		if(mPhoneStateReceiver == null) {
			Ln.d("Listen for phone state 1");
			mPhoneStateReceiver = new PhoneStateReceiver();
			mTelephonyManager.listen(mPhoneStateReceiver, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	/**
	 * LISTEN_NONE stops callbacks, and nulling the receiver lets registerListener register again.
	 */
	private void unregisterListener() {
		if(mPhoneStateReceiver != null) {
			mTelephonyManager.listen(mPhoneStateReceiver, PhoneStateListener.LISTEN_NONE );
			mPhoneStateReceiver = null;
		}
	}

	private TelephonyManager mTelephonyManager;
	private PhoneStateReceiver mPhoneStateReceiver;

	/**
	 * Records each call state for addView. IDLE and OFFHOOK both call exit, so the overlay closes
	 * when the call ends or is picked up by any means, while RINGING keeps it.
	 */
	private class PhoneStateReceiver extends PhoneStateListener {

		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			Ln.e("########################## Call state has changed "+state+" : "+incomingNumber+" ########################## ");
			mPhoneState = state;
			switch(mPhoneState) {
			case TelephonyManager.CALL_STATE_IDLE:
				exit();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				exit();
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				break;
			}
		}
	}
	
	private Handler mHandler = new Handler();

	/**
	 * Runs on the Timer thread and only posts mUpdateTimerTask to mHandler so the TextView is
	 * updated on the handler's thread.
	 */
	class MainTimerTask extends TimerTask {
		public void run()
		{
			mHandler.post(mUpdateTimerTask); 
		}
	};

	/**
	 * Formats the current time as HH:mm and sets the text only when it differs from mStrTime, so
	 * most 10-second ticks change nothing.
	 */
	private Runnable mUpdateTimerTask = new Runnable(){
		public void run () {
			Date curDate = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
			String strTime = formatter.format(curDate);
			
			if(!mStrTime.equals(strTime)) {
				mCurTime.setText(strTime);
				mStrTime = strTime;
			}
		}
	};
}
