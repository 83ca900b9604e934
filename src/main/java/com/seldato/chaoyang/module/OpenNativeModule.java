/*
 * Lets JavaScript open native screens and make back-end requests. idcardPromise and facePromise
 * are public static, so code outside this module can settle them; each open call that takes a
 * promise overwrites one of them. Screens without a promise report through sendEvent. Every
 * network method builds a fresh request object and passes it resolveWith's callback, which turns
 * the OkHttp outcome into the promise's result.
 */
package com.seldato.chaoyang.module;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.seldato.chaoyang.FaceVideoActivity;
import com.seldato.chaoyang.IdCardCameraActivity;
import com.seldato.chaoyang.ScannerActivity;
import com.seldato.chaoyang.baidu.FaceDetectExpActivity;
import com.seldato.chaoyang.baidu.FaceLivenessCloudActivity;
import com.seldato.chaoyang.baidu.FaceLivenessExpActivity;
import com.seldato.chaoyang.request.AmapGecRequest;
import com.seldato.chaoyang.request.DownloadManager;
import com.seldato.chaoyang.request.PeoCertLogRequest;
import com.seldato.chaoyang.request.PeoPeeLogRequest;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * React Native bridge module, registered under the name "OpenNative": opens the native screens,
 * whose results settle the promise kept here, and makes the back-end calls for JavaScript.
 */
public class OpenNativeModule extends ReactContextBaseJavaModule {
    /**
     * Only the latest caller's promise is kept: a second open call before the first settles
     * replaces it here.
     */
    public static Promise idcardPromise;
    public static Promise facePromise;
    /**
     * Static and set by every constructor, so sendEvent works without a module instance, using the
     * context of the module built last; it needs one to have been built first.
     */
    private static ReactApplicationContext reactContext;

    public OpenNativeModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "OpenNative";
    }

    /**
     * 向 js 发送事件
     */
    public static void sendEvent(String eventName, WritableMap params) {
        // JavaScript listeners subscribe by eventName on the DeviceEventEmitter.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    private void open(Intent intent) {
        // Needs a current activity; the intents below also use it as their context.
        Activity activity = getCurrentActivity();
        activity.startActivity(intent);
    }

    @ReactMethod
    public void openScanner(Promise promise) {
        // The scanner alone uses idcardPromise here; openIdCardCamera keeps no promise and is
        // answered by event.
        idcardPromise = promise;
        open(new Intent(getCurrentActivity(), ScannerActivity.class));
    }

    /**
     * 身份证拍照，结果以 idCard 事件通知
     */
    @ReactMethod
    public void openIdCardCamera() {
        open(new Intent(getCurrentActivity(), IdCardCameraActivity.class));
    }

    @ReactMethod
    public void openFaceVideo() {
        open(new Intent(getCurrentActivity(), FaceVideoActivity.class));
    }

    @ReactMethod
    public void openFaceLiveness(ReadableMap params, Promise promise) {
        openFace(FaceLivenessExpActivity.class, params, promise);
    }

    @ReactMethod
    public void openFaceCloud(ReadableMap params, Promise promise) {
        openFace(FaceLivenessCloudActivity.class, params, promise);
    }

    @ReactMethod
    public void openFaceDetect(ReadableMap params, Promise promise) {
        openFace(FaceDetectExpActivity.class, params, promise);
    }

    private void openFace(Class<? extends Activity> screen, ReadableMap params, Promise promise) {
        // Stored before the screen starts, so it is in place by the time the screen can settle it.
        facePromise = promise;
        Intent intent = new Intent(getCurrentActivity(), screen);
        intent.putExtra("idNum", params.getString("idNum"));
        intent.putExtra("name", params.getString("name"));
        intent.putExtra("taskNo", params.getString("taskNo"));
        intent.putExtra("health", params.getString("health"));
        // "type" is optional and becomes an int extra only when present; a reader using
        // getIntExtra then gets its own default.
        if (params.hasKey("type")) {
            intent.putExtra("type", params.getInt("type"));
        }
        open(intent);
    }

    @ReactMethod
    public void insertPeoCerLog(String item, String taskNo, Promise promise) {
        // Note the order: the callback comes before taskNo in the request method, unlike in this
        // bridge method.
        new PeoCertLogRequest(reactContext).insertPeoCerLog(item, resolveWith(promise), taskNo);
    }

    @ReactMethod
    public void insertPeoCerLogCloud(String item, String taskNo, Promise promise) {
        new PeoCertLogRequest(reactContext).insertPeoCerLogCloud(item, resolveWith(promise), taskNo);
    }

    @ReactMethod
    public void insertPeoCerLogFast(String item, String taskNo, Promise promise) {
        new PeoCertLogRequest(reactContext).insertPeoCerLogFast(item, resolveWith(promise), taskNo);
    }

    @ReactMethod
    public void updatePeoCerLog(String item, Promise promise) {
        new PeoCertLogRequest(reactContext).updatePeoCerLog(item, resolveWith(promise));
    }

    @ReactMethod
    public void insertPeeCerLog(String item, Promise promise) {
        new PeoPeeLogRequest(reactContext).insertPeeCerLog(item, resolveWith(promise));
    }

    @ReactMethod
    public void convertGps(String gpsArray, Promise promise) {
        new AmapGecRequest(reactContext).convertGps(gpsArray, resolveWith(promise));
    }

    @ReactMethod
    public void reGeoGps(String gpsArray, Promise promise) {
        new AmapGecRequest(reactContext).reGeoGps(gpsArray, resolveWith(promise));
    }

    @ReactMethod
    public void savePic(String picUrl) {
        // Nothing is reported back to JavaScript.
        new DownloadManager(reactContext).savePic(picUrl);
    }

    @ReactMethod
    public void uploadJson(String jsonContent, Promise promise) {
        new sendHttpToServer().uploadJson(jsonContent, resolveWith(promise));
    }

    @ReactMethod
    public void uploadFile(String actionInfo, String filePath, Promise promise) {
        // The path is wrapped in a File as given, with no check here that it exists.
        new sendHttpToServer().uploadFile(actionInfo, new File(filePath), resolveWith(promise));
    }

    /**
     * Resolves with the server's answer as text, or rejects with NETWORK_ERROR when there is none.
     */
    private Callback resolveWith(final Promise promise) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The code string becomes the error's code in JavaScript; e.toString() adds the
                // exception class to its message.
                promise.reject("NETWORK_ERROR", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP status, 4xx and 5xx included, resolves with its body text; only a call
                // that gets no response at all rejects.
                promise.resolve(response.body().string());
            }
        };
    }
}
