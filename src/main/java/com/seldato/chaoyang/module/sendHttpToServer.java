/*
 * Sends HTTP POST requests to a server whose base address comes from ParamUrl.serverUrl. The
 * requests are either a form holding a JSON string or a multipart upload of a file. uploadFile
 * looks up its path suffix in the actions map by key. Every request creates a new OkHttpClient and
 * is queued asynchronously, and the caller's Callback receives the result on an OkHttp background
 * thread.
 */
package com.seldato.chaoyang.module;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/*实现功能
    1、http post访问网络
    2、上传文件
* */
public class sendHttpToServer extends Application {
    private String url = ParamUrl.serverUrl;
    /**
     * Maps action keys to path suffixes that are appended to the base url for file uploads.
     */
    private Map<String, String> actions;

    public interface httpCallback<T> {
        void AsyncLoader(T result, String errorMessage);
    }

    public sendHttpToServer() {
        url += "";
        actions = new HashMap<String, String>();
        actions.put("INSERTCONTENT", "/content/actionContentItemInsert");
        actions.put("SELECTCONTENT", "/content/actionContentItem");
    }

    public String getUrl() {
        return url;
    }

    /**
     * Sends a GET with item as a query parameter and only logs the outcome.
     */
    private void getData(String item) {
        OkHttpClient httpClient;
        httpClient = new OkHttpClient();
        String openUrl = "";
        openUrl = url + "?item=" + item;
        Request request = new Request.Builder().url(openUrl).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ggg", "!!get获取数据失败");
                Log.e("ggg", "失败原因1：" + e.getMessage());
                Log.e("ggg", "失败原因2：" + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.e("ggg", "!!get获取数据成功了");
                Log.e("ggg", "!!response.code()==" + response.code());
                // string() reads the whole body, and the body can be read only once.
                Log.e("gggg", "!!response.body().string()==" + response.body().string());
            }
        });
    }

    private void postDataWithJSON(String jsonContent, Callback callback) {
        OkHttpClient client = new OkHttpClient();
        // The JSON is sent as a form-encoded field named item to the base url, with no action
        // path.
        RequestBody formBody = new FormBody.Builder().add("item", jsonContent).build();

        Request request = new Request.Builder().url(url).post(formBody).build();
        client.newCall(request).enqueue(callback);
    }

    private void postDataWithFile(String actionInfo, File file, Callback callback) {
        // A key missing from actions makes get return null, and the concatenation then appends the
        // text "null".
        String openUrl = url + actions.get(actionInfo);

        OkHttpClient client = new OkHttpClient();

        MultipartBody multipartBody=new MultipartBody
                .Builder()                              //创建上传对象
                .setType(MultipartBody.FORM)
                .addFormDataPart("item", "{\"conTitle\":\"测试原生上传\",\"conColumn\":\"政策知识\"}")       //添加参数
                .addFormDataPart("item7","1")                           //添加其它信息
                .addFormDataPart("file",                                      //添加文件信息
                        file.getName(),                                       //文件的名称
                        RequestBody.create(MediaType.parse("file/*")   //创建文件的RequestBody
                                ,file))
                .build();

        Request request = new Request.Builder()
                .url(openUrl)
                .post(multipartBody)
                .build();
        client.newCall(request).enqueue(callback);
    }

    public void uploadJson(String jsonContent, Callback callback) {
        postDataWithJSON(jsonContent, callback);
    }

    public void uploadFile(String actionInfo, File file, Callback callback) {
        postDataWithFile(actionInfo, file, callback);
    }
}
