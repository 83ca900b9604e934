/*
 * Extends the Baidu liveness screen and reports its outcome to React Native through the static
 * OpenNativeModule.facePromise, as a map holding an integer "result". A liveness pass with
 * mIsCompletion set resolves with the success code at once, and no network call is made. Any of
 * the three timeout statuses opens a confirm dialog, and its button resolves with the failed code.
 * openReact both resolves the promise and finishes the activity.
 */
package com.seldato.chaoyang.baidu;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import java.util.HashMap;

/**
 * 集成人脸识别动作  云端不集成设置
 */
public class FaceDetectExpActivity extends FaceLivenessActivity {
    /**
     * Built on the first timeout and reused for every later one.
     */
    private DefaultDialog mDefaultDialog;
    /**
     * Bound to the main looper, so toast can be called from any thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Context ctx;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
    }

    @Override
    public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
        // The base class handles completion first, and mIsCompletion is that class's field, read
        // afterwards.
        super.onLivenessCompletion(status, message, base64ImageMap);
        // OK with mIsCompletion set resolves the promise, a timeout once its dialog is confirmed;
        // other statuses end here with no result sent.
        if (status == FaceStatusEnum.OK && mIsCompletion) {
            openReact(CommonCode.CERTIFY_COMPARE_SUCCESS);
        } else if (status == FaceStatusEnum.Error_DetectTimeout || status == FaceStatusEnum.Error_LivenessTimeout || status == FaceStatusEnum.Error_Timeout) {
            showMessageDialog("生存认证", "认证超时,请重试");
        }
    }

    /**
     * Resolves the promise with a map such as {result: reason} and then closes the screen.
     * overridePendingTransition must come right after finish to set this exit's slide animation.
     */
    public void openReact( int reason) {
        WritableMap map = Arguments.createMap();
        map.putInt("result", reason);
        OpenNativeModule.facePromise.resolve(map);
        finish();
        overridePendingTransition(R.anim.in_from_top, R.anim.out_to_bottom);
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
        // The dialog is built only once, so a later call with a different title or msg still shows
        // the first text.
        if (mDefaultDialog == null) {
            DefaultDialog.Builder builder = new DefaultDialog.Builder(this);
            builder.setTitle(title).setMessage(msg)
                    .setNegativeButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // Confirming resolves the promise as failed and closes the screen.
                            mDefaultDialog.dismiss();
                            FaceDetectExpActivity.this.openReact(CommonCode.CERTIFY_COMPARE_FAILED);
                        }
                    });
            mDefaultDialog = builder.create();
            // Backing out closes the dialog without running the confirm handler, so openReact is
            // not called on that path.
            mDefaultDialog.setCancelable(true);
        }
        // Dismissing first keeps a repeated timeout from stacking the same dialog; dismissing a
        // dialog that is not showing does nothing.
        mDefaultDialog.dismiss();
        mDefaultDialog.show();
    }
    @Override
    public void finish() {
        super.finish();
    }
}
