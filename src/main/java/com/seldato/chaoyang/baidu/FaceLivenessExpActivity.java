/*
 * Runs the Baidu liveness check. On a pass, it uploads a certification record already marked
 * successful, through PeoCertLogRequest.insertPeoCerLog, and then resolves
 * OpenNativeModule.facePromise. A reply with "re" 1 resolves with CERTIFY_COMPARE_SUCCESS, adding
 * pclNo when the intent's "type" is 0. Any other "re", a network failure or unparsable JSON
 * resolves with NETWORK_ERROR after a toast. Timeout statuses open a confirm dialog that resolves
 * as failed. openReact resolves the promise and closes the screen in one step.
 */
package com.seldato.chaoyang.baidu;

import android.content.Context;
import android.content.DialogInterface;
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

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 集成人脸识别动作  云端不集成设置
 */
public class FaceLivenessExpActivity extends FaceLivenessActivity {
    private DefaultDialog mDefaultDialog;
    private Handler handler = new Handler(Looper.getMainLooper());

    private PeoCertLogRequest peopleCertLog;
    private PhoneInfo info;
    /**
     * Stays 0 unless a type 0 reply supplies pclNo. openReact includes it only when it is above 0.
     */
    private int pclNo = 0;
    private Context ctx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        peopleCertLog = new PeoCertLogRequest(this);
        info = new PhoneInfo(this);
        ctx = this;
    }

    @Override
    public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
        super.onLivenessCompletion(status, message, base64ImageMap);
        // Only a completed pass uploads; a timeout goes to the dialog instead.
        if (status == FaceStatusEnum.OK && mIsCompletion) {
            insertCertifyLog();
        } else if (status == FaceStatusEnum.Error_DetectTimeout || status == FaceStatusEnum.Error_LivenessTimeout || status == FaceStatusEnum.Error_Timeout) {
                showMessageDialog("生存认证", "认证超时,请重试");
        }
    }

    public void openReact(int reason) {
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
     * The result code is fixed to success. The server reply only chooses between this code and
     * NETWORK_ERROR.
     */
    private void insertCertifyLog() {
        int result = CommonCode.CERTIFY_COMPARE_SUCCESS;
        Log.i("cloudFace", "开始认证记录上传流程");
        // Missing extras are sent as the JSON string "null", through String.valueOf followed by
        // quote.
        String idNum = getIntent().getStringExtra("idNum");//身份证
        String name = getIntent().getStringExtra("name");//姓名
        String taskNo = getIntent().getStringExtra("taskNo");//任务ID
        String health = getIntent().getStringExtra("health");//心率
        // deviceId and ip are written between literal quotes without quote(), unlike the intent
        // extras.
        String deviceId = info.getDeviceId();
        String ip = info.getIPAddress();
        // 传入的值需转义，避免破坏JSON结构
        String ps = "{\"pclPeoId\":" + JSONObject.quote(String.valueOf(idNum)) + ",\"pclPeoName\":" + JSONObject.quote(String.valueOf(name))
                + ",\"pclPlanNo\":" + JSONObject.quote(String.valueOf(taskNo)) +
                ",\"pclResult\":\"成功\",\"pclReLive\":\"成功\",\"pclT3\":\"" + deviceId + "\",\"pclT4\":\"" + ip + "\",\"pclT5\":" + JSONObject.quote(String.valueOf(health)) + "}";
        Log.i("cloudFace", ps);
        // toast posts to the main looper, so these callbacks can show messages whatever thread
        // runs them.
        peopleCertLog.insertPeoCerLog(ps, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("cloudFace", "get获取数据失败,失败原因2：" + e.toString());
                FaceLivenessExpActivity.this.toast("网络错误，上传认证结果超时！");
                FaceLivenessExpActivity.this.openReact( CommonCode.NETWORK_ERROR);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String checkResultString = response.body().string();
                Log.i("cloudFace", "!!response.body()==" + checkResultString);
                try {
                    JSONObject object = new JSONObject(checkResultString);
                    // A missing "re" throws JSONException and ends as NETWORK_ERROR in the catch
                    // block.
                    int re = object.getInt("re");
                    if (re == 1) {
                        // Defaults to 1. "obj" is read only for type 0, so with type 1 a reply
                        // without obj still resolves as success.
                        int resultType = getIntent().getIntExtra("type", 1);
                        if (resultType == 0) {
                            JSONObject obj = object.getJSONObject("obj");
                            pclNo = obj.getInt("pclNo");
                        }
                        openReact(result);
                    } else {
                        // A missing cs throws here, before openReact, so the catch block then
                        // resolves the promise once.
                        Object cs = object.get("cs");
                        FaceLivenessExpActivity.this.toast("网络错误，上传认证结果失败！错误原因：" + cs);
                        FaceLivenessExpActivity.this.openReact(CommonCode.NETWORK_ERROR);
                        // This runs after the promise is resolved and reuses the cs already found
                        // above.
                        Log.i("cloudFace", "HTTP ERROR!! :" + object.getString("cs"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    FaceLivenessExpActivity.this.toast("网络错误，上传认证结果失败！");
                    FaceLivenessExpActivity.this.openReact(CommonCode.NETWORK_ERROR);
                }
            }
        }, taskNo);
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
     * 对话框
     *
     * @param title 标题
     * @param msg   内容
     */
    private void showMessageDialog(String title, String msg) {
        // Built once, so later calls keep the first title and message.
        if (mDefaultDialog == null) {
            DefaultDialog.Builder builder = new DefaultDialog.Builder(this);
            builder.setTitle(title).setMessage(msg)
                    .setNegativeButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            mDefaultDialog.dismiss();
                            FaceLivenessExpActivity.this.openReact(CommonCode.CERTIFY_COMPARE_FAILED);
                        }
                    });
            mDefaultDialog = builder.create();
            // Backing out dismisses the dialog without calling openReact.
            mDefaultDialog.setCancelable(true);
        }
        // Dismissing first stops a second timeout from stacking another copy of the dialog.
        mDefaultDialog.dismiss();
        mDefaultDialog.show();
    }
    @Override
    public void finish() {
        super.finish();
    }
}
