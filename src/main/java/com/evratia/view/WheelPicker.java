/*
 * Turns a pixel scroll offset, one item every fifth of the view's length, into a picker. Touches
 * move the offset directly through setScroll; on lift a fling or a short scroll is run by a
 * Scroller, with the animator runnable copying its position each frame and calling settle at the
 * end. settle either starts one more short scroll onto the nearest item boundary or snaps there
 * and reports. byUser carries whether the motion began with the user from the touch handler
 * through the animation to settle, and gates the listener calls. setDataList, setCurrentPosition
 * and onSizeChanged stop any animation before placing the wheel.
 */
package com.evratia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.evratia.audio.DisplayInfo;

import java.util.Collections;
import java.util.List;

/**
 * A wheel of items, five cells long, the centred one being the current item. Each item shows its
 * normal icon, the centred one its selected icon (pressed icon while pressed) and text. Dragging or
 * flinging turns the wheel, which always comes to rest on an item; a tap on the centred item
 * clicks it, a tap on another turns the wheel to it. Listener calls follow user moves only:
 * setCurrentPosition reports nothing.
 */
public class WheelPicker<T extends DisplayInfo> extends View {

    public interface WheelPickerListener<T> {
        /** The user turned the wheel and it came to rest on this item. */
        default void onWheelSelected(T item, int position) {
        }

        /** The user tapped the centred item. */
        default void onSelectedItemClick(int position) {
        }

        /** Another item reached the centre while the user turns the wheel. */
        default void onItemChanged(T item, int position) {
        }

        /** The user turned the wheel and it came to rest here; follows onWheelSelected. */
        default void onItemSettled(int position) {
        }
    }

    private static final int VISIBLE_ITEMS = 5;
    /**
     * Only the package-private constructor can make the wheel horizontal; the public one always
     * gives a vertical wheel.
     */
    private final boolean horizontal;
    private final Scroller scroller;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private final int minFling;
    private final int maxFling;
    private VelocityTracker velocityTracker;
    /**
     * Starts empty: touches are ignored and clamp keeps the position at 0 until a list is set.
     */
    private List<T> dataList = Collections.emptyList();
    private WheelPickerListener<T> listener;
    /** Scroll in pixels: position * itemSize when at rest. */
    private float scroll;
    /** The item nearest the centre, and the one before it. */
    int centred;
    int lastCentred;
    private float downPos;
    private float lastPos;
    private long lastMoveTime;
    private boolean dragging;
    private boolean pressedCentre;
    /**
     * Set by every user-started motion, read and cleared by settle; setCurrentPosition clears it
     * through scrollTo so its animation reports nothing.
     */
    private boolean byUser;

