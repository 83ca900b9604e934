/*
 * Photographs an ID card: each tap on takeBtn asks the TakeCamera view for a picture in the app's
 * external files folder "idCard", handing it the hint TextView as well.
 */
package com.seldato.chaoyang;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.seldato.chaoyang.module.TakeCamera;

import javax.annotation.Nullable;

/**
 * 身份证拍照页面。TakeCamera 把照片存入 idCard 文件夹，发送 idCard 事件后关闭页面。
 */
public class IdCardCameraActivity extends AppCompatActivity implements View.OnClickListener {
    private TakeCamera takeCamera;
    private TextView textView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_card_camera);
        takeCamera = findViewById(R.id.take_camera);
        textView = findViewById(R.id.tv_camera_hint);
        findViewById(R.id.takeBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The folder path is looked up on every tap, not once in onCreate.
        takeCamera.takePicture(getExternalFilesDir("idCard").getPath(), textView);
    }
}
