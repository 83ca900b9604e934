/*
 * Opens a camera on a background thread and then finishes setup on the main thread. The
 * constructor starts the thread at once so that startCamera can get its looper. startCamera posts
 * a task that opens the camera and hands the wrapper to the shared CameraView. That task then
 * posts a second one, delayed 50 ms, to the main looper, which picks the video size, then the
 * preview size, and then builds the preview. This order matters because setupCameraPreview reads
 * the preview size.
 */
package com.seldato.chaoyang.thread;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.bradero.scanner.CameraUtils;
import com.bradero.scanner.CameraWrapper;
import com.seldato.chaoyang.views.CameraView;

/**
 * description：相机线程
 */
public class CameraHandlerThread extends HandlerThread {
    private CameraView mCameraView;
    public CameraHandlerThread(CameraView cameraView) {
        super("CameraHandlerThread");
        this.mCameraView = cameraView;
        start();
    }

    public void startCamera(final int cameraId) {
        // getLooper waits until the started thread has created its looper.
        Handler localHandler = new Handler(getLooper());
        localHandler.post(new Runnable() {
            @Override
            public void run() {
                // 获取 Camera 对象实例 -> 创建 CameraWrapper 对象实例，再在主线程延迟设置视频大小、预览大小和预览
                final Camera camera = CameraUtils.getCamera(cameraId);
                final CameraWrapper cameraWrapper = CameraWrapper.getWrapper(camera, cameraId);
                mCameraView.setCameraWrapper(cameraWrapper);
                // Adding the preview changes the view hierarchy, so this part runs on the main
                // looper instead of the camera thread.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mCameraView.setOptimalVideoSize();
                            mCameraView.setOptimalPreviewSize();
                            mCameraView.setupCameraPreview();
                        }catch (Exception e){
                            // Setup errors are only logged, which leaves the view without a
                            // preview.
                            Log.e(CameraView.TAG, "setup failed", e);
                        }
                    }
                }, 50);
            }
        });
    }
}
