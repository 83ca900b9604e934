// Stand-in for the scanner library: the camera's preview surface. Once its surface exists it
// shows the preview, turned for portrait, and asks for the focus area.
package com.bradero.scanner;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final CameraWrapper cameraWrapper;
    private final Camera.PreviewCallback previewCallback;
    private final FocusAreaSetter focusAreaSetter;
    private int displayOrientation = 90;

    public interface FocusAreaSetter {
        void setAutoFocusArea();
    }

    public CameraPreview(Context context, int previewWidth, int previewHeight, CameraWrapper cameraWrapper,
                         Camera.PreviewCallback previewCallback, FocusAreaSetter focusAreaSetter) {
        super(context);
        this.cameraWrapper = cameraWrapper;
        this.previewCallback = previewCallback;
        this.focusAreaSetter = focusAreaSetter;
        Camera.Parameters parameters = cameraWrapper.camera.getParameters();
        parameters.setPreviewSize(previewWidth, previewHeight);
        cameraWrapper.camera.setParameters(parameters);
        getHolder().addCallback(this);
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            cameraWrapper.camera.setPreviewDisplay(holder);
            cameraWrapper.camera.setDisplayOrientation(displayOrientation);
            cameraWrapper.camera.setPreviewCallback(previewCallback);
            cameraWrapper.camera.startPreview();
            focusAreaSetter.setAutoFocusArea();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCameraPreview();
    }

    public void stopCameraPreview() {
        cameraWrapper.camera.setPreviewCallback(null);
        cameraWrapper.camera.stopPreview();
    }
}
