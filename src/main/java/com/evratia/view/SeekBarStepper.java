/*
 * Built in code from a minus button on the left, a plus button on the right, a value label centred
 * at the top, and a SeekBar below the label between the buttons. Button clicks step the SeekBar
 * progress by one within 0..max. Any SeekBar change, from a drag or from setProgress, updates the
 * label and forwards the value to OnValueChangeListener. setData sets the range and the starting
 * value.
 */
package com.evratia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evratia.blecar.R;

public class SeekBarStepper extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "com.evratia.view.a";
    private ImageView minusButton;
    private ImageView plusButton;
    private TextView valueText;
    private SeekBar seekBar;
    /**
     * Fixed ids exist so the RelativeLayout rules in initViews can place the SeekBar below the
     * label and between the buttons.
     */
    private static final int MINUS_VIEW_ID = 92848924;
    private static final int PLUS_VIEW_ID = 90238349;
    private static final int VALUE_VIEW_ID = 12333098;
    /**
     * Tags let onClick tell the two buttons apart.
     */
    private static final int DECREASE_TAG = 100;
    private static final int INCREASE_TAG = 101;

    private Drawable minusDrawable;
    private Drawable plusDrawable;
    public interface OnValueChangeListener {
        void onValueChanged(int value);
    }
    private OnValueChangeListener listener;

    public SeekBarStepper(Context context) {
        super(context);
        initViews();
    }

    public SeekBarStepper(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The drawables are read before initViews because initViews applies them; the one-argument
        // constructor leaves both null, so its buttons get no background.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AddSubView);
        minusDrawable = typedArray.getDrawable(R.styleable.AddSubView_minusDrawable);
        plusDrawable = typedArray.getDrawable(R.styleable.AddSubView_plusDrawable);
        typedArray.recycle();
        initViews();
    }

    private void initViews() {
        //减
        minusButton = new ImageView(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_LEFT);
        minusButton.setLayoutParams(lp);
        if (minusDrawable != null)
            minusButton.setBackground(minusDrawable);
        minusButton.setTag(DECREASE_TAG);
        minusButton.setOnClickListener(this);
        minusButton.setId(MINUS_VIEW_ID);
        addView(minusButton);

        //加
        plusButton = new ImageView(getContext());
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_RIGHT);
        plusButton.setLayoutParams(lp);
        if (plusDrawable != null)
            plusButton.setBackground(plusDrawable);
        plusButton.setTag(INCREASE_TAG);
        plusButton.setOnClickListener(this);
        plusButton.setId(PLUS_VIEW_ID);
        addView(plusButton);

        //值
        valueText = new TextView(getContext());
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_HORIZONTAL);
        valueText.setLayoutParams(lp);
        valueText.setTextColor(Color.WHITE);
        valueText.setId(VALUE_VIEW_ID);
        addView(valueText);

        //拖动条
        seekBar = new SeekBar(getContext());
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_HORIZONTAL);
        lp.addRule(BELOW, valueText.getId());
        lp.addRule(RIGHT_OF, minusButton.getId());
        lp.addRule(LEFT_OF, plusButton.getId());
        seekBar.setLayoutParams(lp);
        addView(seekBar);

        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Sets the range and starts in the middle, so 20 gives progress 10. The label is also set
     * directly, because setProgress calls onProgressChanged only when the progress actually
     * changes.
     */
    public void setData(int maxSize) {
        //设置拖动条长度
        seekBar.setMax(maxSize);
        //设置默认值
        seekBar.setProgress(maxSize / 2);
        //设置值
        valueText.setText(String.valueOf(maxSize / 2));
    }

    public void setOnChangeListener(OnValueChangeListener lis) {
        listener = lis;
    }

    /**
     * At 0 the value stays and the listener still receives 0. When the progress does change,
     * setProgress also calls onProgressChanged, so the listener receives the new value from there
     * as well as from the call below.
     */
    private void decrement() {
        int value = seekBar.getProgress();
        if (value > 0)
            value--;
        seekBar.setProgress(value);
        valueText.setText(String.valueOf(value));
        if (listener != null)
            listener.onValueChanged(value);
    }

    private void increment() {
        int value = seekBar.getProgress();
        if (value < seekBar.getMax())
            value++;
        seekBar.setProgress(value);
        valueText.setText(String.valueOf(value));
        if (listener != null)
            listener.onValueChanged(value);
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons register this listener, and each carries an Integer tag.
        switch ((int) v.getTag()) {
            case INCREASE_TAG:
                increment();
                break;
            case DECREASE_TAG:
                decrement();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so programmatic changes are reported the same way as drags.
        valueText.setText(String.valueOf(progress));
        if (listener != null)
            listener.onValueChanged(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
