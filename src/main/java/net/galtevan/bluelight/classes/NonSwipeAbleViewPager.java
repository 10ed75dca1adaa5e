/*
 * Turns off touch paging in a ViewPager by refusing every touch event, so only code that sets the
 * current item, such as a tab click, changes the page.
 */
package net.galtevan.bluelight.classes;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The main ViewPager. Swipes are ignored, so pages change only through the tabs.
 */
public class NonSwipeAbleViewPager extends ViewPager {

    public NonSwipeAbleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false here means the pager never takes touches away from its children, so taps on
     * the page's own views still reach them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
