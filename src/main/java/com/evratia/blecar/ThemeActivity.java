/*
 * Lets the user pick one of ten background themes from a pager of half-width thumbnails.
 * normalThemes, selectedThemes and backgroundThemes are parallel arrays read by the same index,
 * and thumbViews holds one prebuilt ImageView per theme that the adapter adds and removes. Swiping
 * to a page calls setItemSelected, which highlights that thumbnail and previews its background on
 * the window; only tapping a thumbnail stores its index and scrolls to it. The start page comes
 * from the stored background resource, matched back to an index.
 */
package com.evratia.blecar;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.evratia.util.AppUtils;
import com.evratia.view.GalleryViewPager;

import java.util.ArrayList;

public class ThemeActivity extends BaseActivity {
    private static final String TAG = ThemeActivity.class.getName();
    private GalleryViewPager pager;
    private ImageView backButton;

    /**
     * Filled once in initPager with one view per theme; the adapter hands these same views out
     * instead of creating new ones.
     */
    ArrayList<ImageView> thumbViews = new ArrayList<>();

    /**
     * All three arrays are indexed by the same theme position, so they must keep the same length
     * and order.
     */
    int[] normalThemes = {
            R.drawable.setting_theme_1_normal,
            R.drawable.setting_theme_2_normal,
            R.drawable.setting_theme_3_normal,
            R.drawable.setting_theme_4_normal,
            R.drawable.setting_theme_5_normal,
            R.drawable.setting_theme_6_normal,
            R.drawable.setting_theme_7_normal,
            R.drawable.setting_theme_8_normal,
            R.drawable.setting_theme_9_normal,
            R.drawable.setting_theme_10_normal
    };
    int[] selectedThemes = {
            R.drawable.setting_theme_1_selected,
            R.drawable.setting_theme_2_selected,
            R.drawable.setting_theme_3_selected,
            R.drawable.setting_theme_4_selected,
            R.drawable.setting_theme_5_selected,
            R.drawable.setting_theme_6_selected,
            R.drawable.setting_theme_7_selected,
            R.drawable.setting_theme_8_selected,
            R.drawable.setting_theme_9_selected,
            R.drawable.setting_theme_10_selected
    };

    int[] backgroundThemes = {
            R.drawable.setting_theme_bg_1,
            R.drawable.setting_theme_bg_2,
            R.drawable.setting_theme_bg_3,
            R.drawable.setting_theme_bg_4,
            R.drawable.setting_theme_bg_5,
            R.drawable.setting_theme_bg_6,
            R.drawable.setting_theme_bg_7,
            R.drawable.setting_theme_bg_8,
            R.drawable.setting_theme_bg_9,
            R.drawable.setting_theme_bg_10
    };

    /**
     * Read by instantiateItem to decide whether a page being created gets its selected or normal
     * image.
     */
    private int currentIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 21 and up the layout extends behind a transparent status bar, so the theme
        // background drawn on the decor view shows under it too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        super.setContentView(R.layout.activity_theme);

        initPager();

        // A stored resource that matches no theme falls back to index 0. setItemSelected is then
        // called directly, so the first highlight and background do not depend on a page-change
        // callback.
        int current = indexOfTheme(AppUtils.getBackgroundResource(this));
        pager.setCurrentItem(current);
        setItemSelected(current);

        backButton = (ImageView)findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.vibrate(ThemeActivity.this);
                ThemeActivity.this.finish();
            }
        });

    }

    private void initPager() {
        pager = (GalleryViewPager)findViewById(R.id.vwPager);

        for(int i=0; i<normalThemes.length; i++) {
            ImageView item = new ImageView(this);
            item.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The tag holds the theme index, which thumbClickListener reads back as an int.
            item.setTag(i);
            item.setOnClickListener(thumbClickListener);
            thumbViews.add(item);

        }

        ThemePagerAdapter adapter = new ThemePagerAdapter();
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new GalleryViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                ThemeActivity.this.setItemSelected(position);
                    }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }
    
    /**
     * Linear search over backgroundThemes; returns 0 when nothing matches, so an unknown stored
     * value shows the first theme.
     */
    private int indexOfTheme(int value) {
        for(int i=0; i<backgroundThemes.length; i++) {
            if (backgroundThemes[i] == value) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Replaces the window decor background as a preview only; nothing is stored here.
     */
    private void applyBackground(int position) {
        Drawable background = AppUtils.getRawBitmapDrawable(this, backgroundThemes[position]);
        getWindow().getDecorView().setBackground(background);

    }

    /**
     * Redraws only thumbnails within the pager's offscreen limit on each side, and the bounds
     * check skips positions outside the list. Example: index 0 with a limit of 1 walks i from -1
     * to 1, skips -1, draws 0 as selected and 1 as normal.
     */
    private void setItemSelected(int index) {
        currentIndex = index;
        int space = pager.getOffscreenPageLimit();
        Log.i(TAG, "[setItemSelected]index:" + index);
        for (int i = index - space; i < index + space + 1; i++) {
            Log.i(TAG, "[setItemSelected]i:" + i);
            if (i >= 0 && i <= thumbViews.size() - 1) {
                ImageView iv = thumbViews.get(i);
                if (i == index) {
                    iv.setImageDrawable(AppUtils.getRawBitmapDrawable(this, selectedThemes[i]));
                } else {
                    iv.setImageDrawable(AppUtils.getRawBitmapDrawable(this, normalThemes[i]));
                }
            }
        }

        applyBackground(index);
    }

    /**
     * Storing happens only on a tap, not on a swipe; setCurrentItem then scrolls the pager so the
     * page-change callback can highlight the tapped theme.
     */
    private View.OnClickListener thumbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.vibrate(ThemeActivity.this);
            int index = (int) v.getTag();
            AppUtils.saveBackgroundIndex(index, ThemeActivity.this);
            pager.setCurrentItem(index);
            Toast.makeText(ThemeActivity.this, getResources().getString(R.string.str_save_theme), Toast.LENGTH_SHORT).show();
        }
    };


    /**
     * Serves the prebuilt thumbViews as pages and never inflates views of its own.
     */
    class ThemePagerAdapter extends PagerAdapter {



        public ThemePagerAdapter() {
        }

        @Override
        public int getCount() {
            return thumbViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * The same ImageView is added back each time its page is created, with its image chosen by
         * comparing the position to currentIndex.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int count = thumbViews.size();
            Log.i(TAG, "[instantiateItem]position:" + position + " count:" + count);
            ImageView item = thumbViews.get(position);
            if (position == currentIndex) {
                item.setImageDrawable(AppUtils.getRawBitmapDrawable(ThemeActivity.this, selectedThemes[position]));
            } else {
                item.setImageDrawable(AppUtils.getRawBitmapDrawable(ThemeActivity.this, normalThemes[position]));
            }
            container.addView(item);

            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.i(TAG, "[destroyItem]positon:" + position);
            container.removeView((View)object);
        }

        /**
         * Each page takes half the pager width, so two thumbnails show at once.
         */
        @Override
        public float getPageWidth(int position) {
            return 0.50f;
        }

    }
}
