// Stand-in for React Native's JavaScript module marker.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
