/*
 * Shows a full-screen ID card scanner and reports its outcome to JavaScript through the promise
 * held in OpenNativeModule. onCreate sets the hint text, configures the ScannerView with a masked
 * viewfinder and result callback, plays a sound and starts a 30-second countdown. A recognised
 * card sets scanned, vibrates and resolves the promise with status true and the ID number. A
 * timeout with nothing scanned resolves it with status false, and the back button closes without
 * resolving it. Each path that closes the screen uses the same slide animation, and onDestroy
 * stops the vibrator, timer and player.
 */
package com.seldato.chaoyang;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.bradero.scanner.IScanner;
import com.bradero.scanner.IViewFinder;
import com.bradero.scanner.Result;
import com.bradero.scanner.ScannerView;
import com.seldato.chaoyang.module.OpenNativeModule;

import javax.annotation.Nullable;

public class ScannerActivity extends AppCompatActivity implements View.OnClickListener {
    private String TAG = "scannerActivity";
    private ScannerView scannerView;
    /**
     * Set by the scan callback and read by the timer: onTick cancels itself once it is true, and
     * onFinish reports failure only while it is false.
     */
    private boolean scanned = false;
    /**
     * 30000 ms is a 30-second timeout; once a scan happens, onTick stores the time still left
     * here.
     */
    private long countMills = 30000;

    private AppCompatImageView backIv;

    private Vibrator vibrator;
    private TextView textView;
    private CountDownTimer timer;

    private MediaPlayer media;
    private Context ctx;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        // The layout has to be set before setText and the findViewById calls can find tv_hint,
        // backIv and sv.
        setContentView(R.layout.activity_scanner);
        textView = this.findViewById(R.id.tv_hint);
        setText();
        backIv = findViewById(R.id.backIv);
        backIv.setOnClickListener(this);
        scannerView = findViewById(R.id.sv);
        scannerView.setShouldAdjustFocusArea(true);
        // The inner ViewFinder supplies the framing rectangle through IViewFinder.getFramingRect
        // and darkens the area around it.
        scannerView.setViewFinder(new ViewFinder(this));
        scannerView.setSaveBmp(true);
        scannerView.setRotateDegree90Recognition(true);
        scannerView.setEnableIdCard(true);
        scannerView.setCallback(new com.bradero.scanner.Callback() {
            @Override
            public void result(Result result) {
                // Set before the promise is resolved, so the timer's onFinish cannot also report a
                // failure.
                scanned = true;
                getIntent().getBooleanExtra("isCheck", true);
                Log.i(TAG, "result: " + result.toString());
                //扫描成功
                startVibrator();
                openReact(result.getIdNum());
            }
        });
        scannerView.setScanner(new IScanner() {
            @Override
            public Result scan(byte[] data, int width, int height) throws Exception {
                //如果要使用多个识别器，请在此处自己实现
                return null;
            }
        });
        if (media != null) {
            media.stop();
        }
        // Plays the raw sound once when the screen opens; onDestroy stops and releases it.
        media = MediaPlayer.create(this, R.raw.idcard_scan);
        media.start();

