/*
 * Wraps a native media player. load() pulls in the JNI and codec libraries, setDisplay() supplies
 * the output surface, and the native methods drive opening, playback, seeking, recording and
 * snapshots. Native code reports events by calling NotifyFromNative, which posts them to mHandler.
 * The handler then invokes whichever listener is registered for that event, one listener per
 * event, so listeners fire on the handler's thread rather than the native caller's. load() must
 * run before any native method is used, because calling a native method with no loaded
 * implementation throws UnsatisfiedLinkError.
 */
package com.cysanix.vell;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

public class PlayerControl
{
	private final static String TAG = "JNI_JAVA";
    private int mWidth;
    private int mHeight;
    private Surface mSurface = null;
    private SurfaceHolder mSurfaceHolder;
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnErrorListener mOnErrorListener;
    private OnMediaInfoListener mOnMediaInfoListener;


    /**
     * Event codes carried in Message.what; NotifyFromNative passes them through unchanged and
     * mHandler switches on them.
     */
    private static final int MEDIA_NOP = 0;
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_SEEK_COMPLETE = 4;
    private static final int MEDIA_SET_VIDEO_SIZE = 5;
    private static final int MEDIA_ERROR = 100;
    private static final int MEDIA_INFO = 200;
	/**
	 * Logs the device build properties, then loads libraries in a fixed order: the base JNI
	 * library, a release-specific variant, and a codec build chosen by SupportNeon().
	 */
	public void load() {
        Log.d(TAG, "ID:" + android.os.Build.ID);
        Log.d(TAG, "DISPLAY:" + android.os.Build.DISPLAY);
        Log.d(TAG, "PRODUCT:" + android.os.Build.PRODUCT);
        Log.d(TAG, "DEVICE:" + android.os.Build.DEVICE);
        Log.d(TAG, "BOARD:" + android.os.Build.BOARD);
        Log.d(TAG, "CPU_ABI:" + android.os.Build.CPU_ABI);
        Log.d(TAG, "CPU_ABI2:" + android.os.Build.CPU_ABI2);
        Log.d(TAG, "MANUFACTURER:" + android.os.Build.MANUFACTURER);
        Log.d(TAG, "BRAND:" + android.os.Build.BRAND);
        Log.d(TAG, "MODEL:" + android.os.Build.MODEL);
        Log.d(TAG, "BOOTLOADER:" + android.os.Build.BOOTLOADER);
        Log.d(TAG, "RADIO:" + android.os.Build.RADIO);
        Log.d(TAG, "HARDWARE:" + android.os.Build.HARDWARE);
        Log.d(TAG, "TYPE:" + android.os.Build.TYPE);
        Log.d(TAG, "TAGS:" + android.os.Build.TAGS);
        Log.d(TAG, "FINGERPRINT:" + android.os.Build.FINGERPRINT);
        Log.d(TAG, "TIME:" + android.os.Build.TIME);
        Log.d(TAG, "USER:" + android.os.Build.USER);
        Log.d(TAG, "HOST:" + android.os.Build.HOST);
        Log.d(TAG, "INCREMENTAL:" + android.os.Build.VERSION.INCREMENTAL);
        Log.d(TAG, "RELEASE:" + android.os.Build.VERSION.RELEASE);
        Log.d(TAG, "SDK:" + android.os.Build.VERSION.SDK);
        Log.d(TAG, "SDK_INT:" + android.os.Build.VERSION.SDK_INT);
        Log.d(TAG, "CODENAME:" + android.os.Build.VERSION.CODENAME);
        Log.d(TAG, "stagefright load >>>>>");

		System.loadLibrary("SKP_jni");
        String libjni;
        // Picks the variant by the release string's prefix: "4.1.2" selects SKP_jni_ics, while
        // "2.3.6" or any release not starting with "4." selects SKP_jni_gb.
        if (android.os.Build.VERSION.RELEASE.startsWith("4.")) {
            libjni = "SKP_jni_ics";
        } else {
            libjni = "SKP_jni_gb";
        }
		System.loadLibrary(libjni);
        Log.d(TAG, "stagefright load <<<<< " + libjni);
        // SupportNeon is itself native, so it is only callable once the libraries above are
        // loaded; its answer selects the NEON or the plain codec library.
        if (SupportNeon()) {
            System.loadLibrary("ffmpeg_skp_neon");
            Log.d(TAG, "libffmpeg_neon load >>>>>");
        } else {
            System.loadLibrary("ffmpeg_skp");
            Log.d(TAG, "libffmpeg load >>>>>");
        }
	}
	
	/**
	 * Stores the holder and its Surface; passing null clears both and skips the keep-screen-on
	 * request.
	 */
	public void setDisplay(SurfaceHolder sh) {
		mSurfaceHolder = sh;
        mSurface = sh != null ? sh.getSurface() : null;
        
        if (mSurfaceHolder != null) {
	        mSurfaceHolder.setKeepScreenOn(true);
		}

	}
	
	public void requestRender() {
	}

