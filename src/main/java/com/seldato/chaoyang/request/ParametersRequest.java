/*
 * Loads system parameters from the server and keeps the certification threshold in the shared
 * MainApplication object. getSystemParameters enqueues a GET on a fresh client, and the shared
 * callback parses the JSON reply. When a request fails or is refused, the callback asks the
 * handler to run getSystemParameters again. Polling therefore goes on until a readable reply with
 * re equal to 1 arrives.
 */
package com.seldato.chaoyang.request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.seldato.chaoyang.MainApplication;
import com.seldato.chaoyang.module.ParamUrl;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 系统参数获取类
 */

public class ParametersRequest {

    private Context ctx;
    private String TAG = "ParametersRequest";
    /**
     * Bound to the Looper of the thread that constructs this object, so retries are posted there
     * rather than to OkHttp's worker thread. That thread must have a Looper, or the constructor
     * throws.
     */
    private Handler handler = new Handler();
    private MainApplication app;

    public ParametersRequest(Context ctx) {
        this.ctx = ctx;
        this.app = (MainApplication) MainApplication.getMainApplication();
    }

    /**
     * Fetches system parameters and stores CERTIFY_THRESHOLD_VALUE in the application object. It
     * retries after 60 s on network failure, on a reply it cannot read, or when re is not 1.
     */
    public void getSystemParameters() {
        ParamUrl paramUrl = new ParamUrl();
        String url = paramUrl.getUrl("GETSYSTEMPARAM");
        OkHttpClient client = new OkHttpClient();
        // 创建一个Request
        final Request request = new Request.Builder()
                .url(url)
                .build();
        // new call
        Call call = client.newCall(request);
        call.enqueue(callback);

    }

    /**
     * One instance serves the first request and every retry.
     */
    public Callback callback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.i(TAG, "!!get获取数据失败");
            Log.i(TAG, "失败原因2：" + e.toString());
            // Each failure schedules exactly one new request after 60000 ms, so retries do not
            // pile up faster than one per minute per failure.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSystemParameters();
                }
            }, 60000);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            Log.i(TAG, "!!get获取数据成功了");
            Log.i(TAG, "!!response.code()==" + response.code());
            String responseData = response.body().string();

            try {
                JSONObject jsonObject = new JSONObject(responseData);
                // getInt throws when re is missing or not a number, which lands in the catch and
                // leads to a retry.
                int re = jsonObject.getInt("re");
                Log.i(TAG, "!!response.body()==" + re);
                if (re == 1) {
                    // Stays empty when no row matches, and then the stored threshold keeps
                    // whatever value it had before.
                    String thresholdValue = "";
                    JSONArray rows = jsonObject.getJSONArray("rows");
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        // Rows are scanned in order and the first CERTIFY_THRESHOLD_VALUE row
                        // wins. A row without pItem throws and the whole reply is retried.
                        if (row.getString("pItem").equals("CERTIFY_THRESHOLD_VALUE")) {
                            thresholdValue = rows.getJSONObject(i).getString("pVal");
                            break;
                        }
                    }
                    if (thresholdValue != null && !thresholdValue.isEmpty()) {
                        app.setTHRESHOLD_VALUE(thresholdValue);
                    }
                    // The logged value may come from an earlier reply if this one had no matching
                    // row.
                    Log.i(TAG, "THRESHOLD_VALUE的值是: " + app.getTHRESHOLD_VALUE());
                } else {
                    // "cs" is read with optString, so a missing one schedules no second retry
                    // below.
                    handler.postDelayed(new Runnable(){
                        public void run() {
                            //execute the task
                            getSystemParameters();
                        }
                    }, 60 * 1000);
                    String cs = jsonObject.optString("cs");
                    Log.i(TAG, "HTTP ERROR!! :" + cs);
                }
            } catch (JSONException e) {
                // A parse failure is retried as a network failure is.
                e.printStackTrace();
                onFailure(call, new IOException(e));
            }
        }
    };
}
