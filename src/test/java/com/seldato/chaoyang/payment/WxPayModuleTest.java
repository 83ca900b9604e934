/*
 * Tests WxPayModule with and without WeChat installed. With WeChat absent, pay builds and logs its
 * request, fails to send it, and resolves ERR_SENT_FAILED at once. With WeChat installed through
 * the package-manager shadow, pay leaves its promise open. A PayResp delivered to
 * WXPayEntryActivity then resolves the promise with the response's errCode and returns to
 * MainActivity.
 */
package com.seldato.chaoyang.payment;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.seldato.chaoyang.Device;
import com.seldato.chaoyang.MainActivity;
import com.seldato.chaoyang.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WxPayModuleTest {

    /** WeChat on the device: its package, signed as the SDK checks it, with a pay entry. */
    private static void installWeChat(Device device) throws Exception {
        // The expected signature is a private static field of the SDK, so reflection reads it and
        // the installed package is signed with that value.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(device.app.getPackageManager()).installPackage(weChat);
    }

    @Test
    public void payKeepsPromiseThatWeChatsResultSettles() throws Exception {
        Device device = new Device();
        installWeChat(device);
        Device.JsPromise promise = device.call("WxPay", "pay", new JSONObject(
                "{\"appId\":\"wx1\",\"prepayId\":\"p1\",\"nonceStr\":\"n1\",\"timeStamp\":\"1\",\"paySign\":\"s1\"}"));
        // Until a response comes back, pay's promise stays open.
        assertFalse(promise.settled);
        // WeChat hands the result to the app's entry activity, as the SDK sends its messages
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.prepayId = "p1";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        // The message is addressed to this app's WXPayEntryActivity, with the response token and
        // the send-response content.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = device.app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.token = ConstantsAPI.Token.WX_TOKEN_VALUE_MSG;
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(device.app, args));
        device.run(0);
        // The promise's value is the errCode integer itself, not a JSON object.
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, promise.value);
        assertTrue(device.top() instanceof MainActivity);
    }

    @Test
    public void withoutWeChatPayBuildsRequestThatCannotBeSent() throws Exception {
        Device device = new Device();
        assertEquals(false, device.await(device.call("WxPay", "isSupported")));
        // Without WeChat, registerApp logs false, as the first expected line below shows.
        device.call("WxPay", "registerApp");
        // a request that cannot be sent is answered at once
        assertEquals(BaseResp.ErrCode.ERR_SENT_FAILED, device.await(device.call("WxPay", "pay", new JSONObject(
                "{\"appId\":\"wx1\",\"prepayId\":\"p1\",\"nonceStr\":\"n1\",\"timeStamp\":\"1\",\"paySign\":\"s1\"}"))));
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WxPayModule")) {
            logs.add(item.msg);
        }
        // The order is registerApp's result, then the request fields, then the sendReq result;
        // partnerId and packageValue come from the module, not from the JSON.
        assertEquals(Arrays.asList("registerApp: false", "pay: 进入微信支付", "appId=wx1", "partnerId=YOUR_WX_MCH_ID",
                "prepayId=p1", "packageValue=Sign=WXPay", "nonceStr: n1", "timeStamp: 1", "paySign: s1", "sendReq: false"), logs);
    }
}