    /**
     * Created during field initialisation, so it binds to the Looper of the thread that constructs
     * PlayerControl; that thread must have one, and every listener call happens on it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MEDIA_PREPARED:
                    if (mOnPreparedListener != null)
                        mOnPreparedListener.onPrepared(PlayerControl.this);
                    break;

                // Forwards arg1 from the native event as the completion's error value.
                case MEDIA_PLAYBACK_COMPLETE:
                    if (mOnCompletionListener != null)
                        mOnCompletionListener.onCompletion(PlayerControl.this,msg.arg1);
                    break;

                case MEDIA_SEEK_COMPLETE:
                    if (mOnSeekCompleteListener != null)
                        mOnSeekCompleteListener.onSeekComplete(PlayerControl.this);
                    break;
                // Logs both codes and offers them to the error listener; if it returns false or
                // none is set, the completion listener is called with error 0.
                case MEDIA_ERROR:
                    Log.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
                    boolean error_was_handled = false;
                    if (mOnErrorListener != null) {
                        error_was_handled = mOnErrorListener.onError(PlayerControl.this, msg.arg1, msg.arg2);
                    }
                    // an unhandled error ends playback
                    if (mOnCompletionListener != null && ! error_was_handled) {
                        mOnCompletionListener.onCompletion(PlayerControl.this, 0);
                    }
                    return;
                // Passes both codes to the info listener, or logs an error instead when none is
                // set.
                case MEDIA_INFO:
                    Log.d(TAG, "MEDIA_INFO (" + msg.arg1 + "," + msg.arg2 + ")");
                    if (mOnMediaInfoListener != null) {
                    	mOnMediaInfoListener.onMediaInfo(PlayerControl.this, msg.arg1, msg.arg2);
                    } else {
                        Log.e(TAG, "MediaInfoListener is null");
                    }
                    return;
                case MEDIA_SET_VIDEO_SIZE:
                	if (mOnVideoSizeChangedListener != null)
                		mOnVideoSizeChangedListener.onVideoSizeChanged(PlayerControl.this, msg.arg1, msg.arg2);
                    return;
                // Codes with no case here, such as MEDIA_NOP, fall through to the base Handler.
                default:
                    super.handleMessage(msg);
            }
        }
    }; 	

	//native method
	public native int     Open(Object appContext, String url, String headers, boolean loop, boolean render);
	public native int     Record(String filename, int frameRate);
	public native void    Play();
	public native void    Pause();
	public native void    Stop();  
	public native void    Seek(int msec);
	public native boolean SaveImage(String fileName, int width, int height);
	/**
	 * Static, so it needs no instance, but it still depends on load() having loaded the native
	 * libraries.
	 */
	public static native int SaveThumbnail(String videoPath, String imagePath, int width, int height, int timeUs);
	public native boolean SetMute(boolean mute);
	public native void    SetVideoRender(boolean render);
	public native void    SetDispRatio(int dispRatio);

	public native void    SetDispDemension(int width, int height);
	public native void    SetOptimize(int optimize);
	public native boolean IsPlaying();
	public native boolean IsPausing();
	public native int     GetDuration();
	public native int     GetPosition();
	public native void    Initialize();
	public native void    Finalize();
	public native void    InitSurface();
	public native void    ResetSurface();
	public native void    ReleaseSurface();
	public native String  GetFileInfo();
	public native String  GetVideoInfo();
	public native String  GetAudioInfo();
	public native void    RequestRender();
	public native void    SetDispRotate(int rotate);

    public native void SetVerticalReverse(boolean verticalReverse);
    public native void SetHorizontalReverse(boolean horizontalReverse);
	public native boolean SupportNeon();
	
	//callback
	public void NotifyFromNative(int what, int arg1, int arg2)
	{
		// Entry point for native events: obtainMessage takes a pooled Message holding what, arg1
		// and arg2, and sendMessage queues it so the switch in mHandler runs on the handler's
		// thread.
		Log.d(TAG, String.format("NotifyFromNative(%d %d %d)", what, arg1, arg2));
		Message m = mHandler.obtainMessage(what, arg1, arg2);
		mHandler.sendMessage(m);
	}

	// ffmpeg callback listeners
	public interface OnPreparedListener
	{
	    void onPrepared(PlayerControl mp);
	}

	public interface OnCompletionListener
	{
	    /**
	     * error is arg1 from MEDIA_PLAYBACK_COMPLETE, or 0 when an unhandled MEDIA_ERROR ends
	     * playback.
	     */
	    void onCompletion(PlayerControl mp, int error);
	}

	public interface OnSeekCompleteListener
	{
	    void onSeekComplete(PlayerControl mp);
	}

	public interface OnVideoSizeChangedListener
	{
	    /**
	     * Receives arg1 and arg2 of MEDIA_SET_VIDEO_SIZE as width and height.
	     */
	    void onVideoSizeChanged(PlayerControl mp, int width, int height);
	}

	public interface OnErrorListener
	{
	    /**
	     * Return true to mark the error handled; false makes mHandler also report completion with
	     * error 0.
	     */
	    boolean onError(PlayerControl mp, int what, int extra);
	}
	
	public interface OnMediaInfoListener
	{
		void onMediaInfo(PlayerControl mp, int what, int extra);
	}

	/**
	 * Each setter keeps a single listener per event, replacing any earlier one; null stops that
	 * event from being delivered.
	 */
	public void setOnPreparedListener(OnPreparedListener listener)
	{
		mOnPreparedListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener)
	{
		mOnCompletionListener = listener;
	}

	public void setOnSeekCompleteListener(OnSeekCompleteListener listener)
	{
		mOnSeekCompleteListener = listener;
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener)
	{
		mOnVideoSizeChangedListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener)
	{
		mOnErrorListener = listener;
	}
	
	public void setOnMediaInfoListener(OnMediaInfoListener listener)
	{
		mOnMediaInfoListener = listener;
	}
}
