/*
 * Shared constants only: three distinct result codes, 1 to 3, and a default video size given as
 * width then height.
 */
package com.seldato.chaoyang.error;

/**
 * 认证结果码与视频默认尺寸
 */
public class CommonCode {
    public static final int CERTIFY_COMPARE_SUCCESS = 1;
    public static final int CERTIFY_COMPARE_FAILED = 2;
    public static final int NETWORK_ERROR = 3;

    public static final int VIDEO_WIDTH = 1280;
    public static final int VIDEO_HEIGHT = 720;
}
