/*
 * Lets the user place a dot inside a rectangle and reads its position as two integers from 0 to
 * maxValue, with X growing to the right and Y growing upward. onMeasure takes the track size from
 * this view, and updateUnits turns it into pixels per value step. Touch, setValueX/Y, setUnitX/Y
 * and the increment methods all move the dot with setX/setY and then report through
 * PositionListener. A touch jumps the dot on down and follows the finger once a drag passes the
 * threshold. On release the dot snaps to the middle value and the position is committed, while a
 * tap in the centre zone only fires onCenterTapped.
 */
package com.evratia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evratia.blecar.R;
import com.evratia.util.AppUtils;

/**
 * 一个配合一个圆点可以滑动进行取值的View，有X/Y两个方向的取值和回调
 */
@SuppressLint("AppCompatCustomView")
public class DotSliderView extends RelativeLayout {

    private static final String TAG = "com.evratia.view.e";
    private static final int DOT_TAG = 100;
    /**
     * The only child; its x and y are the dot's left and top edges in this view's coordinates, not
     * its centre.
     */
    private ImageView dot;
    /**
     * Top of the range on both axes. Until it is positive, updateUnits leaves unitX and unitY at
     * 0.
     */
    private int maxValue;
    // 滑动条可以达到的宽度
    private int trackWidth;
    // 点轮廓宽度
    private int dotWidth;
    // 滑动条可以达到的高度
    private int trackHeight;
    // 点轮廓高度
    private int dotHeight;
    // X轴单位是单位总值的长度
    private float unitX;
    // Y轴单位是单位总值的高度
    private float unitY;
    /**
     * Current values in 0..maxValue; valueY counts up from the bottom edge.
     */
    private int valueX;
    private int valueY;
    private Context context;
    /**
     * Touch-down point in view pixels, used to measure drag distance and to test for a centre tap
     * on release.
     */
    private float downX;
    private float downY;
    /**
     * True once the current touch has moved beyond dragThreshold; reset on each ACTION_DOWN and on
     * release after a drag.
     */
    private boolean dragging = false;
    /**
     * Distance in pixels, on either axis, that a finger must travel from the down point before the
     * dot follows it.
     */
    private float dragThreshold = 30;

    public interface PositionListener {
        /**
         * 位置改变时的回调，这里是在拖动结松手时触发
         * @param x 圆点的x值
         * @param y 圆点的y值
         */
        void onPositionChanged(int x, int y);
        /**
         * 位置实时改变时的回调
         */
        void onPositionMoving(int x, int y);
        /**
         * 值范围改变时的回调
         */
        void onRangeChanged();
        /**
         * Receives the dot's centre in this view's pixel coordinates plus its measured size, after
         * each placement.
         */
        void onDotMoved(float centerX, float centerY, float dotWidth, float dotHeight);
        /**
         * Sent when a tap lands in the centre zone; onPositionChanged is not sent for that touch.
         */
        void onCenterTapped();
    }
    private PositionListener positionListener;

    public DotSliderView(Context context) {
        super(context);
        initDot(context);
    }

