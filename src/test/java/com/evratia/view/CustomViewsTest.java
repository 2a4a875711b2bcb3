/*
 * Builds three custom views with the application context and no screen, and checks what each does
 * alone. A dot slider given its value before layout must place its dot, a wave view must draw with
 * no image set, and a logging text view must accept being disabled.
 */
package com.evratia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Views, and a constructor, that no screen uses, built with the application context. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
	/**
	 * Each view is built with the application context rather than an activity.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Exact measure specs and a layout at the origin give the view size w by h with no parent.
	 */
	private static void layOut(View v, int w, int h) {
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
	}

	@Test
	public void dotSliderPlacesAValueSetBeforeLayout() {
		DotSliderView slider = new DotSliderView(context);
		// The value is set before the view has a size, so placement must happen at layout.
		slider.setMaxValue(14);
		slider.setValueX(14);
		// X at its maximum puts the dot at the right edge, and Y at 0 puts it at the bottom.
		slider.setValueY(0);
		layOut(slider, 300, 200);
		View dot = slider.getChildAt(0);
		assertEquals(300 - dot.getWidth(), dot.getX(), 0.5f); // right edge
		assertEquals(200 - dot.getHeight(), dot.getY(), 0.5f); // bottom
	}

	@Test
	public void waveWithoutAnImageDraws() {
		EqWaveView wave = new EqWaveView(context);
		layOut(wave, 100, 50);
		// The test passes if drawing throws nothing; it makes no assertion.
		wave.draw(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void loggingTextViewCanBeDisabled() {
		LoggingTextView text = new LoggingTextView(context);
		text.setEnabled(false);
		assertFalse(text.isEnabled());
	}
}
