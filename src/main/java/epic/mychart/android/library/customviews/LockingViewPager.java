/*
 * A ViewPager that ignores touch swipes and arrow-key paging while it is locked. Each overridden
 * method returns false without calling the ViewPager code while locked, and otherwise defers to
 * that code.
 */
package epic.mychart.android.library.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A pager whose swiping can be locked while a page must keep the user.
 */
public class LockingViewPager extends ViewPager
{
    private boolean locked;

    public LockingViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Starts unlocked.
     */
    public void initialize()
    {
        // The field also defaults to false, so this only matters when the pager is reused after
        // being locked.
        locked = false;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Returning false leaves each touch to the page's own views, so the pager never begins a
        // swipe while locked.
        return !locked && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return !locked && super.onTouchEvent(event);
    }

    @Override
    public boolean arrowScroll(int direction)
    {
        return !locked && super.arrowScroll(direction);
    }
}
