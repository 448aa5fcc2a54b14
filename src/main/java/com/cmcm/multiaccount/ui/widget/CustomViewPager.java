/*
 * Looks at every touch before ViewPager handles it: the down position is stored, and on release
 * the leftward travel is compared with the system touch slop. The event is then always passed on
 * to ViewPager unchanged, so normal paging is not altered.
 */
package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * ViewPager that tells its listener when the user swipes left past the last page.
 */
public class CustomViewPager extends ViewPager {

    private OnSwipeOutListener onSwipeOutListener;
    private float downX;
    /**
     * Scaled for the display density, so the same finger distance counts on any screen.
     */
    private final int touchSlop;

    public CustomViewPager(Context context) {
        this(context, null);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        onSwipeOutListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Kept for the next ACTION_UP.
                downX = ev.getX();
                break;
            // Example: with a slop of 16, a down at x 300 and an up at x 250 gives 50 > 16 and
            // fires on the last page; a rightward swipe gives a negative value and never fires.
            case MotionEvent.ACTION_UP:
                // A leftward swipe longer than the touch slop while the last page shows.
                if (onSwipeOutListener != null && getAdapter() != null
                        && getCurrentItem() == getAdapter().getCount() - 1
                        && downX - ev.getX() > touchSlop) {
                    onSwipeOutListener.onSwipeOutAtEnd();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface OnSwipeOutListener {
        void onSwipeOutAtEnd();
    }
}
