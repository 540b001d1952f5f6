/*
 * Plays a preview video full screen over the lock screen, dressed as an incoming call with the
 * name, number, profile picture and greeting passed in the launching Intent. onCreate checks for a
 * video path, and initLayout builds the views and registers this activity as the PlayerControl
 * listeners. surfaceCreated then opens the file, and onVideoSizeChanged stores the size that
 * setScreenSize uses when onPrepared starts playback. Each completion reopens the same source, and
 * from the third one the screen may exit; either wave widget also exits. Two Timers refresh a
 * clock and fade an overlay near the end, and m_bIsExit makes exit run once.
 */
package com.cysanix.vell.ui.call;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.PlayerControl;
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

public class PreviewVideoActivity extends Activity implements PlayerControl.OnVideoSizeChangedListener, PlayerControl.OnCompletionListener,
														PlayerControl.OnPreparedListener, PlayerControl.OnErrorListener, SurfaceHolder.Callback,
														View.OnClickListener
{
	/**
	 * False until the first completion; setScreenSize reads it to keep video rendering off on the
	 * first play and on for replays.
	 */
	private boolean mRepeat = false;
	private String mAuth = "YOUR_PLAYER_AUTH_KEY";
	
	/**
	 * Base density for DPFromPixel: a pixel value is divided by this and multiplied by the device
	 * density.
	 */
	private final static float DEFAULT_HDIP_DENSITY_SCALE = 1.5f;
	
	/**
	 * Created and loaded in initLayout; onDestroy uses null here to tell whether setup ran, which
	 * it does not when onCreate finishes early.
	 */
	public PlayerControl playerControl;

	private String m_strNumber;
	private String m_strName;
	/**
	 * Decoded on the AsyncGetProfile background thread and recycled in onDestroy.
	 */
	private Bitmap mThumb;
	/**
	 * Set only when playing from the local path, so onCompletion can reopen the same resolved
	 * file; stays null for the source path.
	 */
	private Uri mUri;
	/**
	 * Set in onPrepared; onCompletion ignores completions that arrive before it.
	 */
	private boolean mPrepared = false;
	private String m_strLocalPath;
	private String m_strGreeting;
	private String m_strSourceVideoPath;
	private String m_strThumbPath;
	
	private Toast toast;
	/**
	 * Video size is filled by onVideoSizeChanged before onPrepared runs setScreenSize; the layout
	 * pair is the display size read in initLayout.
	 */
	private int mVideoWidth, mVideoHeight;
	private int mLayoutWidth, mLayoutHeight;
	private RelativeLayout view_layout;
	
	/****************************************************************************
	변수 설명 
	player_content_total_timer_count_ms       player 에서 영상의 총재생시간 구함 
	player_content_total_timer_position_count_ms       player 에서 영상의 재생 포지션값 구함 
	duration_check_Count_ms   (총재생시간 - 애니메이션 시간) 체크하는값
	duration_check_Count_max_ms 계산한 duration_check_Count 에 update하는 시간을 더한뒤의 값
	timer_task_event_duration_ms timer의 카운트 주기를 설정한다(300 -> 0.3초)
	fade_in_and_fade_out_animation_time_ms fade in 과 fadeout을 할수 있는 애니메이션 주기값 설정(0.7초)  
	animationfadeout (애니메이션 종료 시 레이어를 숨김)
	*****************************************************************************/
	private static int player_content_total_timer_count_ms = 0, player_content_total_timer_position_count_ms = 0; 
	/**
	 * Static, so these values are shared by every instance of the activity and are overwritten on
	 * each fade poll.
	 */
	private static int duration_check_Count_ms = 0, duration_check_Count_max_ms = 0;
	private static int timer_task_event_duration_ms = 300;
	private static int fade_in_and_fade_out_animation_time_ms = 700;
	
	private LinearLayout mFadeLayout; //초기이미지 화면세팅
	/**
	 * Used by fadeOut; the overlay is hidden when the animation ends.
	 */
	public Animation.AnimationListener animationfadeout = new Animation.AnimationListener(){
        @Override
        public void onAnimationEnd(Animation animation) {
	        mFadeLayout.setVisibility(View.GONE);
        }
        public void onAnimationRepeat(Animation animation) {
        }
        @Override
        public void onAnimationStart(Animation animation) {
        }
    }; 
    
    /**
     * Used by fadeIn; this also hides the overlay once its animation completes.
     */
    public Animation.AnimationListener animationfadein = new Animation.AnimationListener(){
        @Override
        public void onAnimationEnd(Animation animation) {
        	mFadeLayout.setVisibility(View.GONE);
        }
        public void onAnimationRepeat(Animation animation) {
        }
        @Override
        public void onAnimationStart(Animation animation) {
        }
    }; 
    
	/**
	 * Counts completions; from 3 on, onCompletion may call exit.
	 */
	private int mRepeatCount;

	private View mAnswerWidget;
	private View mDeclineWidget;
	private UnlockWidgetCommonMethods mAnswerWidgetMethods;
	private UnlockWidgetCommonMethods mDeclineWidgetMethods;
	/**
	 * Posted from onResume with a delay; each widget is null-checked because the fields are only
	 * assigned in initLayout.
	 */
	private final Runnable mOnResumePing = new Runnable()
	{
		public void run()
		{
			if (mAnswerWidgetMethods != null)
			{
				mAnswerWidgetMethods.ping();
			}
			
			if (mDeclineWidgetMethods != null)
			{
				mDeclineWidgetMethods.ping();
			}
		}
	};
	
	/**
	 * Once true, exit does nothing and onPrepared and onCompletion ignore player callbacks.
	 */
	private boolean m_bIsExit;

	private TextView mCurTime;
	private Timer mTimer;
	private Timer mFadeTimer;
	/**
	 * Last time string shown, so the label is only rewritten when the minute changes.
	 */
	private String mStrTime = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Ln.d("PreviewVideoActivity onCreate");

		AnalyticsUtils.getInstance(this).trackPageView("/" + Util.getPackageName());

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		this.m_strName = intent.getStringExtra("name");
		this.m_strNumber = intent.getStringExtra("number");
		this.m_strGreeting = intent.getStringExtra("greeting");
		this.m_strSourceVideoPath = intent.getStringExtra("videopath");
		this.m_strLocalPath = intent.getStringExtra("localvideo");
		this.m_strThumbPath = intent.getStringExtra("thumbpath");

		// The source path takes priority and the local path is only a fallback; with neither, the
		// activity shows a toast and finishes before any layout or player exists.
		if (this.m_strSourceVideoPath == null || this.m_strSourceVideoPath.length() == 0)
		{
			if (this.m_strLocalPath != null && this.m_strLocalPath.length() != 0)
			{
				Ln.d("m_strLocalPath : " + this.m_strLocalPath);
			}
			else
			{
				ToastUtils.showToast("File URL/path is empty");
				finish();
				return;
			}
		}
		else
		{
			Ln.d("m_strSourceVideoPath : " + this.m_strSourceVideoPath);
		}

		initLayout();
		
	}

	/**
	 * Builds the screen and starts the player and both timers; the surface callback registered
	 * here later opens the video, so the player listeners must already be set.
	 */
	private void initLayout()
	{
		// Lets the preview appear over the lock screen, wake the display and keep it on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		// Zero resource ids turn off the transition animation.
		overridePendingTransition(0, 0);
		

		// set fullscreen window
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);

		setContentView(R.layout.activity_incomingcall);
        
        mFadeLayout = (LinearLayout)findViewById(R.id.main_fade_layout);

		this.view_layout = (RelativeLayout) findViewById(R.id.video_view_layer);

		this.playerControl = new PlayerControl();
		// Listeners are registered before Initialize so player callbacks reach this activity.
		this.playerControl.load();

		this.playerControl.setOnVideoSizeChangedListener(this);
		this.playerControl.setOnCompletionListener(this);
		this.playerControl.setOnPreparedListener(this);
		this.playerControl.setOnErrorListener(this);
		this.playerControl.Initialize();

		SurfaceView sv = (SurfaceView) findViewById(R.id.sv_SurfaceView);
		sv.setKeepScreenOn(true); // 화면이 꺼지지 않도록...
		sv.getHolder().addCallback(this);
		
		this.mVideoView = sv;
		this.mSurfaceHolder = sv.getHolder();
		
		// Display size in pixels: the target box for setScreenSize and the size passed to the
		// player in onPrepared.
		this.mLayoutWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		this.mLayoutHeight = this.getWindowManager().getDefaultDisplay().getHeight();

		Ln.d(String.format("Display width:%d height:%d", mLayoutWidth, mLayoutHeight));

		// 인디케이터 높이 세팅
		int nHeight = Util.getIndicatorHeight();
		View indicatorView = findViewById(R.id.lv_indicator);
		ViewGroup.LayoutParams viewparams = indicatorView.getLayoutParams();
		// Overrides the indicator row's height with the value from Util.
		viewparams.height = nHeight;
		indicatorView.setLayoutParams(viewparams);


		// 이름 세팅
				TextView tv_Name = (TextView) findViewById(R.id.tv_name);
				// A missing or empty name falls back to a string resource.
				if (this.m_strName != null && this.m_strName.length() > 0)
				{
					tv_Name.setText(this.m_strName);
				}
				else
				{
					tv_Name.setText(this.getString(R.string.preview_no_name));
				}
				tv_Name.setMaxLines(1);
				/**
		 * 연락처 프로파일 가져오는 쓰레드 클래스.
		 */
		class AsyncGetProfile extends AsyncTask<Void, Void, Void>
		{
			ImageView iv_Profile;

			public AsyncGetProfile(ImageView iv)
			{
				iv_Profile = iv;
			}

			/**
			 * Runs off the UI thread: a thumbnail file on disk wins, otherwise the picture of the
			 * contact matching the number is used. The result is handed over through mThumb, not
			 * the return value.
			 */
			@Override
			protected Void doInBackground(Void... arg0)
			{
				if (!isCancelled())
				{
					if (m_strThumbPath != null && m_strThumbPath.length() > 0 && Util.isFileExist(m_strThumbPath))
					{
						File file = new File(m_strThumbPath);

						try
						{
							BitmapFactory.Options options = new BitmapFactory.Options();

							// Files above 30 KB are decoded at inSampleSize 4, a quarter of the
							// width and height, so 800x800 becomes 200x200; smaller files decode
							// at full size.
							if (file.length() > 30 * 1024)
							{
								options.inSampleSize = 4;
							}

							mThumb = BitmapFactory.decodeFile(m_strThumbPath, options);
						}
						catch (Exception e)
						{
							// A decoding failure leaves mThumb null, so onPostExecute keeps the
							// view's current image.
							e.printStackTrace();
							mThumb = null;
						}
					}
					else
					{
						mThumb = Util.getContactThumbnail(m_strNumber);
					}
				}
				else
				{
					Ln.e("view is expired...");
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				// Runs on the UI thread and sets the image only when not cancelled and a bitmap
				// was produced.
				if (!isCancelled())
				{
					if (mThumb != null)
					{
						iv_Profile.setImageBitmap(mThumb);
					}
				}
			}
		}
		
		// 프로필 세팅
		if (this.m_strNumber != null && this.m_strNumber.length() > 0)
		{
			// The number row and profile picture are filled only when a number was passed in.
			TextView tv_Number = (TextView) findViewById(R.id.tv_number);
			tv_Number.setText(Util.getNationalMDN(m_strNumber));
			final ImageView iv_Profile = (ImageView) findViewById(R.id.iv_play);
			final AsyncTask<Void, Void, Void> task = new AsyncGetProfile(iv_Profile);
			
			// A zero delay still defers execute until the current message, the rest of initLayout,
			// has finished.
			Handler delayHandler = new Handler();
			delayHandler.postDelayed(new Runnable()
			{
				public void run()
				{
					task.execute();
				}
			}, 0);
		}

		// 그리팅 세팅
		CustomTextView tv_Greeting = (CustomTextView) findViewById(R.id.tv_greeting);
		if (this.m_strGreeting != null && this.m_strGreeting.length() > 0)
		{
			tv_Greeting.setText(this.m_strGreeting);
		}
		else
		{
			tv_Greeting.setText("");
		}
		tv_Greeting.useCustomLinebreak = true;

		// 상태표시줄 문구 세팅
		TextView tv_notibar = (TextView) findViewById(R.id.tv_incoming);
		tv_notibar.setText(this.getResources().getString(R.string.indicator_preview_msg));
		// The preview banner starts visible; its close button hides it in onClick.
		findViewById(R.id.lv_previewmsg).setVisibility(View.VISIBLE);

		// 프리뷰메시지 표시줄 x버튼 이벤트 리스너 세팅
		View close = findViewById(R.id.iv_close);
		close.setOnClickListener(this);
		/************************************
		 * answer, decline ==> exit (stopmovie, finish)
		 */
		this.mAnswerWidget = findViewById(R.id.incomingCallWidget);
		WaveView answerWaveView = (WaveView) this.mAnswerWidget;
		// Each wave widget gets its own WaveViewMethods, labelled by setType; both labels lead to
		// exit.
		WaveViewMethods answerMethods = new WaveViewMethods(answerWaveView);
		answerWaveView.setOnTriggerListener(answerMethods);

		answerMethods.setType("answer");
		this.mAnswerWidgetMethods = answerMethods;
		mAnswerWidgetMethods.updateResources();
		
		this.mDeclineWidget = findViewById(R.id.incomingCallWidget1);
		WaveView declineWaveView = (WaveView) this.mDeclineWidget;
		WaveViewMethods declineMethods = new WaveViewMethods(declineWaveView);
		declineWaveView.setOnTriggerListener(declineMethods);

		declineMethods.setType("decline");
		this.mDeclineWidgetMethods = declineMethods;
		mDeclineWidgetMethods.updateResources();
		
		/********************************************
		 * 현재 시간 표시	
		 */
		mCurTime = (TextView) findViewById(R.id.tv_time);
	
		MainTimerTask mainTimerTask = new MainTimerTask();
		mTimer = new Timer();
		// Runs at once and then every 10 s; the task only posts to the UI handler, because Timer
		// threads must not touch views.
		mTimer.schedule(mainTimerTask, 0, 10000);

		// Starts polling the playback position for the end-of-video fade.
		Animation_Fade_Out_Process();
		}
	    
	    class MainTimerTask extends TimerTask {
	        public void run() {
	            mHandler.post(mUpdateTimerTask);
	                     }
	    }
	     
	    private Handler mHandler = new Handler();
	    /**
	     * Formats the current time as 24-hour HH:mm; at a 10 s period, the label trails a minute
	     * change by at most 10 s.
	     */
	    private Runnable mUpdateTimerTask = new Runnable() {
	        public void run() {
	            Date d = new Date();
	            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	            String strTime = sdf.format(d);
	            if (!mStrTime.equals(strTime)) {
	                mCurTime.setText(strTime);
	                mStrTime = strTime;
	            }
	        }
	    };
	
		@Override
		protected void onStart()
		{
			Ln.d("PreviewVideoActivity onStart");
	
			FlurryAgent.onStartSession(this, GlobalPreferences.flurry_project);
	
			// Registers this activity as the context GlobalPreferences holds for error popups.
			GlobalPreferences.errorPopupContext = this;
	
			super.onStart();
		}
	
		@Override
		protected void onResume()
		{
			super.onResume();
			Ln.d("PreviewVideoActivity onResume");
	
			// Pings the widgets 100 ms after resume through a fresh Handler on the UI thread.
			new Handler().postDelayed(mOnResumePing, 100);
			
			
		}
		
		@Override
		protected void onPause()
		{
			super.onPause();
	
		}
	
		@Override
		protected void onStop()
		{
			FlurryAgent.onEndSession(this);
		
			super.onStop();
		}
	
		@Override
		protected void onDestroy()
		{
			Ln.d("PreviewVideoActivity onDestroy");


		
			// Cancels both timers and releases the player only if initLayout ran; after an early
			// finish in onCreate, none of them exist.
			if (playerControl != null)
			{
				mTimer.cancel();
				mFadeTimer.cancel();
				movieStop();
				playerControl.Finalize();
			}
			
			// Frees the thumbnail bitmap's memory once the screen is gone.
			if (mThumb != null)
			{
				mThumb.recycle();
				mThumb = null;
			}
			super.onDestroy();
		}
	
		private View mVideoView;
	
		private SurfaceHolder mSurfaceHolder;
	
		/**
		 * Only the banner close button is registered here; it hides the banner while playback
		 * continues.
		 */
		public void onClick(View view)
		{
			switch (view.getId())
			{
			case R.id.iv_close:
			{
				findViewById(R.id.lv_previewmsg).setVisibility(View.INVISIBLE);
				return;
			}
			
			}
		
		}
	
		/**
		 * Turns video rendering on whenever the surface changes.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			Ln.d(String.format("PreviewVideoActivity surfaceChanged format:%d width:%d height:%d", format, width, height));
			Ln.e("PreviewVideoActivity surfaceChanged surface.isValid()= " + Boolean.toString(holder.getSurface().isValid()));
			playerControl.SetVideoRender(true);
		}
	
		/**
		 * Opens the video once the surface exists. A local path is parsed as a content Uri and
		 * resolved to a file path through MediaStore; if that gives nothing, a toast is shown and
		 * the screen exits. The open result is only logged, and setup continues in
		 * onVideoSizeChanged and onPrepared.
		 */
		public void surfaceCreated(SurfaceHolder holder)
		{
			Ln.d("PreviewVideoActivity surfaceCreated");
	
			int nResult = 0;
	
			if (this.m_strSourceVideoPath == null || this.m_strSourceVideoPath.length() == 0)
			{
				if (this.m_strLocalPath != null && this.m_strLocalPath.length() > 0)
				{
					this.mUri = Uri.parse(this.m_strLocalPath);
					String strPath = getRealPathFromURI(mUri);
					Ln.d("surfaceCreated strPath : " + strPath);
	
					if (strPath != null && strPath.length() > 0)
					{
						nResult = this.playerControl.Open(this, this.mAuth, strPath, true, false);
					}
					else
					{
						ToastUtils.showToast("uri is null!!");
						exit();
					}
				}
			}
			else
			{
				nResult = this.playerControl.Open(this, this.mAuth, this.m_strSourceVideoPath, true, false);
			}
			Ln.d("PreviewVideoActivity surfaceCreated open result : " + nResult);
		}
	
		/**
		 * Releases the player's surface and exits; if exit already ran, the m_bIsExit guard leaves
		 * only the release.
		 */
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			Ln.d("PreviewVideoActivity surfaceDestroyed");
			this.playerControl.ReleaseSurface();
			exit();
		}
	
		/**
		 * With no Toast held, the message goes through ToastUtils; with one, the old text is
		 * cancelled and the same Toast is shown again.
		 */
		private void showMessage(String msg)
		{
			if (toast == null)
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
		
		/**
		 * Scales pixel by density over 1.5: 10 at density 3.0 gives 20, and at 1.5 gives 10.
		 */
		public int DPFromPixel (int pixel)
		{
		    float scale = getResources().getDisplayMetrics().density;
		    return (int)(pixel / DEFAULT_HDIP_DENSITY_SCALE * scale);
		}

	
		/**
		 * Fits the video to the display width, then sets the video layer's height and top margin
		 * from the scaled height; also chooses whether the player renders, from mRepeat and an
		 * exact size match.
		 */
		private void setScreenSize()
		{
			Ln.d("PreviewVideoActivity setScreenSize 1");
	
			int layout_width = this.mLayoutWidth;
			
			int layout_height = this.mLayoutHeight;
	
			int video_width = this.mVideoWidth;
			int video_height = this.mVideoHeight;
	

	
			// The first play renders off until surfaceChanged turns it on; replays render straight
			// away.
			if (mRepeat == false)
			{
				this.playerControl.SetVideoRender(false);
			}
			else
			{
				this.playerControl.SetVideoRender(true);
			}
			// An exact size match turns rendering on even for the first play.
			if (layout_width == video_width && layout_height == video_height)
			{
				this.playerControl.SetVideoRender(true);
			}
	
			Ln.d(String.format("PreviewVideoActivity setScreenSize mVideoWidth:%d mVideoHeight:%d", video_width, video_height));
	
			double width_ratio;
			int resize_height;
	
			// Maps the video width to the layout width, and the height scales by the same ratio to
			// keep the aspect: a 640x360 video on a 1080-wide display gives 1.6875 and height 607.
			width_ratio = (double) layout_width / video_width;
	
			resize_height = (int) (video_height * width_ratio);
	
			int top_margin = 0;
			// Pixel threshold separating the three cases below.
			int indicator_height = 10;
	
			// Case 1: as tall as the display or taller, no margin. Case 2: within 10 px short, the
			// margin fills the gap exactly, so 1914 on 1920 gives 6. Case 3: anything shorter,
			// such as 607 on 1920, gets the fixed 10 px margin.
			if (resize_height >= layout_height)
			{
				top_margin = 0;
				
				Ln.d("Case #1");
			}
			else if (resize_height < layout_height  &&  resize_height >= layout_height-indicator_height )
			{
				top_margin = layout_height - resize_height;
				
				Ln.d("Case #2"); 
			}
			else if ( resize_height < layout_height  &&  resize_height < layout_height-indicator_height )
			{
				top_margin = indicator_height;
				Ln.d("Case #3"); 
			}
	
	
			Ln.d("PreviewVideoActivity setScreenSize 2");
	
			RelativeLayout.LayoutParams layer = (RelativeLayout.LayoutParams) this.view_layout.getLayoutParams();
			layer.width = layout_width;
			layer.height = resize_height;
			// The same margin, converted through DPFromPixel, is taken off the bottom.
			layer.setMargins(0, DPFromPixel(top_margin), 0, -DPFromPixel(top_margin));
			
			view_layout.setLayoutParams(layer);
			
			Ln.d(String.format("     resize_height (%d)", resize_height));
			Ln.d( String.format("     video (%d %d) layout (%d, %d) resize (%d, %d) top_margine (%d)", video_width, video_height, layout_width, layout_height, layer.width, layer.height, top_margin) );
	
			// The surface view gets the same params object, and the holder's buffer is fixed to
			// the video's own size.
			this.mVideoView.setLayoutParams(layer);
			this.mSurfaceHolder.setFixedSize(video_width, video_height);
	
			Ln.d("PreviewVideoActivity setScreenSize 3");
		}
	
		/**
		 * Ignored after exit. Sizes the layer, hands the player the display size and the surface,
		 * starts playback and fades the overlay away through fadeIn.
		 */
		public void onPrepared(PlayerControl pc)
		{
			if (!m_bIsExit)
			{
				this.mPrepared = true;
				Ln.d(String.format("PreviewVideoActivity onPrepared GetFileInfo:%s", this.playerControl.GetFileInfo()));
				Ln.d(String.format("PreviewVideoActivity onPrepared GetVideoInfo:%s", this.playerControl.GetVideoInfo()));
		
				if (mVideoView instanceof SurfaceView)
				{
					setScreenSize();
					Ln.d(String.format("onPrepared mLayoutWidth:%d mLayoutHeight:%d", this.mLayoutWidth, this.mLayoutHeight));
					this.playerControl.SetDispDemension(this.mLayoutWidth, this.mLayoutHeight);
					this.playerControl.setDisplay(((SurfaceView) mVideoView).getHolder());
					this.playerControl.InitSurface();
					playerControl.Play();
					
					// fadeIn animates alpha from 0.5 to 0 over 700 ms, then hides mFadeLayout.
					fadeIn(mFadeLayout);
				}
		
				Ln.d("PreviewVideoActivity onPrepared end");
			}
		}
	
		/**
		 * Only stores the size; setScreenSize reads it when onPrepared follows.
		 */
		public void onVideoSizeChanged(PlayerControl pc, int width, int height)
		{
			Ln.e(String.format("PreviewVideoActivity onVideoSizeChanged %d %d", width, height));
	
			this.mVideoWidth = width;
			this.mVideoHeight = height;
		}
	
		// PlayerControl.OnCompletionListener ////////////////////////////////////////////////////////////////
		public void onCompletion(PlayerControl pc, int demo)
		{
			Ln.d("PreviewVideoActivity onCompletion 1");
			// Counts the completion and, on the third or later, exits unless both widgets report a
			// finger down. It then stops and reopens the same source with mRepeat set, so
			// onPrepared replays; after exit, the reopened player's onPrepared is ignored.
			if (this.mPrepared && !m_bIsExit)
			{
	
				this.mRepeatCount++;
				if (mRepeatCount >= 3) // 3회 이상 재생되면 종료
				{
					if (!this.mAnswerWidgetMethods.getIsFingerDown()|| !this.mDeclineWidgetMethods.getIsFingerDown())
					{
						exit();
					}
				}
				if (playerControl != null)
				{
					movieStop();
					this.mRepeat = true;
					// Uses the resolved local file when the Uri was set in surfaceCreated,
					// otherwise the source path.
					playerControl.Open(this, this.mAuth, this.mUri != null ? getRealPathFromURI(this.mUri) : this.m_strSourceVideoPath, true, false);
				}
			}
			else
			{
				Ln.e("received onCompletion in not prepared");
			}
		}
	
	
		/**
		 * Any player error shows a message and closes the screen.
		 */
		public boolean onError(PlayerControl pc, int framework_err, int impl_err)
		{
			showMessage("재생 중 오류가 발생하였습니다.");
			this.finish();
			return false;
		}
	
		/**
		 * Shared by exit, onCompletion and onDestroy.
		 */
		private void movieStop()
		{
			this.playerControl.Stop();
		}
	    
	    /********************************************************************************
		 * fade in or fade out 에 대한 함수 
		 *  */
		private void fadeOut(View v)
	    {
	    	// Makes the overlay visible and animates it from transparent to half opacity over 700
	    	// ms; animationfadeout then hides it.
	    	v.setVisibility(View.VISIBLE);
	        Animation a=new AlphaAnimation(0, 0.5f);
	        a.setAnimationListener(animationfadeout);//binding listener
	        a.setDuration(fade_in_and_fade_out_animation_time_ms);
	        v.startAnimation(a);
	        
	    }
	    private void fadeIn(View v)
	    {
	    	v.setVisibility(View.VISIBLE);
	        Animation a=new AlphaAnimation(0.5f, 0);
	        a.setAnimationListener(animationfadein);    
	        a.setDuration(fade_in_and_fade_out_animation_time_ms);
	        v.startAnimation(a);
	        
	    }
	    //fade out 시작
	    private void Animation_Fade_Out_Process()
	    {
	    	// Each 300 ms tick on the timer thread calls Update, which moves the work to the UI
	    	// thread.
	    	timer_task = new TimerTask() {
	            @Override
	            public void run() {
	            	Update(); //영상재생시간의 특정시점에 fade out을해주는 부분
	                }
	        };
			
	        // timerTask 값을 0.3초 마다 수행
			mFadeTimer = new Timer();
	        mFadeTimer.schedule(timer_task, 0, timer_task_event_duration_ms);	
	        
	    }
	    TimerTask timer_task;
	    private final Handler handler = new Handler();
	    /**
	     * Posts a check to the UI thread that reads duration and position, and fades the overlay
	     * when the position falls in a 300 ms window starting 700 ms before the end. A duration of
	     * 10000 gives the window 9300 to 9600.
	     */
	    protected void Update() {
	        Runnable updater = new Runnable() {
	            public void run() {
	            	player_content_total_timer_count_ms =  playerControl.GetDuration();
	    			player_content_total_timer_position_count_ms = playerControl.GetPosition();
	    			duration_check_Count_ms = player_content_total_timer_count_ms - fade_in_and_fade_out_animation_time_ms;
	    			duration_check_Count_max_ms = duration_check_Count_ms + timer_task_event_duration_ms;
	    			    	
				// The window is as wide as one tick and both ends are inclusive, so a tick
				// arriving on schedule usually lands in it.
				if(duration_check_Count_ms <= player_content_total_timer_position_count_ms && player_content_total_timer_position_count_ms <= duration_check_Count_max_ms)
				{
	            		fadeOut(mFadeLayout);
	            	}	
	            }
	        };
	        // run on your UI thread  
	        handler.post(updater);   
	    }
	
	
	    /*fade in or fade out 에 대한 함수 끝 
		******************************************************************/
	    void exit()
		{
			Ln.d("exit");
	
			// Runs once: stops playback, hides the video and both widgets, then finishes.
			if (!m_bIsExit)
			{
				movieStop();
				this.mVideoView.setVisibility(View.GONE);
				this.mAnswerWidget.setVisibility(View.GONE);
				this.mDeclineWidget.setVisibility(View.GONE);
				this.findViewById(R.id.rl_sceen).setVisibility(View.GONE);
				m_bIsExit = true;
				this.finish();
			}
		}
	
		/***
		 * 웨이브 위젯의 트리거를 처리합니다. answer / decline 모두 화면을 종료합니다.
		 */
		class WaveViewMethods implements WaveView.OnTriggerListener, UnlockWidgetCommonMethods
		{
			private final WaveView mWaveView;
			private String strType;

			WaveViewMethods(WaveView waveView)
			{
				mWaveView = waveView;
			}

			public void setType(String a_strType)
			{
				this.strType = a_strType;
			}

			/**
			 * Only a drag to the center handle acts; answer and decline both end the screen, and
			 * any other type only logs.
			 */
			public void onTrigger(View v, int whichHandle)
			{
				if (whichHandle == CENTER_HANDLE)
				{
					if (this.strType.equals("answer"))
					{
						Ln.d("*** answer ***");
						exit();
					}
					else if (this.strType.equals("decline"))
					{
						Ln.d("*** decline ***");
						exit();
					}
					else
					{
						Ln.d("*** ??? ***");
					}
				}
			}

			public void onGrabbedStateChange(View v, int grabbedState)
			{
	
			}

			public void updateResources()
			{
			}

			public View getView()
			{
				return mWaveView;
			}

			public void reset(boolean animate)
			{
				mWaveView.reset();
			}

			public void ping()
			{

			}

			/**
			 * Reports the wave view's own finger-down state, which onCompletion reads.
			 */
			public boolean getIsFingerDown()
			{
				return mWaveView.getIsFingerDown();
			}
		}

		/**
		 * Common face of the two call widgets, so onResume's ping and onCompletion's finger check
		 * need not know the widget type.
		 */
		private interface UnlockWidgetCommonMethods
		{
			View getView();

			/**
			 * 각각의 위젯을 "리셋" 한다.
			 * 
			 * @param animate
			 *            리셋을 애니메이션과 함께 하여야 할지 여부를 정한다.
			 */
			void reset(boolean animate);

			void ping();

			/**
			 * 위젯을 손가락으로 누르고 있는지 체크한다.
			 */
			boolean getIsFingerDown();

			void updateResources();

		}


	/**
	 * Queries the DATA column for the Uri through managedQuery and returns the first row's value;
	 * returns null when the query yields no cursor.
	 */
	public String getRealPathFromURI(Uri contentUri)
	{
		String[] proj =
		{ MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		if (cursor == null)
		{
			return null;
		}
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
}
