// Stand-in for React Native's application context. It holds the native modules by name and lets
// a caller play JavaScript: callJS invokes a module's @ReactMethod with JSON arguments, a Promise
// parameter taking the given promise; events sent through RCTDeviceEventEmitter go to the set
// emitter.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
    private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
    private Activity mCurrentActivity;
    private RCTDeviceEventEmitter mEmitter = (name, data) -> Log.i("RCTDeviceEventEmitter", name + " " + data);

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void addNativeModule(NativeModule module) {
        mModules.put(module.getName(), module);
    }

    public Map<String, NativeModule> getNativeModules() {
        return mModules;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public void setDeviceEventEmitter(RCTDeviceEventEmitter emitter) {
        mEmitter = emitter;
    }

    /**
     * Any interface asked for gets the set emitter here, whereas React Native returns a module
     * implementing that interface.
     */
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return (T) mEmitter;
    }

    public void callJS(String module, String method, JSONArray args, Promise promise) throws Exception {
        NativeModule target = mModules.get(module);
        if (target == null) {
            throw new IllegalArgumentException("no native module " + module);
        }
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(method) || !m.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0, j = 0; i < types.length; i++) {
                values[i] = types[i] == Promise.class ? promise : fromJS(args.opt(j++), types[i]);
            }
            // The call runs at once on the calling thread, whereas React Native queues
            // @ReactMethod calls onto its native modules thread.
            m.invoke(target, values);
            return;
        }
        throw new IllegalArgumentException("no @ReactMethod " + module + "." + method);
    }

    private static Object fromJS(Object value, Class<?> type) {
        if (value == null || value == JSONObject.NULL) {
            return type == int.class ? 0 : type == boolean.class ? false : null;
        }
        if (type == ReadableMap.class) {
            return JavaOnlyMap.from((JSONObject) value);
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        }
        return value;
    }
}
