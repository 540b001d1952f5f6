package com.cysanix.vell.ui.record;

import android.hardware.Camera;
import android.hardware.Camera.Size;

import com.cysanix.vell.util.Ln;

import java.util.ArrayList;
import java.util.List;

import kr.co.velnelia.camcorder.DisplaySizeInfo;

/**
 * Process-wide static holder for camera size lists and flags. Every field is shared by all callers
 * without synchronization.
 */
public class RecorderInfo {
	//MediaRecroder관련
	public static List<String> m_back_display_size = new ArrayList<String>();
	public static List<String> m_front_display_size = new ArrayList<String>();
	
	//MediaPlayer관련
	public static List<Camera.Size> m_FrontResolutionSize = new ArrayList<Camera.Size>();
	public static List<Camera.Size> m_BackResolutionSize = new ArrayList<Camera.Size>();
	
	public static DisplaySizeInfo max_back_display_size = new DisplaySizeInfo();
	public static DisplaySizeInfo max_front_display_size = new DisplaySizeInfo();
	
	public static boolean camera_kind=false;//true : front(extra camera) , false : back(main camera)
	public static boolean camera_front_autofocus=false;//front camera autofocus : true, doesn't have autofocus : false, focus_mode_fixed
	public static boolean camera_back_autofocus=false;//back camera autofocus : true, doesn't have autofocus : false
	public static boolean now_camera=false;
	/**
	 * Setter, Getter Method for MediaPlayer's Video Playback Resolution Size
	 */
	public static void setBackResolutionSizeList(List<Camera.Size> size) {

		// clear() empties the previously stored list, which may be one a caller passed in earlier,
		// before the new list is stored by reference.
		m_BackResolutionSize.clear(); // 이전 데이터를 초기화한다.
		m_BackResolutionSize = size;
	}

	public static List<Camera.Size> getBackResolutionSizeList() {

		return m_BackResolutionSize;
	}

	public static void setFrontResolutionSizeList(List<Camera.Size> size) {

		m_FrontResolutionSize.clear(); // 이전 데이터를 초기화한다.
		m_FrontResolutionSize = size;
	}

	public static List<Camera.Size> getFrontResolutionSizeList() {

		return m_FrontResolutionSize;
	}
	/**
	 * Setter, Getter Method for front camera focus mode
	 */
	public static void setCameraFrontAutoFocus(boolean front_autofocus) {
		camera_front_autofocus = front_autofocus;
	}
	
	public static boolean getCameraFrontAutoFocus() {
		return camera_front_autofocus;
	}
	/**
	 * Setter, Getter Method for back camera focus mode
	 */
	public static void setCameraBackAutoFocus(boolean back_autofocus) {
		camera_back_autofocus = back_autofocus;
	}
	
	public static boolean getCameraBackAutoFocus() {
		return camera_back_autofocus;
	}
	/**
	 * 재생 시에 최적의 재생 크기를 산출해 주는 메서드 (Surface Size 와 가장 근접한 값을 산출함)
	 */
	public static Size getBackOptimalSize(int width, int height) {

		return getOptimalPreviewSize(m_BackResolutionSize, width, height);
	}

	public static Size getFrontOptimalSize(int width, int height) {

		return getOptimalPreviewSize(m_FrontResolutionSize, width, height);
	}

	/**
	 * Picks the size closest in height among those within 0.05 of width/height. Example: for a
	 * 1280x720 target (1.778), both 1920x1080 and 1280x720 qualify, and 1280x720 wins with a
	 * difference of 0. On a tie, the earlier entry wins.
	 */
	public static Size getOptimalPreviewSize(List<Size> sizes, int width, int height) {

		// 동적으로 매개변수 설정으로 계산함
		double targetRatio = (double) width / height;
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}

		Size optimalSize = null;
		// 높이 차이가 가장 작은 값을 구함
		double minDiff = Double.MAX_VALUE;

		int targetHeight = height;

		for (Size size : sizes) {
			// 목표 비율과의 차이가 0.05 이내인 크기만 고려함
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > 0.05) {
				continue;
			}
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// If no size matches the ratio, this falls back to the nearest height overall.
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		Ln.d("RecorderInfo OptimalSize.width : " + optimalSize.width + " OptimalSize.height : " + optimalSize.height);
		return optimalSize;
	}

	/**
	 * Setter, Getter Method
	 */
	public static void setBackCameraDisplaySizeList(List<String> size) {

		// The caller's list is stored as-is, so later changes to it are visible here.
		m_back_display_size = size;
	}
	
	public static List<String> getBackCameraDisplaySizeList() {

		return m_back_display_size;
	}
	
	public static void setFrontCameraDisplaySizeList(List<String> size) {

		m_front_display_size = size;
	}

	public static List<String> getFrontCameraDisplaySizeList() {

		return m_front_display_size;
	}

	public static void setMaxBackCameraDisplaySize(DisplaySizeInfo size) {

		max_back_display_size = size;
	}
	
	public static DisplaySizeInfo getMaxBackCameraDisplaySize() {
		return max_back_display_size;
	}
	
	public static void setMaxFrontCameraDisplaySize(DisplaySizeInfo size) {

		max_front_display_size = size;
	}
	
	public static DisplaySizeInfo getMaxFrontCameraDisplaySize() {
		return max_front_display_size;
	}
	/**
	 * Setter, getter method for camera_kind(main camera is false , extra camera is true)
	 */
	public static void setCameraKind(boolean kind) {

		camera_kind = kind;
	}
	
	public static boolean getCameraKind() {
		return camera_kind;
	}
	
	/**
	 * Setter, getter method for now_camera
	 */
	public static void setNowCamera(boolean now) {

		now_camera = now;
	}
	
	public static boolean getNowCamera() {
		return now_camera;
	}
}
