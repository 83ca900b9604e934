/*
 * Records video from a CameraView: the view's camera follows the activity's resume and pause, and
 * one button toggles recording on and off. The recording flag is the only state that onClick and
 * onPause share. A pause while recording goes through onClick, so the recorder is stopped and the
 * label reset before cameraView.onPause runs.
 */
package com.seldato.chaoyang;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.seldato.chaoyang.views.CameraView;

import javax.annotation.Nullable;

/**
 * 人脸录像页面。CameraView 随页面开关相机，按钮开始和停止录像。
 */
public class FaceVideoActivity extends AppCompatActivity implements View.OnClickListener {
    private CameraView cameraView;
    private Button recordBtn;
    private boolean recording = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_video);
        cameraView = findViewById(R.id.camera_view);
        recordBtn = findViewById(R.id.recordBtn);
        recordBtn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.onResume();
    }

    @Override
    protected void onPause() {
        // Stopping through onClick, before cameraView.onPause, keeps the flag, the label and the
        // view in step when the screen leaves mid-recording.
        if (recording) {
            onClick(recordBtn);
        }
        cameraView.onPause();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (recording) {
            cameraView.stopRecording();
            recordBtn.setText("录制");
        } else {
            cameraView.startRecording();
            recordBtn.setText("停止");
        }
        // Flipped only after the call returns, so a start or stop that throws leaves the flag
        // unchanged.
        recording = !recording;
    }
}
