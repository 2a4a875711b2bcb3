/*
 * Rotary dial control that draws a background bitmap and, over it, a dial bitmap turned to match
 * the current step, and that turns touch drags around the view's centre into steps and progress
 * values. The step lives in degree, kept between 3 and 21 by touch handling, so 18 steps span
 * progress 0 to max. Touches, setProgress and onDraw all read or write it. onDraw records the
 * centre that onTouchEvent measures angles from, so a touch before the first draw is measured from
 * (0, 0). A listener set through setOnProgressChangedListener hears drag start, every move event
 * and drag end.
 */
package com.evratia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.evratia.blecar.R;

/**
 * 比例调节View
 */

public class AnalogView extends View {
    public static final String TAG = "AnalogView";
    /**
     * Static and shared by every instance; initPaints reads it, so a change only reaches views
     * created afterwards.
     */
    public static int defaultColor = Color.parseColor("#B24242");

    Paint whiteTextPaint;
    Paint blueTextPaint;
    public Paint dotPaint;
    public Paint linePaint;
    Paint bgPaint; //扇形区背景画笔
    public Paint bitmapPaint;
    float centerX = 0;
    float centerY = 0;
    String valueText;
    /**
     * After the floor in onTouchEvent this holds the 15-degree sector index (0 to 23) of the
     * previous touch, not an angle in degrees.
     */
    float lastAngle;
    float touchAngle;
    /**
     * Current dial step as a float. Step 3 maps to progress 0 and rotation 0, and touch handling
     * clamps it to 3..21.
     */
    float degree = 3;
    float padding;
    String label;
    boolean visible;
    boolean inverted;
    int progressColor;
    int lineColor;
    ProgressListener listener;

    static float screenRatioX;
    static float screenRatioY;

    private double ratio = 1;
    /**
     * Progress value at step 21; it stays 0 until setMax, and setProgress does nothing while it is
     * not positive.
     */
    private int max;
    private int dialResId;
    private int backgroundResId;

    public interface ProgressListener {
        void onDragStart();

        void onProgressChanged(int progress);

        void onDragEnd();
    }

    public AnalogView(Context context) {
        super(context);
        initPaints(context);
    }

    public AnalogView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // An absent id reads as 0.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AnalogView);
        dialResId = typedArray.getResourceId(R.styleable.AnalogView_dialImage, 0);
        backgroundResId = typedArray.getResourceId(R.styleable.AnalogView_backgroundImage, 0);
        label = typedArray.getString(R.styleable.AnalogView_label);

        typedArray.recycle();

