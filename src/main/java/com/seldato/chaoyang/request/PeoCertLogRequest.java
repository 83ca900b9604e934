/*
 * Uploads person-certification records to the server. The three insert methods each post a
 * multipart form to the INSERTPEOCERLOG URL. The form holds the signed string, three item7 parts
 * and three files named from bingyaoId and one shared timestamp. The cloud variant adds an item19
 * part, and the fast variant sends the recorded face video as its third file. updatePeoCerLog
 * posts the signed string alone as a URL-encoded form. Each method returns after enqueuing, and
 * the outcome reaches the caller's Callback.
 */
package com.seldato.chaoyang.request;

import android.content.Context;
import android.util.Log;

import com.seldato.chaoyang.module.ParamUrl;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 人员认证日志
 */

public class PeoCertLogRequest {
    private Context ctx;

    //云端证书验证
    private String item19 = "YOUR_ITEM19_KEY";

    public PeoCertLogRequest(Context ctx) {
        this.ctx = ctx;
    }


    /*
    *  终端人员认证入库请求
    * */
    public void insertPeoCerLog(String signString, Callback callback, String bingyaoId) {
        ParamUrl paramUrl = new ParamUrl();
        String url = paramUrl.getUrl("INSERTPEOCERLOG");
        // One timestamp names all three files, so they share a suffix: with bingyaoId A1 and
        // timestamp 1000 the parts are A1_idCard_1000.jpg, A1_image_1000.jpg and
        // A1_liveness_1000.jpg.
        long timestamp = System.currentTimeMillis();
        File idCardFile, certifyFile, livenessFile;
        // The files are found by fixed paths and not checked here, so the capture steps must have
        // written them before this call. RequestBody.create reads them only when the body is sent.
        idCardFile = getIdCardFile();
        certifyFile = getCertifyFile();
        livenessFile = getLivenessFile();
        Log.i("cert", "insertPeoCerLog: " + timestamp);
        // Connecting may take up to 90 s, while a read or a write that makes no progress for 15 s
        // times out.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(90, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(15, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
        // Parts keep the order they are added in: item, the item7 values 1, 0 and 0, then the id
        // card, face and liveness files.
        RequestBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("item", signString)
                .addFormDataPart("item7", "1")
                .addFormDataPart("item7", "0")
                .addFormDataPart("item7", "0")
                .addFormDataPart("file", bingyaoId + "_idCard_" + timestamp + ".jpg", RequestBody.create(MediaType.parse("file/*"), idCardFile))
                .addFormDataPart("file", bingyaoId + "_image_" + timestamp + ".jpg", RequestBody.create(MediaType.parse("file/*"), certifyFile))
                .addFormDataPart("file", bingyaoId + "_liveness_" + timestamp + ".jpg", RequestBody.create(MediaType.parse("file/*"), livenessFile))
                .build();
        // 创建一个Request
        final Request request = new Request.Builder()
                .url(url)
                .post(multipartBody)
                .build();

        // new call
        Call call = client.newCall(request);
        // Returns at once, and the callback runs later on an OkHttp worker thread.
        call.enqueue(callback);
    }