    /**
     * Runs once per animation frame while the Scroller is moving, then hands over to settle.
     */
    private final Runnable animator = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                setScroll(horizontal ? scroller.getCurrX() : scroller.getCurrY());
                postOnAnimation(this);
            } else {
                settle();
            }
        }
    };

    public WheelPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, false);
    }

    WheelPicker(Context context, AttributeSet attrs, int defStyleAttr, boolean horizontal) {
        super(context, attrs, defStyleAttr);
        this.horizontal = horizontal;
        scroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFling = config.getScaledMinimumFlingVelocity();
        maxFling = config.getScaledMaximumFlingVelocity();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnWheelChangeListener(WheelPickerListener<T> listener) {
        this.listener = listener;
    }

    /** Keeps the list itself: a change to it shows at the next call or redraw. */
    public void setDataList(List<T> dataList) {
        this.dataList = dataList;
        // Any running animation is stopped first so a frame from the old list cannot move the
        // scroll after the jump.
        stop();
        jumpTo(centred);
    }

    public void setCurrentPosition(int position, boolean animate) {
        stop();
        // Before layout itemSize is 0 and an animation would cover no distance, so the wheel jumps
        // instead.
        if (animate && itemSize() > 0) {
            scrollTo(clamp(position), false);
        } else {
            jumpTo(position);
        }
    }

    private int itemSize() {
        // Integer division: a 500 px tall vertical wheel gives 100 px per item, a view not yet
        // laid out gives 0.
        return (horizontal ? getWidth() : getHeight()) / VISIBLE_ITEMS;
    }

    private int clamp(int position) {
        // On an empty list the upper bound is -1 and the lower bound wins, so the result is 0.
        return Math.max(0, Math.min(dataList.size() - 1, position));
    }

    private void stop() {
        scroller.forceFinished(true);
        removeCallbacks(animator);
    }

    private void jumpTo(int position) {
        centred = clamp(position);
        scroll = centred * itemSize();
        invalidate();
    }

    /**
     * Scrolls along the active axis only, over 250 ms, from the current rounded offset to the
     * item's boundary.
     */
    private void scrollTo(int position, boolean user) {
        byUser = user;
        int from = Math.round(scroll);
        int distance = position * itemSize() - from;
        scroller.startScroll(horizontal ? from : 0, horizontal ? 0 : from,
                horizontal ? distance : 0, horizontal ? 0 : distance, 250);
        postOnAnimation(animator);
    }

    /**
     * The caller passes the velocity with the sign already turned to scroll direction; the fling
     * is bounded to the first and last item.
     */
    private void fling(float velocity) {
        byUser = true;
        int size = itemSize();
        int from = Math.round(scroll);
        int end = (dataList.size() - 1) * size;
        if (horizontal) {
            scroller.fling(from, 0, (int) velocity, 0, 0, end, 0, 0);
            // The Scroller's natural end point is moved to the nearest item boundary, for example
            // 437 with 100 px items becomes 400, so a fling ends on an item.
            scroller.setFinalX(clamp(Math.round(scroller.getFinalX() / (float) size)) * size);
        } else {
            scroller.fling(0, from, 0, (int) velocity, 0, 0, 0, end);
            scroller.setFinalY(clamp(Math.round(scroller.getFinalY() / (float) size)) * size);
        }
        postOnAnimation(animator);
    }

    /** Turns the wheel onto the nearest item; when it is there, a user move is reported. */
    private void settle() {
        // With 100 px items and scroll 437 this gives item 4; since 437 is not 400, a short scroll
        // is started and the animator calls settle again once it is at 400.
        int position = clamp(Math.round(scroll / Math.max(1, itemSize())));
        if (Math.round(scroll) != position * itemSize()) {
            scrollTo(position, byUser);
            return;
        }
        jumpTo(position);
        // The flag is taken and cleared before the listener runs, so the next motion starts
        // without a stale user mark.
        boolean user = byUser;
        byUser = false;
        if (user && listener != null && !dataList.isEmpty()) {
            listener.onWheelSelected(dataList.get(position), position);
            listener.onItemSettled(position);
        }
    }

    private void setScroll(float value) {
        int size = itemSize();
        // Keeps the offset between the first and last item; for an empty list the upper bound is
        // negative and the offset stays 0.
        scroll = Math.max(0, Math.min((dataList.size() - 1) * size, value));
        int position = clamp(Math.round(scroll / Math.max(1, size)));
        if (position != centred) {
            lastCentred = centred;
            centred = position;
            // Programmatic scrolls report no item change; drags and user-started animations do.
            if ((byUser || dragging) && listener != null) {
                listener.onItemChanged(dataList.get(position), position);
            }
        }
        invalidate();
    }

    /**
     * Converts a touch coordinate to the item drawn there, measured from the centre: height 500,
     * 100 px items, scroll 200, touch at 420 gives (420 - 250 + 200) / 100 = 3.7, so item 4. The
     * result can fall before 0 or past the end.
     */
    private int positionAt(float pos) {
        int half = (horizontal ? getWidth() : getHeight()) / 2;
        return Math.round((pos - half + scroll) / Math.max(1, itemSize()));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Text size is a sixth of the smaller of the cross extent and the item size, at least 12.
        textPaint.setTextSize(Math.max(12, Math.min(horizontal ? h : w, itemSize()) / 6f));
        stop();
        // The pixel offset depends on itemSize, so after a resize the wheel is placed again on the
        // same item.
        jumpTo(centred);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on an empty list refuses the gesture, so no later events of it arrive.
        if (dataList.isEmpty()) {
            return false;
        }
        float pos = horizontal ? event.getX() : event.getY();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch freezes any running fling or scroll where it is, possibly between two
                // items.
                stop();
                downPos = lastPos = pos;
                dragging = false;
                // Only a press on the centred item shows the pressed icon; the parent is kept from
                // taking the gesture over.
                pressedCentre = positionAt(pos) == centred;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move within the system touch slop is still treated as a tap.
                if (!dragging && Math.abs(pos - downPos) > touchSlop) {
                    dragging = true;
                    pressedCentre = false;
                }
                if (dragging) {
                    // The scroll moves against the finger: a finger moving 30 px down lowers the
                    // offset by 30 and brings earlier items towards the centre.
                    setScroll(scroll - (pos - lastPos));
                }
                lastPos = pos;
                lastMoveTime = event.getEventTime();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Velocity in pixels per second, capped at the system maximum.
                    velocityTracker.computeCurrentVelocity(1000, maxFling);
                    float velocity = horizontal ? velocityTracker.getXVelocity() : velocityTracker.getYVelocity();
                    dragging = false;
                    byUser = true;
                    // A finger that stopped before lifting does not fling.
                    if (Math.abs(velocity) > minFling && event.getEventTime() - lastMoveTime < 100) {
                        // Negated because a finger moving towards larger coordinates must lower
                        // the scroll offset.
                        fling(-velocity);
                    } else {
                        settle();
                    }
                } else {
                    int position = positionAt(pos);
                    // A tap counts as a click only when the wheel is resting on the centred item;
                    // a tap on it while it was stopped mid-move turns it onto that item instead.
                    boolean atRest = Math.round(scroll) == centred * itemSize();
                    if (position == centred && atRest) {
                        if (listener != null) {
                            listener.onSelectedItemClick(position);
                        }
                    } else if (position >= 0 && position < dataList.size()) {
                        scrollTo(position, true);
                    } else {
                        // A tap outside the items still finishes any frozen motion onto an item
                        // and reports it as a user move.
                        byUser = true;
                        settle();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                byUser = true;
                settle();
                break;
            default:
                // Other actions, such as extra pointers, keep the velocity tracker alive and skip
                // the cleanup below.
                return true;
        }
        // Reached only after a lift or cancel: the press look ends and the tracker is returned to
        // its pool.
        pressedCentre = false;
        velocityTracker.recycle();
        velocityTracker = null;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = itemSize();
        if (size <= 0) {
            return;
        }
        float half = (horizontal ? getWidth() : getHeight()) / 2f;
        float cross = horizontal ? getHeight() : getWidth();
        float textHeight = textPaint.getTextSize() * 1.4f;
        for (int i = 0; i < dataList.size(); i++) {
            float offset = i * size - scroll;
            // Items more than half the length plus one item from the centre are off screen and
            // skipped.
            if (Math.abs(offset) > half + size) {
                continue;
            }
            T item = dataList.get(i);
            // 1 at the centre, falling to 0 half a length away: with half 250 and offset 125 it is
            // 0.5, giving 80 percent size and alpha round(255 * 0.7) = 179.
            float nearness = 1 - Math.min(1, Math.abs(offset) / half);
            float side = Math.min(size, cross) * (0.6f + 0.4f * nearness);
            boolean centre = i == centred;
            float cx = horizontal ? half + offset : cross / 2;
            float cy = horizontal ? cross / 2 : half + offset;
            // The centred item with text reserves 1.4 text sizes below its image.
            float imageSide = centre && item.text != null ? Math.max(1, side - textHeight) : side;
            int resId = centre ? (pressedCentre ? item.pressedIcon : item.selectedIcon) : item.normalIcon;
            if (resId != 0) {
                // mutate gives this drawable its own state, so the alpha set below does not change
                // other users of the same resource.
                Drawable image = getContext().getDrawable(resId).mutate();
                // A drawable without an intrinsic size is drawn as a square filling the image
                // side.
                float w = image.getIntrinsicWidth() > 0 ? image.getIntrinsicWidth() : imageSide;
                float h = image.getIntrinsicHeight() > 0 ? image.getIntrinsicHeight() : imageSide;
                float fit = imageSide / Math.max(w, h);
                // The image is moved up by half the reserved text space so image and text together
                // stay centred on the item.
                float top = cy - (side - imageSide) / 2 - h * fit / 2;
                image.setBounds(Math.round(cx - w * fit / 2), Math.round(top),
                        Math.round(cx + w * fit / 2), Math.round(top + h * fit));
                image.setAlpha(Math.round(255 * (0.4f + 0.6f * nearness)));
                image.draw(canvas);
            }
            if (centre && item.text != null) {
                // The text baseline sits at the bottom of the item's box, lifted by the font's
                // descent.
                canvas.drawText(item.text, cx, cy + side / 2 - textPaint.descent(), textPaint);
            }
        }
    }
}
