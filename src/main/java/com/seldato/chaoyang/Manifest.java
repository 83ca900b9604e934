/*
 * Holds the app's custom permission name as a string constant.
 */
package com.seldato.chaoyang;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.seldato.chaoyang.permission.JPUSH_MESSAGE";
    }
}
