/*
 * Wraps a horizontal wheel picker of DisplayInfo items so callers can choose an item by index or
 * by its text and hear about changes as plain indices. setItems has to come first, since it keeps
 * the list for text lookup and also hands it to the wheel. Requests made here only scroll the
 * wheel. selectedIndex changes when the wheel's listener reports back, and each report is passed
 * on to an optional OnItemSelectedListener.
 */
package com.evratia.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.evratia.audio.DisplayInfo;

import java.util.List;

public class FeaturePickerImageHorizontal extends HorizontalWheelPicker<DisplayInfo>
{
    
    private List<DisplayInfo> dataList;
    /**
     * Last index reported by the wheel, whether selected or unselected; scrolling via selectItem
     * changes it only once the wheel calls back.
     */
    private int selectedIndex;
    private OnItemSelectedListener onItemSelectedListener;


    public FeaturePickerImageHorizontal(Context context)
    {
        this(context, null);
    }

    public FeaturePickerImageHorizontal(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public FeaturePickerImageHorizontal(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // The outer listener may be set or cleared at any time, so each callback checks it for
        // null before forwarding.
        setOnWheelChangeListener(new HorizontalWheelPickerListener<DisplayInfo>()
        {
            @Override
            public void onItemSelected(DisplayInfo displayInfo, int index)
            {
                selectedIndex = index;
                if( onItemSelectedListener != null){
                    onItemSelectedListener.onItemSelected(index);
                }
            }

            @Override
            public void onItemUnselected(int index)
            {
                selectedIndex = index;
                if( onItemSelectedListener != null){
                    onItemSelectedListener.onItemUnselected(index);
                }
            }
        });
    }

    public void setItems(List<DisplayInfo> dataList){
        this.dataList = dataList;
        setDataList(dataList);
    }

    // Returns the index of the item with the given text, or 0 if none matches
    private int indexOfFeature( String feature ){
        // Needs setItems to have run, or the loop throws a NullPointerException; a null feature
        // matches nothing and gives 0.
        for(int i=0;i<dataList.size();i++ ){
            if( dataList.get(i).text.equals(feature)){
                return i;
            }
        }
        return 0;
    }

    /**
     * Jumps without animation; unknown text falls back to the first item.
     */
    public void setFeatureItem( String feature){
        selectItem( indexOfFeature(feature), false);
    }

    public int getselectedIndex()
    {
        return selectedIndex;
    }

    public void setSelectedItem(int selectedIndex)
    {
        selectItem(selectedIndex, true);
    }

    public void selectItem( int index, boolean animate){
        scrollToItem(index, animate);
    }

    public void setOnItemSelectedListener( OnItemSelectedListener onItemSelectedListener){
        this.onItemSelectedListener = onItemSelectedListener;
    }

    public interface OnItemSelectedListener {
        void onItemSelected( int index);
        void onItemUnselected( int index );
    }
}
