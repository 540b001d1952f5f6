/*
 * Shows the record screen, whose three buttons open video recording, photo capture or an image
 * picker. A picked image comes back through onActivityResult under request code 11. It is copied
 * into a temp file in the record temp folder, keeping its extension, and then CropImage is started
 * on that copy, with the wallpaper's minimum size as the aspect. The static activity field is set
 * in onActivityCreated and used later by the start methods and the crop intent. The global current
 * request code is set to 11 before the picker opens and reset to 0 after an OK result.
 */
package com.cysanix.vell.ui.record;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.FileUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class RecFragment extends Fragment {
	
	/**
	 * Static, so every instance shares the host activity last set in onActivityCreated. The start
	 * methods need that to have run first.
	 */
	private static Activity activity = null;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AnalyticsUtils.getInstance(getActivity()).trackPageView("/" + Util.getPackageName() + ".RecFragment");
		activity = getActivity();
	}
	
	@Override
	public void onStart() {
		FlurryAgent.onStartSession(getActivity(), GlobalPreferences.flurry_project);
		
		// Error popups are shown on the host activity while this fragment is visible.
		GlobalPreferences.errorPopupContext = getActivity();
		
		super.onStart();
	}

	@Override
	public void onStop() {
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_recmain, container, false);
		view.findViewById(R.id.btn_video).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startVideoActivity();
			}
		});
		view.findViewById(R.id.btn_pic).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startPhotoActivity();
			}
		});
		view.findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startGallery();
			}
		});
		return view;
	}

	/**
	 * 사진 촬영 activity 시작
	 */
	public void startPhotoActivity() {
		Intent intent = new Intent(activity, RecPhotoActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 영상 촬영 activity 시작
	 */
	public void startVideoActivity() {
		Intent intent = new Intent(activity, RecVideoActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 갤러리를 실행하여 이미지를 선택하게 한다.
	 */
	private void startGallery() {
		// The global code is set before launching, and onActivityResult matches the same 11 on
		// return.
		GlobalPreferences.setCurrentReqCode(11);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		
		RecFragment.this.startActivityForResult(intent, 11);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Ln.d("## RecFragment onActivityResult requestCode : " + requestCode + " resultCode : " + resultCode);
		if (resultCode != Activity.RESULT_OK) {
			// A cancelled pick returns here without resetting the global request code to 0.
			return;
		}
		
		if (requestCode == 11) {
			try {
				// 선택한 이미지의 Uri를 파일 경로로 변경한다.
				Uri imgUri = data.getData();
				String path = FileUtils.getImagePath(imgUri);
				
				// 이미지 확장자 추출
				String[] array = new File(path).getName().split("\\.");
				// The last part after a dot is used, so "IMG_01.jpg" gives "jpg", while a name
				// with no dot is used whole.
				String extension = array[array.length-1];
				
				// 소스 파일 가져옴.
				File srcFile = new File(path);
				
				// 카메라에서 사진 찍어서 자르는것과 동일하게 하기 위해서 임시 파일로 복사해둔다.
				String strTemp = GlobalPreferences.DOWNLOAD_REC_TEMP_PATH + "temp." + extension;
				FileUtils.makeDir(GlobalPreferences.DOWNLOAD_REC_TEMP_PATH);
				
				try (
					// 원본파일 스트림 열기.
					FileInputStream fis = new FileInputStream(srcFile);
					// 복사할 파일 스트림 열기.
					FileOutputStream newfos = new FileOutputStream(strTemp)) {
					int readcount = 0;
					byte[] buffer = new byte[1024];
					// The copy runs in 1024-byte chunks until read returns -1 at end of file.
					while (true) {
						// 원본 파일 내용을 읽음.
						readcount = fis.read(buffer, 0, 1024);
						// 파일의 끝이면 break;
						if (readcount == -1) {
							break;
						}
						// 파일 내용을 새로운 파일에 써줌
						newfos.write(buffer, 0, readcount);
					}
					// 열었던 스트림 닫기
					newfos.close();
					fis.close();
					
				} catch (Exception e) {
					Util.getInstance().sendErrorReport(e);
					e.printStackTrace();
					// A failed copy is reported and returns before the crop screen opens and
					// before the request code is reset.
					return;
				}
				
				// 월페이퍼 크기를 crop 비율로 사용한다.
				int width = activity.getWallpaperDesiredMinimumWidth();
				int height = activity.getWallpaperDesiredMinimumHeight();
				
				// crop 인텐트 시작.
				Intent intent = new Intent(activity, CropImage.class);
				
				intent.putExtra("aspectX", width);
				intent.putExtra("aspectY", height);
				
				intent.putExtra("scale", true);
				intent.putExtra("filePath", strTemp);
				
				// 갤러리에서 선택한 사진을 가져온 경우
				intent.putExtra("fromGallery", true);
				
				startActivity(intent);

			} catch (Exception e) {
				Util.getInstance().sendErrorReport(e);
				e.printStackTrace();
			}
		}
		
		// Reached after an OK result even when the outer catch ran, since that catch does not
		// return.
		GlobalPreferences.setCurrentReqCode(0);
	}
}
