// Stand-in for the scanner library: an open camera and its id.
package com.bradero.scanner;

import android.hardware.Camera;

public class CameraWrapper {
    public final Camera camera;
    public final int cameraId;

    private CameraWrapper(Camera camera, int cameraId) {
        this.camera = camera;
        this.cameraId = cameraId;
    }

    public static CameraWrapper getWrapper(Camera camera, int cameraId) {
        return camera == null ? null : new CameraWrapper(camera, cameraId);
    }
}
