package com.evratia.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The upright band slider of the 20-band EQ; it behaves as VerticalSeekBar.
 */
public class VerticalSeekBar20 extends VerticalSeekBar {

    public VerticalSeekBar20(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
