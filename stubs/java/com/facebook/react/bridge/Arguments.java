// Stand-in for React Native's Arguments: a map is a plain Java map.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
