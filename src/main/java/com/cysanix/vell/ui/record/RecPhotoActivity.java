/*
 * Shows a full-screen camera preview, lets the user switch between cameras, takes one still photo
 * and hands the saved JPEG to CropImage. The lifecycle callbacks own the Camera object. onResume
 * opens it, and onPause, surfaceDestroyed and goBack release it. The surface callbacks attach it
 * to the SurfaceView and start preview after setCameraParams has picked sizes. Size choice runs
 * from a preview cap based on the screen, through getBestPreviewSize, to getBestSize for a picture
 * of the same reduced ratio, with getBestPictureSize as the fallback. A click autofocuses and
 * takes the picture; onPictureTaken saves it, writes EXIF orientation, launches the crop screen
 * and finishes.
 */
package com.cysanix.vell.ui.record;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.FileUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Serves as its own click listener, surface callback and JPEG picture callback, so takePicture can
 * pass this activity as the receiver.
 */
public class RecPhotoActivity extends Activity implements OnClickListener, SurfaceHolder.Callback, PictureCallback {
    private SurfaceView mCameraView;
    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    private Button btn_recpicture, btn_switchcamera;
    private RelativeLayout view_layout;
    private View mVideoView;
    private String mOutputFilePath;
    private Size mPreviewSize;
    private Size mPictureSize;

    private int m_nNumberOfCameras;
    /**
     * Starts at 0 and advances modulo m_nNumberOfCameras in switchCamera; onResume reopens this
     * id, so a switched camera survives pause and resume.
     */
    private int m_nCameraCurrentlyLocked; // 현재 사용하는 카메라 ID
    /**
     * Id of the last back-facing camera found by initCamera, or 0 when no camera reports facing
     * back.
     */
    private int m_nDefaultCameraId;
    /**
     * Flipped on every switchCamera call, so it is true after an odd number of switches; it
     * selects the minimum picture width and, with the camera id, the front-facing flag.
     */
    private boolean camera_toggle;

    /**
     * DPFromPixel divides by this, so values passed to it are written as if for a 1.5 density
     * screen.
     */
    private static final float DEFAULT_HDIP_DENSITY_SCALE = 1.5f;

    private final int MIN_RECORD_WIDTH = 640;

    private final int FRONT_CAMERA_WIDTH = 800;
    private final int FRONT_CAMERA_HEIGHT = 800;
    private final int BACK_CAMERA_WIDTH = 1280;
    private final int BACK_CAMERA_HEIGHT = 1200;

    private final int BACK_LARGE_PREVIEW_WIDTH = 1280;
    private final int FRONT_LARGE_PREVIEW_WIDTH = 800;
    private final int BACK_MID_PREVIEW_WIDTH = 800;
    private final int BACK_MID_PREVIEW_HEIGHT = 500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        AnalyticsUtils.getInstance(this).trackPageView(
                "/" + Util.getPackageName());

