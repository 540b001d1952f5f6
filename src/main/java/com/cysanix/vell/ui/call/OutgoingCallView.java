/*
 * Shows a full-screen overlay during an outgoing call: a video plays over the caller's name,
 * number, contact photo, a clock and an end-call widget. init checks a preference and the video
 * source, registers a call-state listener and an accept-call broadcast receiver, builds the layout
 * and player, then addView attaches the overlay through WindowManager. PlayerControl and surface
 * callbacks drive playback: surfaceCreated opens the source, onPrepared sizes the view and plays,
 * and onCompletion either reopens the clip or tears down according to waitSeconds and playCount.
 * removeView releases the player, listener, timers, window and receiver, and is reached from
 * completion, errors, surface loss, an idle call state and the broadcast. Two Timers post work to
 * the main-thread handlers: one refreshes the clock every 10 seconds, the other samples playback
 * position every 300 ms to start the closing fade.
 */
package com.cysanix.vell.ui.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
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
 * Registers itself as the player's size, completion, prepared and error listener and as the
 * SurfaceView's holder callback, so all playback events arrive on this one object.
 */
public class OutgoingCallView implements
	PlayerControl.OnVideoSizeChangedListener,
	PlayerControl.OnCompletionListener, 
	PlayerControl.OnPreparedListener, 
	PlayerControl.OnErrorListener, 	
	SurfaceHolder.Callback {

	/**
	 * Divisor in DPFromPixel, which rescales a pixel count from a 1.5 density baseline to the
	 * device's density.
	 */
	private static final float DEFAULT_HDIP_DENSITY_SCALE = 1.5f;
 
	/**
	 * Set when onCompletion reopens the clip; setScreenSize then keeps video rendering on for the
	 * replay's prepare.
	 */
	private boolean mRepeat = false;
	
	/**
	 * These four are static, so all instances share them; the Update runnable rewrites them on
	 * every poll from the player's duration and position.
	 */
	private static int duration_check_Count_ms = 0;
	private static int duration_check_Count_max_ms = 0;
	private static int player_content_total_timer_count_ms = 0;
	private static int player_content_total_timer_position_count_ms = 0;
	
	/**
	 * Period of the fade poll timer, and also the width of the window in which a poll can trigger
	 * the fade-out.
	 */
	private static int timer_task_event_duration_ms = 300;     //time check process period
	/**
	 * Length of both fade animations, and how long before the clip's end the fade-out window
	 * begins.
	 */
	private static int fade_in_and_fade_out_animation_time_ms = 1000;
	
	private LinearLayout mFadeLayout;
	
	private String mAuth = "YOUR_PLAYER_AUTH_KEY";
    /**
     * Cleared once the overlay is attached; removeView only detaches the window while this is
     * false.
     */
    private boolean mIsRemoveView;
	/**
	 * Set in onPrepared; onCompletion ignores completions that arrive before any prepare.
	 */
	private boolean mPrepared = false;
	/**
	 * While set, onCompletion returns without counting or replaying.
	 */
	private boolean m_bIsExit;
	
	private String m_strNumber;
	private String m_strName;
	private String m_strGreeting;
	private String m_strSourceVideoPath;
	private String m_strLocalPath;
	
	private Bitmap mThumb;

	private PhoneStateReceiver mPhoneStateReceiver;

	private TelephonyManager mTelephonyManager;

    private Uri mUri;
	
	/**
	 * True from init until the end of the first addView; during that time addView attaches
	 * regardless of call state and the idle callback does not tear down.
	 */
	private boolean mIsInit;
	private RelativeLayout view_layout;
	private View mEndCallWidget;
	private UnlockWidgetCommonMethods mEndCallWidgetMethods;
	private Context mContext;
	private FrameLayout mFrameLayout;
	private int mLayoutWidth;
	private int mLayoutHeight;
	private WindowManager mWindowManager;
	private TextView mCurTime;
	private Timer mTimer;
	private Timer mFadeTimer;
	private Toast toast;
	private int mVideoWidth;
	private int mVideoHeight;
	private int mRepeatCount;
	private SurfaceHolder mSurfaceHolder;
	private View mVideoView;
	private boolean mIsSpeaker;
	TimerTask timer_task;
	public PlayerControl playerControl;

	// 비디오 재생 종료 시 적용할 웨이팅 시간(초)
	private int waitSeconds = 10;		// 10 초는 기본 값(초기 값)
	/**
	 * Completed plays so far; onCompletion compares it with waitSeconds, where 5 ends after the
	 * first completion and 10 after the second.
	 */
	private int playCount = 0;

	/**
	 * On the back key, sends the hosting activity's task to the background; returning false lets
	 * the key event continue to other handlers.
	 */
	public View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK && GlobalPreferences.fragmentActivity != null) {
				boolean result = GlobalPreferences.fragmentActivity.moveTaskToBack(true);
				Ln.e("moveTaskToBack : " + result);
			}
			return false;
		}
	};
	
	/**
	 * Order matters: the preference and source checks return early through removeView before
	 * anything is created, and its guards on playerControl, the listener, mFrameLayout and the
	 * receiver flag leave little for it to do then.
	 */
	public void init(Context context,
			final String name, 
			final String number, 
			final String greeting,
			final String videoPath,
			final String localVideo) {

        Ln.d("init jason Play Activity");
        mContext = context;
        
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
        // The overlay is opt-in: a missing preference reads as false and stops here.
        boolean bIsEnabled = setting.getBoolean("activate_outgoingcall", false);
		if( bIsEnabled == false )
		{
		    Ln.d("Outgoing call is disable!");
		    removeView();
		    return;
		}
		
        mIsInit = true;
        m_strName = name;
        m_strNumber = number;
        m_strGreeting = greeting;
        m_strSourceVideoPath = videoPath;
		m_strLocalPath = localVideo;
		// A non-empty remote path wins; the local path is used only when the remote one is empty,
		// and with both empty the overlay is abandoned with a toast.
		if (m_strSourceVideoPath == null || m_strSourceVideoPath.length() == 0) {
            if (m_strLocalPath == null || m_strLocalPath.length() == 0) {
                ToastUtils.showToast("File URL/path is empty");
                removeView();
                return;
            }
            else {
                Ln.d("m_strLocalPath : " + m_strLocalPath);
            }
		}
		else {
            Ln.d("m_strSourceVideoPath : " + m_strSourceVideoPath);
		}
		
		// The call-state listener is live before the window is added, but mIsInit keeps an early
		// idle report from tearing down mid-setup.
		registerListener();
		initLayout();
		
	     // The flag stops a second registration of the same receiver; removeView clears it after
	     // unregistering.
	     if(isReceiverRegister == false) {
	        String filterAction = "com.cysanix.vell.action.ACCEPT_CALL";
	        IntentFilter filter;
	        filter = new IntentFilter(filterAction);
	        Ln.d("OutgoingCallActivity, register B/C");
	        mContext.registerReceiver(mReceiver, filter);
	        isReceiverRegister = true;
	     }
	     
		Ln.d("MANUFACTURER : " + Build.MANUFACTURER);

		// Computed before addView starts playback, since onCompletion reads it on the first
		// completion.
		waitSeconds = getWaitSeconds();
		addView();
	}

	public String getPackageName() {
		return mContext.getPackageName();
	}
	
	/**
	 * Builds the overlay view tree, the player and the timers; mFrameLayout stays detached until
	 * attachWindowManager adds it.
	 */
	private void initLayout() {

		mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFrameLayout = (FrameLayout)inflater.inflate(R.layout.activity_outgoingcall, null);

		mFadeLayout =(LinearLayout)mFrameLayout.findViewById(R.id.main_fade_layout);
		view_layout = (RelativeLayout) mFrameLayout.findViewById(R.id.video_view_layer);
		
		// Listeners are set before Initialize; no source is opened here, since surfaceCreated does
		// that once the SurfaceView has a surface.
		playerControl = new PlayerControl();
		playerControl.load();
		playerControl.setOnVideoSizeChangedListener(this);
		playerControl.setOnCompletionListener(this);
		playerControl.setOnPreparedListener(this);
		playerControl.setOnErrorListener(this);
		playerControl.Initialize();
		
		SurfaceView videoView = (SurfaceView) mFrameLayout.findViewById(R.id.sv_SurfaceView);
		videoView.setKeepScreenOn(true);
		videoView.getHolder().addCallback(this);
		
		mVideoView = videoView;
		mSurfaceHolder =videoView.getHolder();
		
		// The display size is the box setScreenSize fits the video into and the size handed to
		// SetDispDemension.
		mLayoutWidth = mWindowManager.getDefaultDisplay().getWidth();
		mLayoutHeight = mWindowManager.getDefaultDisplay().getHeight();
		Ln.d(String.format("Display width:%d height:%d",mLayoutWidth,mLayoutHeight));
		
		// Indicator Height 적용
		int nHeight = Util.getIndicatorHeight();

        // Sizes the indicator spacer to the height Util.getIndicatorHeight returns, pushing the
        // content below it down by that amount.
        View indicatorView = mFrameLayout.findViewById(R.id.lv_indicator);
        ViewGroup.LayoutParams viewparams = indicatorView.getLayoutParams();
        viewparams.height = nHeight;      
        indicatorView.setLayoutParams(viewparams);
		
		// 이름 표시
		TextView tv_Name = (TextView) mFrameLayout.findViewById(R.id.tv_name);
		// A null or empty name shows the preview_no_name string instead.
		if (m_strName != null && m_strName.length() > 0)
			tv_Name.setText(m_strName);
		else
			tv_Name.setText(mContext.getString(R.string.preview_no_name));
		tv_Name.setMaxLines(1);
		
		// 전화번호 이미지 및 이름 
		if (m_strNumber != null && m_strNumber.length() > 0) {
			// The number, and the photo lookup below, are only handled when a number is present;
			// otherwise both views keep their layout defaults.
			TextView tv_Number = (TextView) mFrameLayout.findViewById(R.id.tv_number);
			tv_Number.setText(Util.getNationalMDN(m_strNumber));
			
            final ImageView iv_Profile = (ImageView) mFrameLayout.findViewById(R.id.iv_play);
        
			// The contact thumbnail is fetched off the main thread into mThumb and applied in
			// onPostExecute; each step skips its work if the task was cancelled, and a null
			// thumbnail leaves the image untouched.
			final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
                protected Void doInBackground(Void... params) {

			        if (!isCancelled())
			            mThumb = Util.getContactThumbnail(m_strNumber);
			        else
			            Ln.e("view is expired...");

                    return null;
                }
                
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					if (!isCancelled())
					{
					    if (mThumb != null)
					        iv_Profile.setImageBitmap(mThumb);
					}
				}
			};

			// A zero delay still defers execute to a later pass of this thread's message loop,
			// after initLayout has returned.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable( ) {
				@Override
				public void run() {
					task.execute();
				}
			}, 0);
		}        
		
		// A null or empty greeting shows the unknown_user_msg string instead.
		CustomTextView tv_Greeting = (CustomTextView) mFrameLayout.findViewById(R.id.tv_greeting);
		if (m_strGreeting != null && m_strGreeting.length() > 0) {
			tv_Greeting.setText(m_strGreeting);
		} else {
            tv_Greeting.setText(mContext.getString(R.string.unknown_user_msg));
		}
		tv_Greeting.useCustomLinebreak = true;
		
		// 전화끊기 버튼
		mEndCallWidget = mFrameLayout.findViewById(R.id.endCallWidget);
		// The end-call widget is a WaveView whose trigger is handled by WaveViewMethods; the
		// "endCall" type is what makes a centre-handle trigger end the call.
		final WaveView endCallWaveView = (WaveView) mEndCallWidget;
		WaveViewMethods endCallMethods = new WaveViewMethods(endCallWaveView);
		endCallWaveView.setOnTriggerListener(endCallMethods);
		endCallMethods.setType("endCall");
		mEndCallWidgetMethods = endCallMethods;		
		mEndCallWidgetMethods.updateResources();

		// 스피커 버튼		
		View iv_speak = mFrameLayout.findViewById(R.id.iv_speak);
		// Each tap flips mIsSpeaker and applies it through setSpeaker; any exception is caught and
		// ignored here.
		iv_speak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    mIsSpeaker = !mIsSpeaker;
                    setSpeaker(mIsSpeaker);
                }catch(Exception exception) {}
            }
        }); 
		
		mCurTime = (TextView) mFrameLayout.findViewById(R.id.tv_time);
		// Runs at once and then every 10 seconds, so a minute change reaches the clock within 10
		// seconds.
		MainTimerTask timerTask = new MainTimerTask();
        mTimer = new Timer();
        mTimer.schedule(timerTask, 0, 10000);

    	// Starts the 300 ms position poll that triggers the fade-out near the clip's end.
    	Animation_Fade_Out_Process();
    	
	}

	protected void addView() {
		Ln.d("OutgoingCall onResume mPhoneState : " + mPhoneState);

		if (mFrameLayout != null) {
			// On the first call after init the overlay is attached unconditionally; later calls
			// attach only while the call state is not idle, and otherwise tear down.
			if (mIsInit) {
				attachWindowManager();
			} else {
				if (mPhoneState != TelephonyManager.CALL_STATE_IDLE) {
					attachWindowManager();
				} else {
					removeView();
				}
			}
		} else {
			Ln.d("OutgoingCallActivity onResume #2");
			removeView();
		}
		
		mIsInit = false;
		
		// 100 ms later pings the end-call widget; WaveViewMethods.ping has an empty body.
		new Handler().postDelayed(mOnResumePing, 100);
	}

	/**
	 * Adds the overlay as a full-screen TYPE_PRIORITY_PHONE window; FLAG_NOT_FOCUSABLE keeps key
	 * focus away from it, and FLAG_NOT_TOUCH_MODAL passes touches outside it to windows behind.
	 */
	private void attachWindowManager() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
	                WindowManager.LayoutParams.MATCH_PARENT,
	                WindowManager.LayoutParams.MATCH_PARENT,
	                WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
	                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
	                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
	                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
	                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
	                PixelFormat.TRANSLUCENT);

		mWindowManager.addView(mFrameLayout, params);

		mIsRemoveView = false;
		
		// Play is called here only if the player reports not playing; onPrepared also calls Play
		// once the source is ready.
		if (playerControl.IsPlaying() == false) {
			playerControl.Play();
		}
	}
	
	/**
	 * Steps run in order: stop and finalize the player, stop call-state updates, detach the window
	 * and cancel both timers, drop the layout, then unregister the receiver and run PushSync.
	 */
	protected void removeView() {
        Ln.d("removeView");
        if (playerControl != null) {
            movieStop();
            playerControl.Finalize();
        }

        unregisterListener();
        
        // A non-null mFrameLayout means initLayout ran, so both timers exist and can be cancelled
        // here.
        if (null != mFrameLayout && !mIsRemoveView) {
            mWindowManager.removeView(mFrameLayout);
            mTimer.cancel();
            mFadeTimer.cancel();
        }
        
        if (mThumb != null) {
            mThumb = null;
        }

        // Once null, later removeView calls skip the detach, and addView treats the overlay as
        // gone.
        mFrameLayout = null;

        // PushSync runs only when the receiver was registered, so at most once for each init that
        // got that far.
        if(isReceiverRegister == true) {
            mContext.unregisterReceiver(mReceiver);
            isReceiverRegister = false;
            
            PushSync ps = new PushSync();
            ps.execute();
        }
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		Ln.d(String.format("surfaceChanged format:%d width:%d height:%d",format,width,height));
		Ln.e("surfaceChanged surface.isValid()= " + Boolean.toString(holder.getSurface().isValid()));
		
		// Enables video rendering whenever the surface changes, including the first layout after
		// creation.
		playerControl.SetVideoRender(true);
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		int nResult = 0;
		// The remote path is opened first; the local path is a content URI resolved to a file path
		// through MediaStore. nResult stays 0 when neither path is set.
		if (m_strSourceVideoPath != null && m_strSourceVideoPath.length() != 0) {
			nResult = playerControl.Open(this, mAuth, m_strSourceVideoPath, true, false);
		}
		else if (m_strLocalPath != null && m_strLocalPath.length() > 0) {
            // mUri is kept so onCompletion can resolve and reopen the same local file.
            mUri = Uri.parse(m_strLocalPath);
            String strPath = getRealPathFromURI(mUri);
            Ln.d("surfaceCreated strPath : " + strPath);
            if (strPath != null && strPath.length() > 0)
            	nResult = playerControl.Open(this, mAuth, strPath, true, false);
            else {
                // An empty result from getRealPathFromURI is treated as failure, and the overlay
                // is torn down.
                ToastUtils.showToast("uri is null!!");
                // 파일 경로를 얻지 못한 경우 종료
                removeView();
            }
        }
        Ln.d("surfaceCreated open result : " + nResult);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		// The surface is released before the full teardown, so the overlay does not outlive its
		// video surface.
		playerControl.ReleaseSurface();
		removeView();
	}
	
	private void showMessage(String msg)
	{
		// With no Toast held, falls back to ToastUtils; otherwise the held toast is cancelled
		// before the new text is shown, so messages replace each other rather than queue.
		if( toast == null )
		{
			ToastUtils.showToast(msg);
		}
		else
		{
			toast.cancel();
			toast.setText(msg);
			toast.show();
		}
	}
	
	public int DPFromPixel(int pixel)
	{
		float scale = mContext.getResources().getDisplayMetrics().density;
	    // Example: 10 px at density 3.0 gives 10 / 1.5 * 3.0 = 20; at density 1.5 the value is
	    // unchanged.
	    return ((int) (pixel/DEFAULT_HDIP_DENSITY_SCALE*scale));
	}
	
	/**
	 * Scales the video to the display width and sets the layer height from the aspect ratio.
	 * Example: display 1080x1920, video 640x360, ratio 1.6875, height 607; since 607 < 1910 this
	 * is case 3 with a top margin of 10.
	 */
	private void setScreenSize()
	{
		int videoWidth = mVideoWidth;
		int videoHeight = mVideoHeight;
		
		int resize_layout_width = mLayoutWidth;
		int resize_layout_height = mLayoutHeight;
		
		// Rendering is off on the first play and on for a replay, and is forced on when the video
		// exactly matches the display size.
		if(mRepeat == false)
			playerControl.SetVideoRender(false);
		else
			playerControl.SetVideoRender(true);
		
		if(mLayoutWidth == mVideoWidth && mLayoutHeight == mVideoHeight)
			playerControl.SetVideoRender(true);
		
		Ln.d(String.format("setScreenSize mVideoWidth:%d mVideoHeight:%d",mVideoWidth,mVideoHeight));
		
		int resize_height = 0;
		// If mVideoWidth is still 0 the ratio is infinite, and resize_height becomes
		// Integer.MAX_VALUE (case 1), or 0 when the height is also 0.
		double width_ratio = (double) resize_layout_width / videoWidth;
		resize_height = (int) (videoHeight * width_ratio);
		
		int top_margin = 0;
		int indicator_height = 10;
		// With a 1920 layout: a height of at least 1920 gets no margin; 1910 to 1919 gets the gap
		// (1915 gives 5); anything shorter gets 10.
		if (resize_height >= resize_layout_height) {
            top_margin = 0;
            Ln.d("Case #1");
		}
		else if (resize_height < resize_layout_height && resize_height >= (resize_layout_height - indicator_height)) {
            top_margin = resize_layout_height - resize_height;
			Ln.d("Case #2");
		} else if (resize_height < resize_layout_height && resize_height < (resize_layout_height - indicator_height)) {
			top_margin = indicator_height;
			Ln.d("Case #3");
		}
		
		RelativeLayout.LayoutParams layer = (RelativeLayout.LayoutParams)view_layout.getLayoutParams();
		layer.width = resize_layout_width;
		layer.height = resize_height;
		// A top margin and an equal negative bottom margin move the layer down without shrinking
		// its height.
		layer.setMargins(0, DPFromPixel(top_margin), 0, -DPFromPixel(top_margin));
		view_layout.setLayoutParams(layer);
		
		Ln.d(String.format("     resize_height (%d)", resize_height));
		Ln.d(String.format("     video (%d %d) layout (%d, %d) resize (%d, %d) top_margine (%d)", videoWidth, videoHeight, resize_layout_width, resize_layout_height, layer.width, layer.height, top_margin));
		
		mVideoView.setLayoutParams(layer);	        
		// Fixes the surface buffer at the video's native size; the view scales it to the layer
		// size set above.
		mSurfaceHolder.setFixedSize(videoWidth, videoHeight);		
		
	}
	
	@Override
	public void onPrepared(PlayerControl pc) {
		mPrepared = true;
		Ln.d(String.format("onPrepared GetFileInfo:%s", playerControl.GetFileInfo()));
		Ln.d(String.format("onPrepared GetVideoInfo:%s", playerControl.GetVideoInfo()));
		
		// Layout sizing must come before SetDispDemension and setDisplay, and InitSurface before
		// Play.
		if (mVideoView instanceof SurfaceView) {
			
			setScreenSize();
			Ln.d(String.format("onPrepared mLayoutWidth:%d mLayoutHeight:%d",mLayoutWidth ,mLayoutHeight ));
			
			playerControl.SetDispDemension(mLayoutWidth,mLayoutHeight);
			playerControl.setDisplay(((SurfaceView) mVideoView).getHolder());

			playerControl.InitSurface();
			playerControl.Play();
            // Animates the dim layer from 0.5 alpha to 0 and then hides it, so the overlay clears
            // as the video starts.
            fadeIn(mFadeLayout);
		}
	}

    @Override
	public void onVideoSizeChanged(PlayerControl pc, int width, int height) {
		Ln.e(String.format("onVideoSizeChanged %d %d", width, height));
		// These are read by setScreenSize during onPrepared.
		this.mVideoWidth = width;
		this.mVideoHeight = height;
	}
	
	@Override
	public void onCompletion(PlayerControl pc, int demo) {
		if( !mPrepared || m_bIsExit) {
			Ln.e("received onCompletion in not prepared");
			return;
		}
		// 반복 재생 또는 종료?
		playCount++;
		Ln.d("playCount : " + playCount + ", waitSeconds : " + waitSeconds);
		// getWaitSeconds returns only 5 or 10. With 5, the first completion ends the overlay; with
		// 10, the first completion reopens the clip (playCount 1) and the second ends it
		// (playCount 2).
		if (waitSeconds == 5 || (waitSeconds == 10 &&  playCount == 2)) {
			if(GlobalPreferences.fragmentActivity != null) {
		        boolean result = GlobalPreferences.fragmentActivity.moveTaskToBack(true);
		        Ln.e("moveTaskToBack : " + result);
			}

			removeView();
		}
		else {
		    if (playerControl != null) {
	            movieStop();
	            mRepeat = true;
	            // Reopens the resolved local file when mUri was set, otherwise the remote path;
	            // the reprepare goes back through onPrepared.
	            playerControl.Open(this, mAuth, mUri != null ? getRealPathFromURI(mUri) : m_strSourceVideoPath, true, false);
		    }
		}
	}
	
	@Override
	public boolean onError(PlayerControl pc, int nErrorFrom, int nErrorTo) {
		showMessage("재생 중 오류가 발생하였습니다.");	
		
		removeView();
		// The teardown has already run by the time false is returned to the player.
		return false;
	}
	
	private void movieStop()
	{
		// Stop is only issued while the player reports playing.
		if(playerControl.IsPlaying() == true)
			playerControl.Stop();
	}
	
	private void fadeOut(View view){
	    view.setVisibility(View.VISIBLE);

	    // Dims the layer from alpha 0 to 0.5 over 1000 ms; the end listener then sets it GONE.
	    Animation animation = new AlphaAnimation(0.0f, 0.50f);
	    animation.setAnimationListener(animationfadeout);
	    animation.setDuration(fade_in_and_fade_out_animation_time_ms);
	    view.startAnimation(animation);
	}
	
	private void fadeIn(View view){
	    view.setVisibility(View.VISIBLE);
	    // Reverses the dim from 0.5 to 0; its end listener also hides the layer.
	    Animation animation = new AlphaAnimation(0.50f, 0.0f);
	    animation.setAnimationListener(animationfadein);
	    animation.setDuration(fade_in_and_fade_out_animation_time_ms);
	    view.startAnimation(animation);
	}
	
	//fadeout animation listener
	public Animation.AnimationListener animationfadeout = new Animation.AnimationListener() {
	    @Override
	    public void onAnimationStart(Animation animation) {}

	    @Override
	    public void onAnimationRepeat(Animation animation) {}

	    @Override
	    public void onAnimationEnd(Animation animation) {
	        // Without this, the layer would return to its own alpha when the animation ends
	        // instead of disappearing.
	        mFadeLayout.setVisibility(View.GONE);
	    }
	};
	
	//fadein animation listener
	public Animation.AnimationListener animationfadein = new Animation.AnimationListener() {
	    @Override
	    public void onAnimationStart(Animation animation) {}

	    @Override
	    public void onAnimationRepeat(Animation animation) {}

	    @Override
	    public void onAnimationEnd(Animation animation) {
	        mFadeLayout.setVisibility(View.GONE);
	    }
	};
	
	/**
	 * The task runs on the Timer's background thread and only calls Update, which moves the real
	 * work onto the main thread.
	 */
	private void Animation_Fade_Out_Process(){
    	/* create update task */
    	timer_task = new TimerTask() {
    		
				@Override
				public void run() {
					Update();
				}
    	};
    	
    	/* Schedule the task  */
    	mFadeTimer = new Timer();
    	// The timer starts at once with a 300 ms period, until removeView cancels it.
    	mFadeTimer.schedule(timer_task, 0, timer_task_event_duration_ms); // milisecond
	}
	
	/**
	 * Bound to the thread that constructs this object; Update and the clock runnable post here so
	 * player queries and view changes run on that thread.
	 */
	private final Handler handler = new Handler();

	protected void Update() {
		
    	Runnable updater = new Runnable() {
			@Override
			public void run(){

		      player_content_total_timer_count_ms = playerControl.GetDuration();
		      player_content_total_timer_position_count_ms  = playerControl.GetPosition();
		      
		      //fade-out animation start time.
		      duration_check_Count_ms  =  player_content_total_timer_count_ms - fade_in_and_fade_out_animation_time_ms;
		      duration_check_Count_max_ms = duration_check_Count_ms + timer_task_event_duration_ms;
		      // Example: with a 30000 ms clip the window is 29000 to 29300 ms inclusive; since the
		      // window is as wide as the poll period, usually one sample lands in it and starts
		      // the fade-out.
		      if(duration_check_Count_ms <= player_content_total_timer_position_count_ms && player_content_total_timer_position_count_ms <= duration_check_Count_max_ms)
		      {
		    	  fadeOut(mFadeLayout);
		      }
			}
    	};
    	handler.post(updater);
    }
		
	/**
	 * Reads the DATA column of the first row for the given URI and returns "" when the query
	 * yields no cursor or no rows; callers treat "" as failure.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = mContext.getContentResolver().query(contentUri, proj,  null, null, null);
		if (cursor == null) {
			return "";
		}
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    String result = cursor.moveToFirst() ? cursor.getString(column_index) : "";
	    cursor.close();

	    return result;
	}
	
	

    /**
     * Runs on the Timer thread, so it only posts the clock update to mHandler.
     */
    class MainTimerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(mUpdateTimerTask);
        }
    }

    private Handler mHandler = new Handler();

    private Runnable mUpdateTimerTask = new Runnable() {
        @Override
        public void run() {
            Date current = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
            String strTime = formatter.format(current);
            // The label is only written when the HH:mm text differs from the last one shown.
            if (!mStrTime.equals(strTime)) {
                mCurTime.setText(strTime);
                mStrTime = strTime;
            }
        }
    };

    private String mStrTime = "";

    /**
     * Any broadcast with the accept-call action tears the overlay down.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            Ln.d("OutgoingCallActivity Receiver");           
            removeView();            
        }
    };
    
    private boolean isReceiverRegister = false;
    
    /**
     * Routes audio through the speaker and swaps the button icon; needs mFrameLayout, which
     * removeView sets to null.
     */
    void setSpeaker(boolean set) {
        AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        am.setSpeakerphoneOn(set);

        if(set)
        {
            mFrameLayout.findViewById(R.id.iv_speak).setBackgroundResource(R.drawable.call_top_icon_speaker_on);
        }
        else {
            mFrameLayout.findViewById(R.id.iv_speak).setBackgroundResource(R.drawable.call_top_icon_speaker_off);
        }

    }

    private final Runnable mOnResumePing = new Runnable() {
         @Override
         public void run() {
             // The null check covers a ping posted when initLayout never ran.
             if (mEndCallWidgetMethods != null) {
                 mEndCallWidgetMethods.ping();
             }
         }
    };
    
    /**
     * The end-call widget is reached through this interface, so initLayout and mOnResumePing see
     * only these calls.
     */
    private interface UnlockWidgetCommonMethods
    {
        public void updateResources();

        public View getView();

        // Reset the view
        public void reset(boolean animate);

        public void ping();
        
        public boolean getIsFingerDown();
    }

    /**
     * Adapts a WaveView to the interface and handles its trigger; setType must run before a
     * trigger, since onTrigger compares strType.
     */
    class WaveViewMethods implements WaveView.OnTriggerListener, UnlockWidgetCommonMethods
    {
        private final WaveView mWaveView;
        private String strType;

        WaveViewMethods(WaveView waveView)
        {
            mWaveView = waveView;
        }

		public void setType(String a_strType) {
			strType = a_strType;
		}
        
        @Override
        public void onTrigger(View v, int whichHandle)
        {
            // Only the centre handle, with the "endCall" type, ends the call; any exception from
            // endCallAidl is printed and swallowed.
            if (whichHandle == CENTER_HANDLE) {
                if (strType.equals("endCall"))
                {
                    try {
                        endCallAidl(mContext);
                    }
                    catch (Exception localException) {
                        localException.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onGrabbedStateChange(View v, int grabbedState) {}

        @Override
        public void updateResources() {}

        @Override
        public View getView()
        {
            return mWaveView;
        }

        @Override
        public void reset(boolean animate)
        {
            mWaveView.reset();
        }

        @Override
        public void ping()
        {
        }

		@Override
		public boolean getIsFingerDown() {
			return mWaveView.getIsFingerDown();
		}


    }

    // ITelephony 를 리플렉션으로 얻어 통화를 종료
    void endCallAidl(Context context) throws Exception {
        TelephonyManager localTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        Class<?> localClass = Class.forName(localTelephonyManager.getClass().getName());
        Class[] arrayOfClass = new Class[0];
        try {
            Method localMethod = localClass.getDeclaredMethod("getITelephony", arrayOfClass);
            localMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        // The call is ended through TelecomManager; endCall sits in finally so it is attempted
        // even if silenceRinger throws, whose exception is ignored.
        TelecomManager telecomManager = (TelecomManager)mContext.getSystemService(Context.TELECOM_SERVICE);
        try{
            telecomManager.silenceRinger();
        } catch (Exception e) {
        } finally {
            telecomManager.endCall();        	
        }
    }

    /**
     * Records every call state in mPhoneState for addView; an idle state tears the overlay down
     * unless init is still in progress.
     */
    private class PhoneStateReceiver extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            Ln.e("########################## Call state has changed " + state
                    + " : " + incomingNumber);
            
            mPhoneState = state;
            switch (mPhoneState) {
            case TelephonyManager.CALL_STATE_IDLE:
            	Ln.e("mIsInit : " + mIsInit);
                if (!mIsInit) {
                	removeView();
                }
                break;
            }
        }          
    }

    private void registerListener() {
    		Ln.d("Listen for phone state ");

            mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            
            // Registers only when no listener exists, so repeated init calls do not stack
            // listeners.
            if (mPhoneStateReceiver == null) {
            	Ln.d("Listen for phone state 1");
            	mPhoneStateReceiver = new PhoneStateReceiver();
            	mTelephonyManager.listen(mPhoneStateReceiver,
                        PhoneStateListener.LISTEN_CALL_STATE);	
            }
    }

    private void unregisterListener() {
            if (mPhoneStateReceiver != null) {
                    mTelephonyManager.listen(mPhoneStateReceiver,
                                    PhoneStateListener.LISTEN_NONE);
                    // Nulling the listener lets a later registerListener create and register a new
                    // one.
                    mPhoneStateReceiver = null;
            }
    }

    /**
     * Starts as ringing, so addView treats the call as active until the listener reports
     * otherwise.
     */
    private int mPhoneState = TelephonyManager.CALL_STATE_RINGING;
	
    
    /**
     * Returns 10 unless the MNC is "06"; the two not-equal tests are implied by that equality. For
     * "06": a non-LTE network gives 5, LTE gives 10, and a connected Wi-Fi network gives 10
     * regardless.
     */
    private int getWaitSeconds(){
    	
    	String mnc = GlobalPreferences.DEVICE_MNC;
    	int waitSeconds = 10;
    	TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    	ConnectivityManager cm = (ConnectivityManager)  mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo ni = null;
    	if (cm != null) {
    		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	}
    	Ln.d("getWaitSeconds, mnc : " + mnc);
    	// 05: KT, 08: LGU+ 는 기본 값 유지
    	if (!mnc.equalsIgnoreCase("05") && !mnc.equalsIgnoreCase("08") && mnc.equalsIgnoreCase("06")) { // 06: SKT	
			if (tm != null) {
				int networkType = tm.getNetworkType();
				Ln.d("networkType : " + networkType);
				if(networkType == TelephonyManager.NETWORK_TYPE_LTE) {
					waitSeconds = 10;
				} else {
					waitSeconds = 5;
				}
			}
			
			if (ni.isConnected() == true) {
				waitSeconds = 10;
			}
		}
    	Ln.d("waitSeconds return : " + waitSeconds);
    	return waitSeconds;
    }

}
