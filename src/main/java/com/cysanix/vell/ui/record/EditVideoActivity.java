/*
 * Previews one recorded video whose path comes in the "videoPath" extra, and lets the user keep it
 * or throw it away. Before playback, a frame is saved as a PNG, turned upright, scaled to the
 * screen's short side and shown in place of the video. PlayerControl opens the file when the
 * surface is created. Its onPrepared callback sizes the layout and attaches the surface, and
 * onCompletion reopens the file and restores the thumbnail so Play can run again. With the
 * "delete" extra set, Save moves the file into the Vell folder, writes a small cropped thumbnail
 * and adds a Vell row to the database, while Cancel or Back deletes the file. The single
 * mCurrentTime stamp names every file and the saved record.
 */
package com.cysanix.vell.ui.record;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.PlayerControl;
import com.cysanix.vell.R;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.db.Vell;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.FileUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class EditVideoActivity extends Activity implements PlayerControl.OnVideoSizeChangedListener,
PlayerControl.OnCompletionListener,
PlayerControl.OnPreparedListener,
PlayerControl.OnErrorListener,
SurfaceHolder.Callback,
View.OnClickListener{
	private static final String TAG = "EditVideoActivity";
	/**
	 * DPFromPixel treats pixel values as given for this density, so 30 px becomes 60 on a screen
	 * whose density is 3.0.
	 */
	private static final float DEFAULT_HDIP_DENSITY_SCALE = 1.5f;
	
	public PlayerControl playerControl;

    /**
     * Passed as the auth argument to every PlayerControl.Open call, in surfaceCreated and
     * onCompletion.
     */
    String mAuth = "YOUR_PLAYER_AUTH_KEY";
    /**
     * Stays false until the first onCompletion, and setScreenSize uses it to choose whether video
     * rendering starts on.
     */
    private boolean mRepeat = false;
    private RelativeLayout view_layout;
    private View mVideoView;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Filled by onVideoSizeChanged and read by setScreenSize, so the size callback has to arrive
     * before onPrepared.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Full display size read in initLayout, used to fit the video to the screen width and passed
     * to SetDispDemension.
     */
    private int mLayoutWidth;
    private int mLayoutHeight;
    
    /**
     * Set in onPrepared, and onCompletion does nothing until it is true.
     */
    private boolean mPrepared = false;
    
    private Button mPlayBtn;
    private Button mCancelBtn;
    private Button mSaveBtn;
    private ImageView ivPreview;
	
	private String m_strSourceVideoPath;
	private String m_strThumbnailPath;
	private String m_strDestVideoPath;
	/**
	 * Built from the same folder, prefix and timestamp as m_strThumbnailPath, so the two paths are
	 * equal and saveVideo overwrites this full-size preview with the cropped thumbnail.
	 */
	private String m_strTempThumbnailPath;
	
	private Bitmap bmOrigin;	// 최초 원본 비트맵
	
	/**
	 * Milliseconds taken once in onCreate, used for the file names, the saved title, the date and
	 * the add time.
	 */
	private Long mCurrentTime;	// 현재시간
	
	// 개별적으로 녹화한 영상을 미리보기 해야 되는 경우.
	private boolean mDelete = false;
	// 전면 카메라 녹화 영상일때는 상태를 받는다.
	private boolean mFront = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AnalyticsUtils.getInstance(this).trackPageView("/" + Util.getPackageName());
		if( GlobalPreferences.applicationContext == null ) {
			GlobalPreferences.applicationContext = getApplicationContext();
		}
		
		Log.d(TAG, "onCreate");
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		m_strSourceVideoPath = extras.getString("videoPath");
		if (m_strSourceVideoPath == null || m_strSourceVideoPath.length() == 0) {
			ToastUtils.showToast("File URL/path is empty");
			// At this point the delete flag has not been read and no player exists, so goBack only
			// finishes and removes nothing.
			goBack();
			return;
		}
		
		// 개별 촬영 영상의 미리보기 일때
		mDelete = extras.getBoolean("delete");
		// 전면 카메라 녹화 영상
		mFront = extras.getBoolean("isfront");
		
		// The timestamp must be set before initLayout, which names the temporary thumbnail with
		// it.
		GregorianCalendar calendar = new GregorianCalendar(); 
		mCurrentTime = calendar.getTimeInMillis();
		
		Log.d(TAG, "m_strSourceVideoPath : " + m_strSourceVideoPath);
		

		// Runs after mFront is read because resizeImageView picks the rotation direction from it.
		initLayout();
	}
	
	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, GlobalPreferences.flurry_project);
		
		GlobalPreferences.errorPopupContext = this;
		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
    	// Playback is only stopped here, and nothing restarts it on resume.
    	movieStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// 메모리 해제.
		if( bmOrigin != null ) {
			// bmOrigin also backs the preview drawable, so it is recycled only when the activity
			// is destroyed.
			bmOrigin.recycle();
			bmOrigin = null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Ln.d("FirstTabGrou onKeyDown " + event.getAction());

		// Consuming the back key sends it through goBack, the same path as onBackPressed, so
		// leaving a recording preview deletes the file.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Intercept back button
	 */
	@Override
	public void onBackPressed() {
		Ln.d("## onBackPressed() ");
		goBack();
	}
	
	private void goBack() {
		
		// 현재 플레이어가 플레이 중인지 확인
		if( playerControl != null && playerControl.IsPlaying() ){
			playerControl.Stop();
		}
		
		// In recording-preview mode, leaving without Save discards the file, and deleteVideo
		// finishes the activity itself.
		if (mDelete) {
			
			// 녹화 영상 미리보기에서 백버튼을 눌렀을 땐 저장하지 않고 영상을 삭제
			deleteVideo();
		}
		finish();
	}
	
	private void initLayout() {
		Ln.d("-- initLayout");
		
		setContentView(R.layout.activity_editvideo);
		
		
		// Listeners are registered before Initialize, and the file is opened later in
		// surfaceCreated once a surface exists.
		playerControl = new PlayerControl();
		playerControl.load();
		playerControl.setOnVideoSizeChangedListener(this);
		playerControl.setOnCompletionListener(this);
		playerControl.setOnPreparedListener(this);
		playerControl.setOnErrorListener(this);
		playerControl.Initialize();
		
		// 섬네일 추출
		String strCurrentTime = String.valueOf(mCurrentTime);
		
		m_strTempThumbnailPath = GlobalPreferences.MY_VELL_THUMB_PATH;
		try {
			FileUtils.makeDir(m_strTempThumbnailPath);
		} catch (IOException e) {
			// A folder failure is only printed, and the thumbnail read in resizeImageView then
			// fails and is caught there.
			e.printStackTrace();
		}
		m_strTempThumbnailPath += "myVell_" + strCurrentTime + ".png";
		
		// 첫 화면에 썸네일을 보여줘야 해서 섬네일 추출.
		PlayerControl.SaveThumbnail(m_strSourceVideoPath, m_strTempThumbnailPath, 1000, 2, 31);
		
		// bmOrigin 계산.
		resizeImageView();
		
		view_layout = (RelativeLayout)findViewById(R.id.video_view_layer);
		SurfaceView video = (SurfaceView)findViewById(R.id.sv_SurfaceView);
		video.setKeepScreenOn(true);
		video.getHolder().addCallback(this);
		
		mVideoView = video;
		mSurfaceHolder = video.getHolder();
		
        // These are full display sizes, unlike the short-side width resizeImageView computes for
        // the thumbnail.
        mLayoutWidth = getWindowManager().getDefaultDisplay().getWidth();
        mLayoutHeight = getWindowManager().getDefaultDisplay().getHeight();
	
        mPlayBtn = (Button)findViewById(R.id.btn_play);
        mCancelBtn = (Button)findViewById(R.id.btn_cancel);
        mSaveBtn = (Button)findViewById(R.id.btn_save);
        mPlayBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);
	}
	
	/**
	 * imageView의 크기 resize
	 */
	private void resizeImageView() {
		// 로컬 폴더에 저장되 있으므로 파일을 직접 읽어와서 bitmap을 생성한다.
		File file = new File(m_strTempThumbnailPath);
		// The thumbnail is a local file, so it is loaded through a file Uri and the content
		// resolver.
		Uri uri = Uri.fromFile(file);
		
		try {
			bmOrigin = MediaStore.Images.Media.getBitmap(GlobalPreferences.getContext().getContentResolver(), uri);
		} catch (IOException e) {
			e.printStackTrace();
			// ivPreview is still looked up when loading fails, because onClick and onCompletion
			// toggle it without a null check.
			ivPreview = (ImageView) findViewById(R.id.ivPreview); // play and completion hide and show it
			return;
		}
		
		Ln.d("--### width : " + bmOrigin.getWidth() + " height : " + bmOrigin.getHeight());
		
		// 섬네일이 가로로 되어있으면 세로로 회전시킨다.
		if( bmOrigin.getWidth() > bmOrigin.getHeight() ) {
			Matrix matrix = new Matrix();
			if( mFront ) {
				// 전면 카메라 영상은 반대 방향으로 회전
				matrix.postRotate(270);
			} else {
				matrix.postRotate(90);
			}
			bmOrigin = Bitmap.createBitmap(bmOrigin, 0, 0, bmOrigin.getWidth(), bmOrigin.getHeight(), matrix, true);
		}
		
		Ln.d("### new width : " + bmOrigin.getWidth() + " height : " + bmOrigin.getHeight());
		
		int videoWidth = 0;		// 영상 원본의 가로길이
		int videoHeight = 0;	// 영상 원본의 세로 길이
		
		// The shorter side is kept as the width and the longer as the height, whichever way the
		// bitmap faces.
		if( bmOrigin.getWidth() > bmOrigin.getHeight() ) {
			videoWidth = bmOrigin.getHeight();
			videoHeight = bmOrigin.getWidth();
		} else {
			videoWidth = bmOrigin.getWidth();
			videoHeight = bmOrigin.getHeight();
		}
		
		Ln.d("### videoWidth : " + videoWidth + " videoHeight : " + videoHeight);
		
		int nLCDW = Util.getLCDW();					// LCD 가로길이
		int nLCDH = Util.getLCDH();					// LCD 세로길이
		Ln.d("### nLCDW : " + nLCDW + " nLCDH : " + nLCDH);
		
		// 레이아웃 가로는 LCD의 짧은 쪽 길이
		int nLayoutWidth = nLCDW;
		
		// The layout width is the shorter screen side, so the result is the same whether the
		// device is held upright or sideways.
		if( nLCDW > nLCDH ) {
			nLayoutWidth = nLCDH;
		}
		
		Ln.d("nLayoutWidth : " + nLayoutWidth + String.format(" setScreenSize mVideoWidth:%d mVideoHeight:%d",  videoWidth, videoHeight));
		
		// For example, a 480x640 upright thumbnail on a 720x1280 screen gives a ratio of 1.5 and a
		// height of 960.
		double width_ratio = (double)nLayoutWidth / (double)videoWidth;
		int resize_height = (int)(videoHeight * width_ratio);
		
		// The 720x960 target in that example goes to ImageUtil.transform, and the ImageView is
		// then sized from whatever bitmap it returns.
		bmOrigin = ImageUtil.transform(new Matrix(), bmOrigin, nLayoutWidth, resize_height, true, true);
		Ln.d("### resize width : " + bmOrigin.getWidth() + " height : " + bmOrigin.getHeight());
		
		// imageview 크기 조정.
		ivPreview = (ImageView) findViewById(R.id.ivPreview);
		
		RelativeLayout.LayoutParams layer = (RelativeLayout.LayoutParams)ivPreview.getLayoutParams();
		layer.width = bmOrigin.getWidth();
		layer.height = bmOrigin.getHeight();
		
		layer.setMargins(0, 0, 0, 0);
		
		Drawable thumbImg = new BitmapDrawable(bmOrigin);
		ivPreview.setBackgroundDrawable(thumbImg);
		ivPreview.setLayoutParams(layer);

		ivPreview.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		if( v.getId() == mPlayBtn.getId() ) {
			// The still thumbnail is swapped for the video surface, and onCompletion swaps them
			// back.
			ivPreview.setVisibility(View.GONE);
			findViewById(R.id.sv_SurfaceView).setVisibility(View.VISIBLE);
			playVideo();
			
		} else if( v.getId() == mCancelBtn.getId() ) {
			
			// 개별 영상 미리보기 일땐 저장을 하지 않고 영상을 삭제 해야 한다.
			if (mDelete) {
				// 삭제
				deleteVideo();
			} else {
				// Outside recording-preview mode, Cancel and Save only show a toast and change no
				// files.
				ToastUtils.showToast("테스트용 미리보기 입니다!");
			}
			
		} else if( v.getId() == mSaveBtn.getId() ) {

			// 개별 영상 미리보기 일때만 저장한다.
			if (mDelete) {
				// 저장
				saveVideo();
			} else {
				ToastUtils.showToast("테스트용 미리보기 입니다!");
			}
			
		}
	}
	
	private void playVideo() {
		// The Play button stays hidden until onCompletion shows it again.
		mPlayBtn.setVisibility(View.INVISIBLE);
		
		playerControl.Play();
	}
	
	private void deleteVideo() {
		// 현재 플레이가 중일 경우 stop
		if (playerControl.IsPlaying()) {
			playerControl.Stop();
		}
		
		File delFile = new File(m_strSourceVideoPath);
    	if( delFile.delete() == false ){
    		Ln.d("delete error!");
    	} else {
    		ToastUtils.showToast(getResources().getString(R.string.edit_content_delete));
    	}
    	
		// The activity closes whether or not the delete succeeded, and only success shows the
		// deleted toast.
		finish();
	}
	
	private void saveVideo() {
		
		// 플레이어에서 저장 버튼을 누르면 현재 플레이가 종료되야 한다.
		if( playerControl.IsPlaying() ){
			playerControl.Stop();
		}
		
		// 저장할 영상, 썸네일 경로 셋팅
		setOutputPath();
		
		// Rename 으로 이동.
		boolean bResult = FileUtils.renameFilePath(m_strSourceVideoPath, m_strDestVideoPath);
		// On a failed move the activity stays open, with no thumbnail written and no record added.
		if( bResult == false ){
			ToastUtils.showToast("save error!");
		} else {
			// rename 이 잘되면 썸네일을 저장함.
			
			// 섬네일 이미지 스케일로 재생성.
			if( bmOrigin != null ) {
				int imgWidth = 100;
				int old_imgWidth = bmOrigin.getWidth();
				int old_imgHeight = bmOrigin.getHeight();
				
				// The thumbnail is 100 px wide with its aspect kept, so a 720x960 bitmap gives a
				// divisor of 7.2 and a height of 133.
				float di = (float)old_imgWidth / (float)imgWidth;
				int imgHeight = (int)(old_imgHeight / di);
				
				Bitmap bmScaleThumb = Bitmap.createScaledBitmap(bmOrigin, imgWidth, imgHeight, true);
				
				// crop 후 저장.
				Bitmap bmCropThumb = ImageUtil.cropBitmap(bmScaleThumb);
				
				try {
					// This is the same path as the temporary preview PNG, so the full-size file is
					// replaced by the cropped one.
					FileOutputStream fos = new FileOutputStream(new File(m_strThumbnailPath));
					bmCropThumb.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
					
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// 비트맵 메모리 해제.
				bmScaleThumb.recycle();
				bmCropThumb.recycle();
				
			}
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The title shows the moment the activity opened, not the moment of saving.
			String strTitle = "Vell " + df.format(new Date(mCurrentTime));
			
			// vell 생성.
			Vell myVell = new Vell();
			myVell.setTitle(strTitle);
			myVell.setPath(m_strDestVideoPath);
			myVell.setThumbPath(m_strThumbnailPath);
			// The same millisecond stamp is stored as a double date and as a Long add time.
			myVell.setDate(mCurrentTime.doubleValue());
			myVell.setIsVideo(1);
			myVell.setIsStoreContent(0);
			myVell.setIsMyVell("0");
			myVell.setIsUnknownVell("0"); // 0 : 내가 만든 VELL
			myVell.setAddTime(mCurrentTime);
			
			// db에 추가.
			DBManager.getInstance().addVell(myVell.getContentValues());
			
			// 파일 저장이 잘 되었다는 메세지 보여줌.
			ToastUtils.showToast(getResources().getString(R.string.edit_content_save));

			finish();
			
		}
	}
	
	/**
	 * The file is opened only once a surface exists. onPrepared later attaches this holder, and
	 * the open result is only logged.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		boolean isasset = false;
		int nResult = playerControl.Open(this, mAuth, m_strSourceVideoPath, true, isasset);
		Ln.d("surfaceCreated open result : " + nResult);
	}
	
	/*
	 * 저장할 영상과 썸네일의 output path 정보를 세팅
	 */
	private void setOutputPath() {
		Log.d(TAG, "setOutputPath()");
		
		String strCurrentTime = String.valueOf(mCurrentTime);
		
		// 현재 시간값을 파일명으로 설정
		try {
			// destVideoPath reset
			m_strDestVideoPath = null;
			
			// destVideoPath save
			m_strDestVideoPath = GlobalPreferences.MY_VELL_DEFAULT_PATH;
			FileUtils.makeDir(m_strDestVideoPath);
			m_strDestVideoPath += "myVell_" + strCurrentTime + ".vell";

			// thumbnail 저장 경로 세팅
			m_strThumbnailPath = null;
			m_strThumbnailPath = GlobalPreferences.MY_VELL_THUMB_PATH;
			FileUtils.makeDir(m_strThumbnailPath);
			m_strThumbnailPath += "myVell_" + strCurrentTime + ".png";
			
		} catch (IOException e) {
			e.printStackTrace();
			Util.getInstance().sendErrorReport(e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d(TAG, String.format("surfaceChanged format:%d width:%d height:%d", format, width, height));
		// Each surface change turns video rendering back on, even if setScreenSize had turned it
		// off.
		playerControl.SetVideoRender(true);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed");
		
		// The surface is released here, and a later surfaceCreated opens the file again.
		playerControl.ReleaseSurface();
	}
	
	public int DPFromPixel(int pixel) 
	{
		float scale = getResources().getDisplayMetrics().density;
		// The pixel value is divided by 1.5 and multiplied by the device density.
		return (int)((pixel / DEFAULT_HDIP_DENSITY_SCALE) * scale);
	}
	
	/**
	 * The video view is stretched to the full display width, with its height scaled by the video's
	 * aspect ratio. Rendering starts off on the first play unless the video matches the display
	 * size exactly, and on during repeats. For example, a 640x480 video on a 720-wide screen gets
	 * a ratio of 1.125 and a height of 540.
	 */
	private void setScreenSize()
	{
		int dwidth = mVideoWidth;
		int dheight = mVideoHeight;
		
		mVideoView.getLayoutParams();
		
		// 최초 재생에서는 비디오 렌더 OFF, 반복 재생에서는 ON
		if(!mRepeat) {
			playerControl.SetVideoRender(false); 
		} else {
			playerControl.SetVideoRender(true);
		}
			
		if(mLayoutWidth == mVideoWidth && mLayoutHeight == mVideoHeight)
			playerControl.SetVideoRender(true);

		Ln.d(String.format("setScreenSize mVideoWidth:%d mVideoHeight:%d", mVideoWidth, mVideoHeight));

		//강제 위치 변환 코드
		double width_ratio = (double)mLayoutWidth / dwidth ;
		int resize_height = (int) (dheight * width_ratio);
		int top_margin = 0;
		int video_width_fullscreen = mLayoutWidth;				// display area of custom video view

		RelativeLayout.LayoutParams layer = (RelativeLayout.LayoutParams)view_layout.getLayoutParams();
		layer.width = video_width_fullscreen;
		layer.height = resize_height;
		
		// top_margin is 0, so both margins are 0 after DPFromPixel.
		layer.setMargins(0, DPFromPixel(top_margin), 0, -DPFromPixel(top_margin));
		
		view_layout.setLayoutParams(layer);

		Ln.d(String.format("     resize_height (%d)", resize_height));
		Ln.d(String.format("     video (%d %d) layout (%d, %d) resize (%d, %d) top_margine (%d)", dwidth, dheight, mLayoutWidth, mLayoutHeight, layer.width, layer.height, top_margin));
		
		// SurfaceView 크기를 레이아웃 크기에 강제로 맞춘다.
		mVideoView.setLayoutParams(layer);

		// The surface buffer keeps the video's own resolution while the view is scaled to the
		// screen.
		mSurfaceHolder.setFixedSize(dwidth, dheight);
	}
	
	@Override
    public void onPrepared(PlayerControl pc) 
	{
		mPrepared = true;

		Ln.d(String.format("onPrepared GetFileInfo:%s", playerControl.GetFileInfo()));
		Ln.d(String.format("onPrepared GetVideoInfo:%s", playerControl.GetVideoInfo()));
		
		// The order matters: the layout is sized first, then the display size and holder are
		// handed over, and finally InitSurface is called.
		if (mVideoView instanceof SurfaceView) 
		{
			setScreenSize();

			Log.d(TAG, String.format("onPrepared mLayoutWidth:%d mLayoutHeight:%d", mLayoutWidth, mLayoutHeight));
			playerControl.SetDispDemension(mLayoutWidth, mLayoutHeight);
			playerControl.setDisplay( ((SurfaceView)mVideoView).getHolder() );
	    
			playerControl.InitSurface();
		}					
	}
	
	@Override
	public void onVideoSizeChanged(PlayerControl pc, int width, int height) 
	{
		Log.e(TAG, String.format("onVideoSizeChanged %d %d", width, height));
		mVideoWidth = width;
		mVideoHeight = height;
	}
	
	@Override
	public void onCompletion(PlayerControl pc, int demo) 
	{
		// A completion before onPrepared is ignored, so no reopen loop starts from a failed open.
		if (!mPrepared) 
		{
			Log.e(TAG, "received onCompletion in not prepared");
			return;
		}

		if (playerControl != null) 
		{
	        movieStop();

	        // After the first completion, setScreenSize leaves rendering on for the reopened file.
	        mRepeat = true;

	        boolean isasset = false;
	        
	        // Reopening the file readies the next Play, and the thumbnail covers the surface until
	        // then.
	        playerControl.Open(EditVideoActivity.this, mAuth, m_strSourceVideoPath, true, isasset);	// loop
	        
	        ivPreview.setVisibility(View.VISIBLE);
			ivPreview.invalidate();
	        mPlayBtn.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 플레이어의 에러처리 루틴
	 */
	@Override
	public boolean onError(PlayerControl pc, int what, int extra) {
		ToastUtils.showToast("Error!");
		
		// Every player error leaves the screen through goBack, so in recording-preview mode the
		// file is also deleted.
		goBack();
		return false;
	}
	
	private void movieStop() {
		// playerControl is still null when onCreate returned early, and onPause can still reach
		// this.
		if (playerControl != null)
			playerControl.Stop();
	}

}
