/*
 * Keeps the WeChat Pay app ID, merchant number and package value as private static strings; each
 * is read through its own static getter, and the class has no setters.
 */
package com.seldato.chaoyang.wxapi;

/**
 * 微信支付
 */
public class WxCommon {

    /**
     * 应用id
     */
    private static String APP_ID = "YOUR_WX_APP_ID";
    /**
     * 商户号
     */
    private static String MCH_ID = "YOUR_WX_MCH_ID";
    /**
     * 设置包装
     */
    private static String PACKAGEVALUE = "Sign=WXPay";

    public static String getAPP_ID() {
        return APP_ID;
    }

    public static String getMCH_ID() {
        return MCH_ID;
    }

    public static String getPACKAGEVALUE() {
        return PACKAGEVALUE;
    }
}
