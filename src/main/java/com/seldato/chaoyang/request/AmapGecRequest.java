package com.seldato.chaoyang.request;

import android.content.Context;
import android.util.Log;

import com.seldato.chaoyang.module.ParamUrl;

import java.io.IOException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chains AMap web-service requests: a coordinate conversion, then a reverse geocode of the
 * converted point.
 */
public class AmapGecRequest {

    private Context ctx;
    private String TAG = "AmapGecRequest";
    private ParamUrl paramUrl;
    private Callback amapCallback;

    public AmapGecRequest(Context ctx) {
        this.ctx = ctx;
        this.paramUrl = new ParamUrl();
    }


    /**
     * gpsArray is appended to the URL as-is, without encoding. The caller's callback receives the
     * raw conversion response.
     */
    public void convertGps(String gpsArray, Callback callback) {

        String url = paramUrl.getAmapUrl("CONVERT") + "locations=" + gpsArray;

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

        OkHttpClient client = okHttpClientBuilder.build();
        // 创建一个Request
        final Request request = new Request.Builder()
                .url(url)
                .build();
        // new call
        Call call = client.newCall(request);
        call.enqueue(callback);
    }

    /*
     * 根据经纬度获取该位置信息
     */
    public void reGeoGps(String gpsArray, Callback callback) {
        // The caller's callback is stored and gets the second, REGEO request's answer or the
        // conversion's failure. A later call overwrites it, so overlapping calls all report to the
        // most recent callback.
        this.amapCallback = callback;
        String url = paramUrl.getAmapUrl("CONVERT") + "locations=" + gpsArray + "&&coordsys=gps";

        Log.i(TAG, "reGeoGps: " + url);

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

        OkHttpClient client = okHttpClientBuilder.build();
        Log.i(TAG, "URL: " + url);
        // 创建一个Request
        final Request request = new Request.Builder()
                .get()
                .url(url)
                .build();
        // new call
        Call call = client.newCall(request);
        // The conversion response goes to the inner callback field, which passes failures on to
        // the caller.
        call.enqueue(this.callback);
    }

    public Callback callback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            amapCallback.onFailure(call, e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            Log.i(TAG, "!!get获取数据成功了");

            // string() reads the whole body and can be consumed only once.
            String data = response.body().string();

            try {
                JSONObject jsonObject = new JSONObject(data);
                // getString throws when "locations" is absent. The exception is caught below and
                // handed to amapCallback as a failure.
                String gps = jsonObject.getString("locations");
                if (gps != null && !gps.equals("")) {
                    Log.i(TAG, "onResponse: " + gps);
                    // The converted value is passed on unchanged as the location parameter.
                    String url = paramUrl.getAmapUrl("REGEO") + "location=" + gps;
                    OkHttpClient okHttpClient = new OkHttpClient();
                    final Request request = new Request.Builder()
                            .url(url)
                            .build();
                    Call callNew = okHttpClient.newCall(request);
                    callNew.enqueue(amapCallback);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                amapCallback.onFailure(call, new IOException(e));
            }

        }
    };

    /**
     * Uses the default key and trust managers. Returns null if any step throws, because the
     * exception is swallowed.
     */
    public SSLSocketFactory createSSLSocketFactory() {

        SSLSocketFactory sslSocketFactory = null;

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // default trust managers: certificates are verified by the system
            sc.init(null, null, new SecureRandom());

            sslSocketFactory = sc.getSocketFactory();
        } catch (Exception e) {
        }

        return sslSocketFactory;
    }
}
