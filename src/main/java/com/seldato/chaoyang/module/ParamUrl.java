package com.seldato.chaoyang.module;

import java.util.HashMap;
import java.util.Map;

/**
 * 后台与高德 Web 服务地址。Public static non-final fields, as in baidu/Config.java, so any code can
 * point them elsewhere; a system property of the same name gives their first value.
 */
public class ParamUrl {
    public static String serverUrl = System.getProperty("serverUrl", "http://203.0.113.10");
    public static String amapUrl = System.getProperty("amapUrl", "https://restapi.amap.com");
    // 高德分配的key(重要提醒:要替换成自己申请的key)
    public static String amapKey = "YOUR_AMAP_KEY";

    private static final Map<String, String> actions = new HashMap<String, String>();
    private static final Map<String, String> amapActions = new HashMap<String, String>();

    static {
        actions.put("GETSYSTEMPARAM", "/sysParam/actionSysParamList");
        actions.put("INSERTPEOCERLOG", "/peoCertLog/actionPeoCertLogInsert");
        actions.put("UPDATEPEOCERLOG", "/peoCertLog/actionPeoCertLogUpdate");
        actions.put("INSERTPEOPEELOG", "/peoPeeLog/actionPeoPeeLogInsert");
        amapActions.put("CONVERT", "/v3/assistant/coordinate/convert");
        amapActions.put("REGEO", "/v3/geocode/regeo");
    }

    public String getUrl(String key) {
        return serverUrl + actions.get(key);
    }

    /**
     * Ends with "&", so that a parameter such as "locations=" can be appended.
     */
    public String getAmapUrl(String key) {
        return amapUrl + amapActions.get(key) + "?key=" + amapKey + "&";
    }
}
