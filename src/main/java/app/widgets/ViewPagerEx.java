package app.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Just to provide an option of enabling/disabling paging, it currently doesn't allow us to choose horizontal/vertical
 * paging.
 */
public class ViewPagerEx extends ViewPager {

    /** Called when a page is changed. */
    private final OnPageChangeListener pageChangeListener = new SimpleOnPageChangeListener() {
        /** Store the current page, so in case paging is disabled, we can return to this position. */
        int currentPage = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            // While paging is disabled, keep the pager on the stored page.
            if (!horizontalScrollEnabled
                    && getAdapter() != null
                    && currentPage < getAdapter().getCount())
                ViewPagerEx.this.setCurrentItem(currentPage, false);
        }

        @Override
        public void onPageSelected(int position) {
            if (!isFakeDragging())
                this.currentPage = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerPageListener();
    }

    public ViewPagerEx(Context context) {
        super(context);
        registerPageListener();
    }

    private boolean horizontalScrollEnabled = true;

    private final void registerPageListener() {
        addOnPageChangeListener(pageChangeListener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return horizontalScrollEnabled && super.onInterceptTouchEvent(ev);
    }

    public void setHorizontalScrollEnabled(boolean enabled) {
        if (this.horizontalScrollEnabled != enabled) {
            this.horizontalScrollEnabled = enabled;
        }
    }
}
