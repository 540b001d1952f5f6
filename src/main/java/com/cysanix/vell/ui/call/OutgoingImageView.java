package com.cysanix.vell.ui.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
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
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Overlay shown through WindowManager during an outgoing call: the transition screen sits below a
 * layout with caller info, the clock, the speaker toggle and an end-call swipe. It is torn down by
 * removeView on the accept broadcast, the back key, countdown expiry or the end-call trigger.
 */
public class OutgoingImageView {

    private TransitionViewScreen _screen;
    private Context mContext;
    /**
     * Static, so the value is shared by every instance and outlives removeView.
     */
    public static String mName = "";     // name
    private String m_strNumber; // phone number
    private String m_strGreeting; // greeting string

    public static String mPath_01 = "";
    private Bitmap mThumb = null;       // thumb image for phone of receiver.

    private LinearLayout mFadeLayout;

        private int mPhoneState = TelephonyManager.CALL_STATE_RINGING; // received phone state
    private TelephonyManager mTelephonyManager;
    private PhoneStateReceiver mPhoneStateReceiver;
    private int mLayoutWidth; // Screen width
    private int mLayoutHeight;
    private WindowManager mWindowManager;

    private FrameLayout rootLayout;
    private Handler mCountdownHandler;

    private boolean mIsSpeaker;

    private View mEndCallWidget;
    private UnlockWidgetCommonMethods mEndCallWidgetMethods;

    private TextView mCurTime;
    private String mStrTime = "";
    private Timer mTimer;
    private Handler mHandler = new Handler();

    private boolean isReceiverRegister = false;
    /**
     * Any ACCEPT_CALL broadcast closes the overlay while it is registered.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Ln.d("OutgoingCallActivity Receiver");
            removeView();

        }
    };

    /**
     * The image path is stored globally before it is checked. An empty or null path returns with a
     * toast and nothing registered or shown. _screen must exist before initLayout, which adds it
     * to the window.
     */
    public  void init(Context context, String strCaller, String strNumber, String strGreeting, String strImagePath){
        mContext = context;
        mName = strCaller;
        m_strNumber = strNumber;
        m_strGreeting = strGreeting;
        GlobalPreferences.PREVIEW_IMAGE_PATH = strImagePath;

        if(GlobalPreferences.PREVIEW_IMAGE_PATH == null || GlobalPreferences.PREVIEW_IMAGE_PATH.length() <= 0){
            ToastUtils.showToast("File URL/path is empty");
            return;
        }
        if(_screen == null) {

            try {

                _screen = new TransitionViewScreen(mContext);

            } catch (Exception e) {

                e.printStackTrace();
                ToastUtils.showToast("Decode fail");

                // Clears whatever earlier state this instance still holds before giving up.
                removeView();
                return;

            }
        }

        registerListener();
        initLayout();

        mCountdownHandler = new Handler();

        // First countdown tick comes 5 s from now; the countdown task keeps reposting itself.
        mCountdownHandler.postDelayed(countdownTask, 5000);

        // Guards against double registration, since removeView unregisters only while this flag is
        // set.
        if(isReceiverRegister == false) {

            IntentFilter completeFilter = new IntentFilter("com.cysanix.vell.action.ACCEPT_CALL");

            Ln.d("OutgoingCallActivity, register B/C");
            mContext.registerReceiver(mReceiver, completeFilter);
            isReceiverRegister = true;

        }

        // Set after posting but well before the first tick at 5 s, so that tick sees this value.
        waitSeconds = getWaitSeconds();

    }
    // View remove
    public void removeView() {

        // Each step is guarded or null-checked, so a second call does nothing more except stop
        // listeners again.
        unregisterListener();

        if(mCountdownHandler != null) {

            mCountdownHandler.removeCallbacks(countdownTask);
            mCountdownHandler = null;

        }

        if(mThumb != null){

            mThumb.recycle();
            mThumb = null;

        }

        if(rootLayout != null) {

            // Both views and the timer are created together in initLayout, so a non-null
            // rootLayout means all three exist.
            mWindowManager.removeView(rootLayout);
            mWindowManager.removeView(_screen);
            mTimer.cancel();

        }

        if(_screen != null) {

            _screen.releaseResource();

        }

        rootLayout = null;
        _screen = null;

        if(isReceiverRegister == true) {

            mContext.unregisterReceiver(mReceiver);
            isReceiverRegister = false;
            // Runs only when the receiver was registered, so at most once per successful init.
            PushSync pushSync = new PushSync();
            pushSync.execute();

        }

    }

