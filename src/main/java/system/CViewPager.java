/*
 * Lets touch paging be switched off. While the flag is false, both touch methods return false
 * without reaching ViewPager, so swipes are neither intercepted nor able to move pages.
 */
package system;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** ViewPager descendant whose touch scrolling can be switched off. */

public class CViewPager extends ViewPager {

    /**
     * Starts true, so the pager behaves like a plain ViewPager until setPageScrolling(false) is
     * called.
     */
    private boolean pageScrolling = true;

    public CViewPager(Context context) {
        super(context);
    }

    public CViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.pageScrolling && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.pageScrolling && super.onTouchEvent(event);
    }

    public void setPageScrolling(boolean pageScrolling) {
        this.pageScrolling = pageScrolling;
    }
}
