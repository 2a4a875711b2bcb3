/*
 * Stand-in for the Android-PullToRefresh library (com.handmark.pulltorefresh.library), written for
 * this app: only what the app calls. A vertical layout of a header, the refreshable view and a
 * footer. Pulling the view down while it shows its start, or up while it shows its end, far
 * enough and letting go shows "Loading..." and calls the listener; onRefreshComplete hides it.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Indicators grow to half the drag once a move past the touch slop, in an allowed direction and at
 * that edge, starts a pull; letting go at 48 dp or more calls the listener and holds the indicator
 * until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Holds three modes; the library's enum also has DISABLED and MANUAL_REFRESH_ONLY.
     */
    public enum Mode { PULL_FROM_START, PULL_FROM_END, BOTH }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    protected final T refreshableView;
    private final TextView header;
    private final TextView footer;
    private final int touchSlop;
    private final int threshold;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> listener;
    private float downY;
    /** The header or footer while a pull goes on. */
    private TextView pulling;
    private boolean refreshing;

    /**
     * attrs go only to LinearLayout; unlike the library, no pull-to-refresh attributes such as the
     * mode are read from XML, so the mode stays PULL_FROM_START until setMode.
     */
    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = Math.round(48 * getResources().getDisplayMetrics().density);
        header = indicator(context);
        footer = indicator(context);
        refreshableView = createRefreshableView(context);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    protected abstract T createRefreshableView(Context context);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    private static TextView indicator(Context context) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    /** Ends a refresh; does nothing when none goes on. */
    public void onRefreshComplete() {
        if (refreshing) {
            refreshing = false;
            show(header, 0, "");
            show(footer, 0, "");
        }
    }

    private void show(TextView indicator, int height, String text) {
        indicator.setText(text);
        indicator.getLayoutParams().height = height;
        indicator.requestLayout();
    }

    private boolean startPull(float dy) {
        if (pulling == null && !refreshing) {
            if (dy > touchSlop && mode != Mode.PULL_FROM_END && isReadyForPullStart()) {
                pulling = header;
            } else if (dy < -touchSlop && mode != Mode.PULL_FROM_START && isReadyForPullEnd()) {
                pulling = footer;
            }
        }
        return pulling != null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            pulling = null;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return startPull(event.getY() - downY);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = null;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                if (startPull(dy)) {
                    int height = Math.round(Math.max(0, pulling == header ? dy : -dy) / 2);
                    show(pulling, height, height >= threshold ? "Release to refresh" : "Pull to refresh");
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling != null) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && pulling.getLayoutParams().height >= threshold) {
                        refreshing = true;
                        show(pulling, threshold, "Loading...");
                        if (listener != null) {
                            if (pulling == header) {
                                listener.onPullDownToRefresh(this);
                            } else {
                                listener.onPullUpToRefresh(this);
                            }
                        }
                    } else {
                        show(pulling, 0, "");
                    }
                    pulling = null;
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
