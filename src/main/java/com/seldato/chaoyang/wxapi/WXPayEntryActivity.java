/*
 * The WeChat SDK opens this screen with a payment result. Every intent, the first in onCreate and
 * any later one in onNewIntent, is passed to api.handleIntent, which calls back onResp. The code
 * is handed on only for pay responses and only while WxPayModule holds a promise; the screen
 * finishes in every case.
 */
package com.seldato.chaoyang.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.seldato.chaoyang.payment.WxPayModule;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调：微信把支付结果交给本页面，结果码(errCode)交给 WxPayModule.pay 保留的 promise，然后关闭页面
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private String TAG = "WXPayEntryActivity";
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WxCommon.getAPP_ID());
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest delivery.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i(TAG, "onResp: errCode=" + resp.errCode);
        // Other response types, or no pending promise, are only logged. errCode is resolved as a
        // number, such as 0 for success or -2 for a cancel by the user.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && WxPayModule.promise != null) {
            WxPayModule.promise.resolve(resp.errCode);
        }
        finish();
    }
}
