/*
 * Downloads files with OkHttp and launches installation of an APK from app-specific external
 * storage. get enqueues a GET on a new client and hands the response to the caller's Callback on
 * an OkHttp worker thread. savePic uses get to write an image to disk and reports failures as an
 * update event through OpenNativeModule. installAPK opens the system package installer on
 * apk/release.apk. The BigDecimal helpers do decimal arithmetic on Double values.
 */
package com.seldato.chaoyang.request;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.seldato.chaoyang.MainApplication;
import com.seldato.chaoyang.module.OpenNativeModule;
import com.seldato.chaoyang.module.ParamUrl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadManager {
    private Context ctx;
    private OkHttpClient mClient;
    private Map<String, Call> downCalls;
    private String savePath;
    private String apkName;
    private ParamUrl paramUrl;
    private MainApplication app;
    private final String TAG = "DownloadManager";

    public DownloadManager(Context context) {
        this.ctx = context;

        downCalls = new HashMap<>();
        mClient = new OkHttpClient.Builder()
                .build();
        // installAPK looks for release.apk in this directory.
        savePath = context.getExternalFilesDir("apk").getPath();
        apkName = "release.apk";
        paramUrl = new ParamUrl();
        this.app = (MainApplication) MainApplication.getMainApplication();
    }

    /**
     * Saves picUrl to nowFace/nowFace.jpg, overwriting any earlier copy. A request failure, an
     * error status or a write error sends an "update" event with result false; success sends no
     * event.
     */
    public void savePic(String picUrl) {
        get(picUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "下载失败，" + e.getMessage());
                WritableMap upData = Arguments.createMap();
                upData.putBoolean("result", false);
                OpenNativeModule.sendEvent("update", upData);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An error status such as 404 ends in the same failure event. The response is
                // closed first because its body is never read on this path.
                if (!response.isSuccessful()) {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                InputStream is = null;
                // 1 KB buffer, so the image is copied chunk by chunk as the body streams in.
                byte[] buf = new byte[1024];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    Log.i(TAG, "文件总大小:" + total);

                    if (is != null) {
                        // The name is fixed, so each successful download replaces the previous
                        // picture.
                        File file = new File(ctx.getExternalFilesDir("nowFace"), "nowFace.jpg");
                        fos = new FileOutputStream(file);
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                    }
                    fos.flush();
                    if (fos != null) {
                        fos.close();
                    }
                    Log.i(TAG, "下载成功！");
                } catch (Exception e) {
                    // Any stream or file error goes through onFailure, so it produces the same
                    // update event as a network failure.
                    onFailure(call, new IOException(e.getMessage(), e));
                } finally {
                    // Runs on success and on failure. Closing fos again after the close above has
                    // no further effect.
                    if (is != null)
                        try {
                            is.close();
                        } catch (IOException e) {
                            Log.i(TAG, "InputStream-Error:" + e.getMessage());
                        }
                    if (fos != null)
                        try {
                            fos.close();
                        } catch (IOException e) {
                            Log.i(TAG, "OutputStream-Error:" + e.getMessage());
                        }
                }
            }
        });
    }

    /*
    * 创建download请求call
    * */
    public void get(String url, Callback callback) {

        // A new client is built for each call, and the callback runs on one of its worker threads,
        // not the main thread.
        OkHttpClient client = new OkHttpClient();

        final Request request = new Request.Builder()
                .url(url)
                .build();

        Call call = client.newCall(request);
        // Returns at once, and the result arrives only through callback.
        call.enqueue(callback);

    }


    protected void installAPK() {
        File apk = new File(savePath + "/" + apkName);

        // When the file is missing, nothing is launched and only a log line is written.
        if (!apk.exists()) {
            Log.i(TAG, "installAPK，Error: 文件不存在！");
            return;
        }

        Uri uri = null;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.i(TAG, "系统版本大于7.0");
            uri = FileProvider.getUriForFile(ctx, "com.seldato.chaoyang.fileProvider", apk);
            // ctx may be a non-Activity context, and starting an activity from one needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            Log.i(TAG, "系统版本小于7.0");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        }
        ctx.startActivity(intent);
    }

    private Double sub(Double v1, Double v2) {
        // Going through toString keeps the decimal form: sub(0.3, 0.1) gives 0.2 instead of the
        // binary result 0.19999999999999998.
        BigDecimal b1 = new BigDecimal(v1.toString());
        BigDecimal b2 = new BigDecimal(v2.toString());
        return b1.subtract(b2).doubleValue();
    }

    private Double div(Double v1, Double v2) {
        BigDecimal b1 = new BigDecimal(v1.toString());
        BigDecimal b2 = new BigDecimal(v2.toString());
        // The quotient is rounded half-up to four places, so div(1.0, 3.0) is 0.3333 and div(2.0,
        // 3.0) is 0.6667. A zero divisor throws ArithmeticException.
        return b1.divide(b2, 4, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Same rounding for an integer count over a long total: div(512, 2048L) gives 0.25.
     */
    private Double div(Integer v1, Long v2) {
        BigDecimal b1 = new BigDecimal(v1.toString());
        BigDecimal b2 = new BigDecimal(v2.toString());
        return b1.divide(b2, 4, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    private int compare(Double v1, Double v2) {
        BigDecimal b1 = new BigDecimal(v1.toString());
        BigDecimal b2 = new BigDecimal(v2.toString());
        // The -2 start value is always replaced by one of the two lines below, so the result is
        // -1, 0 or 1. For example, compare(1.5, 2.5) returns -1.
        int flag = b1.compareTo(b2) < 0 ? -1 : -2;
        flag = b1.compareTo(b2) == 0 ? 0 : flag;
        flag = b1.compareTo(b2) > 0 ? 1 : flag;
        return flag;
    }

    private static final AtomicReference<DownloadManager> INSTANCE = new AtomicReference<>();

}
