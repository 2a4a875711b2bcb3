/*
 * Shows a pop-up numeric and media keypad whose header accumulates a typed number, and turns each
 * key press into a header edit, a BLE request through the inherited bleManager, or closing the
 * screen. onCreate picks the icon order for the current orientation, fills the grid, and resizes
 * its cells once the grid has been measured. onItemClick maps landscape positions back to the
 * portrait order, so one dispatch on the portrait index serves both layouts. A tap outside the
 * panel closes the activity, and the X key deletes the last typed digit.
 */
package com.evratia.blecar;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evratia.blebase.BleManager;
import com.evratia.util.AppUtils;
import com.evratia.view.ButtonGridAdapter;

public class DigitalKeyboardMediaActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private static final String TAG = DigitalKeyboardMediaActivity.class.getName();
	private TextView header;
	private ImageButton keyXButton;
	private GridView gridView;
	private View panel;
	private ButtonGridAdapter adapter;
	/**
	 * Portrait key order; onItemClick dispatches on these indices in both orientations, so moving
	 * an icon here changes which action its key triggers.
	 */
	private int[] keyIcons = new int[] { R.drawable.icon_kbd_key_1,
			R.drawable.icon_kbd_key_2, R.drawable.icon_kbd_key_3,
			R.drawable.icon_kbd_key_4, R.drawable.icon_kbd_key_5,
			R.drawable.icon_kbd_key_6, R.drawable.icon_kbd_key_7,
			R.drawable.icon_kbd_key_8, R.drawable.icon_kbd_key_9,
			R.drawable.icon_kbd_key_10plus, R.drawable.icon_kbd_key_0,
			R.drawable.icon_kbd_key_10minus, R.drawable.icon_kbd_key_pbc,
			R.drawable.icon_kbd_key_up, R.drawable.icon_kbd_key_confirm,
			R.drawable.icon_kbd_key_left, R.drawable.icon_kbd_key_media_enter,
			R.drawable.icon_kbd_key_right, R.drawable.icon_kbd_key_stop_return,
			R.drawable.icon_kbd_key_down, R.drawable.icon_kbd_key_setup,
			R.drawable.icon_kbd_key_osd, R.drawable.blank,
			R.drawable.icon_kbd_key_exit};
	/**
	 * The same 24 icons arranged for landscape; the remap table in onItemClick must stay in step
	 * with this order and with keyIcons.
	 */
	private int[] mediaKeyIcons = new int[] { 
			R.drawable.icon_kbd_key_1,
			R.drawable.icon_kbd_key_2, 
			R.drawable.icon_kbd_key_3,
			R.drawable.icon_kbd_key_pbc, 
			R.drawable.icon_kbd_key_up,
			R.drawable.icon_kbd_key_osd,
			R.drawable.icon_kbd_key_4,
			R.drawable.icon_kbd_key_5, 
			R.drawable.icon_kbd_key_6,
			R.drawable.icon_kbd_key_left, 
			R.drawable.icon_kbd_key_media_enter,
			R.drawable.icon_kbd_key_right,
			R.drawable.icon_kbd_key_7,
			R.drawable.icon_kbd_key_8, 
			R.drawable.icon_kbd_key_9,
			R.drawable.icon_kbd_key_stop_return, 
			R.drawable.icon_kbd_key_down,
			R.drawable.icon_kbd_key_setup, 
			R.drawable.icon_kbd_key_10plus,
			R.drawable.icon_kbd_key_0, 
			R.drawable.icon_kbd_key_10minus,
			R.drawable.icon_kbd_key_confirm, R.drawable.blank,
			R.drawable.icon_kbd_key_exit };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only on that exact API level, and only when the activity is translucent, is the
		// orientation lock released, and this happens before the base onCreate runs.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && AppUtils.isActivityTranslucent(this)) {
			AppUtils.unlockScreenOrientation(this);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_digital_keyboard_media);

		header = (TextView) findViewById(R.id.tvHeader);
		keyXButton = (ImageButton) findViewById(R.id.imgKeyX);
		gridView = (GridView) findViewById(R.id.gvDigitalKbd);
		panel = findViewById(R.id.vwPanel);
		
		// The icon order and the last adapter argument depend on orientation, and onItemClick
		// repeats the isLandscape check to undo the reordering.
		if (AppUtils.isLandscape(this)) {
			adapter = new ButtonGridAdapter(this, gridView.getMeasuredHeight(), mediaKeyIcons, 4);
		} else {
			adapter = new ButtonGridAdapter(this, gridView.getMeasuredHeight(), keyIcons, 8);
		}
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		
		// setTimer to get the height of the gridView
		new Handler().postDelayed(new Runnable() {  
		    public void run() {      
		    	// During onCreate the grid has not been laid out, so the height passed to the
		    	// adapter is normally 0; after the delay the measured height is known and the
		    	// cells are redrawn with it.
		    	int h = gridView.getMeasuredHeight();
		    	adapter.setGridHeight(h);
		    	adapter.notifyDataSetChanged();
		    }  
		}, 100); 
		
		keyXButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.vibrate(DigitalKeyboardMediaActivity.this);
				String str = header.getText().toString();
				// Backspace: "42" becomes "4", while a single character or an empty header becomes
				// "".
				if (str.length() > 1) {
					str = str.substring(0, str.length() - 1);
				} else {
					str = "";
				}
				header.setText(str);
			}

		});
	}

	/**
	 * Reads the header as the current number, converts the clicked position to the keyIcons order,
	 * then edits the header, sends a request, or finishes.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.i(TAG, "[onItemClick]position=" + position + " id=" + id);
		AppUtils.vibrate(this);
		
		int value = 0;
		String str = header.getText().toString();
		if ((str != null) && (str.length() > 0)) {
			// Keeps the parsed number within five digits, so it fits an int; "123456" becomes
			// "12345", and typing 7 after that makes "123457", so the header never grows past six
			// characters.
			if (str.length() > 5) {
				str = str.substring(0, 5);
			}
			value = Integer.valueOf(str);
		}
		
		// landscape layout uses a different key order, so map the position back
		if (AppUtils.isLandscape(this)) {
			// Landscape position to keyIcons index; for example landscape 3 (pbc) becomes 12 and
			// landscape 9 (left) becomes 15, which are the same icons in the portrait array.
			if (position == 0) {
				position = 0;
			} else if (position == 1) {
				position = 1;
			} else if (position == 2) {
				position = 2;
			} else if (position == 3) {
				position = 12;
			} else if (position == 4) {
				position = 13;
			} else if (position == 5) {
				position = 21;
			} else if (position == 6) {
				position = 3;
			} else if (position == 7) {
				position = 4;
			} else if (position == 8) {
				position = 5;
			} else if (position == 9) {
				position = 15;
			} else if (position == 10) {
				position = 16;
			} else if (position == 11) {
				position = 17;
			} else if (position == 12) {
				position = 6;
			} else if (position == 13) {
				position = 7;
			} else if (position == 14) {
				position = 8;
			} else if (position == 15) {
				position = 18;
			} else if (position == 16) {
				position = 19;
			} else if (position == 17) {
				position = 20;
			} else if (position == 18) {
				position = 9;
			} else if (position == 19) {
				position = 10;
			} else if (position == 20) {
				position = 11;
			} else if (position == 21) {
				position = 14;
			} else if (position == 22) {
				position = 22;
			} else if (position == 23) {
				position = 23;
			}
		}
		
		// Digit keys 1 to 9: they append while the number is above zero, otherwise they replace
		// it, so a header of "0" followed by 5 gives "5" rather than "05".
		if ((position >= 0) && (position <= 8)) {
			if (value > 0) {
				str += String.valueOf(position + 1);
			} else {
				str = String.valueOf(position + 1);
			}
			header.setText(str);
		} else if (position == 10) {
			if (value > 0) {
				str += "0";
			} else {
				str = "0";
			}
			header.setText(str);
		} else if (position == 9) {
			// The plus-ten key: 7 becomes 17 and an empty header becomes 10.
			header.setText(String.valueOf(value + 10));
		} else if (position == 11) {
			// The minus-ten key floors at zero: 4 gives 0 and 25 gives 15.
			int num = value - 10;
			if (num < 0) {
				num = 0;
			}
			header.setText(String.valueOf(num));
		} else if (position == 12) {
			// This branch and the ones after it send a fixed key code with sysIRInfo; each
			// callback ignores the result, so the UI does not react to failures.
			bleManager.sysIRInfo(new BleManager.RequestCallback() {
				@Override
				public void onResult(boolean success, Object obj) {
					
				}
			}, (byte) 0, (byte) 52);
		} else if (position == 13) {
			bleManager.sysIRInfo(new BleManager.RequestCallback() {
				@Override
				public void onResult(boolean success, Object obj) {
					
				}
			}, (byte) 0, (byte) 14);
		} else if (position == 14) {
			// Confirm sends the accumulated number (0 when the header is empty) and then clears
			// the header for the next entry.
			bleManager.sysKeyBoardInfo(new BleManager.RequestCallback() {
				@Override
				public void onResult(boolean success, Object obj) {
					
				}
			}, value);
			header.setText("");
		} else if (position == 15) {
			bleManager.sysIRInfo(new BleManager.RequestCallback() {
				@Override
				public void onResult(boolean success, Object obj) {
					
				}
			}, (byte) 0, (byte) 16);
		} else if (position == 16) {
			bleManager.sysIRInfo(new BleManager.RequestCallback() {
				@Override
				public void onResult(boolean success, Object obj) {
					
				}
			}, (byte) 0, (byte) 13);
		} else if (position == 17) {
			bleManager.sysIRInfo(new BleManager.RequestCallback() {
				@Override
				public void onResult(boolean success, Object obj) {
					
				}
			}, (byte) 0, (byte) 17);
		} else if (position == 18) {
			bleManager.sysIRInfo(new BleManager.RequestCallback() {
				@Override
				public void onResult(boolean success, Object obj) {
					
				}
			}, (byte) 0, (byte) 23);
		} else if (position == 19) {
			bleManager.sysIRInfo(new BleManager.RequestCallback() {
				@Override
				public void onResult(boolean success, Object obj) {
					
				}
			}, (byte) 0, (byte) 15);
		} else if (position == 20) {
			bleManager.sysIRInfo(new BleManager.RequestCallback() {
				@Override
				public void onResult(boolean success, Object obj) {
					
				}
			}, (byte) 0, (byte) 33);
		} else if (position == 21) {
			bleManager.sysIRInfo(new BleManager.RequestCallback() {
				@Override
				public void onResult(boolean success, Object obj) {
					
				}
			}, (byte) 0, (byte) 25);
		} else if (position == 22) {

		} else if (position == 23) {
			// The exit key; the blank key at 22 does nothing.
			finish();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// On a finger-down outside the panel the activity finishes, but the event is still passed
		// to the base class.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (isTouchOutside(panel, event)) {
				finish();
			}
			return super.dispatchTouchEvent(event);
		}

		// All other events follow the same path as the default Activity dispatch: first the
		// window, then onTouchEvent.
		if (getWindow().superDispatchTouchEvent(event)) {
			return true;
		}
		return onTouchEvent(event);
	}

	/**
	 * Compares the event position with the view's bounds in window coordinates; this works because
	 * the event coordinates seen in dispatchTouchEvent are relative to the window.
	 */
	public boolean isTouchOutside(View view, MotionEvent event) {
		if (view != null) {
			int[] l = { 0, 0 };
			view.getLocationInWindow(l);
			int left = l[0];
			int top = l[1];
			int bottom = top + view.getHeight();
			int right = left + view.getWidth();
			// The comparisons are strict, so a touch exactly on the panel's edge counts as
			// outside.
			return !(event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom);
		} else {
			// With no panel view, touches are never treated as outside, so nothing is closed.
			return false;
		}

	}
}
