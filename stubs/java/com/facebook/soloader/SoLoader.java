// Stand-in for SoLoader: the served one's init needs the app's native library folder, which the
// JVM device lacks; here native libraries load from java.library.path, so init only records that
// it has run.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    private static boolean sInitialized;

    public static void init(Context context, boolean nativeExopackage) {
        sInitialized = true;
    }
}
