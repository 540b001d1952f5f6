/*
 * Shows a full-screen incoming-call overlay on top of whatever is on screen. init stores the
 * caller's name, number, greeting and photo path, builds a TransitionViewScreen backdrop and
 * registers a call-state listener. initLayout then inflates the call layout and adds both the
 * backdrop and the layout as windows through the WindowManager. A Timer refreshes the clock label
 * through the Handler, a background task loads the contact thumbnail, and two WaveView widgets
 * answer or decline the ringing call. removeView tears everything down; it runs on an empty path,
 * a failed backdrop build, Back in keyListener, or when the call goes idle or off-hook.
 */
package com.cysanix.vell.ui.call;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.telecom.TelecomManager;
import com.cysanix.vell.R;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.widget.CustomTextView;
import com.cysanix.vell.ui.widget.WaveView;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.PushSync;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TransitionCallView {

	/**
	 * Static, so the caller name from the most recent init is shared by every instance of this
	 * class.
	 */
	public static String mName = "";
	
	public static String mPath_01 = "";
	
	/**
	 * Backdrop window that sits beneath rootLayout; it is built during init and cleared by
	 * removeView, so the next init builds a fresh one.
	 */
	private TransitionViewScreen _screen;
	
	private View mAnswerWidget;
	private View mDeclineWidget;
	/**
	 * The handlers are held as the common interface, so ping and reset can be called without
	 * knowing the widget type.
	 */
	private UnlockWidgetCommonMethods mAnswerWidgetMethods;
	private UnlockWidgetCommonMethods mDeclineWidgetMethods;

    private TextView mCurTime;
    private Timer mTimer;
    private SharedPrefUtils mSharedPref;

    private LinearLayout mFadeLayout;
    
    private Context mContext;
    
    private TelephonyManager mTelephonyManager;
    private PhoneStateReceiver mPhoneStateReceiver;
    /**
     * Starts as RINGING because the overlay is shown for an incoming call; PhoneStateReceiver
     * overwrites it with each reported state.
     */
    private int mPhoneState = TelephonyManager.CALL_STATE_RINGING;
    
    /**
     * Set by initLayout before the windows are added and cleared by removeView, which uses it to
     * decide whether there are windows to detach.
     */
    private FrameLayout rootLayout;
    private WindowManager mWindowManager;
    
    private String m_strGreeting;
    private String m_strNumber;

    private Bitmap mThumb;

    private int mLayoutWidth;
    private int mLayoutHeight;
    
    /**
     * Last text written to the clock, so the label is only rewritten when the minute string
     * changes.
     */
    private String mStrTime = "";
    
    private Handler mHandler = new Handler();
    
    /**
     * Runs on mHandler's thread and formats the current time as 24-hour HH:mm, for example 09:05.
     * mCurTime is only updated when that differs from mStrTime; with a 10-second timer, a minute
     * change shows up at most about ten seconds late.
     */
    private Runnable mUpdateTimerTask = new Runnable() {
        public void run() {
        	Date currentDate = new Date();
        	SimpleDateFormat formater = new SimpleDateFormat("HH:mm");
        	String strTime = formater.format(currentDate);
        	
        	if( !mStrTime.equals(strTime))
        	{
        		mCurTime.setText(strTime);
        		mStrTime = strTime;
        	}
		}
    };
    
    /**
     * Entry point, and it must run first because it sets mContext, which the listener and
     * initLayout both need. The photo path goes into the shared GlobalPreferences field, which
     * TransitionView's initLayout reads.
     */
    public void init(Context context, String a_strName, String a_strPhone, String a_strGreeting, String a_strPhotoPath) {
        mContext = context;
        mName = a_strName;
        m_strGreeting = a_strGreeting;

        GlobalPreferences.PREVIEW_IMAGE_PATH = a_strPhotoPath;
        m_strNumber = a_strPhone;
        // With the preview flag cleared, TransitionView shuffles its animation order.
        GlobalPreferences.IS_PREVIEW_STATE = false;
        
        // A null or empty path stops here, before any listener is registered or any window is
        // added.
        if(GlobalPreferences.PREVIEW_IMAGE_PATH == null || GlobalPreferences.PREVIEW_IMAGE_PATH.length() <= 0){
            ToastUtils.showToast("File URL/path is empty");
            removeView();
            return;
        }
        
        // SHOW IMAGES.
        if (_screen == null) {
	        // Any exception while building the backdrop is reported as a decode failure, and init
	        // stops before the listener and the layout are set up.
	        try {
	        	_screen = new TransitionViewScreen(mContext);
	        }
	        catch (Exception ex) {
	        	ex.printStackTrace();
	        	ToastUtils.showToast("Decode fail");
	        	removeView();
	        	return;
	        }
        }
        
    	mSharedPref = SharedPrefUtils.getInstance();
    	
    	// registerListener does nothing if a receiver already exists, so repeated init calls do
    	// not register a second listener.
    	registerListener();
    	
        initLayout();
    }
    
    private final Runnable mOnResumePing = new Runnable() {
        @Override
        public void run() {
        	mAnswerWidgetMethods.ping();
        	mDeclineWidgetMethods.ping();
        }
    };
    
    /**
     * Hides mFadeLayout when the animation started in fadeIn ends, so the layer is only visible
     * for that one-second run.
     */
    public Animation.AnimationListener animationfadein =
            new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        	mFadeLayout.setVisibility(View.GONE);
        }

    };

    
    /**
     * Back closes the overlay and is reported as consumed; any other key returns false and is
     * passed on.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event){
			boolean isConsumed = false;
			
			Ln.d("TransitionViewActivity onKeyDown " +event.getAction());
			
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				removeView();
				isConsumed = true;
			}
			
			return isConsumed;
		}
     };

     /**
      * Timer-thread callback; it only posts to mHandler, because the clock TextView must be
      * changed on the thread that owns it, not on the Timer's thread.
      */
     class MainTimerTask extends TimerTask {
 		public void run() {
 			mHandler.post(mUpdateTimerTask);
 		}
 	 };
     
	/**
	 * Can be called more than once: the listener is unregistered and the thumbnail recycled. If
	 * the overlay was added, both windows are removed, the clock timer is cancelled and a PushSync
	 * task is started. The backdrop then releases its resources, and both references are nulled so
	 * a second call skips the window branch.
	 */
	public void removeView() {
		Ln.d("## removeView ");
		
		unregisterListener();
				
		// Nulled after recycling so a later call does not recycle the same bitmap twice.
		if(mThumb != null) {
			mThumb.recycle();
			mThumb = null;
		}
		
		if(rootLayout != null) {
	    	// Both windows are removed here because initLayout adds them together.
	    	mWindowManager.removeView(rootLayout);
	    	mWindowManager.removeView(_screen);
	    	mTimer.cancel();
	    	
	    	PushSync ps = new PushSync();
	    	ps.execute();
		}
		
		if (_screen != null)
			_screen.releaseResource();
	    
	    rootLayout = null;
	    _screen = null;
	}
	
	/**
	 * Assumes init has set mContext and _screen. It builds rootLayout, fills in the texts, starts
	 * the clock and wires the two call widgets. It adds _screen first and rootLayout last, both
	 * with the same params, so the call UI is stacked above the backdrop.
	 */
	private void initLayout()
	{
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

		final Context context = mContext;

        Ln.d("TransitionViewActivity initLayout() ");
		    
		final LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		rootLayout = (FrameLayout) inflater.inflate(R.layout.activity_incomingcall_photo, null);

		 // Display size in pixels; in this method it is only written to the log.
		 mLayoutWidth = mWindowManager.getDefaultDisplay().getWidth();

		 mLayoutHeight = mWindowManager.getDefaultDisplay().getHeight();

		    
		 Ln.d(String.format("Display width:%d height:%d", mLayoutWidth, mLayoutHeight));
		    
		DisplayMetrics displayMetrics = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
		
		// Indicator height in pixels: 50 on xhdpi screens and 38 on every other density.
		int nHeight = 38;
		if(displayMetrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
			nHeight = 50;
		}
		        
		View indicatorView = rootLayout.findViewById(R.id.lv_indicator);
		ViewGroup.LayoutParams viewparams = indicatorView.getLayoutParams();		        
		viewparams.height = nHeight;
		indicatorView.setLayoutParams(viewparams);
		    
		TextView tv_Name = (TextView) rootLayout.findViewById(R.id.tv_name);
		// A null or empty name falls back to the placeholder string.
		if (mName!=null && mName.length()>0)
			tv_Name.setText(mName);
		else
			tv_Name.setText(context.getString(R.string.preview_no_name));
		tv_Name.setMaxLines(1);
		
		// The number text and the contact thumbnail are only set when a number was given;
		// otherwise the layout's defaults stay.
		if(m_strNumber!=null && m_strNumber.length()>0){
			
			TextView tv_Number = (TextView) rootLayout.findViewById(R.id.tv_number);
			tv_Number.setText(Util.getNationalMDN(m_strNumber));
			
			final ImageView iv_Profile = (ImageView) rootLayout.findViewById(R.id.iv_play);
			
			// Loads the contact photo into mThumb off the main thread, then sets it on the image
			// view in onPostExecute, which runs on the main thread. A cancelled task, or a missing
			// thumbnail, leaves the image unchanged.
			final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					if(!isCancelled()) {
						mThumb = Util.getContactThumbnail(m_strNumber);
					}
					else {
						Ln.e("view is expired...");
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					if(!isCancelled()  && mThumb != null) {
						iv_Profile.setImageBitmap(mThumb);
					}
				}
			};
	 		// A zero-delay post makes task.execute run on a later pass of this thread's message
	 		// loop, after initLayout has returned and the windows are added.
	 		Handler drawProfile = new Handler();
	 		drawProfile.postDelayed(new Runnable() {
	 			public void run() {
	 				task.execute();
				};
			}, 0);
		}
		    
			CustomTextView tv_Greeting = (CustomTextView) rootLayout.findViewById(R.id.tv_greeting);
			if(m_strGreeting!=null && m_strGreeting.length()>0){
				tv_Greeting.setText(m_strGreeting);
			}
			else
			{
				tv_Greeting.setText(mContext.getString(R.string.unknown_user_msg));
			}
			// Turns on the CustomTextView's own line-break handling for the greeting text.
			tv_Greeting.useCustomLinebreak = true;
			
			mFadeLayout = (LinearLayout)rootLayout.findViewById(R.id.main_fade_layout);

            mCurTime = (TextView) rootLayout.findViewById(R.id.tv_time);
            
            MainTimerTask timerTask = new MainTimerTask();
            
            // First tick runs at once, then every 10000 ms until removeView cancels the timer.
            mTimer = new Timer();
            mTimer.schedule(timerTask, 0, 10000);
			
            
            // Both widgets use WaveViewMethods; only the type string set below decides whether a
            // trigger answers or declines the call.
            mAnswerWidget = rootLayout.findViewById(R.id.incomingCallWidget);
    	    WaveView answerWaveView = (WaveView) mAnswerWidget;
    	    
    	    WaveViewMethods answerViewMethods = new WaveViewMethods(answerWaveView);
    	    answerWaveView.setOnTriggerListener(answerViewMethods);
    	    answerViewMethods.setType("answer");
    	    
    	    mAnswerWidgetMethods = answerViewMethods;
    	    
    	    mAnswerWidgetMethods.updateResources();
    	    
    	    mDeclineWidget = rootLayout.findViewById(R.id.incomingCallWidget1);
    	    WaveView declineWaveView = (WaveView) mDeclineWidget;
    	    
    	    WaveViewMethods declineViewMethods = new WaveViewMethods(declineWaveView);
    	    declineWaveView.setOnTriggerListener(declineViewMethods);
    	    declineViewMethods.setType("decline");
    	    
    	    mDeclineWidgetMethods = declineViewMethods;
    	    
    	    mDeclineWidgetMethods.updateResources();
    	    
			fadeIn(mFadeLayout);

			// Full-screen window of the priority-phone type. Not focusable and not touch-modal, so
			// these windows get no key input and touches outside them pass to what lies beneath.
			// LAYOUT_IN_SCREEN and INSET_DECOR lay it out over the whole screen, including the
			// status-bar area.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.FILL_PARENT,
						WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						    | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
							    PixelFormat.TRANSLUCENT
				);
			
			mWindowManager.addView(_screen, params);
			mWindowManager.addView(rootLayout, params);
	}
	
	/**
	 * Makes the view visible and runs a one-second alpha animation; its listener hides the view
	 * again when it ends.
	 */
	private void fadeIn(View view) {
		view.setVisibility(View.VISIBLE);
		Animation animation = new AlphaAnimation(0.0f, 0.0f);
		animation.setAnimationListener(animationfadein);
		animation.setDuration(1000);
		view.startAnimation(animation);
	}
	
	/**
	 * Common handle for the answer and decline widgets.
	 */
	private interface UnlockWidgetCommonMethods {
	    
	    public View getView();
	    
	    public void reset(boolean animate);
	    
	    public void ping();
	    
	    public void updateResources();
			
	}
	
	/**
	 * One instance per WaveView; setType must be called before any trigger, because strType is
	 * compared directly when the center handle fires.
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

	    /** {@inheritDoc} */
	    public void onTrigger(View v, int whichHandle) {
	        // 10: the center handle was triggered
	        if (whichHandle == CENTER_HANDLE) {
	        	// Answering tries TelecomManager first. If that throws, the simulated headset
	        	// press is tried, and a SecurityException from it is only logged.
	        	if(strType.equals("answer")) {
	        		try {
	        			answerPhoneAidl(mContext);
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        			try {
	        				answerPhoneHeadsethook(mContext);
	        			} catch (SecurityException se) {
	        				se.printStackTrace();
	        			}
	        		}
	        	}
	        	else if(strType.equals("decline")) {
	        		// A failure to end the call is only logged; the overlay then stays until the
	        		// call state changes.
	        		try {
	        			endCallAidl(mContext);
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}
	        	}
	        	else {
	        		Ln.d("*** ??? ***");
	        	}
	        } 
	    }

	    /** {@inheritDoc} */
	    public void onGrabbedStateChange(View v, int grabbedState) {

	    }

	    /** {@inheritDoc} */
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

	}
	
	/**
	 * Silences the ringer, ignoring any failure, then accepts the ringing call through
	 * TelecomManager. An exception from acceptRingingCall is passed up, so onTrigger can fall back
	 * to the headset press.
	 */
	void answerPhoneAidl(Context context) throws Exception {
	    // Use reflection to get the internal ITelephony object
	    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    Class<?> c = Class.forName(tm.getClass().getName());
	    try {
	    	Method m = c.getDeclaredMethod("getITelephony");
	    	m.setAccessible(true);
	    } catch (NoSuchMethodException e) {
	    	e.printStackTrace();
	    }
	    TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
	    try{
	    	telecomManager.silenceRinger();
	    } catch(Exception e){}
	    telecomManager.acceptRingingCall();
	}
	
	/**
	 * Silences the ringer, ignoring any failure, then ends the call through TelecomManager; an
	 * exception from endCall is passed up to onTrigger.
	 */
	void endCallAidl(Context context) throws Exception {
	     // Use reflection to get the internal ITelephony object
	     TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	     Class<?> c = Class.forName(tm.getClass().getName());
	     try {
	     	Method m = c.getDeclaredMethod("getITelephony");
	     	m.setAccessible(true);
	     } catch (NoSuchMethodException e) {
	     	e.printStackTrace();
	     }
	     TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
	  	try{
	     telecomManager.silenceRinger();
	  	} catch(Exception e){}
	     telecomManager.endCall();
	}
	
	/**
	 * Maps call states onto the overlay: idle or off-hook tears it down, and ringing keeps it.
	 */
	private class PhoneStateReceiver extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int a_nState, String a_strIncomingNumber) {
			super.onCallStateChanged(a_nState, a_strIncomingNumber);
			Ln.d("// Call state has changed " + a_nState + " : " +a_strIncomingNumber);
			mPhoneState = a_nState;
			
			switch(mPhoneState) {
				// in-activate state
				case TelephonyManager.CALL_STATE_IDLE :
				case TelephonyManager.CALL_STATE_OFFHOOK:
					removeView();
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					break;
			}
		}
	}
	
 	/**
 	 * Stores the TelephonyManager that unregisterListener uses later; the null check keeps at most
 	 * one receiver registered.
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
	 * Stops call-state callbacks with LISTEN_NONE and drops the receiver, so registerListener can
	 * create a fresh one.
	 */
	private void unregisterListener(){
		if(mPhoneStateReceiver != null) {
			mTelephonyManager.listen(mPhoneStateReceiver, PhoneStateListener.LISTEN_NONE);
			mPhoneStateReceiver = null;
		}
	}
	
	/**
	 * Fallback for answering. Each intent is sent as an ordered broadcast that only receivers
	 * holding CALL_PRIVILEGED get. FLAG_RECEIVER_REGISTERED_ONLY limits the plug intents to
	 * receivers registered at runtime.
	 */
	private void answerPhoneHeadsethook(Context context) {
	    // Simulate a press of the headset button to pick up the call
	    Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
	    buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
	                                                             KeyEvent.ACTION_DOWN,
	                                                             KeyEvent.KEYCODE_HEADSETHOOK));

	    Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
	    buttonUp.putExtra(
	                      Intent.EXTRA_KEY_EVENT,
	                      new KeyEvent(KeyEvent.ACTION_UP,
	                                   KeyEvent.KEYCODE_HEADSETHOOK));
	    Intent headSetPluggedIntent = new Intent(
	                                               Intent.ACTION_HEADSET_PLUG);
	    headSetPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
	    headSetPluggedIntent.putExtra("state", 1);
	    headSetPluggedIntent.putExtra("microphone", 1);
	    headSetPluggedIntent.putExtra("name", "Headset");

	    Intent headSetUnPluggedIntent = new Intent(
	                                               Intent.ACTION_HEADSET_PLUG);
	    headSetUnPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
	    headSetUnPluggedIntent.putExtra("state", 0);
	    headSetUnPluggedIntent.putExtra("microphone", 1);
	    headSetUnPluggedIntent.putExtra("name", "Headset");

	    // Order matters: the plugged state is announced before the key down and key up events and
	    // withdrawn after them.
	    context.sendOrderedBroadcast(headSetPluggedIntent,"android.permission.CALL_PRIVILEGED");
	    context.sendOrderedBroadcast(buttonDown,"android.permission.CALL_PRIVILEGED");
	    context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
	    context.sendOrderedBroadcast(headSetUnPluggedIntent,"android.permission.CALL_PRIVILEGED");
	}	
	
}