    /*
        *  云端服务器终端人员认证入库请求
        * */
    public void insertPeoCerLogCloud(String signString, Callback callback, String bingyaoId) {
        ParamUrl paramUrl = new ParamUrl();
        // Same URL as insertPeoCerLog. The request differs only by the item19 part added right
        // after item.
        String url = paramUrl.getUrl("INSERTPEOCERLOG");
        long timestamp = System.currentTimeMillis();
        File idCardFile, certifyFile, livenessFile;
        idCardFile = getIdCardFile();
        certifyFile = getCertifyFile();
        livenessFile = getLivenessFile();
        Log.i("cert", "insertPeoCerLog: " + timestamp);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(90, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(15, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
        RequestBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("item", signString)
                .addFormDataPart("item19", item19)
                .addFormDataPart("item7", "1")
                .addFormDataPart("item7", "0")
                .addFormDataPart("item7", "0")
                .addFormDataPart("file", bingyaoId + "_idCard_" + timestamp + ".jpg", RequestBody.create(MediaType.parse("file/*"), idCardFile))
                .addFormDataPart("file", bingyaoId + "_image_" + timestamp + ".jpg", RequestBody.create(MediaType.parse("file/*"), certifyFile))
                .addFormDataPart("file", bingyaoId + "_liveness_" + timestamp + ".jpg", RequestBody.create(MediaType.parse("file/*"), livenessFile))
                .build();
        // 创建一个Request
        final Request request = new Request.Builder()
                .url(url)
                .post(multipartBody)
                .build();

        // new call
        Call call = client.newCall(request);
        call.enqueue(callback);
    }

    /*
   *  快速人员认证注册
   * */
    public void insertPeoCerLogFast(String signString, Callback callback, String bingyaoId) {
        ParamUrl paramUrl = new ParamUrl();
        String url = paramUrl.getUrl("INSERTPEOCERLOG");
        long timestamp = System.currentTimeMillis();
        File idCardFile, certifyFile, livenessFile;
        idCardFile = getIdCardFile();
        certifyFile = getCertifyFile();
        // The third file is the recorded face.mp4 instead of eye.jpg, and its part name ends in
        // .mp4 to match.
        livenessFile = getRecorderFile();
        Log.i("cert", "insertPeoCerLog: " + timestamp);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(90, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(15, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
        RequestBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("item", signString)
                .addFormDataPart("item7", "1")
                .addFormDataPart("item7", "0")
                .addFormDataPart("item7", "0")
                .addFormDataPart("file", bingyaoId + "_idCard_" + timestamp + ".jpg", RequestBody.create(MediaType.parse("file/*"), idCardFile))
                .addFormDataPart("file", bingyaoId + "_image_" + timestamp + ".jpg", RequestBody.create(MediaType.parse("file/*"), certifyFile))
                .addFormDataPart("file", bingyaoId + "_liveness_" + timestamp + ".mp4", RequestBody.create(MediaType.parse("file/*"), livenessFile))
                .build();
        // 创建一个Request
        final Request request = new Request.Builder()
                .url(url)
                .post(multipartBody)
                .build();

        // new call
        Call call = client.newCall(request);
        call.enqueue(callback);
    }

    /**
     * Only builds the path idCard/idcard.jpg under app-specific external storage. The file is not
     * created or checked here.
     */
    private File getIdCardFile() {
        String path = ctx.getExternalFilesDir("idCard").getPath();
        File idCardFile = new File(path + File.separator + "idcard.jpg");
        return idCardFile;
    }

    /**
     * The certify directory holds both this face photo and eye.jpg from getLivenessFile.
     */
    private File getCertifyFile() {
        String path = ctx.getExternalFilesDir("certify").getPath();
        File certifyFile = new File(path + File.separator + "face.jpg");
        return certifyFile;
    }

    /**
     * Used only by insertPeoCerLogFast.
     */
    private File getRecorderFile() {
        String path = ctx.getExternalFilesDir("VideoRecorder").getPath();
        File recorderFile = new File(path + File.separator + "face.mp4");
        return recorderFile;
    }

    /**
     * Used by insertPeoCerLog and insertPeoCerLogCloud.
     */
    private File getLivenessFile() {
        String path = ctx.getExternalFilesDir("certify").getPath();
        File livenessFile = new File(path + File.separator + "eye.jpg");
        return livenessFile;
    }



    /*
    * 人员认证日志更新
    * */
    public void updatePeoCerLog(String signString, Callback callback) {
        ParamUrl paramUrl = new ParamUrl();
        String url = paramUrl.getUrl("UPDATEPEOCERLOG");

        // The connect timeout here is 60 s rather than 90 s, and the read and write timeouts stay
        // at 15 s.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(15, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
        // A URL-encoded form with one item field, without files or item7 parts.
        final FormBody.Builder builder = new FormBody.Builder();
        builder.add("item", signString);
        // 创建一个Request
        final Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();
        // new call
        Call call = client.newCall(request);
        // Like the insert methods, this returns immediately and reports only through callback.
        call.enqueue(callback);
    }
}
