/*
 * Drives the ID-card photo screen, the face-video screen and CameraView, and checks the sizes they
 * pick, the files they save and the events they send. The photo tests open IdCardCameraActivity
 * through OpenNative, click its shutter and run the main looper so the idCard event is delivered
 * and the screen finishes. The CameraView tests share the camera field. cameraView opens camera 0,
 * writes the size and flash lists into its parameters and measures a view over it. preview then
 * reads back the size the view applied, so each preview call must follow its own cameraView call.
 */
package com.seldato.chaoyang;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;

import com.bradero.scanner.CameraPreview;
import com.bradero.scanner.CameraWrapper;
import com.seldato.chaoyang.baidu.FaceScreensTest;
import com.seldato.chaoyang.views.CameraView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CameraScreensTest {

    @Test
    public void photoScreenSavesTurnedIdCardAndSendsEvent() throws Exception {
        Device device = new Device();
        device.call("OpenNative", "openIdCardCamera");
        IdCardCameraActivity screen = (IdCardCameraActivity) device.top();
        // the 320x240 preview fills the screen's width, its length scaled alike
        assertEquals(426, screen.findViewById(R.id.take_camera).getLayoutParams().height);
        screen.findViewById(R.id.takeBtn).performClick();
        // run(0) runs the main-looper tasks already due, so the capture result and the finish land
        // before the asserts.
        device.run(0);
        assertEquals("idCard {\"isCapture\":true}", device.events.get(0));
        assertTrue(screen.isDestroyed());
        // the largest picture within the 320x470 screen, 320x240, cut to 0.625 of its height in width, then turned
        Bitmap saved = BitmapFactory.decodeFile(new File(device.app.getExternalFilesDir("idCard"), "idcard.jpg").getPath());
        // 240 × 0.625 = 150, so the cut is 150 wide and 240 high; turning it a quarter swaps these
        // to 240x150.
        assertEquals(240, saved.getWidth());
        assertEquals(150, saved.getHeight());
    }

    @Test
    public void photoScreenSmallerThanPreviewsWithoutStorageReportsNoCapture() throws Exception {
        Device device = new Device();
        // no preview size fits: the camera's own is kept
        RuntimeEnvironment.setQualifiers("w200dp-h300dp");
        // With storage also removed, the screen sends isCapture false instead of reporting a saved
        // picture.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        device.call("OpenNative", "openIdCardCamera");
        device.top().findViewById(R.id.takeBtn).performClick();
        device.run(0);
        assertEquals("idCard {\"isCapture\":false}", device.events.get(0));
    }

    @Test
    public void videoScreenRecordsFaceVideoThatFastUploadSends() throws Exception {
        Device device = new Device();
        // This class has no @BeforeClass for the server, so it is started here, before the upload
        // at the end needs it.
        Device.startStubServer();
        device.call("OpenNative", "openFaceVideo");
        CameraView cameraView = device.top().findViewById(R.id.camera_view);
        // The preview is attached asynchronously, so the loop polls up to 500 times, sleeping 10
        // ms and running 10 ms of looper tasks each time, until CameraView has a child.
        for (int i = 0; i < 500 && cameraView.getChildCount() == 0; i++) {
            Thread.sleep(10);
            device.run(10);
        }
        assertTrue(cameraView.getChildAt(0) instanceof CameraPreview);
        // The first click starts recording, which already creates face.mp4; the second click ends
        // it.
        device.top().findViewById(R.id.recordBtn).performClick();
        File video = new File(device.app.getExternalFilesDir("VideoRecorder"), "face.mp4");
        assertTrue(video.exists());
        device.top().findViewById(R.id.recordBtn).performClick();
        // idCard and detect leave idcard.jpg and the certify pictures in place for
        // insertPeoCerLogFast to upload with the video.
        FaceScreensTest.idCard(device.app);
        FaceScreensTest.detect(device);
        Object answer = device.await(device.call("OpenNative", "insertPeoCerLogFast", "{\"pclPeoId\":\"11010519491231002X\"}", "T9"));
        // re is 1 when the server accepts the upload.
        assertEquals(1, new JSONObject(answer.toString()).getInt("re"));
    }

    /**
     * Camera opened by the latest cameraView call; preview and the flash test read its parameters
     * back, so every cameraView call replaces it.
     */
    private Camera camera;

    /** A CameraView measured width x height, on a camera with these sizes and flash modes. */
    private CameraView cameraView(Device device, String previewSizes, String videoSizes, String flashModes, int width, int height) {
        camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // The lists are written as Camera.Parameters keeps them, comma-separated, so the view sees
        // exactly these choices.
        parameters.set("preview-size-values", previewSizes);
        parameters.set("video-size-values", videoSizes);
        parameters.set("flash-mode-values", flashModes);
        parameters.set("flash-mode", "off");
        camera.setParameters(parameters);
        CameraView view = new CameraView(device.top());
        view.setCameraWrapper(CameraWrapper.getWrapper(camera, 0));
        // EXACTLY specs fix the measured size at width x height, which the preview size targets;
        // 0x0 is used where only the camera's lists matter.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view;
    }

    /**
     * Chooses the size, applies it to the camera, then reads it from the camera's parameters, so
     * the string shows what was actually set.
     */
    private String preview(CameraView view) {
        view.setOptimalPreviewSize();
        view.setupCameraPreview();
        Camera.Size size = camera.getParameters().getPreviewSize();
        return size.width + "x" + size.height;
    }

    @Test
    public void videoSizeTakesLastSizeNoWorseInRatioAndHeight() throws Exception {
        Device device = new Device();
        // With three listed sizes, 1280x720 is chosen; only the last line under CameraView.TAG is
        // read, so earlier calls' lines don't count.
        cameraView(device, "1920x1080,1280x720,640x480", "", "off", 0, 0).setOptimalVideoSize();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(CameraView.TAG);
        assertEquals("optimalSize: 1280,720", logs.get(logs.size() - 1).msg);
        // of sizes as near in ratio and height, the last listed wins
        cameraView(device, "1280x960,640x480", "", "off", 0, 0).setOptimalVideoSize();
        logs = ShadowLog.getLogsForTag(CameraView.TAG);
        assertEquals("optimalSize: 640,480", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void previewSizeFollowsVideoSizesElseTheScreen() throws Exception {
        Device device = new Device();
        // portrait: the measured height is the target width
        assertEquals("1280x720", preview(cameraView(device, "640x480", "1920x1080,1280x720,640x480", "off", 720, 1280)));
        // no video sizes: the screen, longer side first (Robolectric's is 320x470)
        assertEquals("470x320", preview(cameraView(device, "640x480", "", "off", 720, 1280)));
        // a target no wider than high: the screen, shorter side first
        assertEquals("320x470", preview(cameraView(device, "640x480", "", "off", 1280, 720)));
    }

    @Test
    public void flashSwitchesOnlyWithTorch() throws Exception {
        Device device = new Device();
        // Only with torch listed can the flash turn on: toggling moves between torch and off, and
        // setFlash(false) writes off.
        CameraView view = cameraView(device, "640x480", "", "off,torch", 0, 0);
        assertFalse(view.isFlashOn());
        view.toggleFlash();
        assertTrue(view.isFlashOn());
        view.setFlash(false);
        assertEquals("off", camera.getParameters().getFlashMode());
        view.setFlash(true);
        assertTrue(view.isFlashOn());
        // Without a torch mode, toggling leaves the mode off even though on is listed.
        view = cameraView(device, "640x480", "", "auto,on,off", 0, 0);
        view.toggleFlash();
        assertEquals("off", camera.getParameters().getFlashMode());
    }
}
