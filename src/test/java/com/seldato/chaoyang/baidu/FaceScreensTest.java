package com.seldato.chaoyang.baidu;

import android.app.Dialog;
import android.content.Context;

import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.ui.FaceLivenessActivity;
import com.seldato.chaoyang.Device;
import com.seldato.chaoyang.R;
import com.seldato.chaoyang.error.CommonCode;
import com.seldato.chaoyang.module.ParamUrl;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FaceScreensTest {
    private static final String PERSON = "{\"idNum\":\"11010519491231002X\",\"name\":\"张三\",\"taskNo\":\"T1\",\"health\":\"72\"";

    @BeforeClass
    public static void startStubServer() throws Exception {
        Device.startStubServer();
    }

    /** The pictures that the device's camera side leaves for the upload. */
    public static void pictures(Context ctx, boolean faceIsJpeg) throws Exception {
        write(new File(ctx.getExternalFilesDir("idCard"), "idcard.jpg"), true);
        write(new File(ctx.getExternalFilesDir("certify"), "face.jpg"), faceIsJpeg);
        write(new File(ctx.getExternalFilesDir("certify"), "eye.jpg"), true);
    }

    private static void write(File file, boolean jpeg) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg ? new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2} : new byte[]{1, 2, 3});
        }
    }

    /** Opens the screen from JavaScript, ends its liveness check with the status, and awaits the result. */
    private static JSONObject liveness(Device device, String method, String extras, FaceStatusEnum status) throws Exception {
        Device.JsPromise promise = device.call("OpenNative", method, new JSONObject(PERSON + extras + "}"));
        ((FaceLivenessActivity) device.top()).onLivenessCompletion(status, "", new HashMap<String, String>());
        device.await(promise);
        assertFalse(device.top() instanceof FaceLivenessActivity);
        return new JSONObject(promise.value.toString());
    }

    @Test
    public void livenessUploadsRecordAndResolvesWithPclNo() throws Exception {
        Device device = new Device();
        pictures(device.app, true);
        Device.JsPromise promise = device.call("OpenNative", "openFaceLiveness", new JSONObject(PERSON + ",\"type\":0}"));
        FaceLivenessExpActivity screen = (FaceLivenessExpActivity) device.top();
        assertEquals("11010519491231002X", screen.getIntent().getStringExtra("idNum"));
        assertEquals("T1", screen.getIntent().getStringExtra("taskNo"));
        screen.onLivenessCompletion(FaceStatusEnum.OK, "", new HashMap<String, String>());
        JSONObject result = new JSONObject(device.await(promise).toString());
        assertEquals(CommonCode.CERTIFY_COMPARE_SUCCESS, result.getInt("result"));
        assertTrue(result.getInt("pclNo") > 0);
        assertTrue(screen.isDestroyed());
    }

    @Test
    public void livenessOfOtherTypeSendsNoPclNo() throws Exception {
        Device device = new Device();
        pictures(device.app, true);
        JSONObject result = liveness(device, "openFaceLiveness", "", FaceStatusEnum.OK);
        assertEquals(CommonCode.CERTIFY_COMPARE_SUCCESS, result.getInt("result"));
        assertFalse(result.has("pclNo"));
    }

    @Test
    public void cloudResultFollowsServersSuccessFlag() throws Exception {
        Device device = new Device();
        pictures(device.app, true);
        JSONObject result = liveness(device, "openFaceCloud", ",\"type\":0", FaceStatusEnum.OK);
        assertEquals(CommonCode.CERTIFY_COMPARE_SUCCESS, result.getInt("result"));
        assertTrue(result.getInt("pclNo") > 0);
        pictures(device.app, false);
        assertEquals(CommonCode.CERTIFY_COMPARE_FAILED, liveness(device, "openFaceCloud", "", FaceStatusEnum.OK).getInt("result"));
    }

    @Test
    public void refusedOrUnreachableUploadResolvesNetworkError() throws Exception {
        Device device = new Device();
        pictures(device.app, true);
        Device.JsPromise promise = device.call("OpenNative", "openFaceCloud", new JSONObject("{\"idNum\":\"bad\"}"));
        ((FaceLivenessActivity) device.top()).onLivenessCompletion(FaceStatusEnum.OK, "", new HashMap<String, String>());
        assertEquals(CommonCode.NETWORK_ERROR, new JSONObject(device.await(promise).toString()).getInt("result"));
        String serverUrl = ParamUrl.serverUrl;
        ParamUrl.serverUrl = "http://127.0.0.1:1";
        try {
            assertEquals(CommonCode.NETWORK_ERROR, liveness(device, "openFaceLiveness", "", FaceStatusEnum.OK).getInt("result"));
        } finally {
            ParamUrl.serverUrl = serverUrl;
        }
    }

    @Test
    public void detectionResolvesAtOnceAndTimeoutShowsDialog() throws Exception {
        Device device = new Device();
        assertEquals(CommonCode.CERTIFY_COMPARE_SUCCESS, liveness(device, "openFaceDetect", "", FaceStatusEnum.OK).getInt("result"));
        Device.JsPromise promise = device.call("OpenNative", "openFaceDetect", new JSONObject(PERSON + "}"));
        FaceLivenessActivity screen = (FaceLivenessActivity) device.top();
        screen.onLivenessCompletion(FaceStatusEnum.Error_LivenessTimeout, "", new HashMap<String, String>());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("认证超时,请重试", ((android.widget.TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.dialog_negative).performClick();
        device.run(0);
        assertFalse(dialog.isShowing());
        assertTrue(screen.isDestroyed());
        assertFalse(promise.settled);
    }
}
