// Stand-in for the scanner library's view: it opens the camera on resume, shows its preview under
// the view finder, and takes each preview frame through the set IScanner, then, with ID cards
// enabled, through IdCardUtils; a hit reaches the Callback on the main thread, once.
package com.bradero.scanner;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bradero.idcard.IdCardUtils;

public class ScannerView extends FrameLayout implements Camera.PreviewCallback, CameraPreview.FocusAreaSetter {
    private IScanner scanner;
    private Callback callback;
    private IViewFinder viewFinder;
    private CameraWrapper cameraWrapper;
    private boolean enableIdCard;
    private boolean shouldAdjustFocusArea;
    private boolean found;

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanner(IScanner scanner) {
        this.scanner = scanner;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setViewFinder(IViewFinder viewFinder) {
        this.viewFinder = viewFinder;
    }

    public void setEnableIdCard(boolean enableIdCard) {
        this.enableIdCard = enableIdCard;
    }

    public void setShouldAdjustFocusArea(boolean shouldAdjustFocusArea) {
        this.shouldAdjustFocusArea = shouldAdjustFocusArea;
    }

    public void setSaveBmp(boolean saveBmp) {
    }

    public void setRotateDegree90Recognition(boolean rotate) {
    }

    public void onResume() {
        int cameraId = CameraUtils.getDefaultCameraId();
        cameraWrapper = CameraWrapper.getWrapper(CameraUtils.getCamera(cameraId), cameraId);
        if (cameraWrapper == null) {
            return;
        }
        Camera.Size size = cameraWrapper.camera.getParameters().getPreviewSize();
        addView(new CameraPreview(getContext(), size.width, size.height, cameraWrapper, this, this));
        addView((View) viewFinder);
    }

    public void onPause() {
        removeAllViews();
        if (cameraWrapper != null) {
            cameraWrapper.camera.setPreviewCallback(null);
            cameraWrapper.camera.release();
            cameraWrapper = null;
        }
        IdCardUtils.clearDict();
    }

    @Override
    public void setAutoFocusArea() {
        if (shouldAdjustFocusArea && cameraWrapper != null) {
            cameraWrapper.camera.autoFocus(null);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (found || cameraWrapper == null) {
            return;
        }
        Camera.Size size = cameraWrapper.camera.getParameters().getPreviewSize();
        Result result = null;
        try {
            result = scanner == null ? null : scanner.scan(data, size.width, size.height);
        } catch (Exception ignore) {
        }
        if (result == null && enableIdCard) {
            String idNum = IdCardUtils.recognize(data);
            result = idNum == null ? null : new Result(idNum);
        }
        if (result != null && callback != null) {
            found = true;
            final Result hit = result;
            post(new Runnable() {
                @Override
                public void run() {
                    callback.result(hit);
                }
            });
        }
    }
}
