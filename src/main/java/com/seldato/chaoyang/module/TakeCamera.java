/*
 * Shows the back camera's live preview in portrait, takes one photo, and saves a cropped and
 * rotated part of it as idcard.jpg. The surface callbacks control the camera: surfaceCreated opens
 * and configures it, surfaceChanged starts the preview, and surfaceDestroyed releases it.
 * takePicture hands the JPEG to the jpeg callback, which saves the file and then calls openReact.
 * openReact reports the result to React as an "idCard" event and closes the host Activity. Touches
 * and explicit focus requests go through IAutoFocus and setAutoFocus.
 */
package com.seldato.chaoyang.module;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.seldato.chaoyang.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class TakeCamera extends SurfaceView implements SurfaceHolder.Callback, Camera.AutoFocusCallback {

    private static final String TAG = "TakeCamera:";
    /**
     * Real display size in pixels, filled once by getScreenMetrics and used to pick camera sizes
     * in setCameraParams.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * 相机对象
     */
    private Camera mCamera;// 相机对象
    // 主SurfaceView
    private SurfaceHolder holder;

    /**
     * Listener told about every touch on the view; null until setIAutoFocus is called.
     */
    private IAutoFocus mIAutoFocus;

    private MediaPlayer media;

    private Handler faceHandler = new Handler();

    private TessBaseAPI tessBaseAPI = new TessBaseAPI();

    private String TESSBASE_PATH = "";

    private String DEFAULT_LANGUAGE = "eng";

    private boolean notFaceless = false;

    private int checkTimes;

    /**
     * Stops takePicture from starting a second capture once one has been requested.
     */
    private boolean isChecking;


    public interface IAutoFocus {
        public void autoFocus();
    }

    private TextView textView;

    Context ctx;
    /**
     * Folder the jpeg callback writes idcard.jpg into; set by takePicture just before the capture
     * starts.
     */
    String savePath;

    public TakeCamera(Context context) {
        this(context, null);
    }

    public TakeCamera(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here, so initView registers the surface callback whichever way the view
     * is inflated.
     */
    public TakeCamera(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ctx = context;

        //开始创建内部文件夹在运行的时候
        TESSBASE_PATH = ctx.getExternalFilesDir("tess-two").getPath();
        checkTimes = 0;
        isChecking = false;

        initView();
    }

    /**
     * 初始化界面
     */

    private void initView() {

        // 获取屏幕高宽
        getScreenMetrics(ctx);
        // 设置监听
        holder = getHolder();
        holder.addCallback(this);
        // Push-buffer type is needed by camera preview before API 11; later releases ignore it.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * 获取屏幕高宽
     *
     * @param context
     */
    private void getScreenMetrics(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics outMetrics = new DisplayMetrics();
        // From API 17 getRealMetrics counts system bars too, so the size is the full panel rather
        // than the app window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getRealMetrics(outMetrics);
        } else {
            wm.getDefaultDisplay().getMetrics(outMetrics);
        }
        mScreenWidth = outMetrics.widthPixels;
        mScreenHeight = outMetrics.heightPixels;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        //初始化 api
        if (mCamera == null) {
            // Only opens when no camera is held; surfaceDestroyed sets mCamera to null so a
            // recreated surface opens it again. setCameraParams must run before preview because it
            // sizes both the camera and this view.
            mCamera = Camera.open();
            setCameraParams(mScreenWidth, mScreenHeight);
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Relies on surfaceCreated having opened the camera; it runs on every size or format
        // change.
        mCamera.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mCamera.stopPreview();
        mCamera.release();
        // Cleared so the null check in surfaceCreated reopens the camera next time.
        mCamera = null;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Called back after setAutoFocus; a failed focus is ignored.
        if (success) {
            Log.i(TakeCamera.TAG, "onAutoFocus success=" + success);
        }
    }


    /**
     * 根据屏幕方向设置宽高
     *
     * @param width
     * @param height
     */

    private void setCameraParams(int width, int height) {
        Log.i("nike!!!", "setCameraParams  width=" + width
                + "  height=" + height);
        Camera.Parameters parameters = mCamera.getParameters();

        //设置了图片的尺寸, 这里的width和height是与预览反过来的
        Camera.Size picSize = getBestPictureSize(height, width, parameters);  //拍照图片大小会按照竖屏找到一个合适的尺寸
        if (null == picSize) {
            Log.i(TAG, "null == picSize");
            picSize = parameters.getPictureSize();
        }
        parameters.setPictureSize(picSize.width, picSize.height);

        Camera.Size previewSize = getBestPreviewSize(height, width, parameters);  //摄像图尺寸也会按照竖屏找到一个合适的尺寸
        if (null == previewSize) {
            previewSize = parameters.getPreviewSize();
        }
        parameters.setPreviewSize(previewSize.width, previewSize.height);

        int previewSizeHeight = previewSize.height;
        int previewSizeWidth = previewSize.width;


        // Scales the view so the preview's short side fills the screen width. For example, a
        // 1280x720 preview on a 1080-wide screen gives a scale of 1.5, so the view height becomes
        // 1920. The compound assignment truncates to int.
        if (previewSizeHeight < width) { //如果预览高度小于屏幕宽度，按比例缩放预览宽度
            float scaleOfWidth = (float) width / previewSizeHeight;
            previewSizeWidth *= scaleOfWidth;
        } else {
            width = previewSizeHeight;
        }

        // The cast requires this view to sit directly inside a RelativeLayout.
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) getLayoutParams();
        param.width = width;
        param.height = previewSizeWidth;

        Log.i(TAG, "大小,预览宽度: " + width + ",预览高度：" + previewSizeWidth);

        setLayoutParams(param);

        parameters.setJpegQuality(100);
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous focus is used only when the device lists it; otherwise the default focus mode
        // stays.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            //自动对焦模式
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        mCamera.cancelAutoFocus();
        //设置角度
        mCamera.setDisplayOrientation(90);


        //设置参数
        mCamera.setParameters(parameters);

    }

    /**
     * Keeps only a centred strip 0.625 of the image height wide and turns it upright. For a
     * 1920x1080 JPEG, cutWidth = 675 and startWidth = 960 - 337 = 623, so columns 623 to 1297 are
     * kept. After rotating by 90 degrees the saved image is 1080x675.
     */
    private Camera.PictureCallback jpeg = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            BufferedOutputStream bos = null;
            Bitmap bm = null;
            boolean saved = false;
            try {
                // 获得图片
                bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                int bmwidth = bm.getWidth();
                int bmheight = bm.getHeight();
                int cutWidth = (int) (bmheight * 0.625);
                int startWidth = bmwidth / 2 - cutWidth / 2;
                Matrix matrix = new Matrix();
                matrix.postRotate(90f, bmwidth / 2, bmheight / 2);
                bm = Bitmap.createBitmap(bm, startWidth, 0, cutWidth, bmheight, matrix, false);

                // 检查是否有存储卡
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    // 创建文件
                    File f = new File(savePath + "/idcard" + ".jpg");
                    if (!f.exists()) {
                        f.createNewFile();
                    }
                    // 打开输出流
                    bos = new BufferedOutputStream(new FileOutputStream(f));
                    // 写入文件
                    saved = bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                } else {
                    Toast.makeText(ctx, "没有检测到内存卡", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                try {
                    // 关闭流
                    if (bos != null) {
                        bos.flush();
                        bos.close();
                    }
                    // 释放资源
                    if (bm != null) {
                        bm.recycle();
                    }
                    // Runs in finally, so a decode or write failure is still reported to React
                    // with false.
                    openReact(saved);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 对焦拍摄
     *
     * @param savePath
     */
    public void takePicture(String savePath, TextView textView) {
        // Any repeat call after the first returns without taking a picture. The camera must
        // already be open, which happens in surfaceCreated.
        if (isChecking) {
            return;
        }
        isChecking = true;
        this.textView = textView;
        this.savePath = savePath;
        mCamera.takePicture(null, null, jpeg);
    }

    public void testSize(TextView textView) {
        Camera.Parameters parameters = mCamera.getParameters();
    }

    public void setIAutoFocus(IAutoFocus iAutoFocus, TextView tv) {
        mIAutoFocus = iAutoFocus;
        this.textView = tv;
    }

    public void setAutoFocus() {
        // Runs one focus pass and reports the result to onAutoFocus on this view.
        mCamera.autoFocus(this);
    }

    public boolean onTouchEvent(MotionEvent event) {

        // Fires for every MotionEvent, including moves and lifts, not only the first touch.
        if (mIAutoFocus != null) {
            mIAutoFocus.autoFocus();
        }
        return super.onTouchEvent(event);
    }

    /**
     * ctx must be an Activity, because it is cast to close the screen after the event is sent. The
     * camera itself is released later, when the surface is destroyed.
     */
    public void openReact(boolean isCapture) {
        WritableMap params = Arguments.createMap();
        params.putBoolean("isCapture", isCapture);

        OpenNativeModule.sendEvent("idCard", params);

        mCamera.stopPreview();
        ((Activity) ctx).finish();
        ((Activity) ctx).overridePendingTransition(R.anim.in_from_top, R.anim.out_to_bottom);
    }

    /**
     * 返回最合适的尺寸(最接近正屏幕的resolution)
     *
     * @param surfaceWidth
     * @param surfaceHeight
     * @param params
     * @return
     */
    private Camera.Size getBestPreviewSize(int surfaceWidth, int surfaceHeight, Camera.Parameters params) {
        Log.i("dik!!!", "初始化尺寸  width=" + surfaceWidth
                + "  height=" + surfaceHeight);
        Camera.Size result = null;

        for (Camera.Size s : params.getSupportedPreviewSizes()) {
            Log.i("dike!!!", "预览尺寸列表:  width=" + s.width
                    + "  height=" + s.height);

            if (s.width <= surfaceWidth && s.height <= surfaceHeight) {
                // 取不超出范围的最大尺寸
                if (result == null || s.width * s.height > result.width * result.height) {
                    result = s;
                }
            }
        }
        if (result != null) {
            Log.i("dik!!!", "结果是:  width=" + result.width
                    + "  height=" + result.height);
        }
        return result;
    }

    /**
     * 返回的是最大的照片
     *
     * @param surfaceHeight
     * @param surfaceWidth
     * @param param
     * @return
     */
    private Camera.Size getBestPictureSize(int surfaceHeight, int surfaceWidth, Camera.Parameters param) {
        Log.i(TAG, "初始化尺寸  width=" + surfaceHeight + "  height=" + surfaceWidth);
        Camera.Size result = null;
        for (Camera.Size s : param.getSupportedPictureSizes()) {
            if (s.width <= surfaceHeight && s.height <= surfaceWidth) {
                if (result == null || s.width * s.height > result.width * result.height) {
                    result = s;
                }
            }
        }
        return result;
    }
}
