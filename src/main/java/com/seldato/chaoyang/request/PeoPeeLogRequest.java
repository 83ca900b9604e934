/*
 * Sends one log entry to the server: insertPeeCerLog posts a form with a single "item" field to
 * the URL that ParamUrl gives for the "INSERTPEOPEELOG" key, and returns at once.
 */
package com.seldato.chaoyang.request;

import android.content.Context;

import com.seldato.chaoyang.module.ParamUrl;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class PeoPeeLogRequest {
    private Context ctx;

    public PeoPeeLogRequest(Context ctx) {
        this.ctx = ctx;
    }

    public void insertPeeCerLog(String item,Callback callback ){
        String url = new ParamUrl().getUrl("INSERTPEOPEELOG");
        OkHttpClient okHttpClient = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("item",item);
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        // enqueue runs the call asynchronously, and OkHttp invokes the callback on one of its
        // worker threads rather than the main thread.
        okHttpClient.newCall(request).enqueue(callback);
    }
}