        initPaints(context);
    }

    public AnalogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AnalogView);
        dialResId = typedArray.getResourceId(R.styleable.AnalogView_dialImage, 0);
        backgroundResId = typedArray.getResourceId(R.styleable.AnalogView_backgroundImage, 0);
        label = typedArray.getString(R.styleable.AnalogView_label);
        typedArray.recycle();

        initPaints(context);
    }

    public void setOnProgressChangedListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * initRatio runs first because both text sizes below are scaled by ratio.
     */
    void initPaints(Context context) {
        initRatio(context);
        whiteTextPaint = new Paint();
        whiteTextPaint.setColor(Color.WHITE);
        whiteTextPaint.setStyle(Paint.Style.FILL);
        // E.g. on a 720x1280 display ratio is about 0.667, so the text size is round(35 * 0.667) =
        // 23 px.
        whiteTextPaint.setTextSize(Math.round(35 * ratio));
        whiteTextPaint.setFakeBoldText(false);
        whiteTextPaint.setTextAlign(Paint.Align.CENTER);
        whiteTextPaint.setTypeface(Typeface.DEFAULT);

        blueTextPaint = new Paint();
        blueTextPaint.setColor(Color.parseColor("#1abde0"));
        blueTextPaint.setStyle(Paint.Style.FILL);
        blueTextPaint.setTextSize(Math.round(35 * ratio));
        blueTextPaint.setFakeBoldText(false);
        blueTextPaint.setTextAlign(Paint.Align.CENTER);
        blueTextPaint.setTypeface(Typeface.DEFAULT);

        bgPaint = new Paint();
        bgPaint.setColor(Color.parseColor("#222222"));
        bgPaint.setStyle(Paint.Style.FILL);

        dotPaint = new Paint();
        dotPaint.setColor(defaultColor);
        dotPaint.setStyle(Paint.Style.FILL);

        linePaint = new Paint();
        linePaint.setColor(defaultColor);
        linePaint.setStrokeWidth(7);

        valueText = "0.0";
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    private void initRatio(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // The smaller of the two axis factors wins: 720x1600 gives min(0.667, 0.833) = 0.667. Zero
        // only comes from a reported zero dimension, and then it falls back to 1.
        ratio = Math.min(width / 1080.0F, height / 1920.0F);
        if (ratio == 0) {
            ratio = 1;
        }
        Log.i(TAG, "[initRatio]ratio=" + ratio + " width:" + width + " height:" + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //canvas background
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        // Both bitmaps are decoded from resources on every draw. The background is centred
        // horizontally with its top at y = 0.
        Bitmap bg = BitmapFactory.decodeResource(getResources(), backgroundResId);
        drawRotated(canvas, bitmapPaint, bg, 0, centerX - bg.getWidth() / 2, 0);
        //steps 0-18 rotate 0-275 degree
        float rotation = (float) ((degree - 3) * 15.27);
        // Worked values for the rotation above: step 3 gives 0, step 12 gives 137.43 and step 21
        // gives 274.86 degrees.
        Log.i(TAG, "[onDraw]rotation:" + rotation);
        Bitmap dial = BitmapFactory.decodeResource(getResources(), dialResId);
        // The dial is centred horizontally, its vertical centre is aligned with the background's
        // centre and then moved 50 px down, and drawRotated turns it about its own centre.
        drawRotated(canvas, bitmapPaint, dial, rotation, centerX - dial.getWidth() / 2, (bg.getHeight() / 2 - dial.getHeight() / 2) + 50);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i("[Analog]", "action:" + event.getAction());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // With screen y pointing down, atan2 gives 0 to the right, 90 below, 180 left and -90
            // above. After subtracting 90 and wrapping into [0, 360), 0 is straight below and
            // angles grow clockwise.
            lastAngle = (float) (Math.atan2(event.getY() - centerY, event.getX() - centerX) * 180 / Math.PI);
            //adjustment angle
            lastAngle = lastAngle - 90;
            if ((lastAngle) < 0) {
                lastAngle = lastAngle + 360;
            }
            //拟合位置
            lastAngle = (float) Math.floor(lastAngle / 15.0f);
            // A press jumps straight to the touched sector, clamped to 3..21: a touch left of
            // centre is 90 degrees, so sector 6 and step 6, while straight below is sector 0 and
            // becomes step 3.
            degree = lastAngle;
            if (degree > 21) {
                degree = 21;
            }
            if (degree < 3) {
                degree = 3;
            }
            valueText = String.valueOf(degree);
            invalidate();
            listener.onDragStart();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            touchAngle = (float) (Math.atan2(event.getY() - centerY, event.getX() - centerX) * 180 / Math.PI);
            //adjustment angle
            touchAngle = touchAngle - 90;
            if ((touchAngle) < 0) {
                touchAngle = touchAngle + 360;
            }
            //拟合位置
            touchAngle = (float) Math.floor(touchAngle / 15);
            // Moving between sector 23 and sector 0 crosses the straight-down seam, so it counts
            // as one step forward or back rather than a jump of 23. Any other move adds the sector
            // difference, e.g. 6 to 9 adds 3.
            if (touchAngle == 0 && lastAngle == 23) {
                degree++;
                if (degree > 21) degree = 21;
                lastAngle = touchAngle;
            } else if (touchAngle == 23 && lastAngle == 0) {
                degree--;
                if (degree < 3) degree = 3;
                lastAngle = touchAngle;
            } else {
                degree += (touchAngle - lastAngle);
                if (degree > 21) {
                    degree = 21;
                }
                if (degree < 3) {
                    degree = 3;
                }
                lastAngle = touchAngle;
            }
            valueText = String.valueOf(degree);
            invalidate();
            // The progress is truncated: with max 100, step 12 gives 9 * 100 / 18 = 50 and step 4
            // gives 5.55, reported as 5.
            listener.onProgressChanged((int) ((degree - 3) * max / 18.0f));
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Release only notifies the listener; degree keeps the value the last move left.
            listener.onDragEnd();
            return true;
        }
        // Any other action, cancel included, goes to View's default handling.
        return super.onTouchEvent(event);
    }

    public int getProgress() {
        Log.i("[Analog]", "deg:" + degree);
        // This rounds where onProgressChanged truncates, so step 4 with max 100 reads 6 here but
        // was reported as 5 during the drag.
        return Math.round((degree - 3) * max / 18.0f);
    }

    public void setProgress(int x) {
        if (max > 0) {
            // x * 1800 / max is integer division, which keeps two decimals of the step: max 100
            // and x 33 give 59400 / 100 = 594, then 5.94, so degree 8.94.
            degree = 3 + (float) ((x * 18 * 100 / max) / 100.0);
            Log.i("[Analog][setProgress]", "deg:" + degree + " maxValue:" + max + " x:" + x);
            invalidate();
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public int getProgressColor() {
        return progressColor;
    }

    public void setProgressColor(int color) {
        progressColor = color;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int value) {
        max = value;
    }

    /**
     * Rotates the bitmap by degrees about its own centre and places it so its unrotated top-left
     * corner would sit at (pivotX, pivotY).
     */
    private void drawRotated(Canvas canvas, Paint paint, Bitmap bitmap, float degrees, float pivotX, float pivotY) {
        //创建一个空白的Matrix对象
        Matrix matrix = new Matrix();
        //创建一个horizontalOffset，VerticalOffset为bitmap中轴与旋转中心的偏离距离
        int horizontalOffset = bitmap.getWidth() / 2;
        int verticalOffset = bitmap.getHeight() / 2;
        //以原位置为中心向左上角移动bitmap的中心至（0,0）originalImage
        matrix.postTranslate(-horizontalOffset, -verticalOffset);
        //旋转degrees度
        matrix.postRotate(degrees);
        //实际做的是Rotate(degrees)，然后Translate(pivotX, pivotY)
        //移动到指定位置 其中horizontalOffset不用管，设... + horizontalOffset是为了让
        //Matrix的中心（0，0）点移到pivotX，和bitmap中轴重合，下面一样
        matrix.postTranslate(pivotX + horizontalOffset, pivotY + verticalOffset);
        //根据Matrix绘制bitmap
        canvas.drawBitmap(bitmap, matrix, paint);
    }
}
