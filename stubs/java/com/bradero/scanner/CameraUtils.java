// Stand-in for the scanner library: camera look-ups.
package com.bradero.scanner;

import android.hardware.Camera;

import java.util.List;

public class CameraUtils {
    /** The first back-facing camera, else camera 0. */
    public static int getDefaultCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }

    /** Null when the camera can't be opened. */
    public static Camera getCamera(int cameraId) {
        try {
            return Camera.open(cameraId);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isFlashSupported(Camera camera) {
        if (camera == null) {
            return false;
        }
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }
}