    /**
     *  initialize screen and variables
     */
    private void initLayout(){

        Ln.d("OutgoingImageActivity initLayout() ");

        mWindowManager = (WindowManager) mContext.getSystemService( Context.WINDOW_SERVICE );
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        rootLayout = (FrameLayout)inflater.inflate(R.layout.activity_outgoing_image, null);
        mLayoutWidth = mWindowManager.getDefaultDisplay().getWidth();
        mLayoutHeight = mWindowManager.getDefaultDisplay().getHeight();
        Ln.d(String.format("Display width:%d height:%d", mLayoutWidth, mLayoutHeight));

        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        int nHeight;

        // Indicator height in raw pixels: 50 on xhigh density, 38 otherwise.
        if(dm.densityDpi == DisplayMetrics.DENSITY_XHIGH)
            nHeight = 50;
        else
            nHeight = 38;

        View indicatorView = rootLayout.findViewById(R.id.lv_indicator);
        ViewGroup.LayoutParams viewparams = indicatorView.getLayoutParams();
        viewparams.height = nHeight;
        indicatorView.setLayoutParams(viewparams);

        TextView tv_Name = (TextView)rootLayout.findViewById(R.id.tv_name);
        if(mName != null && mName.length() > 0){
            tv_Name.setText(mName);
        }else{
            tv_Name.setText(mContext.getString(R.string.preview_no_name));
        }
        tv_Name.setMaxLines(1);

        if(m_strNumber != null && m_strNumber.length() > 0) {
            TextView tv_Number = (TextView) rootLayout.findViewById(R.id.tv_number);
            tv_Number.setText(Util.getNationalMDN(m_strNumber));

            final ImageView iv_Profile = (ImageView) rootLayout.findViewById(R.id.iv_play);
            // The contact thumbnail is looked up off the main thread; the bitmap is only put on
            // the view in onPostExecute, on the main thread.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    if (isCancelled() == false) {
                        mThumb = Util.getContactThumbnail(m_strNumber);
                    } else {
                        Ln.e("view is expired...");
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (isCancelled() == false) {
                        if (mThumb != null) {
                            iv_Profile.setImageBitmap(mThumb);
                        }
                    }
                }
            };
            task.execute();

        }

        CustomTextView tv_Greeting = (CustomTextView)rootLayout.findViewById(R.id.tv_greeting);
        if(m_strGreeting != null && m_strGreeting.length() > 0) {
            tv_Greeting.setText(m_strGreeting);
        }else{
            tv_Greeting.setText(mContext.getString(R.string.unknown_user_msg));
        }
        tv_Greeting.useCustomLinebreak = true;

        // For lock screen time
        mCurTime = (TextView) rootLayout.findViewById(R.id.tv_time);

        final MainTimerTask timerTask = new MainTimerTask();
        mTimer = new Timer();
        // Fires at once, then every 10 s. The update is posted to mHandler so the TextView is
        // touched on the thread that created this object, and a minute change shows within 10 s.
        mTimer.schedule(timerTask, 0, 10000);

        mFadeLayout = (LinearLayout) rootLayout.findViewById(R.id.main_fade_layout);

        mEndCallWidget = rootLayout.findViewById(R.id.endCallWidget);

        final WaveView endCallWaveView = (WaveView) mEndCallWidget;
        final WaveViewMethods endCallMethods = new WaveViewMethods(endCallWaveView);
        endCallWaveView.setOnTriggerListener(endCallMethods);
        endCallMethods.setType("endCall");
        mEndCallWidgetMethods = endCallMethods;

        rootLayout.findViewById(R.id.iv_speak).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mIsSpeaker = !mIsSpeaker;
                    setSpeaker(mIsSpeaker);
                }catch (Exception e){
                }
            }
        });

        // Alpha goes from 0 to 0, so the layout stays invisible for 1 s and is then set GONE by
        // the listener.
        fadeIn(mFadeLayout);

        // TYPE_PRIORITY_PHONE puts the overlay above ordinary windows. NOT_TOUCH_MODAL lets
        // touches outside it pass on, and NOT_FOCUSABLE keeps key focus away from it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Set up activity
        mWindowManager.addView(_screen, params);
        // Added after _screen so the controls draw on top of the transition screen.
        mWindowManager.addView(rootLayout, params);

    }

    // Transaction Animation for test
    private void fadeIn(View test) {
        test.setVisibility(View.VISIBLE);
        Animation anim = new AlphaAnimation(0.0f, 0.0f);
        anim.setAnimationListener(animationfadein);
        anim.setDuration(1000);
        test.startAnimation(anim);
    }
    public Animation.AnimationListener animationfadein = new Animation.AnimationListener() {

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

    public View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Ln.d("OutgoingImageActivity onKeyDown " + event.getAction());
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                removeView();
                return true;
            }
            return false;
        }
    };

    public void setSpeaker(boolean mode) {
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(mode);

        if(mode)
            rootLayout.findViewById(R.id.iv_speak).setBackgroundResource(R.drawable.call_top_icon_speaker_on);
        else
            rootLayout.findViewById(R.id.iv_speak).setBackgroundResource(R.drawable.call_top_icon_speaker_off);
    }

    private int waitSeconds = 10;
    private int playCount = 0;
    // expire timer, ticks every 5 sec
    private Runnable countdownTask = new Runnable() {

        @Override
        public void run() {

            // Reposts before acting. removeView below then clears the callback and nulls the
            // handler; calling removeView first would leave this line on a null handler.
            mCountdownHandler.postDelayed(countdownTask, 5000);
            playCount ++;
            // With waitSeconds 5 the overlay ends on the first tick, at 5 s. With 10 it ends on
            // the second tick, at 10 s.
            if(waitSeconds == 5 || (waitSeconds == 10 && playCount == 2)){

                Ln.d("## waitSecond : "+waitSeconds +" playCount : "+playCount);
                if(GlobalPreferences.fragmentActivity != null){
                    boolean isTask = GlobalPreferences.fragmentActivity.moveTaskToBack(true);
                    Ln.e("moveTaskToBack : "+isTask);
                    GlobalPreferences.fragmentActivity.finish();
                    GlobalPreferences.fragmentActivity = null;
                }
                removeView();
            }
        }
    };

    /**
     * Display current time
     *
     */
    class MainTimerTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(mUpdateTimerTask);
        }
    }

    private Runnable mUpdateTimerTask = new Runnable() {
        public void run() {
            Date curDate = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String strTime = sdf.format(curDate);

            // The label changes only when the minute changes.
            if (mStrTime.equals(strTime) == false) {
                mCurTime.setText(strTime);
                mStrTime = strTime;
            }
        }
    };

    private final Runnable mOnResumePing = new Runnable() {
        public void run() {
            if (mEndCallWidgetMethods != null) {
                mEndCallWidgetMethods.ping();
            }
        }
    };
    /**
     * Call aidl to end call.
     *
     * @throws Exception
     */
    void endCallAidl(Context context) throws Exception {

        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        Class c = Class.forName(tm.getClass().getName());
        try {
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        TelecomManager telecomManager = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);

        //Silence the ringer and then end the call!
        try {
            telecomManager.silenceRinger();
        } catch (Exception e) {
        }
        telecomManager.endCall();
        removeView();
    }

    /**
     * Returns the DATA column of the first row for the given URI.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Audio.Media.DATA };
        Cursor cursor = mContext.getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        cursor.moveToFirst();
        String ret = cursor.getString(column_index);
        cursor.close();
        return ret;
    }

    @SuppressWarnings("deprecation")
    private void registerListener() {
        Ln.d("Listen for phone state ");
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        if (mPhoneStateReceiver == null) {
            Ln.d("Listen for phone state 1" );
            mPhoneStateReceiver = new PhoneStateReceiver();
            mTelephonyManager.listen(mPhoneStateReceiver, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void unregisterListener() {
        if (mPhoneStateReceiver != null) {
            mTelephonyManager.listen(mPhoneStateReceiver, PhoneStateListener.LISTEN_NONE);
            mPhoneStateReceiver = null;
        }
    }
    /**
     * Listener for phone state.
     *
     */
    private class PhoneStateReceiver extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            Ln.d("// Call state has changed " + state + " : " + incomingNumber );
            mPhoneState = state;

            switch (mPhoneState) {
                case TelephonyManager.CALL_STATE_RINGING: {
                }
                break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
            }
        }
    }

    private interface UnlockWidgetCommonMethods {
        void ping();

        void reset(boolean animate);

        void updateResources();

        View getView();
    }

    class WaveViewMethods implements WaveView.OnTriggerListener, UnlockWidgetCommonMethods {
        private final WaveView mWaveView;
        private String strType;

        WaveViewMethods(WaveView lockableView) {
            mWaveView = lockableView;
        }

        public void setType(String aStrType) {
            strType = aStrType;
        }

        public void onGrabbedStateChange(View v, int grabbedState) {
        }

        /**
         * Only the center handle on a widget typed "endCall" acts. The stored activity is sent
         * back and finished before the call is ended, and any failure is only logged.
         */
        public void onTrigger(View v, final int whichHandle) {
            if (whichHandle == CENTER_HANDLE) {
                if (strType.equals("endCall")) // Finish call
                {
                    try {

                        if(GlobalPreferences.fragmentActivity != null){
                            boolean isTask = GlobalPreferences.fragmentActivity.moveTaskToBack(true);
                            Ln.e("moveTaskToBack : "+isTask);
                            GlobalPreferences.fragmentActivity.finish();
                            GlobalPreferences.fragmentActivity = null;
                        }

                        endCallAidl(mContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public void updateResources() {
        }

        public void ping() {
        }

        public void reset(boolean animate) {
            mWaveView.reset();
        }

        public View getView() {
            return mWaveView;
        }
    }

    /**
     * Determine the wait time of expire screen
     *
     * @return wait time in seconds
     */
    private int getWaitSeconds() {
        final String strMNC = GlobalPreferences.DEVICE_MNC;

        int nSeconds = 10;
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if(cm != null) {
            info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        Ln.d("getWaitSeconds, mnc : "+strMNC);
        if(!strMNC.equalsIgnoreCase("05") && !strMNC.equalsIgnoreCase("08") && strMNC.equalsIgnoreCase("06")) {
            if(telephonyManager != null) {
                int type = telephonyManager.getNetworkType();
                Ln.d("networkType : "+type);
                // anything other than LTE gets 5 seconds
                if (type != TelephonyManager.NETWORK_TYPE_LTE) {
                    nSeconds = 5;
                }
            }

            // wifi case
            if(info.isConnected()){
                nSeconds = 10;
            }
        }

        Ln.d("waitSeconds return : "+nSeconds);
        return nSeconds;
    }
}
