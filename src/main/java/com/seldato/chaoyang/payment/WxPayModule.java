/*
 * Exposes WeChat payment to React Native under the module name WxPay. The constructor creates one
 * IWXAPI. registerApp registers that instance with APP_ID, and pay and isSupported use the same
 * instance. pay fills a PayReq from the JavaScript map's appId, prepayId, nonceStr, timeStamp and
 * paySign, plus the merchant id and package value from WxCommon, and hands it to WeChat.
 */
package com.seldato.chaoyang.payment;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.seldato.chaoyang.wxapi.WxCommon;

public class WxPayModule extends ReactContextBaseJavaModule {
    /**
     * Read once at class initialisation, so a later change in WxCommon is not seen here.
     */
    public static String APP_ID = WxCommon.getAPP_ID();
    private IWXAPI api;
    private String TAG = "WxPayModule";
    public static Promise promise;

    public WxPayModule(ReactApplicationContext context) {
        super(context);
        // Created with a null app id, so the id is supplied only when registerApp runs.
        api = WXAPIFactory.createWXAPI(context, null);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module through NativeModules under this name.
        return "WxPay";
    }

    @ReactMethod
    public void registerApp() {
        boolean result = api.registerApp(APP_ID);
        Log.i(TAG, "registerApp: " + result);
    }
    @ReactMethod
    public void wxLog(Object result){
        Log.i(TAG, "log:"+result);
    }
    @ReactMethod
    public void pay(ReadableMap data,Promise promise) {
        Log.i(TAG, "pay: 进入微信支付");
        // The promise is kept in a static field, and WXPayEntryActivity settles it with WeChat's
        // result; a request that cannot be sent resolves it here. A second pay call overwrites the first promise.
        WxPayModule.promise = promise;
        PayReq request = new PayReq();
        // The app id comes from the JavaScript data and not from APP_ID, while partnerId and
        // packageValue come from WxCommon.
        request.appId = data.getString("appId");
        Log.i(TAG, "appId="+data.getString("appId"));
        request.partnerId = WxCommon.getMCH_ID();
        Log.i(TAG, "partnerId="+WxCommon.getMCH_ID());
        request.prepayId = data.getString("prepayId");
        Log.i(TAG, "prepayId="+data.getString("prepayId"));
        request.packageValue = WxCommon.getPACKAGEVALUE();
        Log.i(TAG, "packageValue="+WxCommon.getPACKAGEVALUE());
        request.nonceStr = data.getString("nonceStr");
        Log.i(TAG, "nonceStr: "+data.getString("nonceStr"));
        request.timeStamp = data.getString("timeStamp");
        Log.i(TAG, "timeStamp: "+data.getString("timeStamp"));
        // The JavaScript key paySign fills the request's sign field.
        request.sign = data.getString("paySign");
        Log.i(TAG, "paySign: "+data.getString("paySign"));
        // A request that is not sent gets no result from WeChat, so it resolves with ERR_SENT_FAILED.
        boolean result = api.sendReq(request);
        Log.i(TAG, "sendReq: "+result);
        if (!result) {
            // The failure is a resolved value, not a rejection, so JavaScript has to compare the
            // result with the error code.
            promise.resolve(BaseResp.ErrCode.ERR_SENT_FAILED);
        }
    }

    @ReactMethod
    public void isSupported(Promise promise) {
        // Resolves true or false depending on whether WeChat is installed on the device.
        promise.resolve(api.isWXAppInstalled());
    }
}
