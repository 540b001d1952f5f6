/*
 * Records a clip of at most five seconds from the device camera after a three-second on-screen
 * countdown, then hands the file to EditVideoActivity. onCreate checks the device model and output
 * path, wires up the views, handlers and library listener, and surfaceCreated then opens the back
 * camera and stores its preview sizes, widest first, in RecorderInfo. Tapping record runs
 * countdownUpdateTask, which hands off to recordTimeUpdateTask, whose first tick calls
 * startRecord. The library reports recorder info through thinRecorderNotifyMessage, which stops
 * recording and calls Exit. camera_toggle, mCurrent, prRecordInProcess and m_bSuccessRecord are
 * shared across these paths and decide each branch.
 */
package com.cysanix.vell.ui.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.ThinUtils;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.FileUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.co.velnelia.camcorder.TMI_Camcorder_Lib;
import kr.co.velnelia.camcorder.ThinRecorder;

/**
 * Records a short video clip from the camera after a countdown.
 */
public class RecVideoActivity extends Activity implements SurfaceHolder.Callback, ThinRecorder, View.OnClickListener {
	/**
	 * Baseline density for DPFromPixel; pixel values are written as if for a screen of this
	 * density and rescaled to the real one.
	 */
	private static final float DEFAULT_HDIP_DENSITY_SCALE = 1.5F;

	/**
	 * Five-second cap passed to Recording_setting; the recorder's max-duration notification is
	 * what normally ends a clip.
	 */
	private final int cMaxRecordDurationInMs = 5 * 1000;
	/**
	 * Default bitrate; onCreate lowers it to 700000 when checkH264Codec matches the model.
	 */
	private int cMaxRecordBitrate = 1000000;
	/**
	 * Starts at 800x480; startRecord replaces it with the chosen camera size, and
	 * getRecordingReStart shrinks it on each retry.
	 */
	private int recording_display_width = 800;
	private int recording_display_height = 480;
	private int cFrameRate = 15;
	/**
	 * Passed as the file-size limit to every Recording_setting call and never changed in this
	 * class.
	 */
	private int recordingFilesize = 0;
	private boolean h264_codec = false;
	public static Context prContext;
	/**
	 * Retry floor: getRecordingReStart gives up once the next candidate size is narrower than
	 * this.
	 */
	private final int MIN_RECORD_WIDTH = 640;
	private final int FRONT_CAMERA_WIDTH = 640;	//prefer camera size whose width is not more than this.
	private final int FRONT_CAMERA_HEIGHT = 480; 
	private final int BACK_CAMERA_WIDTH = 800;	//back camera size whose width is not more than this.
	private final int BACK_CAMERA_HEIGHT = 480; 
	/**
	 * Library flag read in onCreate; the front-camera branch of switchCamera and the switch button
	 * depend on it.
	 */
	private boolean camera_kind =false;
	private String mOutputFilePath;
    private MediaRecorder prMediaRecorder;
    /**
     * Compared with the what argument of thinRecorderNotifyMessage to choose how recording ends.
     */
    private int MEDIA_RECORDER_INFO_MAX_DURATION_REACHED = 3;
    private int MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED = 2;
    private int MEDIA_RECORDER_INFO_UNKNOWN = 1;
	private SurfaceHolder prSurfaceHolder;
	private SurfaceView prSurfaceView;
	private Button prStartBtn;
	private Button prCamKindsBtn;
	public Camera prCamera;
	int cameraCurrentlyLocked;
	int numberOfCameras;

	private boolean prRecordInProcess;
	private boolean m_bSuccessRecord;
	/**
	 * True while the front camera is open; it selects the front size list in getBestPictureSize
	 * and the 270 degree hint in addOrientationHint.
	 */
	boolean camera_toggle = false;
	/**
	 * Set in onCreate so the first switch to the front camera reads and stores its size list;
	 * switchCamera clears it afterwards.
	 */
	private boolean frontRecorderInfoCheck = false;
	/**
	 * Cursor into the stored size list shared by getBestPictureSize and its callers; zero means
	 * search the list from the top, a positive value means step to the next entry.
	 */
	private int mCurrent;
	public int camera_width = 0;
	public int camera_big_width = 0;
	
	// countdown timer count
	private int m_nCurrentTime = 3;
	/**
	 * Index into arrRecording; the value 6 marks the first tick, which starts recording.
	 */
	private int m_nRecordCount = 6;
	
	/**
	 * Keeps repeated taps from posting the countdown twice; countdownUpdateTask clears it when the
	 * countdown ends.
	 */
	private boolean m_bIsTimerRunning;
	
	private ImageView iv_countdown_loading_bg;
	private ImageView iv_countdown_loading_frame;
	private ImageView iv_countdown_number;
	private ImageView iv_recording_number;
	