    public DotSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDot(context);
    }

    public boolean isDragging() {
        return dragging;
    }

    private void initDot(Context context) {
        this.context = context;
        dot = new ImageView(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // CENTER_IN_PARENT only fixes the dot's layout slot; setX and setY later shift it away
        // from that slot.
        lp.addRule(CENTER_IN_PARENT, 1);
        dot.setLayoutParams(lp);
        dot.setImageResource(R.drawable.setting_icon_speaker_dot);
        dot.setTag(DOT_TAG);
        addView(dot);
        //获取小圆点轮廓的宽度
        dot.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // An UNSPECIFIED measure gives the drawable's natural size before any layout pass, so
        // dotWidth and dotHeight are known as soon as the view is built.
        dotWidth = dot.getMeasuredWidth();
        dotHeight = dot.getMeasuredHeight();
        Log.i(TAG, "[onMeasure][dot]width=" + dotWidth + " height=" + dotHeight);
    }

    /**
     * 更新X和Y方向单位时的计算
     */
    private void updateUnits() {
        // A unit is the number of pixels the dot travels per value step. The dot's own size is
        // subtracted so that maxValue puts it flush with the far edge. Example: trackWidth 300,
        // dotWidth 20 and maxValue 14 give unitX 20. The calculation is skipped until track and
        // range are positive, so a zero maxValue never divides.
        if (trackWidth > 0 && trackHeight > 0 && maxValue > 0) {
            unitX = (float) (trackWidth - dotWidth) / maxValue;
            unitY = (float) (trackHeight - dotHeight) / maxValue;
            Log.i(TAG, "[setMaxValue]value=" + maxValue + " unitX=" + unitX + " unitY=" + unitY);
            // Fires on every measure pass with a positive size, not only when maxValue changes.
            if (positionListener != null)
                positionListener.onRangeChanged();
        }
    }

    /**
     * 设置X和Y方向最大单位，影响游标可移动范围
     * @param value 最大值
     */
    public void setMaxValue(int value) {
        maxValue = value;
        updateUnits();
    }

    /**
     * Steps go through setValueX, so at 0 or maxValue the value stays put and listeners are still
     * notified.
     */
    public void incrementX() {
        setValueX(valueX + 1);
    }

    public void decrementX() {
        setValueX(valueX - 1);
    }

    public void decrementY() {
        setValueY(valueY - 1);
    }

    public void incrementY() {
        setValueY(valueY + 1);
    }

    /**
     * 通知位置改变
     */
    public void commitPosition() {
        // The values are read back from the dot's pixel position, so the report matches what is
        // drawn.
        syncValueX();
        syncValueY();
        if (positionListener != null)
            positionListener.onPositionChanged(valueX, valueY);
    }

    public void setOnPosChanged(PositionListener lis) {
        positionListener = lis;
    }

    /**
     * 拖动松手后调整圆点到刻度值
     * @param snap false=不调整
     */
    private void snapToCenter(boolean snap) {
        // Does nothing when snap is false. If the dot's position maps to the middle value, it is
        // placed at the exact centre. In the example above, x 150 gives value 7 and the dot moves
        // to 140.
        if (!snap)
            return;
        // recentX truncates, so with unitX 20 any x from 140 up to just under 160 counts as value
        // 7. recentY is measured from the bottom edge to match valueY.
        int recentX = (int) (dot.getX() / unitX);
        int recentY = (int) ((trackHeight - dot.getY() - dotHeight) / unitY);
        if (recentX == maxValue / 2) {
            dot.setX((float) ((trackWidth - dotWidth) / 2.0));
        }
        if (recentY == maxValue / 2)
            dot.setY((float) ((trackHeight - dotHeight) / 2.0));
    }

    public void moveToX(float x, boolean ignore) {
        Log.i(TAG, "[setX]x=" + x);
        // The touch x is taken as the dot's left edge and cut down to a whole step: with unitX 20,
        // x 157 gives pos 7 and the dot lands at 140. A negative x above -unitX truncates to 0,
        // and further left it goes negative and is clamped below.
        int pos = (int) (x / unitX);
        if (pos > maxValue)
            pos = maxValue;
        x = pos * unitX;
        if (x < 0)
            x = 0;
        // Keeps the whole dot inside the track on the far side.
        if (x + dotWidth > trackWidth)
            x = trackWidth - dotWidth;
        dot.setX(x);
        // Touch down and move pass ignore=true so the dot tracks freely; the release paths pass
        // false so the centre snap can apply.
        snapToCenter(!ignore);
        syncValueX();
        if (positionListener != null) {
            positionListener.onPositionMoving(valueX, valueY);
            positionListener.onDotMoved(dot.getX() + dotWidth / 2, dot.getY() + dotHeight / 2,dotWidth,dotHeight);
        }
    }

    public void moveToY(float y, boolean ignore) {
        Log.i(TAG, "[setY]y=" + y);
        // Same stepping as moveToX but measured from the top; syncValueY then flips it. With
        // trackHeight 300, dotHeight 20 and unitY 20, y 40 gives valueY 12.
        int pos = (int) (y / unitY);
        if (pos > maxValue)
            pos = maxValue;
        y = pos * unitY;
        if (y < 0)
            y = 0;
        if (y + dotHeight > trackHeight)
            y = trackHeight - dotHeight;
        dot.setY(y);
        snapToCenter(!ignore);
        syncValueY();
        if (positionListener != null) {
            positionListener.onPositionMoving(valueX, valueY);
            positionListener.onDotMoved(dot.getX() + dotWidth / 2, dot.getY() + dotHeight / 2,dotWidth,dotHeight);
        }
    }

    public void setValueX(int x) {
        Log.i(TAG, "[setValueX]x=" + x + " value:" + maxValue + " maxWidth:" + trackWidth + " width:" + dotWidth);
        if (x > maxValue)
            x = maxValue;
        if (x < 0)
            x = 0;
        valueX = x;
        if (maxValue > 0) {
            // Integer arithmetic: 280 * 7 / 14 = 140 for the example track. When maxValue is 0 the
            // value is stored but the dot is not moved.
            dot.setX((trackWidth - dotWidth) * x / maxValue);
        }
        if (positionListener != null) {
            positionListener.onPositionMoving(valueX, valueY);
            positionListener.onDotMoved(dot.getX() + dotWidth / 2, dot.getY() + dotHeight / 2,dotWidth,dotHeight);
        }
    }

    public void setValueY(int y) {
        Log.i(TAG, "[setValueY]y=" + y);
        if (y > maxValue)
            y = maxValue;
        if (y < 0)
            y = 0;
        valueY = y;
        if (maxValue > 0) {
            // Y is inverted: value 0 puts the dot on the bottom edge and maxValue puts it at y 0.
            dot.setY(trackHeight - dotHeight - (trackHeight - dotHeight) * y / maxValue);
        }
        if (positionListener != null) {
            positionListener.onPositionMoving(valueX, valueY);
            positionListener.onDotMoved(dot.getX() + dotWidth / 2, dot.getY() + dotHeight / 2,dotWidth,dotHeight);
        }
    }

    private void syncValueX() {
        // Rounds rather than truncates, so a dot a few pixels short of a step still reads as that
        // step; the clamps cover positions outside the track.
        valueX = Math.round(dot.getX() / unitX);
        if (valueX < 0)
            valueX = 0;
        if (valueX > maxValue)
            valueX = maxValue;
    }

    private void syncValueY() {
        valueY = Math.round((trackHeight - dot.getY() - dotHeight) / unitY);
        if (valueY < 0)
            valueY = 0;
        if (valueY > maxValue)
            valueY = maxValue;
    }

    /**
     * Unlike setValueX, this does not clamp the value and moves the dot only when its position
     * reads as a different value. It also applies the centre snap and sends only onDotMoved.
     */
    public void setUnitX(int x) {
        Log.i(TAG, "[setUnitX]x=" + x);
        valueX = x;
        //现在点的X值是x轴最大刻度乘以点的x坐标/x轴最大可移动点
        int v = Math.round(dot.getX() * maxValue / (trackWidth - dotWidth));
        if (v != x) {
            if (maxValue > 0) {
                dot.setX((trackWidth - dotWidth) * x / maxValue);
            }
            snapToCenter(true);
        }
        if (positionListener != null)
            positionListener.onDotMoved(dot.getX() + dotWidth / 2,dot.getY() + dotHeight / 2,dotWidth,dotHeight);
    }

    public void setUnitY(int y) {
        Log.i(TAG, "[setUnitY]y=" + y + " value:" + maxValue);
        valueY = y;
        // Reads the current value upward from the bottom edge, as syncValueY does.
        int v = Math.round((trackHeight - dotHeight - dot.getY()) * maxValue / (trackHeight - dotHeight));
        if (v != y) {
            if (maxValue > 0)
                dot.setY(trackHeight - dotHeight - (trackHeight - dotHeight) * y / maxValue);
            snapToCenter(true);
        }
        if (positionListener != null)
            positionListener.onDotMoved(dot.getX() + dotWidth / 2,dot.getY() + dotHeight / 2,dotWidth,dotHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The track is this whole view, so the units are recomputed on every measure pass.
        trackWidth = getMeasuredWidth();
        trackHeight = getMeasuredHeight();
        Log.i(TAG, "[onMeasure]width=" + trackWidth + " height=" + trackHeight);
        updateUnits();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The dot is placed from the values again once the track has its laid-out size.
        if (changed) {
            // setX and setY store an offset from the child's laid-out position, so a changed
            // layout moves the dot until the values are applied again.
            setValueX(valueX);
            setValueY(valueY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base handler runs first, but its result is ignored.
        super.onTouchEvent(event);
        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    dragging = false;
                    downX = event.getX();
                    downY = event.getY();
                    Log.i(TAG, "[ACTION_DOWN]downX=" + downX + " downY=" + downY);
                    // The dot jumps to the touch point without the centre snap; X is moved before
                    // Y, so listeners hear two moves.
                    moveToX(event.getX(), true);
                    moveToY(event.getY(), true);
                    AppUtils.vibrate(context);
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    float moveX = event.getX() - downX;
                    float moveY = event.getY() - downY;
                    Log.i(TAG, "[ACTION_MOVE]isDrag=" + dragging + " moveX=" + moveX + " moveY=" + moveY);
                    // A move past dragThreshold on either axis turns the touch into a drag.
                    if (Math.abs(moveX) > dragThreshold || Math.abs(moveY) > dragThreshold)
                        dragging = true;
                    if (dragging) {
                        moveToX(event.getX(), true);
                        moveToY(event.getY(), true);
                    }
                    // Sent on every move event, even before the drag threshold is passed.
                    if (positionListener != null)
                        positionListener.onPositionMoving(valueX, valueY);
                }
                break;
                // A cancel is settled like a release, except that a tap without a drag is placed
                // at the down point rather than at the event position.
                case MotionEvent.ACTION_CANCEL:
                    setPressed(false);
                    if (!dragging) {
                        int mid = maxValue / 2;
                        // The centre zone spans two steps either side of the middle value on each
                        // axis, in pixels from the top-left: with unitX and unitY 20 and maxValue
                        // 14 it covers 100..180 on both axes.
                        if (downX >= unitX * (mid - 2) && downX <= unitX * (mid + 2)
                                && downY >= unitY * (mid - 2) && downY <= unitY * (mid + 2)) {
                            Log.i(TAG, "[ACTION_CANCEL]can not click");
                            snapToCenter(true);
                            if (positionListener != null)
                                positionListener.onCenterTapped();
                            // Returning false here skips the snap, sync and onPositionChanged
                            // below.
                            return false;
                        }
                        moveToX(downX, false);
                        moveToY(downY, false);
                    } else {
                        dragging = false;
                        // 点击中心点不允许
                        int mid = maxValue / 2;
                        // A drag that ends within 10 pixels of where it began is treated as a tap
                        // for the centre check.
                        if (Math.abs(event.getX() - downX) < 10 && Math.abs(event.getY() - downY) < 10) {
                            if (downX >= unitX * (mid - 2) && downX <= unitX * (mid + 2)
                                    && downY >= unitY * (mid - 2) && downY <= unitY * (mid + 2)) {
                                Log.i(TAG, "[FreeView]can not click");
                                snapToCenter(true);
                                if (positionListener != null)
                                    positionListener.onCenterTapped();
                                return false;
                            }
                        }
                    }
                    // Release order: snap, read the values back from pixels, then report once.
                    snapToCenter(true);
                    syncValueX();
                    syncValueY();
                    if (positionListener != null)
                        positionListener.onPositionChanged(valueX, valueY);
                    break;
                case MotionEvent.ACTION_UP: {
                    setPressed(false);
                    Log.i(TAG, "[FreeView]isDrag:" + dragging);
                    if (!dragging) {
                        int mid = maxValue / 2;
                        Log.i(TAG, "[FreeView]mid:" + mid);
                        if (downX >= unitX * (mid - 2) && downX <= unitX * (mid + 2)
                                && downY >= unitY * (mid - 2) && downY <= unitY * (mid + 2)) {
                            Log.i(TAG, "[FreeView]can not click");
                            snapToCenter(true);
                            if (positionListener != null)
                                positionListener.onCenterTapped();
                            return false;
                        }
                        // A tap without a drag moves the dot to the release point, with the centre
                        // snap allowed.
                        moveToX(event.getX(), false);
                        moveToY(event.getY(), false);
                    } else {
                        dragging = false;
                        // 点击中心点不允许
                        int mid = maxValue / 2;
                        if (Math.abs(event.getX() - downX) < 10 && Math.abs(event.getY() - downY) < 10) {
                            if (downX >= unitX * (mid - 2) && downX <= unitX * (mid + 2)
                                    && downY >= unitY * (mid - 2) && downY <= unitY * (mid + 2)) {
                                Log.i(TAG, "[FreeView]can not click");
                                snapToCenter(true);
                                if (positionListener != null)
                                    positionListener.onCenterTapped();
                                return false;
                            }
                        }
                    }
                    snapToCenter(true);
                    syncValueX();
                    syncValueY();
                    if (positionListener != null)
                        positionListener.onPositionChanged(valueX, valueY);
                }
                break;
            }
            return true;
        } else {
            // A disabled view consumes nothing, so the touch passes on to its parents.
            return false;
        }
    }
}
