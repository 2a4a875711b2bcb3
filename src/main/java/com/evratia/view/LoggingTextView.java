/*
 * Behaves as a plain TextView but logs its enabled state on each setEnabled call and each draw, so
 * changes in state can be matched against redraws in the log.
 */
package com.evratia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

/**
 * 带有日志输出功能的状态文本框，可以输出文本框的enable状态和绘制时执行onDraw的时间
 */
@SuppressLint("AppCompatCustomView")
public class LoggingTextView extends TextView {

    private static final String TAG = "com.evratia.view.d";
    /**
     * Copies the last value passed to setEnabled; it starts false, so draws before any setEnabled
     * call log false.
     */
    private boolean enabled = false;

    private boolean flag = false;

    public LoggingTextView(Context context) {
        this(context, null);
    }

    public LoggingTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public LoggingTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        flag = false;
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        enabled = isEnabled;
        Log.i(TAG, "[setEnabled]isEnabled=" + enabled + " flag=" + flag);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.i(TAG, "[onDraw]isEnabled=" + enabled + " flag=" + flag);
    }
}
