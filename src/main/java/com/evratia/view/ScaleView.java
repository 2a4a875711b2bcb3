/*
 * Builds a horizontal ruler from child views: a text label at each of parts + 1 evenly spaced
 * values, with nine tick images between each pair of labels. buildScale first measures the tick
 * drawable and every label. It spreads the leftover width as equal right padding after each label
 * and tick, and puts any remainder into extra ticks and left padding before the last label. Each
 * call replaces all earlier children.
 */
package com.evratia.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evratia.blecar.R;

public class ScaleView extends LinearLayout {

    public ScaleView(Context context) {
        super(context);
        init();
    }

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
    }

    private TextView createLabel(String text, int padding) {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        tv.setPadding(0, 0, padding, 0);
        return tv;
    }

    private ImageView createTick(int padding) {
        ImageView iv = new ImageView(getContext());
        iv.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        iv.setPadding(0, 0, padding, 0);
        iv.setImageResource(R.drawable.control_icon_fm_freq_short);
        return iv;
    }

    /**
     * 构建刻度
     *
     * @param viewWidth 整条刻度宽度
     * @param minValue  最小刻度
     * @param maxValue  最大刻度
     */
    public void buildScale(int viewWidth, float minValue, float maxValue) {
        buildScale(viewWidth, minValue, maxValue, 2);
    }

    /**
     * 构建刻度
     *
     * @param viewWidth 整条刻度宽度
     * @param minValue  最小刻度
     * @param maxValue  最大刻度
     * @param parts     分段数量
     */
    public void buildScale(int viewWidth, float minValue, float maxValue, int parts) {
        // Built only so it can be measured; it is never added.
        ImageView iv = createTick(0);
        iv.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int wTick = iv.getMeasuredWidth(); //刻度标签宽度
        float interval = (maxValue - minValue) / parts;
        TextView[] tvs = new TextView[parts + 1];
        int wText = 0;
        for (int i = 0; i <= parts; i++) {
            // Labels are float strings: min 87.5, max 108 and parts 2 give 87.5, 97.75 and 108.0.
            // The last label uses maxValue directly, so float error in i * interval cannot change
            // it.
            String temp = String.valueOf((i * interval) + minValue);
            if (i == parts) {
                temp = String.valueOf(maxValue);
            }
            TextView tv = createLabel(temp, 0);
            tv.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            tvs[i] = tv;
            wText = wText + tv.getMeasuredWidth();
        }
        // w is the width left after the 9 * parts ticks and all labels. It is split into parts *
        // 10 gaps, one after each label and each tick. Example: viewWidth 400, wTick 4, wText 90
        // and parts 2 give w 238, wBlank 11 and wLaster 18.
        int w = viewWidth - parts * 9 * wTick - wText;
        int wBlank = w / (parts * 10);
        int wLaster = w - wBlank * (parts * 10);
        removeAllViews();
        int i;
        for (i = 0; i < parts; i++) {
            TextView tv = tvs[i];
            tv.setPadding(0, 0, wBlank, 0);
            addView(tv);
            int j = 0;
            while (j < 9) {
                ImageView c = createTick(wBlank);
                addView(c);
                j++;
            }
        }
        // Leftover pixels become whole extra ticks first and then padding: with wLaster 18 and a
        // tick plus gap of 15, one tick is added and the last label gets 3 pixels of left padding.
        int n = wLaster / (wTick + wBlank);
        for (int j = 0; j < n; j++) {
            ImageView c = createTick(wBlank);
            addView(c);
        }
        TextView tvLast = tvs[i];
        tvLast.setPadding(wLaster - n * (wTick + wBlank), 0, 0, 0);
        addView(tvLast);
    }
}
