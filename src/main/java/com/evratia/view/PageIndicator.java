package com.evratia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of short lines, one per real page of the pager, the current one highlighted. The pager's
 * page selections go on to one listener, except those that setCurrentItemSmooth causes. A
 * current item before the first or past the last real page (a wrap copy) shows as the last or
 * the first.
 */
public class PageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;
    private int totalCount;
    private boolean selecting;

    public PageIndicator(Context context) {
        super(context);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Subscribes to a pager once; the same pager again changes nothing. */
    public void setViewPager(ViewPager viewPager) {
        if (pager != viewPager) {
            pager = viewPager;
            pager.addOnPageChangeListener(this);
        }
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setTotalCount(int count) {
        totalCount = count;
    }

    public void refresh() {
        invalidate();
    }

    public void setCurrentItemSmooth(int index, boolean smooth) {
        selecting = true;
        pager.setCurrentItem(index, smooth);
        selecting = false;
        invalidate();
    }

    private int currentIndex() {
        int current = pager == null ? 0 : pager.getCurrentItem();
        if (current < 0) {
            return totalCount - 1;
        }
        return current >= totalCount ? 0 : current;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (totalCount <= 0) {
            return;
        }
        float slot = getWidth() / (float) totalCount;
        float gap = slot / 8;
        paint.setStrokeWidth(Math.max(2, getHeight() / 2f));
        float y = getHeight() / 2f;
        int current = currentIndex();
        for (int i = 0; i < totalCount; i++) {
            paint.setColor(i == current ? Color.WHITE : Color.GRAY);
            canvas.drawLine(i * slot + gap, y, (i + 1) * slot - gap, y, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        invalidate();
        if (listener != null && !selecting) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
