/*
 * Runs the Baidu liveness check. On a pass, it builds a certification record from intent extras
 * and device info and posts it with PeoCertLogRequest.insertPeoCerLogCloud. The server reply then
 * decides what OpenNativeModule.facePromise is resolved with: "re" must be 1, and obj.success
 * picks success or failure. When the intent's "type" is 0, obj.pclNo is also kept and added to the
 * result. A network failure, a "re" other than 1 or malformed JSON resolves with NETWORK_ERROR and
 * shows a toast. Timeouts open a confirm dialog that resolves as failed. Every resolution goes
 * through openReact, which also finishes the activity.
 */
package com.seldato.chaoyang.baidu;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.ui.FaceLivenessActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.seldato.chaoyang.R;
import com.seldato.chaoyang.baidu.widget.DefaultDialog;
import com.seldato.chaoyang.error.CommonCode;
import com.seldato.chaoyang.module.OpenNativeModule;
import com.seldato.chaoyang.module.PhoneInfo;
import com.seldato.chaoyang.request.PeoCertLogRequest;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 集成人脸识别动作  云端集成
 */
public class FaceLivenessCloudActivity extends FaceLivenessActivity {
    private DefaultDialog mDefaultDialog;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Created in onCreate with this activity as context. It must exist before onLivenessCompletion
     * uploads anything.
     */
    private PeoCertLogRequest peopleCertLog;
    private PhoneInfo info;
    /**
     * Record number from the server reply. 0 means none, and openReact adds it only when it is
     * above 0.
     */
    private int pclNo = 0;
    private int times = 0;
    private Context ctx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        peopleCertLog = new PeoCertLogRequest(this);
        info = new PhoneInfo(this);
        ctx = this;
        Log.i("cloudFace", "onCreate: 开启云端人脸认证");
    }

    @Override
    public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
        super.onLivenessCompletion(status, message, base64ImageMap);
        // Only a completed pass starts the upload; the result is sent only once the server
        // replies.
        if (status == FaceStatusEnum.OK && mIsCompletion) {
            insertCertifyLog(true);
        } else if (status == FaceStatusEnum.Error_DetectTimeout || status == FaceStatusEnum.Error_LivenessTimeout || status == FaceStatusEnum.Error_Timeout) {
            showMessageDialog("生存认证", "认证超时,请重试");
        }
    }

    /**
     * For example, when type is 1, pclNo stays 0 and the map holds only "result". When type is 0
     * and the server returns pclNo 42, the map is {result, pclNo: 42}.
     */
    public void openReact( int reason) {
        WritableMap map = Arguments.createMap();
        map.putInt("result", reason);
        if (pclNo > 0) {
            map.putInt("pclNo", pclNo);
        }
        OpenNativeModule.facePromise.resolve(map);
        finish();
        overridePendingTransition(R.anim.in_from_top, R.anim.out_to_bottom);
    }

    /**
     * result only picks the pclReLive text: true gives 成功 and false gives 失败.
     */
    private void insertCertifyLog(boolean result) {
        String r = "失败";
        if (result) {
            r = "成功";
        }
        Log.i("cloudFace", "开始认证记录上传流程");
        // A missing extra becomes the text "null" through String.valueOf, and quote then writes it
        // as the JSON string "null".
        String idNum = getIntent().getStringExtra("idNum");//身份证
        String name = getIntent().getStringExtra("name");//姓名
        String taskNo = getIntent().getStringExtra("taskNo");//任务ID
        String health = getIntent().getStringExtra("health");//心率
        // deviceId and ip are placed between literal quotes without quote(). The extras pass
        // through quote(), so idNum 110 becomes "pclPeoId":"110".
        String deviceId = info.getDeviceId();
        String ip = info.getIPAddress();
        // 传入的值需转义，避免破坏JSON结构
        String ps = "{\"pclPeoId\":" + JSONObject.quote(String.valueOf(idNum)) + ",\"pclPeoName\":" + JSONObject.quote(String.valueOf(name))
                + ",\"pclPlanNo\":" + JSONObject.quote(String.valueOf(taskNo))
                + ",\"pclReLive\":\"" + r + "\",\"pclT3\":\"" + deviceId
                + "\",\"pclT4\":\"" + ip + "\",\"pclT5\":" + JSONObject.quote(String.valueOf(health)) + "}";
        Log.i("cloudFace", ps);
        // taskNo goes to the request as a separate argument. The callbacks use toast, which posts
        // to the main looper, so they do not depend on the calling thread.
        peopleCertLog.insertPeoCerLogCloud(ps, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("cloudFace", "失败原因2：" + e.toString());
                toast("网络错误，上传认证结果超时！");
                openReact( CommonCode.NETWORK_ERROR);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once into a string and used for both logging and parsing.
                String checkResultString = response.body().string();
                Log.i("cloudFace", "!!response.body()==" + checkResultString);
                try {
                    Log.i("cloudFace", "进来了！！");
                    JSONObject object = new JSONObject(checkResultString);
                    // A missing or non-integer "re" throws JSONException, which the catch block
                    // turns into NETWORK_ERROR.
                    int re = object.getInt("re");
                    Log.i("cloudFace", "!!response.body()==" + re);
                    if (re == 1) {
                        // Defaults to 1, so pclNo is read only when the caller passes type 0
                        // explicitly.
                        int resultType = getIntent().getIntExtra("type", 1);
                        Log.i("cloudFace", "onResponse: type是"+resultType );
                        // obj is required here whatever the type; if it is missing, the reply ends
                        // in the catch block.
                        JSONObject obj = object.getJSONObject("obj");
                        if (resultType == 0) {
                            pclNo = obj.getInt("pclNo");
                            Log.i("cloudFace", "pclNo是"+pclNo );

                        }
                        // A missing success flag also throws and falls through to NETWORK_ERROR.
                        boolean result = obj.getBoolean("success");
                        Log.i("cloudFace", "!!!result" + result);
                        if (result) {
                            openReact( CommonCode.CERTIFY_COMPARE_SUCCESS);
                        } else {
                            openReact( CommonCode.CERTIFY_COMPARE_FAILED);
                        }
                    } else {
                        // Reading cs before openReact means a reply without cs fails here, so the
                        // catch block is the only resolution in that case.
                        object.get("cs");
                        toast("网络错误，上传认证结果失败！错误原因：" + checkResultString);
                        openReact( CommonCode.NETWORK_ERROR);
                        // This runs after the promise is already resolved; cs was checked to exist
                        // above.
                        Log.i("cloudFace", "HTTP ERROR!! :" + object.getString("cs"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    toast("网络错误，上传认证结果失败！");
                    openReact(CommonCode.NETWORK_ERROR);
                }
            }
        },taskNo);
    }

    private void toast(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(ctx, text, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Returns the decoded face.jpg from the "certify" external files directory. It returns null
     * when the file is absent (after a short toast), when decoding fails, or when an exception is
     * caught. That includes getExternalFilesDir returning null.
     */
    private Bitmap getFace() {
        Bitmap bitmap = null;
        try {
            String filePath = ctx.getExternalFilesDir("certify").getAbsolutePath() + "/face.jpg";
            File file = new File(filePath);
            if (!file.exists()) {
                // Unlike toast, this shows the Toast directly on the calling thread.
                Toast.makeText(ctx, "身份证头像图片不存在", Toast.LENGTH_SHORT).show();
            } else {
                bitmap = BitmapFactory.decodeFile(file.getPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Deletes idcard.jpg, face.jpg and face.mp4 from their three external files directories. Each
     * "已删除" log checks only that the file is absent afterwards, so it also appears when the file
     * never existed.
     */
    private void clearFile() {
        String path;
        File file;
        // This has no try block, so a null directory here would throw out of clearFile.
        path = ctx.getExternalFilesDir("idCardCheck").getPath();
        file = new File(path + File.separator + "idcard.jpg");
        if(file.exists()){
            file.delete();
        }
        if(!file.exists()){
            Log.i("cloudFace","idcard已删除");
        }
        path = ctx.getExternalFilesDir("certify").getPath();
        file = new File(path + File.separator + "face.jpg");
        if(file.exists()){
            file.delete();
        }
        if(!file.exists()){
            Log.i("cloudFace","face已删除");
        }
        path = ctx.getExternalFilesDir("VideoRecorder").getPath();
        file = new File(path + File.separator + "face" + ".mp4");
        if(file.exists()){
            file.delete();
        }
        if(!file.exists()){
            Log.i("cloudFace","video已删除");
        }

    }

    /**
     * 对话框
     *
     * @param title 标题
     * @param msg   内容
     */
    private void showMessageDialog(String title, String msg) {
        // Built once, so only the first title and msg are ever shown.
        if (mDefaultDialog == null) {
            DefaultDialog.Builder builder = new DefaultDialog.Builder(this);
            builder.setTitle(title).setMessage(msg)
                    .setNegativeButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            mDefaultDialog.dismiss();
                            FaceLivenessCloudActivity.this.openReact(CommonCode.CERTIFY_COMPARE_FAILED);
                        }
                    });
            mDefaultDialog = builder.create();
            // Backing out closes the dialog without running the confirm handler, so openReact is
            // not called.
            mDefaultDialog.setCancelable(true);
        }
        // Dismissing before showing keeps repeated timeouts from stacking the dialog.
        mDefaultDialog.dismiss();
        mDefaultDialog.show();
    }
    @Override
    public void finish() {
        super.finish();
    }
}
