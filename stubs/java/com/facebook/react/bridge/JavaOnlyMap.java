// Stand-in for React Native's plain Java map; it prints as JSON.
package com.facebook.react.bridge;

import org.json.JSONObject;

import java.util.LinkedHashMap;

public class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {

    public static JavaOnlyMap from(JSONObject json) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
        return map;
    }

    @Override
    public boolean hasKey(String name) {
        return containsKey(name);
    }

    @Override
    public int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    /**
     * Here a non-string value gives its text and JSONObject.NULL gives null, whereas React
     * Native's map casts the value to String.
     */
    @Override
    public String getString(String name) {
        Object value = get(name);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public String toString() {
        return new JSONObject(this).toString();
    }
}
