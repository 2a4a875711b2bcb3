/*
 * Lets the user drag a dot across a rectangular pad and turns its pixel position into two integer
 * values from 0 to maxValue, one per axis. The pad's measured size, the dot's size and maxValue
 * together give unitX and unitY, the pixels per step, which the conversions between pixels and
 * values use. The Y value grows upward from the bottom edge. The X value grows leftward in
 * landscape and rightward otherwise. While a finger is down the dot follows it freely; on release
 * the dot snaps and the final values are reported, unless a tap near the center is reported as a
 * dot click instead.
 */
package com.evratia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evratia.blecar.R;
import com.evratia.util.AppUtils;

@SuppressLint("AppCompatCustomView")
public class FreeView extends RelativeLayout {
	/**
	 * onDotMoved gets the dot's center in pixels plus its size; onUnitChanged fires as the dot
	 * moves; onValueChanged fires when a gesture ends or notifyPosChanged runs; onMaxValueChanged
	 * follows each recomputation of the units; onDotClicked follows a tap near the center.
	 */
	public interface OnPosChangedListener {
		void onDotMoved(float x, float y, float width, float height);

		void onUnitChanged(int x, int y);

		void onMaxValueChanged();

		void onValueChanged(int x, int y);

		void onDotClicked();
	}

	private Context context;
	private ImageView dotView;
	private int dotWidth;
	private int dotHeight;
	/**
	 * The measured width and height of this view, used as the pad; the dot's left or top edge
	 * ranges from 0 to these minus the dot size.
	 */
	private int maxWidth;
	private int maxHeight;
	private float downX;
	private float downY;
	/**
	 * Clamped to 0..maxValue wherever they are set, except in setUnitX and setUnitY, which store
	 * the argument as given.
	 */
	private int valueX;
	private int valueY;
	private int maxValue;
	/**
	 * Pixels per value step on each axis; they stay 0 until updateUnits has seen a size and a
	 * positive maxValue.
	 */
	private float unitX;
	private float unitY;
	private static final int DOT_TAG = 100;
	private static final String TAG = "com.evratia.view.FreeView";
	private float defaultOffset = 30;
	private boolean isDragging = false; // 表示是否是拖动模式
	private OnPosChangedListener posChangedListener;

	public boolean isDragging() {
		return isDragging;
	}

	public FreeView(Context context) {
		super(context);
		initDot(context);
	}

