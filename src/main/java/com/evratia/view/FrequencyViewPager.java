/*
 * Runs a ViewPager as a loop over an adapter whose first and last pages are copies of its last and
 * first real pages. Every index given to or taken from this class is the pager position minus one,
 * so real page 0 sits at position 1. Each listener added through addOnPageChangeListener is
 * wrapped. After a drag comes to rest on a copy, the wrapper jumps without animation to the real
 * page that copy stands for, and it turns selection callbacks into real indices, dropping the
 * repeat selection the jump causes. The adapter wrapper adds no pages and only delegates.
 */
package com.evratia.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class FrequencyViewPager extends ViewPager {
    private static final String TAG = "com.evratia.view.FrequencyViewPager";

    /**
     * Shared by all wrapped listeners: the first one to see the scroll go idle performs any jump
     * and clears the flag, so later ones do not jump again. With no listener added through
     * addOnPageChangeListener, no jump happens.
     */
    private boolean isPageDragging;
    private boolean isTouching;
    private PagerAdapter originalAdapter;
    private PagerAdapter wrappedAdapter;

    public FrequencyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        super.addOnPageChangeListener(listener == null ? null : new LoopPageChangeListener(listener));
    }

    @Override
    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        // A wrapper equals the one added for the same listener, so that one is removed.
        super.removeOnPageChangeListener(listener == null ? null : new LoopPageChangeListener(listener));
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        wrappedAdapter = adapter == null ? null : new LoopPagerAdapter(adapter);
        // Assigned before super.setAdapter and the initial setCurrentItem, so callbacks fired
        // during those calls already count the new adapter's pages.
        originalAdapter = adapter;

        super.setAdapter(wrappedAdapter);
        // Starts on real page 0, pager position 1, rather than on the leading copy; an empty
        // adapter skips this.
        if (adapter != null && adapter.getCount() != 0) {
            setCurrentItem(0, false);
        }
    }

    @Override
    public PagerAdapter getAdapter() {
        return originalAdapter;
    }

    public PagerAdapter getMyPagerAdapter() {
        return wrappedAdapter;
    }

    @Override
    public int getCurrentItem() {
        Log.i(TAG, "[getCurrentItem]index:"+( super.getCurrentItem() - 1));
        // Pager position 0, the leading copy, reads as -1, and the last position reads as count
        // minus 2.
        return super.getCurrentItem() - 1;
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        Log.i(TAG, "[setCurrentItem]index:"+(item));
        super.setCurrentItem(item + 1, smoothScroll);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	if(ev.getAction()== MotionEvent.ACTION_DOWN){
    		this.isTouching = true;
    	}
    	else if(ev.getAction()== MotionEvent.ACTION_UP||ev.getAction()== MotionEvent.ACTION_CANCEL){
    		this.isTouching = false;
    	}
    	
        return super.onTouchEvent(ev);

    }

    private class LoopPagerAdapter extends PagerAdapter {
        private PagerAdapter delegateAdapter;

        public LoopPagerAdapter(PagerAdapter adapter) {
            this.delegateAdapter = adapter;
        }

        @Override
        public int getCount() {
            // Passes the count through unchanged, so the copy pages must already be in the given
            // adapter.
            return delegateAdapter.getCount() ;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	Log.i(TAG, "[instantiateItem]position:" + position+" count1:" + delegateAdapter.getCount() + " count2:" + container.getChildCount());
            return delegateAdapter.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
             Log.i(TAG, "[destroyItem]position:" + position );
            delegateAdapter.destroyItem(container, position, object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return delegateAdapter.isViewFromObject(view, object);
        }
    }

    private class LoopPageChangeListener implements OnPageChangeListener {

        private boolean pageSelectedHandled;
        private OnPageChangeListener delegateListener;

        public LoopPageChangeListener(OnPageChangeListener delegateListener) {
            this.delegateListener = delegateListener;
        }

        @Override
        public boolean equals(Object o) {
            // Compares by the wrapped listener's identity, and hashCode matches, so a fresh
            // wrapper can stand for the registered one.
            return o instanceof LoopPageChangeListener
                    && ((LoopPageChangeListener) o).delegateListener == delegateListener;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(delegateListener);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.i(TAG, "[onPageScrollStateChanged]state:" + state);
            if (state == SCROLL_STATE_DRAGGING) { // 开始滚动或拖动页面
                isPageDragging = true;
            } else if (state == SCROLL_STATE_IDLE) { // 当前页面停止滚动
                // 获取当前的页面index
                Log.i(TAG, "[onPageScrollStateChanged]currItem:" + getCurrentItem() + " isDraging:" + isPageDragging);

                if (isPageDragging) {
                    // Example with a count of 5, real pages 0 to 2 at positions 1 to 3: resting at
                    // position 0 jumps to real page 2, position 3; resting at position 4 reads as
                    // 3, which equals count minus 2, and jumps to real page 0, position 1.
                    if (getCurrentItem() == -1) {
                        setCurrentItem(originalAdapter.getCount() - 3, false);
                    } else if (getCurrentItem() == originalAdapter.getCount() - 2) {
                        setCurrentItem(0, false);
                    }
                }

                isPageDragging = false;
            }

            // Passed on after any jump, so the caller sees idle with the pager already on the real
            // page.
            delegateListener.onPageScrollStateChanged(state);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Positions here are raw pager positions, not shifted by one.
            delegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int selIndex) {
            Log.i(TAG, "[onPageSelected]arg0:" + selIndex);
            // 此方法在页面跳转完后得到调用。
            // The end-page jump's own selection is swallowed only while the pager is still on
            // the copy: a drag that ends on it exactly comes to rest, and jumps, before this call.
            if (selIndex == 0) {
                // Selecting the leading copy reports the last real page, count minus 3, at once.
                delegateListener.onPageSelected(originalAdapter.getCount() - 3);
                pageSelectedHandled = getCurrentItem() == -1;
            } else if (selIndex == originalAdapter.getCount() - 1) {
                delegateListener.onPageSelected(0);
                pageSelectedHandled = getCurrentItem() == selIndex - 1;
            } else {
                // Otherwise the raw position is shifted down by one, unless this is the selection
                // caused by a jump already reported; the flag covers one selection only.
                if (!pageSelectedHandled) {
                    delegateListener.onPageSelected(selIndex - 1);
                }
                pageSelectedHandled = false;
            }
        }
    }
}
