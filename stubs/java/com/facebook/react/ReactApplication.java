// Stand-in for React Native (its bridge needs the JS engine's native libraries, which don't load on the JVM).
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
