/*
 * Wheel picker over DisplayInfo items that records the last position the wheel reports and
 * forwards it to a position-only ItemSelectionListener. The constructor hooks the base wheel's
 * change callbacks. Items can be chosen by index with animation, or by matching text without
 * animation.
 */
package com.evratia.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.evratia.audio.DisplayInfo;

import java.util.List;

public class FeaturePickerImage extends WheelPicker<DisplayInfo> {
    private ItemSelectionListener itemSelectedListener;
    /**
     * Written only by the two wheel callbacks, so it holds the last position the wheel reported.
     */
    private int selectedIndex;
    private List<DisplayInfo> dataList;

    public FeaturePickerImage(Context context) {
        this(context, null);
    }

    public FeaturePickerImage(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeaturePickerImage(Context context, @Nullable AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Both callbacks update selectedIndex before forwarding, and skip forwarding while no
        // listener is set.
        setOnWheelChangeListener(new WheelPickerListener<DisplayInfo>() {
            @Override
            public void onItemChanged(DisplayInfo data, int position) {
                selectedIndex = position;
                if (itemSelectedListener != null) {
                    itemSelectedListener.onItemChanged(position);
                }
            }

            @Override
            public void onItemSettled(int position) {
                selectedIndex = position;
                if (itemSelectedListener != null) {
                    itemSelectedListener.onItemSettled(position);
                }
            }
        });
    }

    public void updateDataList(List<DisplayInfo> dataList) {
        // The list is kept here as well as handed to the base class because indexOfFeature
        // searches it, so this must run before setFeatureItem.
        this.dataList = dataList;
        this.setDataList(dataList);
    }

    /**
     * Returns the first index whose text equals str, or 0 when none matches or the list is empty,
     * so an unknown name selects the first item.
     */
    private int indexOfFeature(String str) {
        for (int i = 0; i < dataList.size(); i++) {
            DisplayInfo displayInfo = dataList.get(i);
            if (displayInfo.text.equals(str)) {
                return i;
            }
        }
        return 0;
    }

    public void setFeatureItem(String str) {
        this.selectItem(indexOfFeature(str), false);
    }

    public int getselectedIndex() {
        return selectedIndex;
    }

    public void setSelectedItem(int index) {
        this.selectItem(index, true);
    }

    public void selectItem(int index, boolean withAnimation) {
        this.setCurrentPosition(index, withAnimation);
    }

    public void setOnItemSelectedListener(ItemSelectionListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    public interface ItemSelectionListener {

        /**
         * Invoked when the selected item changes.
         *
         * @param position The new item selected.
         */
        void onItemChanged(int position);

        void onItemSettled(int position);
    }
}
