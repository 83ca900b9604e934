/*
 * Draws a mask over the camera view: the whole view is painted black except for a circular hole,
 * with a green ring drawn around that hole. onMeasure stores the measured size, and both onDraw
 * and getShadowRegionPath use it. The circle's radius is 0.4 of the width and its centre is 300
 * pixels below the top of the circle.
 */
package com.seldato.chaoyang.module;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class cameraView extends View{
    private int screenWidth;
    private int screenHeight;

    public cameraView(Context context){
        this(context,null);
    }

    public cameraView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public cameraView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.clipRect(0,0,screenWidth,screenHeight);
        // Everything drawn after this, including both circles, is clipped out of the hole, so the
        // hole stays see-through.
        canvas.clipPath(getShadowRegionPath(), Region.Op.DIFFERENCE);   //在裁剪区域中剔除出 path区域
        canvas.drawColor(0xFF000000);
        Paint paint=new Paint();

        paint.setColor(0xFF14BB76);
        int radius = (int)(screenWidth * 0.4);
        int x = screenWidth/2;
        int y = radius + 300;
        // The black circle of radius + 16 covers the inner part of the green one, leaving a
        // 24-pixel green ring. For a width of 1080 the radius is 432 and the centre is at (540,
        // 732).
        canvas.drawCircle( x , y,radius + 40, paint);
        paint.setColor(0xFF000000);
        canvas.drawCircle( x , y,radius + 16, paint);

        canvas.save();
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Stored for onDraw, which cannot size the mask before the first measure pass.
        screenHeight = getMeasuredHeight();
        screenWidth = getMeasuredWidth();
    }

    private Path getShadowRegionPath() {
        Path path = new Path();
        int radius = (int)(screenWidth * 0.4);
        path.addCircle( screenWidth/2 , radius + 300 , radius, Path.Direction.CW);
        return path;
    }
}
