/*
 * Tests the face liveness screens that OpenNative opens through openFaceLiveness, openFaceCloud
 * and openFaceDetect, against a local server started once for the class. Each test opens a screen
 * with a person JSON, ends its check with onLivenessCompletion, and awaits the JavaScript promise.
 * On OK, onLivenessCompletion saves each base64 picture as a .jpg in the certify folder. The
 * promise's JSON result carries a CommonCode and, for type 0, a pclNo. CameraScreensTest and
 * RequestsTest also use the static helpers idCard, faces and detect to leave the files their
 * uploads read.
 */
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
    /**
     * The closing brace is left off so that callers can append fields such as ",\"type\":0" before
     * closing the object.
     */
    private static final String PERSON = "{\"idNum\":\"11010519491231002X\",\"name\":\"张三\",\"taskNo\":\"T1\",\"health\":\"72\"";

    @BeforeClass
    public static void startStubServer() throws Exception {
        Device.startStubServer();
    }

    /** The ID-card photo that the ID-card camera screen leaves for the upload. */
    public static void idCard(Context ctx) throws Exception {
        // Written under the same name and folder the ID-card screen saves to; the content starts
        // with the JPEG marker FF D8 and holds four bytes in all.
        try (FileOutputStream out = new FileOutputStream(new File(ctx.getExternalFilesDir("idCard"), "idcard.jpg"))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2});
        }
    }

    /** The liveness check's pictures as the face SDK hands them over: base64, JPEG ("/9j/") or not. */
    public static HashMap<String, String> faces(boolean faceIsJpeg) {
        HashMap<String, String> images = new HashMap<>();
        // The face is given in the "/9j/" form only when faceIsJpeg is true;
        // cloudResultFollowsServersSuccessFlag pairs the other form with a failed result.
        images.put("face", faceIsJpeg ? "/9j/AQI=" : "AQID");
        images.put("eye", "/9j/AQI=");
        return images;
    }

    /** A detection, as JavaScript opens it before its own uploads: its check leaves the pictures. */
    public static void detect(Device device) throws Exception {
        liveness(device, "openFaceDetect", "", faces(true));
    }

    /** Opens the screen from JavaScript, ends its liveness check OK with the pictures, and awaits the result. */
    private static JSONObject liveness(Device device, String method, String extras, HashMap<String, String> images) throws Exception {
        // PERSON + extras + "}" closes the JSON the screen receives.
        Device.JsPromise promise = device.call("OpenNative", method, new JSONObject(PERSON + extras + "}"));
        ((FaceLivenessActivity) device.top()).onLivenessCompletion(FaceStatusEnum.OK, "", images);
        device.await(promise);
        // By the time the promise settles, the liveness screen must have left the top.
        assertFalse(device.top() instanceof FaceLivenessActivity);
        return new JSONObject(promise.value.toString());
    }

    @Test
    public void livenessUploadsRecordAndResolvesWithPclNo() throws Exception {
        Device device = new Device();
        idCard(device.app);
        // type 0 is what makes the result carry pclNo, in contrast to the next test, which sends
        // no type.
        Device.JsPromise promise = device.call("OpenNative", "openFaceLiveness", new JSONObject(PERSON + ",\"type\":0}"));
        FaceLivenessExpActivity screen = (FaceLivenessExpActivity) device.top();
        // idNum and taskNo from the JSON reach the screen as intent extras.
        assertEquals("11010519491231002X", screen.getIntent().getStringExtra("idNum"));
        assertEquals("T1", screen.getIntent().getStringExtra("taskNo"));
        screen.onLivenessCompletion(FaceStatusEnum.OK, "", faces(true));
        JSONObject result = new JSONObject(device.await(promise).toString());
        assertEquals(CommonCode.CERTIFY_COMPARE_SUCCESS, result.getInt("result"));
        assertTrue(result.getInt("pclNo") > 0);
        assertTrue(screen.isDestroyed());
    }

    @Test
    public void livenessOfOtherTypeSendsNoPclNo() throws Exception {
        Device device = new Device();
        idCard(device.app);
        JSONObject result = liveness(device, "openFaceLiveness", "", faces(true));
        assertEquals(CommonCode.CERTIFY_COMPARE_SUCCESS, result.getInt("result"));
        // The same successful check, sent without type, leaves pclNo out of the result.
        assertFalse(result.has("pclNo"));
    }

    @Test
    public void cloudResultFollowsServersSuccessFlag() throws Exception {
        Device device = new Device();
        idCard(device.app);
        JSONObject result = liveness(device, "openFaceCloud", ",\"type\":0", faces(true));
        assertEquals(CommonCode.CERTIFY_COMPARE_SUCCESS, result.getInt("result"));
        assertTrue(result.getInt("pclNo") > 0);
        assertEquals(CommonCode.CERTIFY_COMPARE_FAILED, liveness(device, "openFaceCloud", "", faces(false)).getInt("result"));
    }

    @Test
    public void refusedOrUnreachableUploadResolvesNetworkError() throws Exception {
        Device device = new Device();
        idCard(device.app);
        // An idNum of "bad" gets the upload refused, which resolves NETWORK_ERROR, the same code
        // as the unreachable server below.
        Device.JsPromise promise = device.call("OpenNative", "openFaceCloud", new JSONObject("{\"idNum\":\"bad\"}"));
        ((FaceLivenessActivity) device.top()).onLivenessCompletion(FaceStatusEnum.OK, "", faces(true));
        assertEquals(CommonCode.NETWORK_ERROR, new JSONObject(device.await(promise).toString()).getInt("result"));
        String serverUrl = ParamUrl.serverUrl;
        // Port 1 on the local host takes no connection. ParamUrl.serverUrl is static and shared by
        // later tests, so finally puts it back.
        ParamUrl.serverUrl = "http://127.0.0.1:1";
        try {
            assertEquals(CommonCode.NETWORK_ERROR, liveness(device, "openFaceLiveness", "", faces(true)).getInt("result"));
        } finally {
            ParamUrl.serverUrl = serverUrl;
        }
    }

    @Test
    public void detectionResolvesAtOnceAndTimeoutShowsDialog() throws Exception {
        Device device = new Device();
        assertEquals(CommonCode.CERTIFY_COMPARE_SUCCESS, liveness(device, "openFaceDetect", "", faces(true)).getInt("result"));
        // Each of the three methods answers a liveness timeout with the same dialog, whichever
        // path its success takes.
        for (String method : new String[]{"openFaceLiveness", "openFaceCloud", "openFaceDetect"}) {
            Device.JsPromise promise = device.call("OpenNative", method, new JSONObject(PERSON + "}"));
            FaceLivenessActivity screen = (FaceLivenessActivity) device.top();
            screen.onLivenessCompletion(FaceStatusEnum.Error_LivenessTimeout, "", new HashMap<String, String>());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("认证超时,请重试", ((android.widget.TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
            // confirming the timeout closes the screen and answers the caller
            dialog.findViewById(R.id.dialog_negative).performClick();
            // Runs the dismissal and the finish that the click queued before the dialog and the
            // screen are checked.
            device.run(0);
            assertFalse(dialog.isShowing());
            assertTrue(screen.isDestroyed());
            // The result holds nothing but CERTIFY_COMPARE_FAILED.
            assertEquals("{\"result\":" + CommonCode.CERTIFY_COMPARE_FAILED + "}", promise.value.toString());
        }
    }
}
