/*
 * Holds public static, non-final strings for the face service key and secret, face group ID,
 * license file name and license ID, so any class can read or reassign them.
 */
package com.seldato.chaoyang.baidu;

public class Config {
    // 百度分配的key和secret(重要提醒:要替换成自己申请的ak、sk，否则影响用户体验)
    public static String apiKey = "替换为你的apiKey(ak)";
    public static String secretKey = "替换为你的secretKey(sk)";
    // 百度分配的group(重要提醒:要替换成自己申请的groupId，否则影响用户体验)
    public static String groupID = "替换为你的人脸组groupID";
    // 百度分配的license文件名(重要提醒:要换成百度给你申请的license文件的名称)
    public static String licenseFileName = "替换为你的license文件";
    // 百度分配的licenseID
    public static String licenseID = "替换为你的licenseID";
}
