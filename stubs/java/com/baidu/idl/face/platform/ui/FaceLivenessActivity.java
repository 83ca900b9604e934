// Stand-in for the Baidu face SDK's liveness screen. The camera-side liveness check is the
// device's part: it ends in onLivenessCompletion, which, when the check is OK, saves each picture
// of base64ImageMap (base64) as <key>.jpg in the app's external "certify" folder (face.jpg,
// eye.jpg, which the uploads read) and marks the check complete.
package com.baidu.idl.face.platform.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;

import com.baidu.idl.face.platform.FaceStatusEnum;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class FaceLivenessActivity extends Activity {
    protected volatile boolean mIsCompletion = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
        if (status == FaceStatusEnum.OK) {
            for (Map.Entry<String, String> image : base64ImageMap.entrySet()) {
                try (FileOutputStream out = new FileOutputStream(new File(getExternalFilesDir("certify"), image.getKey() + ".jpg"))) {
                    out.write(Base64.decode(image.getValue(), Base64.DEFAULT));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mIsCompletion = true;
        }
    }
}