        // Started last, after the view and callback are in place, so the timeout counts from a
        // ready scanner.
        countDown(countMills);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scannerView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer here keeps onFinish from resolving the promise or finishing after
        // the activity is gone.
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        if (timer != null) {
            timer.cancel();
        }
        if (media != null) {
            media.stop();
            media.release();
        }
        super.onDestroy();
    }

    // 识别成功后震动提示
    private void startVibrator() {
        if (vibrator == null) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
        vibrator.vibrate(300);
    }

    /**
     * 倒计时，超时仍未识别则返回失败并关闭页面
     */
    private void countDown(long milliSecond) {
        Log.i(TAG, "countDown: 进来了");
        // Ticks every 1000 ms, so a 30000 ms run logs about one line per second, e.g. 29500 ms
        // left prints 29.
        timer = new CountDownTimer(milliSecond, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.i(TAG, "距离超时，还剩: " + millisUntilFinished / 1000 + "秒");

                // After a scan, the next tick cancels the timer so onFinish never runs, and the
                // remaining time is saved.
                if (scanned) {
                    if (timer != null) {
                        timer.cancel();
                    }
                    countMills = millisUntilFinished;
                }
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "倒计时结束！");
                // Resolves the promise with status false only when no scan has arrived, then
                // closes.
                if (!scanned) {
                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putBoolean("status", false);
                    OpenNativeModule.idcardPromise.resolve(writableMap);
                    ScannerActivity.this.finish();
                    ScannerActivity.this.overridePendingTransition(R.anim.in_from_top, R.anim.out_to_bottom);
                }
            }
        };
        if (timer != null) {
            timer.start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Stops the sound and cancels the timer, so no status-false result follows; the
            // promise is left unresolved.
            case R.id.backIv:
                if (media != null) {
                    media.stop();
                }
                if (timer != null) {
                    timer.cancel();
                }
                this.finish();
                this.overridePendingTransition(R.anim.in_from_top, R.anim.out_to_bottom);
                break;
        }
    }

    /**
     * Draws a translucent mask with a clear centred rectangle whose width is widthRatio of the
     * view and whose height is heightWidthRatio of that width.
     */
    class ViewFinder extends View implements IViewFinder {
        private float widthRatio = 1f;
        /**
         * With widthRatio 1, a 1080 px wide view gets a frame 1080 px wide and 675 px tall.
         */
        private float heightWidthRatio = 0.625f;

        /**
         * A negative offset means the frame is centred on that axis instead of placed at a fixed
         * position.
         */
        private int leftOffset = -1;
        private int topOffset = -1;

        private int laserColor = 0xff14bb76;
        /**
         * ARGB colour: the leading 0xbb alpha makes the black mask partly see-through.
         */
        private int maskColor = 0xbb000000;
        private int borderColor = 0xff14bb76;

        private int borderStrokeWidth = 12;
        private int borderLineLength = 72;

        private Paint laserPaint;
        private Paint maskPaint;
        private Paint borderPaint;

        private int position;

        private Rect framingRect;

        public ViewFinder(Context context) {
            super(context);
            // Clears the will-not-draw flag so onDraw is called for this view.
            setWillNotDraw(false);
            laserPaint = new Paint();
            laserPaint.setColor(laserColor);
            laserPaint.setStyle(Paint.Style.FILL);

            maskPaint = new Paint();
            maskPaint.setColor(maskColor);
            borderPaint = new Paint();
            borderPaint.setColor(borderColor);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderStrokeWidth);
            borderPaint.setAntiAlias(true);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // The frame exists only after the first size change; until then getFramingRect returns
            // null and onDraw draws nothing.
            updateFramingRect();
        }

        @Override
        public void onDraw(Canvas canvas) {
            Rect frame = getFramingRect();
            if (frame == null) {
                return;
            }

            drawViewFinderMask(canvas);
        }

        private void drawViewFinderMask(Canvas canvas) {
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            Rect framingRect = getFramingRect();
            // The four rectangles cover the top band, the left and right strips beside the frame,
            // and the bottom band, leaving the frame itself clear.
            canvas.drawRect(0, 0, width, framingRect.top, maskPaint);
            canvas.drawRect(0, framingRect.top, framingRect.left, framingRect.bottom, maskPaint);
            canvas.drawRect(framingRect.right, framingRect.top, width, framingRect.bottom, maskPaint);
            canvas.drawRect(0, framingRect.bottom, width, height, maskPaint);
        }

        private synchronized void updateFramingRect() {
            Point viewResolution = new Point(getWidth(), getHeight());
            int width;
            int height;

            // Example for a 1080×1920 view: width 1080, height 675, left (1080-1080)/2 = 0, top
            // (1920-675)/2 = 622, giving Rect(0, 622, 1080, 1297).
            width = (int) (getWidth() * widthRatio);
            height = (int) (heightWidthRatio * width);
            int leftOffset = this.leftOffset;
            if (leftOffset < 0) {
                leftOffset = (viewResolution.x - width) / 2;
            }
            int topOffset = this.topOffset;
            if (topOffset < 0) {
                topOffset = (viewResolution.y - height) / 2;
            }

            framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
        }

        @Override
        public Rect getFramingRect() {
            return framingRect;
        }
    }

    /**
     * 扫描后触发函数
     */
    public void openReact(String res) {
        // 通知js
        WritableMap writableMap = Arguments.createMap();
        writableMap.putBoolean("status", true);
        writableMap.putString("idNum", res);
        // Resolves the promise in OpenNativeModule's static field with status true and the ID
        // number, then finishes with the same animation as the other exits.
        OpenNativeModule.idcardPromise.resolve(writableMap);
        this.finish();
        this.overridePendingTransition(R.anim.in_from_top, R.anim.out_to_bottom);
    }

    private void setText() {
        textView = this.findViewById(R.id.tv_hint);
        //设置字体样式
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textView.setText("请将身份证放置到取景框内");
        /**
         * 获取布局参数，采用的是RelativeLayout.LayoutParams
         */
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        // 身份证扫描框高度 = 屏幕宽度 * 0.625
        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        // Mirrors the viewfinder's frame height, which is 0.625 times its width.
        double height = width * 0.625;
        // Example with a 1920 px high display, height 675 and line height 50:
        // (int)((1920-56-675)/2D) = 594, halved to 297, minus 25, plus 56 gives a top margin of
        // 328.
        layoutParams.topMargin = (int) ((wm.getDefaultDisplay().getHeight() - 56 - height) / 2D) / 2 - textView.getLineHeight() / 2 + 56;
        textView.setLayoutParams(layoutParams);
    }
}