	public FreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDot(context);
	}

	/**
	 * Measures the dot with unspecified specs right away, so its size is known to updateUnits
	 * before this view is laid out.
	 */
	private void initDot(Context context) {
		this.context = context;
		this.dotView = new ImageView(context);
		LayoutParams lpDot = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lpDot.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		dotView.setLayoutParams(lpDot);
		this.dotView.setImageResource(R.drawable.setting_icon_speaker_dot);
		this.dotView.setTag(DOT_TAG);
		this.addView(dotView);

		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		this.dotView.measure(w, h);
		this.dotWidth = dotView.getMeasuredWidth();
		this.dotHeight = dotView.getMeasuredHeight();
		Log.i(TAG, "[onMeasure][dot]width=" + dotWidth + " height=" + dotHeight);
	}

	/**
	 * Runs from both setMaxValue and onMeasure, so whichever of size and range arrives last fills
	 * in the units. It also runs on every later measure pass and fires onMaxValueChanged each
	 * time. Example: width 300, dot 40 and maxValue 10 give unitX 26.0.
	 */
	private void updateUnits() {
		if (maxWidth > 0 && maxHeight > 0 && maxValue > 0) {
			// A float division, so fractional units are kept.
			this.unitX = (maxWidth - dotWidth) / (float) this.maxValue;
			this.unitY = (maxHeight - dotHeight) / (float) this.maxValue;
			Log.i(TAG, "[setMaxValue]value=" + this.maxValue + " unitX=" + unitX
					+ " unitY=" + unitY);
			if (posChangedListener != null) {
				posChangedListener.onMaxValueChanged();
			}
		}
	}

	public void setMaxValue(int value) {
		this.maxValue = value;

		updateUnits();
	}

	/**
	 * Moves the dot one step right on screen. The X value runs right to left in landscape, so the
	 * change of value flips with orientation.
	 */
	public void stepRight() {
		if (AppUtils.isLandscape(context)) {
			this.setValueX(this.valueX - 1);
		} else {
			this.setValueX(this.valueX + 1);
		}
	}

	/**
	 * Mirror of stepRight; setValueX clamps the result, so stepping past either end leaves the
	 * value at 0 or maxValue.
	 */
	public void stepLeft() {
		if (AppUtils.isLandscape(context)) {
			this.setValueX(this.valueX + 1);
		} else {
			this.setValueX(this.valueX - 1);
		}
	}

	public void decrementValueY() {
		this.setValueY(this.valueY - 1);
	}

	public void incrementValueY() {
		this.setValueY(this.valueY + 1);
	}

	/**
	 * Re-derives both values from the dot's current pixel position rather than trusting valueX and
	 * valueY, then reports them through onValueChanged.
	 */
	public void notifyPosChanged() {
		updateValueX();
		updateValueY();

		if (posChangedListener != null) {
			posChangedListener.onValueChanged(valueX, valueY);
		}
	}

	public void setOnPosChanged(OnPosChangedListener listener) {
		this.posChangedListener = listener;
	}

	// Centers the dot on an axis whose unit index is the middle value
	@SuppressLint("NewApi")
	private void snapDotToGrid(boolean snap) {
		// Does nothing unless snap is true. setDotX and setDotY pass the inverse of their own
		// force flag.
		if (!snap) {
			return;
		}

		// Both are truncated step counts, from the left and from the bottom edge. Example with
		// width 300, dot 40, unitX 26 and maxValue 10: a dot at x 140 gives subX 5, the middle, so
		// it moves to x 130, the exact center.
		int subX = (int) (this.dotView.getX() / this.unitX);
		int subY = (int) ((this.maxHeight - this.dotView.getY() - this.dotHeight) / this.unitY);


		if (subX == this.maxValue / 2) {
			this.dotView.setX((float) ((this.maxWidth - this.dotWidth) / 2.0));
		}

		if (subY == this.maxValue / 2) {
			this.dotView.setY((float) ((this.maxHeight - this.dotHeight) / 2.0));
		}
	}

	@SuppressLint("NewApi")
	public void setDotX(float x, boolean force) {
		Log.i(TAG, "[setX]x=" + x);
		// Snaps the touch position down to a whole step, clamps it to maxValue steps and then to
		// the pad. Example with unitX 26: x 150 gives 5 steps and a left edge of 130; x 290 gives
		// 11, clamped to 10, and a left edge of 260. The touch point sets the dot's left edge, not
		// its center.
		int subUnit = (int) (x / this.unitX);
		subUnit = (subUnit > this.maxValue) ? this.maxValue : subUnit;
		float subX = subUnit * this.unitX;
		subX = (subX < 0) ? 0 : subX;
		subX = (subX + this.dotWidth> this.maxWidth) ? (this.maxWidth - this.dotWidth) : subX;
		this.dotView.setX(subX);
		this.snapDotToGrid(!force);
		// valueX is read back from the new pixel position, so in landscape the same x yields the
		// mirrored value.
		updateValueX();
		if (this.posChangedListener != null) {
			// When both axes move, this report goes out before setDotY runs, so valueY here may
			// still be the previous one.
			this.posChangedListener.onUnitChanged(valueX, valueY);
			this.posChangedListener
					.onDotMoved(dotView.getX() + dotWidth / 2,
							dotView.getY() + dotHeight / 2, dotWidth, dotHeight);
		}
	}

	public void setDotY(float y, boolean force) {
		Log.i(TAG, "[setY]y=" + y);
		// Same steps as setDotX on the vertical axis; the pixel y counts from the top, while
		// updateValueY turns it into a value counted from the bottom.
		int subUnit = (int) (y / this.unitY);
		subUnit = (subUnit > this.maxValue) ? this.maxValue : subUnit;
		float subY = subUnit * this.unitY;
		subY = (subY < 0) ? 0 : subY;
		subY = (subY+this.dotHeight> this.maxHeight) ? (this.maxHeight - this.dotHeight) : subY;
		this.dotView.setY(subY);
		this.snapDotToGrid(!force);
		updateValueY();
		if (this.posChangedListener != null) {
			this.posChangedListener.onUnitChanged(valueX, valueY);
			posChangedListener
					.onDotMoved(dotView.getX() + dotWidth / 2,
							dotView.getY() + dotHeight / 2, dotWidth, dotHeight);
		}
	}

	@SuppressLint("NewApi")
	public void setValueX(int x) {
		Log.i(TAG, "[setValueX]x=" + x + " value:"+this.maxValue+" maxWidth:"+this.maxWidth+" width:"+this.dotWidth);
		// With maxValue 0 the value is clamped to 0 and stored, but the dot is not moved.
		if (x > this.maxValue){
			x = this.maxValue;
		}

		x = (x < 0) ? 0 : x;
		this.valueX = x;
		if (AppUtils.isLandscape(context)) {
			if(this.maxValue>0) {
				// All operands are ints, so the pixel offset is truncated. Example: width 300, dot
				// 40, maxValue 10 and x 3 give 78, so the left edge is 182 in landscape and 78
				// otherwise.
				this.dotView.setX(this.maxWidth - dotWidth
						- (this.maxWidth - this.dotWidth) * x / this.maxValue);
			}
		} else {
			if(this.maxValue>0) {
				this.dotView.setX((this.maxWidth - this.dotWidth) * x
						/ this.maxValue);
			}
		}
		if (this.posChangedListener != null) {
			this.posChangedListener.onUnitChanged(this.valueX, valueY);
			this.posChangedListener
					.onDotMoved(dotView.getX() + dotWidth / 2,
							dotView.getY() + dotHeight / 2, dotWidth, dotHeight);
		}
	}

	@SuppressLint("NewApi")
	public void setValueY(int y) {
		Log.i(TAG, "[setValueY]y=" + y);
		if (y > this.maxValue){
			y = this.maxValue;
		}
		y = (y < 0) ? 0 : y;
		this.valueY = y;
		if(this.maxValue>0) {
			// Value 0 puts the dot's bottom edge on the pad's bottom, and maxValue puts its top
			// edge at 0.
			this.dotView.setY(this.maxHeight - dotHeight
					- (this.maxHeight - this.dotHeight) * y / this.maxValue);
		}
		if (this.posChangedListener != null) {
			this.posChangedListener.onUnitChanged(valueX, this.valueY);
			this.posChangedListener
					.onDotMoved(dotView.getX() + dotWidth / 2,
							dotView.getY() + dotHeight / 2, dotWidth, dotHeight);
		}
	}

	@SuppressLint("NewApi")
	private void updateValueX() {
		if (AppUtils.isLandscape(context)) {
			this.valueX = Math
					.round((this.maxWidth - dotWidth - dotView.getX())
							/ this.unitX);
		} else {
			this.valueX = Math
					.round((dotView.getX()) / this.unitX);
		}
		this.valueX = (this.valueX < 0) ? 0 : this.valueX;
		this.valueX = (this.valueX > this.maxValue) ? this.maxValue : this.valueX;
	}

	@SuppressLint("NewApi")
	private void updateValueY() {
		this.valueY = Math
				.round((this.maxHeight - dotView.getY() - dotHeight) / this.unitY);
		this.valueY = (this.valueY < 0) ? 0 : this.valueY;
		this.valueY = (this.valueY > this.maxValue) ? this.maxValue : this.valueY;
	}

	/**
	 * Unlike setValueX, this neither clamps x nor fires onUnitChanged. It moves and snaps the dot
	 * only when the value read back from its current position by proportion differs from x, and it
	 * reports only onDotMoved.
	 */
	public void setUnitX(int x) {
		Log.i(TAG, "[setUnitX]x=" + x);
		this.valueX = x;
		boolean changed;

		if (AppUtils.isLandscape(context)) {
			changed = (Math.round((this.maxWidth - dotWidth - dotView.getX())
					* this.maxValue
					/ (this.maxWidth - this.dotWidth)) != x);
			if (changed) {
				if(this.maxValue>0) {
					this.dotView.setX(this.maxWidth - dotWidth
							- (this.maxWidth - this.dotWidth) * x / this.maxValue);
				}
				this.snapDotToGrid(true);
			}
		} else {
			changed = (Math.round((dotView.getX()) * this.maxValue
					/ (this.maxWidth - this.dotWidth)) != x);
			if (changed) {
				if(this.maxValue>0) {
					this.dotView.setX((this.maxWidth - this.dotWidth) * x
							/ this.maxValue);
				}
				this.snapDotToGrid(true);
			}
		}

		if (this.posChangedListener != null) {
			this.posChangedListener
					.onDotMoved(dotView.getX() + dotWidth / 2,
							dotView.getY() + dotHeight / 2, dotWidth, dotHeight);
		}
	}

	@SuppressLint("NewApi")
	public void setUnitY(int y) {
		Log.i(TAG, "[setUnitY]y=" + y + " value:"+this.maxValue);
		this.valueY = y;
		boolean changed = (Math
				.round((this.maxHeight - this.dotHeight - dotView.getY())
						* this.maxValue / (this.maxHeight - this.dotHeight)) != y);
		if (changed) {
			if(this.maxValue>0) {
				this.dotView.setY(this.maxHeight - dotHeight
						- (this.maxHeight - this.dotHeight) * y / this.maxValue);
			}
			this.snapDotToGrid(true);
		}
		if (this.posChangedListener != null) {
			this.posChangedListener
					.onDotMoved(dotView.getX() + dotWidth / 2,
							dotView.getY() + dotHeight / 2, dotWidth, dotHeight);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view's own measured size becomes the pad size, so the units follow any resize.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		this.maxWidth = this.getMeasuredWidth();
		this.maxHeight = this.getMeasuredHeight();

		Log.i(TAG, "[onMeasure]width=" + maxWidth + " height=" + maxHeight);

		updateUnits();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// super runs before the enabled check, so a disabled view still gets the base handling but
		// returns false.
		super.onTouchEvent(event);

		if (!this.isEnabled()){
			return false;
		}
		float moveX;
		float moveY;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			this.isDragging = false;
			this.downX = event.getX();
			this.downY = event.getY();

			Log.i(TAG, "[ACTION_DOWN]downX=" + this.downX + " downY="
					+ this.downY);

			// force true skips snapping, so the dot lands exactly where the finger went down;
			// dragging starts at once, so later moves follow the finger.
			this.setDotX(event.getX(), true);
			this.setDotY(event.getY(), true);
			this.isDragging = true;
			AppUtils.vibrate(context);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			moveX = event.getX() - this.downX;
			moveY = event.getY() - this.downY;
			Log.i(TAG, "[ACTION_MOVE]isDrag=" + this.isDragging + " moveX="
					+ moveX + " moveY=" + moveY);

			if (this.isDragging) {
				this.setDotX(event.getX(), true);
				this.setDotY(event.getY(), true);
			}

			// Reports again after both axes have moved, since the report from setDotX went out
			// before valueY was updated.
			if (this.posChangedListener != null) {
				this.posChangedListener.onUnitChanged(this.valueX, this.valueY);
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			this.setPressed(false);

			if (!this.isDragging) {
				int mid = this.maxValue / 2;
				if (this.downX >= (mid - 2) * this.unitX
						&& this.downX <= (mid + 2) * this.unitX
						&& this.downY >= (mid - 2) * this.unitY
						&& this.downY <= (mid + 2) * this.unitY) {
					Log.i(TAG, "[ACTION_CANCEL]can not click");
					this.snapDotToGrid(true);

					if (posChangedListener != null) {
						posChangedListener.onDotClicked();
					}
					return false;
				}

				this.setDotX(this.downX, false);
				this.setDotY(this.downY, false);
			} else {
				// A release within 10 pixels of the press, with the press within two steps of the
				// middle on both axes, counts as a tap on the center: the dot is snapped and
				// onDotClicked replaces the value report. Example with maxValue 10 and unit 26:
				// the press must lie between 78 and 182 pixels on each axis.
				int mid = this.maxValue / 2;
				if (Math.abs(event.getX() - this.downX) < 10
						&& Math.abs(event.getY() - this.downY) < 10
						&& this.downX >= (mid - 2) * this.unitX
						&& this.downX <= (mid + 2) * this.unitX
						&& this.downY >= (mid - 2) * this.unitY
						&& this.downY <= (mid + 2) * this.unitY) {
					Log.i(TAG, "[FreeView]can not click");
					this.snapDotToGrid(true);

					if (posChangedListener != null) {
						posChangedListener.onDotClicked();
					}
					return false;
				}
			}

			// Otherwise the gesture ends by snapping, reading both values back from the dot's
			// final position and reporting them once.
			this.snapDotToGrid(true);
			this.updateValueX();
			this.updateValueY();

			if (this.posChangedListener != null) {
				this.posChangedListener.onValueChanged(this.valueX, this.valueY);
			}

			break;
		}
		case MotionEvent.ACTION_UP: {
			setPressed(false);
			Log.i(TAG, "[FreeView]isDrag:" + this.isDragging);

			if (!this.isDragging) {
				int mid = this.maxValue / 2;
				Log.i(TAG, "[FreeView]mid:" + mid);
				if (this.downX >= (mid - 2) * this.unitX
						&& this.downX <= (mid + 2) * this.unitX
						&& this.downY >= (mid - 2) * this.unitY
						&& this.downY <= (mid + 2) * this.unitY) {
					Log.i(TAG, "[FreeView]can not click");
					this.snapDotToGrid(true);

					if (posChangedListener != null) {
						posChangedListener.onDotClicked();
					}
					return false;
				}

				this.setDotX(event.getX(), false);
				this.setDotY(event.getY(), false);
			} else {
				// Same center-tap test as for a cancel, so lifting and cancelling end a gesture
				// alike.
				int mid = this.maxValue / 2;
				if (Math.abs(event.getX() - this.downX) < 10
						&& Math.abs(event.getY() - this.downY) < 10
						&& this.downX >= (mid - 2) * this.unitX
						&& this.downX <= (mid + 2) * this.unitX
						&& this.downY >= (mid - 2) * this.unitY
						&& this.downY <= (mid + 2) * this.unitY) {
					Log.i(TAG, "[FreeView]can not click");
					this.snapDotToGrid(true);

					if (posChangedListener != null) {
						posChangedListener.onDotClicked();
					}
					return false;
				}
			}

			this.snapDotToGrid(true);
			this.updateValueX();
			this.updateValueY();

			if (this.posChangedListener != null) {
				this.posChangedListener.onValueChanged(this.valueX, this.valueY);
			}

			break;
		}
		}
		// Consumes each handled event, so the rest of the gesture keeps coming here.
		return true;
	}
}
