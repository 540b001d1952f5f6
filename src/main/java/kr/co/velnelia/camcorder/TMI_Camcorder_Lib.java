/*
 * Wraps Android's legacy Camera and MediaRecorder APIs in static state, so only one camera,
 * recorder and settings set are held at a time. A caller stores the camera, recorder, output path
 * and encoding settings (Recording_setting does all at once) plus a preview Surface;
 * startRecording then applies them to the recorder and starts it, and stopRecording stops it and
 * reconnects the camera. Recorder info events are turned into small codes, kept in a shared field
 * and forwarded to one registered ThinRecorder. Probe methods briefly open the front or back
 * camera to read preview sizes and focus mode, caching whether each camera's focus mode was auto.
 */
package kr.co.velnelia.camcorder;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class TMI_Camcorder_Lib {
	
	
	private static final String TAG = "TMI";
	private static Camera preCamera = null;
	private static MediaRecorder prMediaRecorder = null; 
	public static Surface sv = null;
	private static File prRecordedFile;
	public static int video_width = 0;
	public static int video_height = 0;
	public static int framerate = 0;
	public static int bitRate = 0;
	public static int max_duration_ms = 0;
	/**
	 * Held as a double though set from a long; startRecording casts it back to long, so values
	 * beyond 2^53 lose precision.
	 */
	public static double max_filesize_bytes = 0;
	/**
	 * Only stored and returned by its accessors; nothing else in this class reads it.
	 */
	public static boolean current_camera = false;
	public static boolean h264_codec=false;
	public static String lVideoFileFullPath = "";
	/**
	 * Last code set by recordListener: 3 for max duration reached, 2 for max file size reached, 1
	 * for unknown, 0 for any other info code; 0 until the first event.
	 */
	private static int recorderlistener=0;
	/**
	 * Single slot: each SetListener call replaces the previous listener, and null makes
	 * RecorderNotify drop events.
	 */
	private static ThinRecorder _listener = null;
	/**
	 * Written by the *_max probes and the set*AutoFocusNotify methods; true only when the focus
	 * mode string equalled auto at the last check, false before any check.
	 */
	private static boolean front_autofocus=false;
	private static boolean back_autofocus=false;
	
	public static void SetListener(ThinRecorder listener) {
		_listener = listener;
	}
	
	/**
	 * Does nothing when no listener is registered, so events before SetListener are lost.
	 */
	public static void RecorderNotify(int first, int second) {
		if (_listener != null) _listener.thinRecorderNotifyMessage(first, second);
	}
	
	public static void setCurrentCamera(boolean CurrentCamera) {
		TMI_Camcorder_Lib.current_camera = CurrentCamera;
	}
	
    public static boolean getCurrentCamera() {
        return current_camera;
    }

	public static int getinfo_recorder_listener() {
		return recorderlistener;
	}
	
	public static void setCamera(Camera camera) {
		preCamera = camera;
	}

	public static Camera getCamera() {
		return preCamera;
	}
	
	public static void setMediaRecorder(MediaRecorder mediarecorder) {
		prMediaRecorder = mediarecorder;
	}

	public static MediaRecorder getMediaRecorder() {
		return prMediaRecorder;
	}
	
	
	public static void setSurface(Surface sv) {
		TMI_Camcorder_Lib.sv = sv;
	}

	public static Surface getSurface() {
		return sv;
	}
	
	public static String recordingpath;
	public static void setRecordingPath(String recordingpath) {
		TMI_Camcorder_Lib.recordingpath = recordingpath;
	}
	public static String getRecordingPath() {
		return TMI_Camcorder_Lib.recordingpath;
	}
	
	public static void setVideoWidth(int width) {
		TMI_Camcorder_Lib.video_width = width;
	}
	public static int getVideoWidth() {
		return TMI_Camcorder_Lib.video_width;
	}
	
	public static void setVideoHeight(int height) {
		TMI_Camcorder_Lib.video_height = height;
	}
	public static int getVideoHeight() {
		return TMI_Camcorder_Lib.video_height;
	}
	
	public static void setFramerate(int framerate) {
		TMI_Camcorder_Lib.framerate = framerate;
	}
	public static int getFramerate() {
		return TMI_Camcorder_Lib.framerate;
	}	
	
	public static void setBitRate(int bitRate) {
		TMI_Camcorder_Lib.bitRate = bitRate;
	}
	public static int getBitRate() {
		return TMI_Camcorder_Lib.bitRate;
	}	
	
	public static void setMaxDuration(int duration_ms) {
		TMI_Camcorder_Lib.max_duration_ms = duration_ms;
	}
	public static int getMaxDuration() {
		return TMI_Camcorder_Lib.max_duration_ms;
	}	
	
	public static void setFileSize(long max_filesize_bytes) {
		TMI_Camcorder_Lib.max_filesize_bytes = max_filesize_bytes;
	}
	public static void setCodec(boolean h264_codec) {
		TMI_Camcorder_Lib.h264_codec = h264_codec;
	}
	
	public static boolean getCodec() {
		return TMI_Camcorder_Lib.h264_codec;
	}	
	
	public static double getFileSize() {
		return TMI_Camcorder_Lib.max_filesize_bytes;
	}	
	
    /**
     * Registered on the recorder by startRecording; the extra value is passed through unchanged.
     * Example: a max-duration info event stores 3 and calls the listener with (3, extra).
     */
    public static final MediaRecorder.OnInfoListener recordListener = new MediaRecorder.OnInfoListener() {
		public void onInfo(MediaRecorder mr, int what, int extra) {
			if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {//800
				recorderlistener = 3;
				RecorderNotify(recorderlistener, extra);
			}
			else if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {//801
				recorderlistener = 2;
				RecorderNotify(recorderlistener, extra);
			}
			else if(what == MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN ){ //1
				recorderlistener = 1;
				RecorderNotify(recorderlistener, extra);
			}
			else{
				recorderlistener = 0;
				RecorderNotify(recorderlistener, extra);
			}			
			
		}
	};
    /**
     * True for two or more reported cameras, false for zero or one; the cameras' facing is not
     * checked.
     */
    public static boolean getinfo_camera_kind() {
		boolean camera_kind = false;
		if(Camera.getNumberOfCameras()<2){
			camera_kind = false;
		}else{
			camera_kind = true;
		}
		return camera_kind;
	}

	/**
	 * The size list is read before the camera is released; returns null when no back-facing camera
	 * could be opened.
	 */
	public static List<Size> getinfo_camera_display_back() {
		Camera prCamera;
		prCamera = openBackFacingCameraGingerbread();
		List<Size> camera_display_list = prCamera == null ? null : prCamera.getParameters().getSupportedPreviewSizes();	
		if (prCamera != null){
			prCamera.release();
		}
		return camera_display_list;
	}	
	public static List<Size> getinfo_camera_display_front() {
		Camera prCamera;
		prCamera = openFrontFacingCameraGingerbread();
		List<Size> camera_display_list = prCamera == null ? null : prCamera.getParameters().getSupportedPreviewSizes();
		if (prCamera != null){
			prCamera.release();
		}
		return camera_display_list;
	}	
	/**
	 * Keeps the first size with the greatest width, since the test is strict. Example: 640x480,
	 * 1280x720, 1280x960 yields 1280x720. With no openable camera the untouched DisplaySizeInfo is
	 * returned and back_autofocus keeps its old value.
	 */
	public static DisplaySizeInfo getinfo_camera_display_back_max() {
		DisplaySizeInfo size = new DisplaySizeInfo();
		Camera prCamera;		
		prCamera = openBackFacingCameraGingerbread();
		if (prCamera == null) return size;
		Parameters lParam = prCamera.getParameters();
		
		// compareTo equal to zero means exact string equality with the auto focus mode; this
		// refreshes the cached back flag as a side effect.
		if(lParam.getFocusMode().compareTo(lParam.FOCUS_MODE_AUTO) == 0){
			back_autofocus = true;
		}else{
			back_autofocus = false;
		}
		int display_width=0;
		int display_height=0;
		int camera_big_width=0;
			List<Size> prsize = lParam.getSupportedPreviewSizes();
			for (Size x : prsize) {	
				if(camera_big_width<x.width){
						camera_big_width = x.width;
						display_width = x.width;
						display_height = x.height;					
				}
			}
			size.setWidth(display_width);
			size.setHeight(display_height);
		if (prCamera != null){
			prCamera.release();
		}
		return size;
	}
	/**
	 * Same widest-width search as the back probe, but for the front camera, refreshing
	 * front_autofocus instead.
	 */
	public static DisplaySizeInfo getinfo_camera_display_front_max() {
		DisplaySizeInfo size = new DisplaySizeInfo();
		Camera prCamera;		
		prCamera = openFrontFacingCameraGingerbread();
		if (prCamera == null) return size;
		Parameters lParam = prCamera.getParameters();
		
		if(lParam.getFocusMode().compareTo(lParam.FOCUS_MODE_AUTO) == 0){
			front_autofocus = true;
		}else{
			front_autofocus = false;
		}
		
		int front_max_width=0;
		int front_max_height=0;
		int camera_big_width=0;
			List<Size> prsize = lParam.getSupportedPreviewSizes();
			for (Size x : prsize) {	
				if(camera_big_width<x.width){
						camera_big_width = x.width;
						front_max_width = x.width;
						front_max_height = x.height;					
				}
			}
			size.setWidth(front_max_width);
			size.setHeight(front_max_height);
		if (prCamera != null){
			prCamera.release();
		}
		return size;
	}
	
	
	/**
	 * Only stores values; the recorder is not touched until startRecording reads them back, so
	 * this must run first. The preview Surface is set separately through setSurface.
	 */
	public static void Recording_setting(Camera prCamera, MediaRecorder mediarecorder, String path, int width, int height, int framerate, int bitRate, int max_duration_ms, long max_filesize_bytes, boolean h264) {
    	TMI_Camcorder_Lib.setCamera(prCamera);
    	TMI_Camcorder_Lib.setMediaRecorder(mediarecorder);
        TMI_Camcorder_Lib.setRecordingPath(path);
        TMI_Camcorder_Lib.setVideoWidth(width);
        TMI_Camcorder_Lib.setVideoHeight(height);
        TMI_Camcorder_Lib.setFramerate(framerate);
        TMI_Camcorder_Lib.setBitRate(bitRate);
        TMI_Camcorder_Lib.setMaxDuration(max_duration_ms);
        TMI_Camcorder_Lib.setFileSize(max_filesize_bytes);
        TMI_Camcorder_Lib.setCodec(h264);
	}
	///////////////recording/////////////////////////
	public static boolean startRecording() {
		// Configures the recorder in the order MediaRecorder requires: camera, listener and video
		// source, then output format, output file, encoding limits, preview, size and encoder,
		// then prepare and start. Any exception on the way triggers ReCameraPreview and a false
		// result.
		boolean result = true;
		try	{
			TMI_Camcorder_Lib.getMediaRecorder().setCamera(TMI_Camcorder_Lib.getCamera());
			TMI_Camcorder_Lib.getMediaRecorder().setOnInfoListener(recordListener);
			TMI_Camcorder_Lib.getMediaRecorder().setVideoSource(MediaRecorder.VideoSource.CAMERA);
			TMI_Camcorder_Lib.getMediaRecorder().setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			lVideoFileFullPath = TMI_Camcorder_Lib.getRecordingPath();
			prRecordedFile = new File(lVideoFileFullPath);
			TMI_Camcorder_Lib.getMediaRecorder().setOutputFile(prRecordedFile.getPath());
			// Each zero setting here is logged and its setter skipped, leaving the recorder's own
			// default; e.g. max_duration_ms of 0 means setMaxDuration is never called.
			if(TMI_Camcorder_Lib.getBitRate()==0){
				Log.d(TAG, "ERROR getBitRate() = "+TMI_Camcorder_Lib.getBitRate());
			}else{
				TMI_Camcorder_Lib.getMediaRecorder().setVideoEncodingBitRate(TMI_Camcorder_Lib.getBitRate());
			}
			if(TMI_Camcorder_Lib.getFramerate()==0){
				Log.d(TAG, "ERROR getFramerate() = "+TMI_Camcorder_Lib.getFramerate());
			}else{
				TMI_Camcorder_Lib.getMediaRecorder().setVideoFrameRate(TMI_Camcorder_Lib.getFramerate());
			}
			if(TMI_Camcorder_Lib.getMaxDuration()==0){
				Log.d(TAG, "ERROR getMaxDuration() = "+TMI_Camcorder_Lib.getMaxDuration());
			}else{
				TMI_Camcorder_Lib.getMediaRecorder().setMaxDuration(TMI_Camcorder_Lib.getMaxDuration());
			}
			if(TMI_Camcorder_Lib.getFileSize()==0){
				Log.d(TAG, "ERROR getFileSize() = "+TMI_Camcorder_Lib.getFileSize());
			}else{
				TMI_Camcorder_Lib.getMediaRecorder().setMaxFileSize((long) TMI_Camcorder_Lib.getFileSize());
			}
			// A failing preview display is logged and recording setup continues without it.
			try	{
				TMI_Camcorder_Lib.getMediaRecorder().setPreviewDisplay(TMI_Camcorder_Lib.getSurface());
			} catch (Exception e) {
				Log.i(TAG, "setPreviewDisplay fail");
			}
			// Width and height are applied without a zero check, unlike the settings above.
			TMI_Camcorder_Lib.getMediaRecorder().setVideoSize(TMI_Camcorder_Lib.getVideoWidth(), TMI_Camcorder_Lib.getVideoHeight());
			if(TMI_Camcorder_Lib.getCodec()){
				TMI_Camcorder_Lib.getMediaRecorder().setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			}else{
				TMI_Camcorder_Lib.getMediaRecorder().setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
			}
			TMI_Camcorder_Lib.getMediaRecorder().prepare();
			TMI_Camcorder_Lib.getMediaRecorder().start();  
			} catch(Exception e){
				Log.i(TAG, "stopRecording  getMediaRecorder start fail");
				// Recovery result is ignored; startRecording returns false whether or not the
				// preview restarts.
				ReCameraPreview();
				result=false;
			}
		return result;
	}
	
	/**
	 * Resets the recorder, reconnects the camera to regain the lock given to the recorder, and
	 * restarts preview; true only if all three steps succeed.
	 */
	private static boolean ReCameraPreview(){
		boolean result = false;
		try {
			TMI_Camcorder_Lib.getMediaRecorder().reset();	
			TMI_Camcorder_Lib.getCamera().reconnect();
			TMI_Camcorder_Lib.getCamera().startPreview();  
			result = true;
		} catch (Exception e) {
			Log.i(TAG, "media recording fail. restart preview fail");
			result = false;
		}
		return result;
	}
	
	/**
	 * Stops, resets the recorder and reconnects the camera; only an IOException from reconnect is
	 * caught and turned into false, while other exceptions, such as a RuntimeException from stop,
	 * propagate to the caller.
	 */
	public static boolean stopRecording() {
		boolean result = true;
		try	{				
			TMI_Camcorder_Lib.getMediaRecorder().stop();
			TMI_Camcorder_Lib.getMediaRecorder().reset();
			TMI_Camcorder_Lib.getCamera().reconnect();
			result = true;		
			}catch (IOException e) {
				Log.i(TAG, "stopRecording  getMediaRecorder reconnect IOException");
				result=false;
			}	
		return result;
	}
	
	/**
	 * Logs the current and supported focus modes, then toggles: auto becomes infinity with any
	 * pending autofocus cancelled, while any other mode becomes auto with an autofocus run using a
	 * null callback. Failures are logged and not rethrown, and the cached focus flags are not
	 * updated.
	 */
	public static void setAutoFocusToggle(Camera prCamera){
		Parameters param = prCamera.getParameters();
			Log.d(TAG, "now= "+param.getFocusMode());
			List<String> focusList = param.getSupportedFocusModes();
			for(int i=0; i<focusList.size();i++){
				Log.d(TAG, "type= "+focusList.get(i));
			}
			if(param.getFocusMode().compareTo(param.FOCUS_MODE_AUTO)==0){
				try { 
            		param.setFocusMode(param.FOCUS_MODE_INFINITY);
            		prCamera.setParameters(param);   		
            		prCamera.cancelAutoFocus();
            		Log.d(TAG, "set inf");        	
            	}catch(Exception e){
            		Log.d(TAG, "set inf error");
            		e.printStackTrace();
            	}
			}else{
				try { 
            		param.setFocusMode(param.FOCUS_MODE_AUTO);
            		prCamera.setParameters(param);
            		prCamera.autoFocus(null);
            		Log.d(TAG, "set auto");        	
            	}catch(Exception e){
            		Log.d(TAG, "set auto error");
            		e.printStackTrace();
            	}    
			}
	}	
	
	/**
	 * Maps index 0 to 3 onto 0, 90, 180 and 270 degrees, and any other value to 0; each branch
	 * stops the preview before setting the orientation and restarts it after.
	 */
	public static void setRotation(Camera prCamera, int Orientation_degree){
		switch(Orientation_degree){
			case 0:
				prCamera.stopPreview();
				prCamera.setDisplayOrientation(0);
				prCamera.startPreview();
			break;		
			case 1:
				prCamera.stopPreview();
				prCamera.setDisplayOrientation(90);
				prCamera.startPreview();
			 break;	
			case 2:
				prCamera.stopPreview();
				prCamera.setDisplayOrientation(180);
				prCamera.startPreview();
			break;		
			case 3:
				prCamera.stopPreview();
				prCamera.setDisplayOrientation(270);
				prCamera.startPreview();
			break;		
			default:
				prCamera.stopPreview();
				prCamera.setDisplayOrientation(0);
				prCamera.startPreview();
			break;
		}
	}
	
	/**
	 * Scans camera indices in order and returns the first front-facing one that opens; a
	 * RuntimeException from open is logged and the scan moves on. Returns null when none opens;
	 * the caller owns the camera and must release it.
	 */
	public static Camera openFrontFacingCameraGingerbread() {
		Camera cam = null;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				try {
					cam = Camera.open(camIdx);
					break;
				} catch (RuntimeException e) {
					Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
				}
			}
		}
		return cam;
	}
	/**
	 * Same scan as the front-facing version, matching back-facing cameras instead.
	 */
	public static Camera openBackFacingCameraGingerbread() {
		Camera cam = null;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				try {
					cam = Camera.open(camIdx);
					break;
				} catch (RuntimeException e) {
					Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
				}
			}
		}
		return cam;
	}
	/**
	 * False reads the back flag and true the front flag; values are only as fresh as the last
	 * probe or set*AutoFocusNotify call.
	 */
	public static boolean getinfo_auto_focusing_notify(boolean camera_kind) {
		boolean auto_focus=false;
		
		if(camera_kind == false){  //camera_kind 0= back, 1=front
			auto_focus = getBackAutoFocusNotify();
		}else{
			auto_focus = getFrontAutoFocusNotify();
		}
		Log.d(TAG, "camera_kind = "+camera_kind+" now = "+auto_focus);
		return auto_focus;
	}
	private static boolean getBackAutoFocusNotify() {		
		return back_autofocus;
	}	
	private static boolean getFrontAutoFocusNotify() {
		return front_autofocus;
	}	
	
	/**
	 * Re-reads the given camera's focus mode, refreshes the cached back flag and returns it.
	 */
	public static boolean setBackAutoFocusNotify(Camera prCamera) {
		Parameters lParam = prCamera.getParameters();	
		if(lParam.getFocusMode().compareTo(lParam.FOCUS_MODE_AUTO) == 0){
			back_autofocus = true;
		}else{
			back_autofocus = false;
		}
		return back_autofocus;
	}	
	/**
	 * Same as the back variant, refreshing the cached front flag.
	 */
	public static boolean setFrontAutoFocusNotify(Camera prCamera) {
		Parameters lParam = prCamera.getParameters();
		
		if(lParam.getFocusMode().compareTo(lParam.FOCUS_MODE_AUTO) == 0){
			front_autofocus = true;
		}else{
			front_autofocus = false;
		}
		return front_autofocus;
	}	
	
	
}
