/*
 * Hands React Native this app's native modules, a new OpenNativeModule and WxPayModule built on
 * the given context at every call. It registers no custom views, so the view-manager list is
 * empty.
 */
package com.seldato.chaoyang.module;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.seldato.chaoyang.payment.WxPayModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 注册原生模块：OpenNative 与 WxPay
 */
public class OpenNativePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Building OpenNativeModule here also sets the static context that sendEvent uses.
        return Arrays.<NativeModule>asList(new OpenNativeModule(reactContext), new WxPayModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
