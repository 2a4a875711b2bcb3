/*
 * Draws a smoothed wave through a list of points as a white outline, and fills the region bounded
 * by that wave and three given points with a bitmap. updateWave rebuilds wavePath as a chain of
 * cubic Bézier segments from addSmoothSegment, copies it into fillPath, closes that through the
 * three extra points and invalidates. onDraw then strokes wavePath and draws the bitmap clipped to
 * fillPath. Both paths are shared state that each updateWave call resets and replaces.
 */
package com.evratia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.evratia.blecar.R;

import java.util.List;

/**
 * 均衡器均值动画显示
 */

public class EqWaveView extends View {
    public static final String TAG = "EqWaveView";
    public static int defaultColor = Color.parseColor("#FFFFFF");
    public Paint strokePaint;
    public Paint bitmapPaint;
    public Path wavePath;
    public Path fillPath;
    static float baseScaleX;
    static float baseScaleY;
    private double ratio = 1;
    private int imageResId;

    public EqWaveView(Context context) {
        super(context);
        initPaints(context);
    }

    public EqWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EqWaveView);
        imageResId = typedArray.getResourceId(R.styleable.EqWaveView_waveImage, 0);
        typedArray.recycle();
        initPaints(context);
    }

    public EqWaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EqWaveView);
        imageResId = typedArray.getResourceId(R.styleable.EqWaveView_waveImage, 0);
        typedArray.recycle();
        initPaints(context);
    }

    void initPaints(Context context) {
        initRatio(context);
        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2f);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wavePath = new Path();
        fillPath = new Path();
    }

    private void initRatio(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        ratio = Math.min(width / 1080.0F, height / 1920.0F);
        if (ratio == 0) {
            ratio = 1;
        }
        Log.i("AnalogView", "[initRatio]ratio=" + ratio + " width:" + width + " height:" + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The outline is stroked before clipPath, so the line itself is not cut down to the fill
        // region.
        canvas.drawPath(wavePath, strokePaint);
        // 设置裁剪路径
        canvas.clipPath(fillPath);
        Bitmap bm = BitmapFactory.decodeResource(getResources(), imageResId);
        // The bitmap is stretched over the whole canvas and shows only inside fillPath. Without
        // one (no image attribute, as from the one-argument constructor) only the outline shows.
        if (bm != null) {
            canvas.drawBitmap(bm,
                    new Rect(0, 0, bm.getWidth(), bm.getHeight()),
                    new Rect(0, 0, canvas.getWidth(), canvas.getHeight()),
                    bitmapPaint);
        }
        Log.i(TAG, "[onDraw]");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Needs at least four points. With n points it adds n - 3 segments running from points[1] to
     * points[n-2], and the first and last points only shape the ends. With fewer than four,
     * wavePath stays empty.
     */
    public void updateWave(List<WavePoint> points, WavePoint p1, WavePoint p2, WavePoint p3) {
        wavePath.reset(); // 清除所有路径

        // each step draws the curve between the two middle points of four neighbours
        for (int i = 0; i < points.size() - 3; i++) {
            WavePoint p0 = points.get(i);
            WavePoint pCur = points.get(i + 1);
            WavePoint pNext = points.get(i + 2);
            WavePoint pNextNext = points.get(i + 3);

            if (i == 0) {
                // The curve starts at the second point, because the first one only serves as the
                // previous neighbour of the first segment.
                wavePath.moveTo(pCur.x, pCur.y);
            }

            addSmoothSegment(p0.x, p0.y,
                    pCur.x, pCur.y, pNext.x, pNext.y, pNextNext.x, pNextNext.y);
        }
        fillPath.reset();
        fillPath.addPath(wavePath);
        // The fill continues from the curve's last point through p1, p2 and p3, and close() adds
        // the edge back to the curve's start.
        fillPath.lineTo(p1.x, p1.y);
        fillPath.lineTo(p2.x, p2.y);
        fillPath.lineTo(p3.x, p3.y);
        fillPath.close();
        invalidate();
    }

    public void addSmoothSegment(float p0x, float p0y,
                                 float x0, float y0, float x1, float y1,
                                 float p1x, float p1y) {

        // midpoints of the three segments
        float midx1 = (float) ((p0x + x0) / 2.0);
        float midy1 = (float) ((p0y + y0) / 2.0);
        float midx2 = (float) ((x0 + x1) / 2.0);
        float midy2 = (float) ((y0 + y1) / 2.0);
        float midx3 = (float) ((x1 + p1x) / 2.0);
        float midy3 = (float) ((y1 + p1y) / 2.0);

        // segment lengths weight the points between the midpoints
        float d1x = x0 - p0x;
        float d1y = y0 - p0y;
        float dist1 = (float) Math.sqrt(d1x * d1x + d1y * d1y);
        float d2x = x1 - x0;
        float d2y = y1 - y0;
        float dist2 = (float) Math.sqrt(d2x * d2x + d2y * d2y);
        float d3x = p1x - x1;
        float d3y = p1y - y1;
        float dist3 = (float) Math.sqrt(d3x * d3x + d3y * d3y);
        // Each weighted point lies between two midpoints at the fraction the earlier segment holds
        // of the pair's total length. It becomes NaN when both lengths are zero, as with three
        // equal points in a row.
        float p1x1 = midx1 + (midx2 - midx1) * (dist1 / (dist1 + dist2));
        float p1y1 = midy1 + (midy2 - midy1) * (dist1 / (dist1 + dist2));
        float p2x1 = midx2 + (midx3 - midx2) * (dist2 / (dist3 + dist2));
        float p2y1 = midy2 + (midy3 - midy2) * (dist2 / (dist3 + dist2));

        // control points shifted onto the curve's end points
        float CP1x1 = p1x1 + (midx2 - p1x1) * 0.6f + x0 - p1x1;
        float CP1y1 = p1y1 + (midy2 - p1y1) * 0.6f + y0 - p1y1;
        float CP2x1 = p2x1 + (midx2 - p2x1) * 0.6f + x1 - p2x1;
        float CP2y1 = p2y1 + (midy2 - p2y1) * 0.6f + y1 - p2y1;
        // Simplified, the control points are x0 + 0.6 * (mid2 - B1) and x1 + 0.6 * (mid2 - B2),
        // where B1 and B2 are the weighted points. For p0, x0, x1, p1 at x = 0, 10, 20, 30 on one
        // line: mid2 is 15, B1 is 10 and B2 is 20, giving controls 13 and 17, so the segment from
        // 10 to 20 stays straight.
        this.wavePath.cubicTo(CP1x1, CP1y1, CP2x1, CP2y1, x1, y1);
    }

    public static class WavePoint {
        public float x;
        public float y;

        public WavePoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