	/**
	 * Indexed by m_nCurrentTime after it is decremented, so values 2, 1, 0 show the images for 3,
	 * 2, 1.
	 */
	public final static int[] arrCountDown = {R.drawable.rec_countdown_1, R.drawable.rec_countdown_2, R.drawable.rec_countdown_3};
	/**
	 * Indexed by m_nRecordCount from 6 down to 0, so the overlay counts elapsed seconds: index 6
	 * shows 0, 5 shows 1, through 2 showing 4, and both 1 and 0 show 5.
	 */
	public final static int[] arrRecording = {R.drawable.rec_recording_5, R.drawable.rec_recording_5, R.drawable.rec_recording_4, R.drawable.rec_recording_3, R.drawable.rec_recording_2, R.drawable.rec_recording_1, R.drawable.rec_recording_0};
	
	/**
	 * Both handlers are created on the UI thread in onCreate, so their tasks run there.
	 */
	private Handler mCountdownHandler;
	private Handler mRecordTimeHandler;
	
	Animation aniCountDown;
    /**
     * Loaded in onCreate and used by addOrientationHint to write the rotation into the finished
     * file.
     */
    ThinUtils tmiUtil;

	@Override
	protected void onStart() {
		// Opens an analytics session that onStop closes.
		FlurryAgent.onStartSession(this, GlobalPreferences.flurry_project);

		// Makes this activity the context GlobalPreferences uses for error popups.
		GlobalPreferences.errorPopupContext = this;

		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	/**
	 * Orders sizes by width only, ascending; equal widths compare as 0. Callers reverse the sorted
	 * list so the widest size comes first.
	 */
	private final static Comparator<Camera.Size> mComparator = new Comparator<Camera.Size>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(Camera.Size object1, Camera.Size object2) {
			return (object1.width > object2.width) ? 1 : (object1.width < object2.width) ? -1 : 0;

		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsUtils.getInstance(this).trackPageView("/" + Util.getPackageName());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		frontRecorderInfoCheck = true;
		// Models listed in unSupportCamera, or a failure creating the output path, close the
		// activity before any view is set up.
		if (unSupportCamera() || !setRecordingPath()) {
			goBack();
			return;
		}
		
		h264_codec = checkH264Codec();
		// On matching models the H.264 path uses 700000 bps at 30 fps instead of 1000000 bps at 15
		// fps.
		if (h264_codec) {
			cMaxRecordBitrate = 700000;
			cFrameRate = 30;
		}
		if (GlobalPreferences.DEVICE_MODEL.equalsIgnoreCase("NEXUS S")) {
			cFrameRate = 30;
		}

		tmiUtil = new ThinUtils();
		tmiUtil.load();

		prContext = getApplicationContext();
		
		setContentView(R.layout.activity_recvideo);
		prSurfaceView = (SurfaceView) findViewById(R.id.sv_cameraview);
		prStartBtn = (Button) findViewById(R.id.btn_recvideo);
		prCamKindsBtn = (Button) findViewById(R.id.btn_switchcamera);
		
		mVideoView = prSurfaceView;
		prRecordInProcess = false;

		// No camera is open yet and prMediaRecorder is created only further down, so both
		// arguments are null here; startRecord and getRecordingReStart call this again with live
		// objects.
		TMI_Camcorder_Lib.Recording_setting(prCamera, prMediaRecorder, mOutputFilePath, recording_display_width, recording_display_height, cFrameRate, cMaxRecordBitrate, cMaxRecordDurationInMs, recordingFilesize, h264_codec);

		prStartBtn.setVisibility(View.VISIBLE);
		prStartBtn.setOnClickListener(this);
		// Returning false leaves the long press unconsumed, so the normal click handling for the
		// record button can still follow.
		prStartBtn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Ln.d("### long click ");
				if (prCamera != null)
				{
					TMI_Camcorder_Lib.setAutoFocusToggle(prCamera);
				}

				return false;
			}
		});
		
		// Stored in RecorderInfo so other screens can read which cameras the device has.
		camera_kind = TMI_Camcorder_Lib.getinfo_camera_kind();
		RecorderInfo.setCameraKind(camera_kind);
		
		Ln.d("camera_kind ==  "+camera_kind);
		// The switch button starts hidden and is shown only when the library reports a front
		// camera and the model is not listed in unSupportFrontFacing.
		if (camera_kind && !unSupportFrontFacing()) {
			prCamKindsBtn.setVisibility(View.VISIBLE);
			prCamKindsBtn.setOnClickListener(this);
		}

		iv_countdown_loading_bg = (ImageView) findViewById(R.id.iv_countdown_loading_bg);
		iv_countdown_loading_frame = (ImageView) findViewById(R.id.iv_countdown_loading_frame);
		aniCountDown = AnimationUtils.loadAnimation(this, R.anim.loading_animation);
		
		iv_countdown_number = (ImageView) findViewById(R.id.iv_countdown_number);
		iv_recording_number = (ImageView) findViewById(R.id.iv_recording_number);
		
		mCountdownHandler = new Handler();
		mRecordTimeHandler = new Handler();
		
        view_layout = (RelativeLayout) findViewById(R.id.video_view_layer);

		// Registers this activity so the library's recorder notifications arrive in
		// thinRecorderNotifyMessage.
		TMI_Camcorder_Lib.SetListener(this);

		// surfaceCreated and surfaceChanged, which open and start the camera, run only after this
		// callback is added.
		prSurfaceHolder = prSurfaceView.getHolder();
		prSurfaceHolder.addCallback(this);
		prSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		prMediaRecorder = new MediaRecorder();
		// setScreenSize takes the smaller side first, for a portrait layout: 800x480 becomes
		// setScreenSize(480, 800).
		if (recording_display_width > recording_display_height) {
			setScreenSize(recording_display_height, recording_display_width);
		} else {
			setScreenSize(recording_display_width, recording_display_height);
		}
		showToastMsg();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applies the layout only when a camera is open, using the size startRecord may have
		// chosen.
		if (prCamera != null) {
			if (recording_display_width > recording_display_height) {
				setScreenSize(recording_display_height, recording_display_width);
			} else {
				setScreenSize(recording_display_width, recording_display_height);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void showToastMsg() {
		Toast t = Toast.makeText(this, getResources().getString(R.string.rec_toast_msg), Toast.LENGTH_LONG);
        t.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 200);
        t.show();
	}
	
    //pixel resolution to DP unit
    public int DPFromPixel(int pixel)
    {
    	float scale = getResources().getDisplayMetrics().density;
    	return (int)((pixel / DEFAULT_HDIP_DENSITY_SCALE) * scale);
    }
	
	@Override
	public void onClick(View v) {
		// The record button starts the countdown only when none is running; recording itself
		// begins from recordTimeUpdateTask, not here.
		if (v.getId() == R.id.btn_recvideo) {
			if (!m_bIsTimerRunning) {
				setCountdownUI();
				m_bIsTimerRunning = true;
			}
		} else if (v.getId() == R.id.btn_switchcamera) {
			switchCamera();
		}
	}
	
	/**
	 * Hides both buttons, shows the spinning overlay and posts the countdown task to run at once.
	 */
	private void setCountdownUI() {
		prCamKindsBtn.setVisibility(View.INVISIBLE);
		prStartBtn.setVisibility(View.INVISIBLE);
		
		iv_countdown_loading_bg.setVisibility(View.VISIBLE);
		iv_countdown_loading_frame.setVisibility(View.VISIBLE);
		iv_countdown_loading_frame.startAnimation(aniCountDown);
		
		// m_nRecordCount is 6 on the first countdown, so this shows arrRecording[6], the image for
		// 0.
		iv_recording_number.setBackgroundResource(arrRecording[m_nRecordCount]);
		iv_recording_number.setVisibility(View.VISIBLE);
		
		iv_countdown_number.setImageResource(R.drawable.rec_countdown_3);
		iv_countdown_number.setVisibility(View.VISIBLE);
		
		mCountdownHandler.post(countdownUpdateTask);
	}
	
	/**
	 * Posts the record timer to run at once; its first tick calls startRecord.
	 */
	private void setRecordUI() {
		iv_recording_number.setVisibility(View.VISIBLE);
		mRecordTimeHandler.post( recordTimeUpdateTask );
	}
	
	/**
	 * Swaps between back and front camera; camera_toggle tells which one is open now. The open
	 * camera is released before the other is opened, and mCurrent is reset so each size search
	 * starts from the top of the list.
	 */
	private void switchCamera() {
		mCurrent = 0;
		Camera.Size size;
		if (camera_toggle) {
			releaseCamera();
			prCamera = TMI_Camcorder_Lib.openBackFacingCameraGingerbread();
			try {
				prCamera.setPreviewDisplay(prSurfaceHolder);
			} catch (IOException exception) {
				TMI_Camcorder_Lib.setRotation(prCamera, 1);
				Util.getInstance().sendErrorReport(exception);
				Ln.d("IOException caused by setPreviewDisplay() " + exception);
			}
			// camera_toggle is still true here, so !camera_toggle is false and the back size list
			// is searched.
			size = getBestPictureSize(!camera_toggle, BACK_CAMERA_WIDTH, BACK_CAMERA_HEIGHT);
			if (size.width > size.height) {
				setScreenSize(size.height, size.width);
			} else {
				setScreenSize(size.width, size.height);
			}
			// startRecord reads this flag through getNowCamera to tell the library which camera
			// records.
			RecorderInfo.setNowCamera(false);

			prCamera.startPreview();

			TMI_Camcorder_Lib.setRotation(prCamera, 1);
			camera_toggle = false; // for next camera selection
		} else {

			if (camera_kind) {
				releaseCamera();
				prCamera = TMI_Camcorder_Lib.openFrontFacingCameraGingerbread();
				try {
					prCamera.setPreviewDisplay(prSurfaceHolder);
				} catch (IOException exception) {
					Util.getInstance().sendErrorReport(exception);
					Ln.d("IOException caused by setPreviewDisplay() " + exception);
				}

				// Runs on the first switch to the front camera only: stores its preview sizes
				// widest first in RecorderInfo, adds one label per size and records whether the
				// front camera supports autofocus notification.
				if (frontRecorderInfoCheck) {
					int k=0;
					List<Camera.Size> frontsize = prCamera.getParameters().getSupportedPreviewSizes();
					Collections.sort(frontsize,mComparator);
					Collections.reverse(frontsize);
					RecorderInfo.m_FrontResolutionSize.clear();
					RecorderInfo.setFrontResolutionSizeList(frontsize); 
					for (Camera.Size x : frontsize) 
					{
						k++;
						String camera_frontsize = "front"+k+" width = "+x.width + " height = "+ x.height;
						RecorderInfo.m_front_display_size.add(camera_frontsize);
						Ln.d(" case "+k+" front camera width = "+ x.width + " height = "+ x.height);
					}
					frontRecorderInfoCheck = false;
	
					TMI_Camcorder_Lib.setFrontAutoFocusNotify(prCamera);
					boolean front_autofocus = TMI_Camcorder_Lib.getinfo_auto_focusing_notify(true);
					RecorderInfo.setCameraFrontAutoFocus(front_autofocus);
				}	
				prCamera.getParameters();
				// camera_toggle is still false here, so !camera_toggle is true and the front list
				// is searched with the 640x480 limit.
				size = getBestPictureSize(!camera_toggle, FRONT_CAMERA_WIDTH, FRONT_CAMERA_HEIGHT);
				if (size.width > size.height) {
					setScreenSize(size.height, size.width);
				} else {
					setScreenSize(size.width, size.height);
				}
				RecorderInfo.setNowCamera(true);
				prCamera.startPreview();

				try
				{
					TMI_Camcorder_Lib.setRotation(prCamera, 1);
				}
				catch(Exception e)
				{
					TMI_Camcorder_Lib.setRotation(prCamera, 1);
					e.printStackTrace();
				}
			} else
			{
					ToastUtils.showToast("front Camera is not available!");
			}
			camera_toggle = true; //전면 카메라
		}

		// getBestPictureSize above advanced mCurrent while scanning; clearing it makes the next
		// search start over.
		mCurrent = 0;
	}

	/**
	 * First call starts recording and a later call stops it, keyed on prRecordInProcess. A failed
	 * start falls back to ContinueRecording, which tries smaller sizes; if none works the activity
	 * closes.
	 */
	private void startRecord() {
		if (prCamera == null) {
			ToastUtils.showToast("Camera setting error");
			goBack();
		}
		else {	
			if (!prRecordInProcess) {
				Camera.Size size;
				if (camera_toggle) {
					// mCurrent is 0 on entry, so this scans the list; afterwards mCurrent holds
					// the index of the chosen size. Example: back widths 1280, 960, 800 with an
					// 800x480 limit leave mCurrent at 2 and return the 800 entry.
					size = getBestPictureSize(camera_toggle, FRONT_CAMERA_WIDTH, FRONT_CAMERA_HEIGHT);
				} else {
					size = getBestPictureSize(camera_toggle, BACK_CAMERA_WIDTH, BACK_CAMERA_HEIGHT);
				}
				recording_display_width = size.width;
				recording_display_height = size.height;

				
				Ln.d(" start recording");
				Ln.d("recording_display_width == " + recording_display_width);
				Ln.d("recording_display_height == " + recording_display_height);
				Ln.d("h264_codec == " + h264_codec);
				
				// The library must know the active camera before Recording_setting configures the
				// recorder.
				TMI_Camcorder_Lib.setCurrentCamera(RecorderInfo.getNowCamera());
				TMI_Camcorder_Lib.Recording_setting(prCamera, prMediaRecorder, mOutputFilePath, recording_display_width, recording_display_height, cFrameRate, cMaxRecordBitrate, cMaxRecordDurationInMs, recordingFilesize, h264_codec);
				// Preview is stopped, the surface handed to the library and the camera unlocked
				// before starting, because the Android camera must be unlocked for a MediaRecorder
				// to use it.
				prCamera.stopPreview();

				TMI_Camcorder_Lib.setSurface(prSurfaceHolder.getSurface());
				prCamera.unlock();
				
				boolean recording_check = TMI_Camcorder_Lib.startRecording();
				Ln.d("start recoding_check ==  " + recording_check);
		
				if (recording_check) {
					prRecordInProcess = true;
					m_bSuccessRecord = true;
					prStartBtn.setVisibility(View.INVISIBLE);
				} else { // retry with smaller resolutions
					boolean recording_result = ContinueRecording();
					if (recording_result) {
						prRecordInProcess = true;
						m_bSuccessRecord = true;
						prStartBtn.setVisibility(View.INVISIBLE);
						Ln.d("Recording Success ");
					} else {
						prRecordInProcess = false;
						ToastUtils.showToast("unsupported resolution");
						goBack();
					}
				}

			} else {
				// Stops and restarts the preview so the button can be shown again for another
				// take.
				boolean recording_check = TMI_Camcorder_Lib.stopRecording();
				Ln.d("stop recoding_check ==  " + recording_check);

				prCamera.startPreview();
				prStartBtn.setVisibility(View.VISIBLE);

				prRecordInProcess = false;
			}
		}

	} 

	/**
	 * Retries recording one size at a time: getRecordingReStart returns -1 when no usable size is
	 * left, 0 when recording started, and -2 when the start failed, which recurses to try the next
	 * smaller size.
	 */
	public boolean ContinueRecording() {
		boolean return_check;
		int rec_check = getRecordingReStart();
		
		if (rec_check == -1) {
			Ln.d("ContinueRecording ==  No List");
			return_check = false;
		} else if (rec_check == 0) {
			Ln.d("ContinueRecording ==  OK");
			return_check = true;
		} else {
			return_check = ContinueRecording();
		}
		return return_check; 
	}

	/**
	 * Tries the next smaller size. When mCurrent is above 0 getBestPictureSize just steps to the
	 * following entry, for example index 2 to 3; when it is 0 the list is scanned again with the
	 * width reduced by 10. Returns -1 for a missing, zero or under-640-wide size, -2 if the start
	 * fails and 0 on success.
	 */
	public int getRecordingReStart() {
		int return_check = 0;

		Ln.d("## getRecordingReStart recording_display_width : " +recording_display_width +" recording_display_height : " +recording_display_height);
		recording_display_width = recording_display_width - 10;
		Camera.Size pictureSize = getBestPictureSize(camera_toggle, recording_display_width, recording_display_height);

		if (pictureSize == null || pictureSize.width == 0 || pictureSize.height == 0 || pictureSize.width < MIN_RECORD_WIDTH) {
			return_check = -1;
		} else {
			recording_display_width = pictureSize.width;
			recording_display_height = pictureSize.height;

			TMI_Camcorder_Lib.setCurrentCamera(RecorderInfo.getNowCamera());
			
			Ln.d("getRecordingReStart recording_display_width = " + recording_display_width + "\nrecording_display_height = " + recording_display_height);
			Ln.d("# h264_codec : " + h264_codec);
			TMI_Camcorder_Lib.Recording_setting(prCamera, prMediaRecorder, mOutputFilePath, recording_display_width, recording_display_height, cFrameRate, cMaxRecordBitrate, cMaxRecordDurationInMs, recordingFilesize, h264_codec);
			// Same stop, surface and unlock order as startRecord, needed before each new start
			// attempt.
			prCamera.stopPreview();

			TMI_Camcorder_Lib.setSurface(prSurfaceHolder.getSurface());
			prCamera.unlock();

			boolean check = TMI_Camcorder_Lib.startRecording();
			Ln.d("start check ==  " + check);

			if(!check)
			{
				return_check = -2;
			}
			else
			{
				// The later call, with the smaller side first, sets the final layout for the size
				// that recorded.
				setScreenSize(recording_display_width, recording_display_height);
				if (recording_display_width > recording_display_height) {
					setScreenSize(recording_display_height, recording_display_width);
				} else {
					setScreenSize(recording_display_width, recording_display_height);
				}
			}
		}
		return return_check;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// if user click 'Back' Key, keyCode equals '4'
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		// The default handling finishes the activity, and goBack then stops any recording and
		// releases the recorder and camera.
		super.onBackPressed();
		goBack();
	}

	/**
	 * Shared exit path for errors and the back key. The recorder and camera fields are nulled
	 * after release, so a repeated call skips them; a failed stop is only logged so cleanup still
	 * runs.
	 */
	private void goBack() {
		if(prSurfaceView != null)
		{
			prSurfaceView.setVisibility(View.INVISIBLE);
		}
		
		if (prRecordInProcess) {
			try {
				boolean recording_check = TMI_Camcorder_Lib.stopRecording();
				Ln.d("stop recoding_check ==  " + recording_check);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		prRecordInProcess = false;

		if (prMediaRecorder != null) {
			prMediaRecorder.release();
			prMediaRecorder = null;
		}

		releaseCamera();

		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Picks from the stored list for the given camera. When mCurrent is 0 or less it returns the
	 * first, widest, size within width and height, counting skipped entries in mCurrent, and
	 * returns null if none fits. Otherwise it advances mCurrent and returns that entry.
	 */
	private Camera.Size getBestPictureSize(boolean isFront, int width, int height) {
		List<Camera.Size> sizeList = null;
		Camera.Size result = null;
		int i = 0;
		if (isFront) {
			sizeList = RecorderInfo.getFrontResolutionSizeList();
		} else {
			sizeList = RecorderInfo.getBackResolutionSizeList();
		}
		if (mCurrent <= 0) {
			for (Camera.Size size : sizeList) {
				Ln.d("## getBestPictureSize size : " + size.width + " height : " + size.height);
				// i is never changed, so only the width and height tests decide the match.
				if (size.width <= width && size.height <= height && i == 0) {
					result = size;
					break;
				}
				mCurrent++;
			}
		} else {
			Ln.d("## mCurrent : " + mCurrent);
			mCurrent++;
			result = sizeList.get(mCurrent);
			Ln.d("## result size : " + result.width + " height : " + result.height);
		}
		return result;
	}


	// 카메라객체가 생성된다.
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Opens the default camera once; Camera.open throws a RuntimeException when the camera
		// cannot be opened, and the null check below turns that into a toast and exit.
		if (prCamera == null) {
			try {
				prCamera = Camera.open();
			} catch (RuntimeException e) { // held by another app: the message below
			}
			if (prCamera == null) {
				ToastUtils.showToast("Camera is not available!");
				goBack();
				return;
			}
			// Sorted then reversed so index 0 is the widest size; getBestPictureSize relies on
			// this order and on mCurrent indexing into the same list.
			List<Camera.Size> backsize = prCamera.getParameters().getSupportedPreviewSizes();
			Collections.sort(backsize,mComparator);
			Collections.reverse(backsize);
			RecorderInfo.m_BackResolutionSize.clear();
			RecorderInfo.setBackResolutionSizeList(backsize); 

			int i = 0;
			for (Camera.Size x : backsize) 
			{
				i++;
				String camera_backsize = "back"+i+" width = "+x.width + " height = "+ x.height;
				RecorderInfo.m_back_display_size.add(camera_backsize);
				Ln.d(" case "+i+" back camera width = "+ x.width + " height = "+ x.height);

			}
			// Records whether the back camera supports autofocus notification in RecorderInfo.
			TMI_Camcorder_Lib.setBackAutoFocusNotify(prCamera);
			boolean backautofocuscheck = TMI_Camcorder_Lib.getinfo_auto_focusing_notify(false);
			RecorderInfo.setCameraBackAutoFocus(backautofocuscheck);

			Ln.d("surfaceCreated ~~~");

		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int _width, int _height) {
		Ln.d("surfaceChanged prRecordInProcess : " +prRecordInProcess);
		Ln.d("surfaceChanged _width == " + _width);
		Ln.d("surfaceChanged _height == " + _height);
		// Skipped while recording so the recorder keeps its surface; otherwise applies the best
		// preview size for the active camera and starts the preview. mCurrent is reset on both
		// sides of the search so it leaves no index behind.
		if (!prRecordInProcess && prCamera != null) {
			Camera.Parameters lParam = prCamera.getParameters();
			mCurrent = 0;
			Camera.Size size;
			if (camera_toggle) {
				size = getBestPictureSize(camera_toggle, FRONT_CAMERA_WIDTH, FRONT_CAMERA_HEIGHT);
			} else {
				size = getBestPictureSize(camera_toggle, BACK_CAMERA_WIDTH, BACK_CAMERA_HEIGHT);
			}
			mCurrent = 0;
			lParam.setPreviewSize(size.width, size.height);
			prCamera.setParameters(lParam);

			try {
				prCamera.setPreviewDisplay(holder);
				prCamera.startPreview();
	
				TMI_Camcorder_Lib.setRotation(prCamera, 1);
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
	}

	private View mVideoView;
	private RelativeLayout view_layout;
	/**
	 * 화면의 비율 설정
	 */
	private void setScreenSize(int nWidth, int nHeight) {
		int nLayoutWidth = getWindowManager().getDefaultDisplay().getWidth();
		int nLayoutHeight = getWindowManager().getDefaultDisplay().getHeight();
		
		Ln.d( String.format("setScreenSize mVideoWidth:%d mVideoHeight:%d" , nWidth, nHeight ) );
		
		double width_ratio = (double)nLayoutWidth/(double)nWidth;
		int resize_height = (int)(nHeight * width_ratio);
		
		RelativeLayout.LayoutParams layer = (RelativeLayout.LayoutParams)view_layout.getLayoutParams();
		layer.width = nLayoutWidth;
		layer.height = resize_height;
		
		// DPFromPixel(0) is 0, so both margins are zero.
		layer.setMargins(0, DPFromPixel(0), 0, -DPFromPixel(0));

		view_layout.setLayoutParams(layer);
		
		Ln.d( String.format("     resize_height (%d)", resize_height) );
		Ln.d( String.format("     video (%d %d) layout (%d, %d) resize (%d, %d) ",
				nWidth, nHeight, nLayoutWidth, nLayoutHeight, layer.width, layer.height) );
		mVideoView.setLayoutParams(layer);

		// The surface buffer keeps the video size while the view is scaled.
		prSurfaceHolder.setFixedSize(nWidth, nHeight);
	}

	// 카메라객체를 해제한다.
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// A running recording is stopped first, then the recorder and camera are released because
		// the surface they draw to is going away.
		Ln.d("surfaceDestroyed ~~~");
		
		if (prRecordInProcess) {
			try {
				boolean recording_check = TMI_Camcorder_Lib.stopRecording();
				Ln.d("stop recoding_check ==  " + recording_check);
				if(prCamera != null)
				{
					prCamera.startPreview();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if(prCamera != null)
			{
				prCamera.stopPreview();
			}
		}

		if (prMediaRecorder != null) {
			prMediaRecorder.release();
			prMediaRecorder = null;
		}

		releaseCamera();
	}

	/**
	 * Builds the output path as the temp folder plus tmp_, the current time in milliseconds and
	 * .vell, and deletes any file already at that path. Returns false only when the folder cannot
	 * be created; mOutputFilePath then stays null.
	 */
	public boolean setRecordingPath() {
		try {
			String rec_path = null;
			mOutputFilePath = rec_path;
					
			rec_path = GlobalPreferences.DOWNLOAD_REC_TEMP_PATH;

			FileUtils.makeDir(rec_path);
			rec_path += "tmp_" + String.valueOf(System.currentTimeMillis()) + ".vell";
			mOutputFilePath = rec_path;
			
		} catch (IOException e) {
			Util.getInstance().sendErrorReport(e);
			e.printStackTrace();
			return false;
		}

		File outputFile = new File(mOutputFilePath);
		if (outputFile.exists()) {
			outputFile.delete();
		}
		return true;
	}

	@Override
	public void thinRecorderNotifyMessage(int what, int extra) {
		if (what == MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
		{
			Ln.d("main Maximum Duration Reached");
			try
			{
				boolean recording_check = TMI_Camcorder_Lib.stopRecording();
				Ln.d("stop recoding_check ==  " + recording_check);
				
				addOrientationHint();
				prRecordInProcess = false;
			} catch(Exception e)
			{
				Util.getInstance().sendErrorReport(e);
				m_bSuccessRecord = false;
				prRecordInProcess = false;
				Ln.d("thinRecorderNotifyMessage Maximum Duration error");
			}
		}
		else if (what == MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
		{
			Ln.d("main  Maximum Filesize Reached");
			try
			{
				boolean recording_check = TMI_Camcorder_Lib.stopRecording();
				Ln.d("stop recoding_check ==  " + recording_check);
				
				addOrientationHint();
				prRecordInProcess = false;
			} catch(Exception e)
			{
				Util.getInstance().sendErrorReport(e);
				m_bSuccessRecord = false;
				prRecordInProcess = false;
				Ln.d("thinRecorderNotifyMessage Maximum Filesize error");
			}
		} 
		else if (what == MEDIA_RECORDER_INFO_UNKNOWN)  
		{
			Ln.d("main MEDIA_RECORDER_INFO_UNKNOWN");
			try
			{
				boolean recording_check = TMI_Camcorder_Lib.stopRecording();
				Ln.d("stop recoding_check ==  " + recording_check);
				
				prRecordInProcess = false;
			} catch(Exception e)
			{
				Util.getInstance().sendErrorReport(e);
				m_bSuccessRecord = false;
				prRecordInProcess = false;
				Ln.d("thinRecorderNotifyMessage unknown error");
			}
		} else {
			Ln.d("main thinRecorderNotifyMessage else");
		}
		
		Exit();
	}
	
	/**
	 * Acts only when no recording is running: cancels both timers, releases the recorder and
	 * camera, then opens the editor for a successful take or leaves through goBack. The editor
	 * gets the path, a delete flag and which camera recorded, and NO_HISTORY keeps it off the back
	 * stack.
	 */
	private void Exit() {
		if (!prRecordInProcess){
			if (recordTimeUpdateTask != null) mRecordTimeHandler.removeCallbacks(recordTimeUpdateTask);
			if (countdownUpdateTask != null) mCountdownHandler.removeCallbacks(countdownUpdateTask);
		
			if (prMediaRecorder != null)
			{
	    		prMediaRecorder.release();
	    		prMediaRecorder = null;
			} 

			releaseCamera();
			
			if (m_bSuccessRecord) {
				Intent intent = new Intent(this, EditVideoActivity.class);
				intent.putExtra("videoPath", mOutputFilePath);
				intent.putExtra("delete", true);
				intent.putExtra("isfront", camera_toggle);
				
				intent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
				startActivity(intent);

				finish();
			} else {
				goBack();
			}
		}
	}

	
	 /**
	  * Writes 90 degrees for the back camera and 270 for the front into the file at the library's
	  * recording path.
	  */
	 public void addOrientationHint() {
		
			//프론트 카메라의 recording 회전 로직
			 int orientation ;
			 if(!camera_toggle) 
			 {
				 orientation = 90;
			 } 
			 else
			 {
				 orientation = 270;
			 }
			 Ln.d("addOrientationHint ==  path "+TMI_Camcorder_Lib.getRecordingPath()+" orientation " +orientation);
			 tmiUtil.SetOrientationHint(TMI_Camcorder_Lib.getRecordingPath(), orientation);
	 }
	 
	 /****************************
	 * Release camera. 
	 ****************************/
	  private void releaseCamera()
	  {
		  Ln.d("## releaseCcamera");
		  if(prCamera != null)
		  {
			  prCamera.stopPreview();
			  prCamera.release();
			  prCamera = null;
	      }
	  }

	/**
	  //check if h264 codec exists. 
	  */
	 private boolean checkH264Codec() 
	 {
		 String strDevice = GlobalPreferences.DEVICE_MODEL;
		 
		 return (strDevice.contains("SHW-M130L") || strDevice.contains("SHW-M110") || strDevice.contains("SHW-M190") || strDevice.contains("SHW-M200") || strDevice.contains("SHW-M250"))? true : false;
	 }
	 
	 /**
	  //some devices doesnt support front-side camera.
	  */
	 private boolean unSupportFrontFacing() {
	   	String strDevice = GlobalPreferences.DEVICE_MODEL;

		return (strDevice.contains("Nexus One") || strDevice.contains("Nexus S") || strDevice.contains("SHW-M130L") || strDevice.contains("SHW-M110S") || strDevice.contains("SHW-M110K") || strDevice.contains("SHW-M190S")) ? true : false;
	 }

	 /**
	  //some devices only allow the camera using streaming, not recording
	  */
	 private boolean unSupportCamera() 
	 {
				 String strDevice = GlobalPreferences.DEVICE_MODEL;
				 return (strDevice.contains("IM-A730S") || strDevice.contains("MB860"))? true : false;
	 }
	 
	 /**
	  * After 4.0, some devices dont support function of Auto focusing.
	  */
	 private boolean unSupportAutoFocusing() 
	 {
		 String strDevice = GlobalPreferences.DEVICE_MODEL;
		 int sdkVersion = Build.VERSION.SDK_INT;
		 return (strDevice.contains("SHW-M420S") && sdkVersion >= 15)? 
				 true : false;
	 }

	 /**
	  * Starts at 3: the first run shows 3, later runs one second apart show 2 and 1, and the
	  * fourth run, after three seconds, hides the overlay, resets the counter to 3 and hands off
	  * to setRecordUI.
	  */
	 private Runnable countdownUpdateTask = new Runnable() 
	 {
	     public void run() 
	     {
	    	 Ln.d("countdownUpdateTask m_nCurrentTime : " +m_nCurrentTime);
	    	 if (m_nCurrentTime > 0) {    		 
	    		 m_nCurrentTime--;
	    		 iv_countdown_number.setImageResource(arrCountDown[m_nCurrentTime]);
	    		 
	    		 mCountdownHandler.postDelayed(countdownUpdateTask, 1000);
	    	 } else {
	    		mCountdownHandler.removeCallbacks(countdownUpdateTask);
	    		
	    		m_bIsTimerRunning = false;
	    		m_nCurrentTime = 3;
	    		
				prCamKindsBtn.setVisibility(View.INVISIBLE);
				prStartBtn.setVisibility(View.INVISIBLE);		
				
	    		iv_countdown_loading_bg.setVisibility(View.INVISIBLE);
	    		iv_countdown_loading_frame.clearAnimation();
	    		iv_countdown_loading_frame.setVisibility(View.INVISIBLE);
	    		
	    		iv_countdown_number.setVisibility(View.INVISIBLE);
	    		iv_recording_number.setVisibility(View.INVISIBLE);
	    		
	    		setRecordUI();
	    	 }
	     }
	 };

	 /**
	  * Runs once a second from index 6 down to 0, seven ticks over six seconds; the tick at 6
	  * starts recording, and the recorder's five-second limit normally stops it through
	  * thinRecorderNotifyMessage.
	  */
	 private Runnable recordTimeUpdateTask = new Runnable() 
	 {
	     public void run() 
	     {
	    	 Ln.d("recordTimeUpdateTask m_nRecordCount : " +m_nRecordCount);
	    	 if (m_nRecordCount == 6) {
	    		 startRecord();
	    	 }
	    	 iv_recording_number.setBackgroundResource(arrRecording[m_nRecordCount]);
	    	 
	    	 if (m_nRecordCount > 0) {    		
	    		 m_nRecordCount--;
	    		 mRecordTimeHandler.postDelayed(recordTimeUpdateTask, 1000);
	    	 } else {
	    		 // After the tick at index 0 the counter is reset to 6 and nothing more is posted,
	    		 // so a later countdown starts a fresh take.
	    		 m_nRecordCount = 6;
	    	 }
	     }
	 };
}