        // initLayout must run first: it requests the no-title feature, which has to precede
        // setContentView, and the surface setup looks up views from that layout.
        initLayout();
        initSurface();
        initCamera();

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {

            // The camera is null on first start and after each release. Camera.open() with no
            // argument opens the first back-facing camera, so it serves the default id, while any
            // other id left by switchCamera is reopened explicitly.
            if (mCamera == null) {
                if (m_nCameraCurrentlyLocked != m_nDefaultCameraId) {
                    mCamera = Camera.open(m_nCameraCurrentlyLocked);
                } else {
                    mCamera = Camera.open();
                    m_nCameraCurrentlyLocked = m_nDefaultCameraId;
                }
            }
            mCameraView.setVisibility(View.VISIBLE);

            setPreviewUI();
        } catch (Exception e) {
            Util.getInstance().sendErrorReport(e);
            Ln.d("onResume() Error! " + e.getMessage());
            ToastUtils.showToast("onResume() Error! " + e.getMessage());
            goBack();
        }

    }

    @Override
    protected void onStart() {
        // The analytics session spans onStart to onStop.
        FlurryAgent.onStartSession(this, GlobalPreferences.flurry_project);
        // Error popups use this activity as their context while it is started.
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
        Ln.d("onPause()");
        // The camera is released on every pause so it is free for other apps; onResume reopens it.
        releaseCamera();
        mCameraView.setVisibility(View.INVISIBLE);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            // Back goes through goBack so the camera is released before the activity finishes.
            case KeyEvent.KEYCODE_BACK:
                goBack();
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Shared exit path for back presses and failures; releaseCamera is null-safe, so calling it
     * after onPause already released the camera is harmless.
     */
    private void goBack() {
        releaseCamera();
        finish();
    }

    /*
     * Initialize initLayout()
     */
    private void initLayout() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_recphoto);

        view_layout = (RelativeLayout) findViewById(R.id.video_view_layer);

        btn_recpicture = (Button) findViewById(R.id.btn_recphoto);
        btn_recpicture.setOnClickListener(this);

        btn_switchcamera = (Button) findViewById(R.id.btn_switchcamera);
        btn_switchcamera.setOnClickListener(this);
    }

    /**
     * Scales a value given for the HDPI density to the current screen density.
     *
     * @param nDP A value based on the HDPI density scale
     * @return int
     */
    public int DPFromPixel(int nDP) {
        // Example: nDP 30 on a density 3.0 screen gives 30 / 1.5 * 3.0 = 60; the calls in this
        // class pass 0, which stays 0.
        final float nScale = getResources().getDisplayMetrics().density;
        return (int) (nDP / DEFAULT_HDIP_DENSITY_SCALE * nScale);
    }

    /*
    * Setting for screen size setScreenSize()
    * 동영상 비디오 사이즈에 맞춰서 재조정함
    */
    private void setScreenSize(Size size) {
        // Preview sizes are landscape while setCameraParams rotates the display for portrait, so
        // width and height are swapped. Example: a 1280x720 preview on a 1080-pixel-wide display
        // gives videoWidth 720, a ratio of 1.5 and a layout 1080 wide by 1920 high.
        final int videoWidth = size.height;
        final int videoHeight = size.width;

        int nLayoutWidth;
        int nLayoutHeight;
        nLayoutWidth = getWindowManager().getDefaultDisplay().getWidth();
        nLayoutHeight = getWindowManager().getDefaultDisplay().getHeight();
        Ln.d(String.format("setScreenSize mVideoWidth:%d mVideoHeight:%d", videoWidth, videoHeight));

        double width_ratio = (double) nLayoutWidth / (double) videoWidth;
        int resize_height = (int) (videoHeight * width_ratio);

        RelativeLayout.LayoutParams layer = null;
        layer = (RelativeLayout.LayoutParams) view_layout
                .getLayoutParams();

        layer.width = nLayoutWidth;
        layer.height = resize_height;
        layer.setMargins(0, DPFromPixel(0), 0, -DPFromPixel(0));
        view_layout.setLayoutParams(layer);

        Ln.d(String.format("     resize_height (%d)", resize_height));
        Ln.d(String.format("     video (%d %d) layout (%d, %d) resize (%d, %d) ",
                videoWidth, videoHeight, nLayoutWidth, nLayoutHeight, layer.width, layer.height));

        // mVideoView is the same SurfaceView as mCameraView, so the surface gets the same
        // LayoutParams object, and its buffer is fixed at the swapped preview size.
        mVideoView.setLayoutParams(layer);
        mSurfaceHolder.setFixedSize(videoWidth, videoHeight);
    }

    /*
     * Initialize initSurface()
     */
    private void initSurface() {
        mCameraView = (SurfaceView) findViewById(R.id.sv_cameraview);
        mVideoView = mCameraView;
        mSurfaceHolder = mCameraView.getHolder();
        // Camera preview needs push buffers on older platform versions; newer versions set this
        // type automatically.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // With this callback registered, surfaceCreated, surfaceChanged and surfaceDestroyed drive
        // preview setup and release.
        mSurfaceHolder.addCallback(this);
    }

    private void initCamera() {
        m_nNumberOfCameras = Camera.getNumberOfCameras();
        CameraInfo cameraInfo = new CameraInfo();
        // 기본(후면) 카메라 ID를 얻어옵니다.
        for (int i = 0; i < m_nNumberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
                m_nDefaultCameraId = i;
            }
        }
    }

    private void releaseCamera() {
        // Setting the field to null is what tells onResume to open the camera again.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /*
     * Camera Parameters setting
     */
    private void setCameraParams(int width, int height) {

        int nLongSide;
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();

            // In any orientation except landscape, the preview is rotated 90 degrees and the
            // driver is told portrait.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                parameters.set("orientation", "portrait");
                mCamera.setDisplayOrientation(90);
            }

            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.set("jpeg-quality", 85);

            //Preview 해상도 선택
            {
                // The preview cap comes from the longer screen side: 800 or less selects the
                // 800x500 bound, and anything larger selects 1280x1280. Example: a 720x1280 screen
                // has a long side of 1280, so the widest supported preview within 1280x1280 is
                // chosen.
                int nLCDW = Util.getLCDW();
                int nLCDH = Util.getLCDH();
                if (nLCDW > nLCDH)
                    nLongSide = nLCDW;
                else
                    nLongSide = nLCDH;

                Ln.d("##- Util.getLCDW() : " + Util.getLCDW() + " Util.getLCDW() : " + Util.getLCDH());

                if (nLongSide <= BACK_MID_PREVIEW_WIDTH)
                    mPreviewSize = getBestPreviewSize(BACK_MID_PREVIEW_WIDTH, BACK_MID_PREVIEW_HEIGHT, parameters);
                else
                    mPreviewSize = getBestPreviewSize(BACK_LARGE_PREVIEW_WIDTH, BACK_LARGE_PREVIEW_WIDTH, parameters);

                // The layout is resized before the picture size is chosen, so the on-screen aspect
                // follows the preview size.
                setScreenSize(mPreviewSize);

                // getBestSize returns 0x0 when no picture size shares the preview's reduced ratio;
                // that width is below either minimum, so the fallback below takes over.
                mPictureSize = getBestSize(mPreviewSize, parameters);

                //디바이스 최소 요구 사항의 해상도를 지원하지 않는다면, 최소 요구 사항 이상의 해상도를 고른다.
                Ln.d("##- mPictureSize width  : " + mPictureSize.width + " height : " + mPictureSize.height);

                int nMinWidth;
                // The minimum is 640 when camera_toggle is true and 800 otherwise. Below it, the
                // widest supported picture within 1280x1200 replaces the choice.
                if (camera_toggle)
                    nMinWidth = MIN_RECORD_WIDTH;
                else
                    nMinWidth = FRONT_CAMERA_WIDTH;

                if (mPictureSize.width < nMinWidth) {
                    mPictureSize = getBestPictureSize(BACK_LARGE_PREVIEW_WIDTH, BACK_CAMERA_HEIGHT, parameters);
                    Ln.d("##- change mPictureSize width  : " + mPictureSize.width + " height : " + mPictureSize.height);
                }

                if (mPreviewSize != null) {
                    Ln.d("setCameraParams() mPreviewSize : " + mPreviewSize.width + " height : " + mPreviewSize.height);
                    parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                }

                if (mPictureSize != null) {
                    Ln.d("setCameraParams() mPictureSize : " + mPictureSize.width + " height : " + mPictureSize.height);
                    parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
                }
                // If the driver rejects the combined parameters, fresh parameters with only the
                // preview size are applied, so the picture size stays at the driver's current
                // value; a second failure propagates to the caller.
                try {
                    mCamera.setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                    Camera.Parameters tempParams = mCamera.getParameters();
                    if (mPreviewSize != null) {
                        Ln.d("setCameraParams() mPreviewSize : " + mPreviewSize.width + " height : " + mPreviewSize.height);
                        tempParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                    }
                    mCamera.setParameters(tempParams);
                }
            }
        }
    }

    private Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
        // Sorting by width ascending and then reversing puts the widest size first, so the first
        // size within both bounds is returned at once; null comes back when none fits. Example:
        // bounds 800x500 with sizes 1280x720, 800x480 and 640x480 give 800x480.
        Size result = null;
        List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
        Collections.sort(sizeList, mComparator);
        Collections.reverse(sizeList); // Large <= small Sort

        for (Camera.Size size : sizeList) {
            Ln.d("## getBestPreviewSize size : " + size.width + " height : " + size.height);
            if (size.width <= width && size.height <= height) {
                if (result == null) {
                    result = size;
                    break;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;

                    if (newArea > resultArea)
                        result = size;
                    break;
                }
            }
        }
        if (result == null) {
            Ln.d("## getBestPreviewSize size is null");
        }
        return result;
    }

    private Size getBestPictureSize(int width, int height, Camera.Parameters parameters) {
        // Same widest-first scan over supported picture sizes: the first size within both bounds,
        // or null when none fits.
        Size result = null;
        List<Camera.Size> sizeList = parameters.getSupportedPictureSizes();
        Collections.sort(sizeList, mComparator);
        Collections.reverse(sizeList); // Large <= small Sort

        for (Camera.Size size : sizeList) {
            Ln.d("## getBestPictureSize size : " + size.width + " height : " + size.height);
            if (size.width <= width && size.height <= height) {
                if (result == null)
                    result = size;
                break;
            }
        }
        return result;
    }

    // 카메라를 전환한다.
    private void switchCamera() {
        // The current camera is released before the next one is opened.
        releaseCamera();
        camera_toggle = !camera_toggle;
        mCameraView.setVisibility(View.INVISIBLE);
        // Open the next Camera
        // - Switch between front and back.
        mCamera = Camera.open((m_nCameraCurrentlyLocked + 1) % m_nNumberOfCameras);
        m_nCameraCurrentlyLocked = (m_nCameraCurrentlyLocked + 1) % m_nNumberOfCameras;

        try {
            // Only the preview display is attached here; setCameraParams and startPreview are not
            // called in this method.
            mCamera.setPreviewDisplay(mSurfaceHolder);
        } catch (IOException e) {
            Util.getInstance().sendErrorReport(e);
            Ln.e("switchCamera error!");
            e.printStackTrace();
        }
        mCameraView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_recphoto) {
            // Hiding both buttons blocks a second capture or a camera switch while the picture is
            // pending.
            btn_switchcamera.setVisibility(View.INVISIBLE);
            btn_recpicture.setVisibility(View.INVISIBLE);
            try {
                // The shutter fires from the autofocus callback; if autoFocus throws, the picture
                // is taken at once without focusing.
                mCamera.autoFocus(mAutoFocus);
            } catch (Exception e) {
                e.printStackTrace();
                mCamera.takePicture(null, null, this);
            }
        } else if (v.getId() == R.id.btn_switchcamera) {
            switchCamera();
        }
    }

    /**
     * Takes the picture whether or not focus succeeded, with this activity as the JPEG callback.
     */
    Camera.AutoFocusCallback mAutoFocus = new Camera.AutoFocusCallback() {

        public void onAutoFocus(boolean success, Camera camera) {

            mCamera.takePicture(null, null, RecPhotoActivity.this);
        }
    };

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Ln.d("onPictureTaken");
        try {
            // The path is the temp directory plus tmp_ and the current time in milliseconds; the
            // directory is created first so the stream can open.
            mOutputFilePath = null;
            mOutputFilePath = GlobalPreferences.DOWNLOAD_REC_TEMP_PATH;
            FileUtils.makeDir(mOutputFilePath);
            mOutputFilePath += "tmp_" + String.valueOf(System.currentTimeMillis()) + ".png";
            FileOutputStream outStream = new FileOutputStream(mOutputFilePath);
            outStream.write(data);
            outStream.close();

            // The aspect extras put the shorter side first, to match the portrait display.
            // Example: a 1600x1200 picture sends aspectX 1200 and aspectY 1600.
            int tempX = mPictureSize.width;
            int tempY = mPictureSize.height;

            int width;
            int height;
            if (tempX > tempY) {
                width = tempY;
                height = tempX;
            } else {
                width = tempX;
                height = tempY;
            }

            boolean bIsFrontFacing = false;
            Ln.d("## m_nCameraCurrentlyLocked : " + m_nCameraCurrentlyLocked + " m_nDefaultCameraId : " + m_nDefaultCameraId + " camaera_toggle : " + camera_toggle);
            // The shot counts as front-facing only when the open camera is not the default back
            // camera and camera_toggle is true.
            if (m_nCameraCurrentlyLocked != m_nDefaultCameraId) {
                if (camera_toggle) {
                    bIsFrontFacing = true;
                }
            }

            try {
                Ln.d("## write exif");
                // Exif Orientation 정보를 기록한다.
                final ExifInterface exif = new ExifInterface(mOutputFilePath);
                if (bIsFrontFacing) {
                    exif.setAttribute("Orientation", "8");
                } else {
                    exif.setAttribute("Orientation", "6");
                }
                exif.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(RecPhotoActivity.this, CropImage.class);
            intent.putExtra("aspectX", width);
            intent.putExtra("aspectY", height);
            intent.putExtra("scale", true);
            intent.putExtra("filePath", mOutputFilePath);
            intent.putExtra("isfrontfacing", bIsFrontFacing);
            // NO_HISTORY keeps the crop screen out of the back stack once it is left.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);

        } catch (FileNotFoundException e) {
            Util.getInstance().sendErrorReport(e);
            Ln.e("onPictureTaken FileNotFoundException! " + e.getMessage());
            goBack();
            return;
        } catch (IOException e) {
            Util.getInstance().sendErrorReport(e);
            Ln.e("onPictureTaken IOException! " + e.getMessage());
            goBack();
            return;
        }
        // Reached only after the crop screen was launched; the I/O failures above go back instead.
        finish();
    }

    private void setPreviewUI() {
        Ln.d("setPreviewUI m_nNumberOfCameras : " + m_nNumberOfCameras);
        // The switch button is hidden when exactly one camera is reported.
        if (m_nNumberOfCameras == 1) {
            btn_switchcamera.setVisibility(View.INVISIBLE);
        } else {
            btn_switchcamera.setVisibility(View.VISIBLE);
        }
        btn_recpicture.setVisibility(View.VISIBLE);
        showToastMsg();
    }

    private void showToastMsg() {
        Toast t = Toast.makeText(RecPhotoActivity.this, getResources().getString(R.string.rec_toast_msg), Toast.LENGTH_LONG);
        // The toast sits at the bottom centre, offset 200 pixels upward.
        t.setGravity(Gravity.BOTTOM + Gravity.CENTER_HORIZONTAL, 0, 200);
        t.show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touch-down starts autofocus, with no callback, and errors such as a null camera are
        // printed and ignored. Returning true consumes every touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            try {
                mCamera.autoFocus(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Ln.d("surfaceChanged()");
        try {
            // Parameters are set before the display is attached and preview starts. Any failure is
            // printed, and preview is not started.
            setCameraParams(width, height);
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Ln.d("surfaceCreated()");
        try {
            // Skipped while no camera is open; surfaceChanged attaches the display in any case.
            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
            }
        } catch (IOException exception) {
            Util.getInstance().sendErrorReport(exception);
            Ln.d(exception.toString());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Ln.d("surfaceDestroyed()");
        // The camera is released when its surface goes away; onResume reopens it.
        releaseCamera();

    }

    /**
     * Orders by width only; sizes of equal width keep their list order, because Collections.sort
     * is stable.
     */
    private static final Comparator<Camera.Size> mComparator = new Comparator<Camera.Size>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(Size object1, Size object2) {
            return object1.width > object2.width ? 1 : object1.width < object2.width ? -1 : 0;
        }

    };

    // 프리뷰와 같은 비율(공약수로 약분한 값)을 가진 사진 크기를 고른다.
    private Size getBestSize(Size previewSize, Camera.Parameters parameters) {
        // Reduces the preview to its smallest ratio by dividing both sides by their smallest
        // shared factor, over and over. preSum and preSum2 stay 0 when the sides share no factor,
        // so such a preview matches only pictures that also share none.
        int Result = 0;
        int Result2 = 0;
        Ln.d("get Preview W:" + previewSize.width + "H:" + previewSize.height);
        int preWidth = previewSize.width;
        int preHeight = previewSize.height;
        int preSum = 0;
        int preSum2 = 0;
        int soin = 2;

        // Example with 1280x720: dividing by 2 four times gives 80x45, then dividing by 5 gives
        // 16x9. The trial factor keeps rising without dividing both sides, and the loop stops once
        // it passes 9.
        while (preWidth >= soin && preHeight >= soin) {
            Result = preWidth % soin;
            Result2 = preHeight % soin;
            if (Result != 0 || Result2 != 0)
                soin++;
            else {
                preSum = preWidth / soin;
                preSum2 = preHeight / soin;
                Ln.d("PictureWidth :" + preWidth + "/" + soin + "결과:" + preSum + "나머지:" + Result);
                Ln.d("PictureHeight :" + preHeight + "/" + soin + "결과:" + preSum2 + "나머지:" + Result2);
                preWidth = preSum;
                preHeight = preSum2;
            }
        }
        Ln.d("Preview 최종결과 " + preSum + ":" + preSum2);

        // Starts as 0x0 and is returned unchanged when no picture size matches.
        Size result = mCamera.new Size(0, 0);
        List<Camera.Size> sizeList = parameters.getSupportedPictureSizes();
        Collections.sort(sizeList, mComparator);
        Collections.reverse(sizeList); // Large <= small Sort
        // In widest-first order, the largest picture with the same reduced ratio wins. Example: a
        // 16:9 preview matches a supported 3264x1836 before 1920x1080.
        for (Camera.Size size : sizeList) {
            int tempWidth = size.width;
            int tempHeight = size.height;
            int picSum = 0;
            int picSum2 = 0;
            soin = 2;

            while (tempWidth >= soin && tempHeight >= soin) {
                Result = tempWidth % soin;
                Result2 = tempHeight % soin;
                if (Result != 0 || Result2 != 0)
                    soin++;
                else {
                    picSum = tempWidth / soin;
                    picSum2 = tempHeight / soin;
                    Ln.d("PictureWidth :" + tempWidth + "/" + soin + "결과:" + picSum + "나머지:" + Result);
                    Ln.d("PictureHeight :" + tempHeight + "/" + soin + "결과:" + picSum2 + "나머지:" + Result2);

                    tempWidth = picSum;
                    tempHeight = picSum2;
                }
            }
            Ln.d("Picture 최종결과 " + picSum + ":" + picSum2);

            if (preSum == picSum && preSum2 == picSum2) {
                Ln.d("@@ setPicture width : " + size.width + " height : " + size.height);
                result.width = size.width;
                result.height = size.height;
                parameters.setPreviewSize(size.width, size.height);
                break;
            }
        }
        return result;
    }
}
