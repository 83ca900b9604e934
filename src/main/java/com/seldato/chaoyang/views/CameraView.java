/*
 * Hosts a camera preview inside a FrameLayout and records video from the same camera. onResume
 * hands camera opening to a CameraHandlerThread, which stores the opened wrapper here through
 * setCameraWrapper. That thread then calls setOptimalVideoSize, setOptimalPreviewSize and
 * setupCameraPreview on the main thread, in that order. The chosen sizes and the preview stay
 * cached in fields until onPause, which quits the thread, releases the camera and clears them, so
 * the next resume recomputes everything. Flash control needs an open camera, and recording also
 * needs the preview surface.
 */
package com.seldato.chaoyang.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.bradero.idcard.IdCardUtils;
import com.bradero.scanner.Callback;
import com.bradero.scanner.CameraPreview;
import com.bradero.scanner.CameraUtils;
import com.bradero.scanner.CameraWrapper;
import com.bradero.scanner.IScanner;
import com.bradero.scanner.IViewFinder;
import com.seldato.chaoyang.error.CommonCode;
import com.seldato.chaoyang.thread.CameraHandlerThread;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * description：相机相关操作类
 */
public class CameraView extends FrameLayout implements CameraPreview.FocusAreaSetter {
    /**
     * Log tag, also used by CameraHandlerThread when setup fails.
     */
    public static final String TAG = "CameraView";
    private CameraHandlerThread cameraHandlerThread;
    private IScanner scanner;
    private Callback callback;
    private Map<DecodeHintType, Object> hints;
    // 是否存储扫描成功的bmp
    private boolean isSaveBmp = true;
    // 垂直二维码摇第九十度进行二次识别
    private boolean isRotateDegree90Recognition = false;
    /**
     * Set from the camera thread by CameraHandlerThread and read on the main thread; null means no
     * camera is open.
     */
    private CameraWrapper cameraWrapper;
    private CameraPreview cameraPreview;
    /**
     * {width, height} chosen by setOptimalPreviewSize; it is null until computed and again after
     * stopCamera, and it is read by setupCameraPreview and setMediaRecorder.
     */
    private int[] previewSize;
    /**
     * {width, height} chosen by setOptimalVideoSize, with the same null lifecycle as previewSize.
     */
    private int[] videoSize;
    private Rect scaledRect;
    private boolean shouldAdjustFocusArea;
    private ArrayList<Camera.Area> focusAreas;
    private boolean enableZXing = false;
    private boolean enableZBar = false;
    private boolean enableBankCard = false;
    private boolean enableIdCard = false;
    private boolean isIdCardInit = false;
    private MultiFormatReader multiFormatReader;
    private int videoWidth = CommonCode.VIDEO_WIDTH;
    private int videoHeight = CommonCode.VIDEO_HEIGHT;
    private IViewFinder viewFinderView;
    /**
     * Non-null only from setMediaRecorder until stopRecording or a failed start releases it.
     */
    private MediaRecorder mRecorder;
    private Context ctx;
    /**
     * Called back by CameraPreview, which receives this view as its focus-area setter in
     * setupCameraPreview. It returns without touching the camera unless shouldAdjustFocusArea is
     * enabled and a camera is open. It also returns when the camera reports no focus-area support,
     * and camera errors are swallowed.
     */
    @Override
    public void setAutoFocusArea() {
        Log.e(TAG, "获取不到cameraWrapper111");
        if (!shouldAdjustFocusArea || cameraWrapper == null) {
            Log.e(TAG, "获取不到cameraWrapper111");
            return;
        }
        try {
            Camera.Parameters parameters = cameraWrapper.camera.getParameters();
            if (parameters == null || parameters.getMaxNumFocusAreas() <= 0) {
                Log.e(TAG, "不支持设置对焦区域");
                return;
            }
            cameraWrapper.camera.setParameters(parameters);
        } catch (Exception ignore) {
        }
    }

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    this.ctx =context;
    }

    /**
     * Starts opening the camera asynchronously and returns before it is ready; the preview appears
     * only when the handler thread's delayed main-thread task runs.
     */
    public void onResume() {
        startCamera();
    }

    /**
     * Releases the camera and the cached sizes, so a later onResume starts from scratch.
     */
    public void onPause() {
        stopCamera();
    }

    /**
     * If prepare or start throws IOException, the recorder is released and mRecorder is reset to
     * null, so a following stopRecording does nothing.
     */
    public void startRecording() {
        setMediaRecorder();
        if (mRecorder != null) {
            try {
                mRecorder.prepare();
                mRecorder.start();
            } catch (IOException e) {
                e.printStackTrace();
                mRecorder.release();
                mRecorder = null;
            }

        }
    }

    /**
     * The recorder is released whether or not stop() succeeds.
     */
    public void stopRecording() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Configures mRecorder for the open camera and the current preview surface. The camera must be
     * open, and setOptimalVideoSize, setOptimalPreviewSize and setupCameraPreview must already
     * have run. MediaRecorder needs its sources set before the output format, and the encoders and
     * video size after it, which is the order kept here.
     */
    public void setMediaRecorder()
    {
        mRecorder = new MediaRecorder();
        mRecorder.setCamera(cameraWrapper.camera);

        // Stores a 90 degree rotation in the file so players turn the video upright; the camera
        // frames themselves are not rotated.
        mRecorder.setOrientationHint(90);
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 音频源
        mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);// 视频源
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);// 设置输出格式
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT); // 设置音频编码
        mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264); // 设置视频编码
        Log.i(TAG, "setMediaRecorder: "+videoSize[0]+","+videoSize[1]);
        // The recorded frame size comes from previewSize; videoSize appears only in the log line
        // above.
        mRecorder.setVideoSize(previewSize[0], previewSize[1]);
        // 2 * 1024 * 1024 = 2,097,152 bits per second.
        mRecorder.setVideoEncodingBitRate(2* 1024 * 1024);
        Log.i(TAG, "setPreviewDisplay: "+cameraPreview.getHolder());
        Log.i(TAG, "setPreviewDisplay: "+cameraPreview.getHolder().getSurface());
        mRecorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());// 预览
        // 设置视频文件输出的路径
        File cache = new File(ctx.getExternalFilesDir("VideoRecorder").getPath());
        // Creates the directory tree when it is missing, so the output path below points into an
        // existing folder.
        if (!cache.exists()) {
            cache.mkdirs();
        }
        // Every recording writes the same face.mp4 in the app's external "VideoRecorder" directory,
        // replacing the previous one.
        mRecorder.setOutputFile(cache.getPath() + File.separator + "face" + ".mp4");
    }


    /**
     * Picks a size close to videoWidth x videoHeight from the camera's supported preview sizes. It
     * falls back to videoWidth x videoHeight when there is no camera, no list or an empty list.
     */
    public void setOptimalVideoSize() {
        if (cameraWrapper == null) {
            Log.e(TAG, "获取不到cameraWrapper");
            return;
        }
        int targetWidth = videoWidth;
        int targetHeight = videoHeight;

        try {
            if (cameraWrapper.camera == null) {
                throw new NullPointerException("camera is null");
            }
            List<Camera.Size> sizes = cameraWrapper.camera.getParameters().getSupportedPreviewSizes();
            if (sizes == null) {
                throw new NullPointerException("size is null");
            }
            double ratio = targetWidth * 1.0 / targetHeight;

            double minRatioDiff = Double.MAX_VALUE;
            double minHeightDiff = Double.MAX_VALUE;

            Camera.Size optimalSize = null;
            for (Camera.Size cs : sizes) {
                Log.i(TAG, "VideoSize: " + cs.width + "," + cs.height);
                double ratioDiff = cs.width * 1.0 / cs.height - ratio;
                // A size is taken only if its aspect-ratio error and its height error are both no
                // worse than the best so far. The first size always passes because both minima
                // start at Double.MAX_VALUE. Example with a 1280x720 target (ratio 1.78):
                // 1920x1080 is taken (ratio error 0, height error 360), 640x480 is rejected (ratio
                // error 0.44), and 1280x720 replaces it (both errors 0). A size that improves one
                // error but worsens the other is skipped.
                if (!(Math.abs(ratioDiff) > minRatioDiff) && Math.abs(cs.height - targetHeight) <= minHeightDiff) {
                    minHeightDiff = Math.abs(cs.height - targetHeight);
                    minRatioDiff = Math.abs(ratioDiff);
                    optimalSize = cs;
                }
            }
            // 相机选取的最佳大小
            videoSize = new int[] {optimalSize.width, optimalSize.height};
        } catch (Exception e) {
            // Reached when there is no camera or no list, or when the list is empty, leaving
            // optimalSize null so that dereferencing it throws; the requested size is then used as
            // is.
            videoSize = new int[] {videoWidth, videoHeight};
        }
        Log.i(TAG, "optimalSize: " + videoSize[0] + "," + videoSize[1]);
    }


    public void restartPreviewAfterDelay(long delayMillis) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, delayMillis);
    }

    /**
     * 设置闪关灯
     * @param on
     */
    public void setFlash(boolean on) {
        // Leaves the camera untouched when none is open or it has no flash.
        if (cameraWrapper == null || !CameraUtils.isFlashSupported(cameraWrapper.camera)) {
            return;
        }
        Camera.Parameters parameters = cameraWrapper.camera.getParameters();
        // These two early returns skip setParameters when the flash is already in the requested
        // state, torch for on and off for off; any other current mode is overwritten.
        if (TextUtils.equals(parameters.getFlashMode(), Camera.Parameters.FLASH_MODE_TORCH) && on) {
            return;
        }
        if (TextUtils.equals(parameters.getFlashMode(), Camera.Parameters.FLASH_MODE_OFF) && !on) {
            return;
        }
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        cameraWrapper.camera.setParameters(parameters);
    }

    /**
     * 切换闪关灯
     */
    public void toggleFlash() {
        if (cameraWrapper == null || !CameraUtils.isFlashSupported(cameraWrapper.camera)) {
            return;
        }
        Camera.Parameters parameters = cameraWrapper.camera.getParameters();
        // Any mode other than torch, including auto or a null mode, counts as off and switches to
        // torch.
        if (TextUtils.equals(parameters.getFlashMode(), Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        cameraWrapper.camera.setParameters(parameters);
    }

    /**
     * Reports false when no camera is open or it lacks a flash; otherwise only torch mode counts
     * as on.
     */
    public boolean isFlashOn() {
        if (cameraWrapper != null && CameraUtils.isFlashSupported(cameraWrapper.camera)) {
            return TextUtils.equals(cameraWrapper.camera.getParameters().getFlashMode(), Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            return false;
        }
    }

    public void setShouldAdjustFocusArea(boolean shouldAdjustFocusArea) {
        this.shouldAdjustFocusArea = shouldAdjustFocusArea;
    }

    public void setSaveBmp(boolean saveBmp) {
        this.isSaveBmp = saveBmp;
    }

    public void setCameraWrapper(CameraWrapper cameraWrapper) {
        this.cameraWrapper = cameraWrapper;
    }

    public void setupCameraPreview() {
        // Reads the field once, so the null check and the constructor below use the same wrapper
        // even if the camera thread replaces the field.
        final CameraWrapper curCameraWrapper = cameraWrapper;
        if (curCameraWrapper == null) {
            return;
        }
        // Drops any earlier preview so the layout holds a single CameraPreview; previewSize must
        // already be set, or the next line throws.
        removeAllViews();
        cameraPreview = new CameraPreview(getContext(), previewSize[0], previewSize[1], curCameraWrapper, null, this);
        addView(cameraPreview);
    }

    /**
     * Number of quarter turns in the preview's display orientation; for example, 270 degrees gives
     * 3. A preview must exist.
     */
    private int getRotationCount() {
        return cameraPreview.getDisplayOrientation() / 90;
    }

    private void startCamera() {
        // Reuses the thread across calls until stopCamera quits it and clears the field.
        if (cameraHandlerThread == null) {
            cameraHandlerThread = new CameraHandlerThread(this);
        }
        cameraHandlerThread.startCamera(CameraUtils.getDefaultCameraId());
    }

    private void stopCamera() {
        if (cameraHandlerThread != null) {
            // quit stops the looper, so a camera-open task still queued there is dropped.
            try {
                cameraHandlerThread.quit();
                cameraHandlerThread = null;
            } catch (Exception ignore) {
            }
        }
        // Stops the preview before releasing the camera it draws from.
        if (cameraWrapper != null) {
            try {
                cameraPreview.stopCameraPreview();
                cameraPreview = null;
                cameraWrapper.camera.release();
                cameraWrapper = null;
            } catch (Exception ignore) {
            }
        }
        // Clearing the cached sizes makes setOptimalVideoSize and setOptimalPreviewSize recompute
        // them on the next start.
        videoSize = null;
        previewSize = null;
        scaledRect = null;
        focusAreas = null;
        multiFormatReader = null;
        // Clears the ID card dictionary only when it was loaded; isIdCardInit is reset only after
        // clearDict returns normally.
        if (isIdCardInit) {
            try{
                IdCardUtils.clearDict();
                isIdCardInit = false;
            }catch (Exception e){
            }
        }
        removeAllViews();
    }

    /**
     * Computes previewSize once per camera session, returning at once if a size is already cached
     * or no camera is open.
     */
    public void setOptimalPreviewSize() {
        if (previewSize != null || cameraWrapper == null) {
            return;
        }
        // In portrait the measured width and height are swapped, so a 1080x1920 view gives a
        // 1920x1080 target.
        int targetWidth;
        int targetHeight;
        // 横屏
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            targetWidth = getMeasuredWidth();
            targetHeight = getMeasuredHeight();
        } else {
            targetWidth = getMeasuredHeight();
            targetHeight = getMeasuredWidth();
        }
        try {
            if (cameraWrapper.camera == null) {
                throw new NullPointerException("camera is null");
            }
            // Candidates come from the camera's supported video sizes and are scored by the same
            // ratio-then-height rule as in setOptimalVideoSize.
            List<Camera.Size> sizes = cameraWrapper.camera.getParameters().getSupportedVideoSizes();
            if (sizes == null) {
                throw new NullPointerException("size is null");
            }
            double ratio = targetWidth * 1.0 / targetHeight;

            double minRatioDiff = Double.MAX_VALUE;
            double minHeightDiff = Double.MAX_VALUE;

            Camera.Size optimalSize = null;
            for (Camera.Size cs : sizes) {
                double ratioDiff = cs.width * 1.0 / cs.height - ratio;
                if (!(Math.abs(ratioDiff) > minRatioDiff) && Math.abs(cs.height - targetHeight) <= minHeightDiff) {
                    minHeightDiff = Math.abs(cs.height - targetHeight);
                    minRatioDiff = Math.abs(ratioDiff);
                    optimalSize = cs;
                }
            }
            // 相机选取的最佳大小
            previewSize = new int[] {optimalSize.width, optimalSize.height};
            // Returning here skips the screen-based fallback below, which runs only after an
            // exception, including the one thrown when an empty list leaves optimalSize null.
            return;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        // 没有获取到相机预览的大小时，自己创建最接近的预览大小
        int screenWidth;
        int screenHeight;
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // screenWidth holds the longer display side and screenHeight the shorter one, whatever the
        // current orientation.
        screenWidth = metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
        screenHeight = metrics.widthPixels > metrics.heightPixels ? metrics.heightPixels : metrics.widthPixels;
        float ratio = targetWidth * 1.0f / targetHeight;
        // The fallback keeps the target's shape: a wider-than-tall target such as 1920x1080 gets
        // {long side, short side}, and any other target gets {short side, long side}.
        if (ratio > 1) {
            previewSize = new int[] {screenWidth, screenHeight};
        } else {
            previewSize = new int[] {screenHeight, screenWidth};
        }
    }
}
