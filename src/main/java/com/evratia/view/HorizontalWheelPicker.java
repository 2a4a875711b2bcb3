package com.evratia.view;

import android.content.Context;
import android.util.AttributeSet;

import com.evratia.audio.DisplayInfo;

/**
 * The WheelPicker laid out from left to right, with a listener of its own.
 */
public class HorizontalWheelPicker<T extends DisplayInfo> extends WheelPicker<T> {

    public interface HorizontalWheelPickerListener<T> {
        /** The user turned the wheel and it came to rest on this item. */
        default void onWheelSelected(T item, int position) {
        }

        /** The user tapped the centred item. */
        default void onSelectedItemClick(int position) {
        }

        /** The user turned the wheel and it came to rest on this item; follows onWheelSelected. */
        default void onItemSelected(T item, int position) {
        }

        /** This item left the centre while the user turns the wheel. */
        default void onItemUnselected(int position) {
        }
    }

    public HorizontalWheelPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, true);
    }

    public void setOnWheelChangeListener(final HorizontalWheelPickerListener<T> listener) {
        setOnWheelChangeListener(new WheelPickerListener<T>() {
            @Override
            public void onWheelSelected(T item, int position) {
                listener.onWheelSelected(item, position);
                listener.onItemSelected(item, position);
            }

            @Override
            public void onSelectedItemClick(int position) {
                listener.onSelectedItemClick(position);
            }

            @Override
            public void onItemChanged(T item, int position) {
                listener.onItemUnselected(lastCentred);
            }
        });
    }

    public void scrollToItem(int position, boolean animate) {
        setCurrentPosition(position, animate);
    }
}
