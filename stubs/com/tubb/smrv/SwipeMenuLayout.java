// Stand-in for the SwipeMenu library (swipe menu layout base): called members only.
package com.tubb.smrv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.tubb.smrv.listener.SwipeSwitchListener;

public abstract class SwipeMenuLayout extends FrameLayout {
    private static final int DURATION = 250;

    protected final Scroller scroller;
    private SwipeSwitchListener swipeListener;
    private boolean pendingOpen;
    private boolean pendingClose;

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    public void setSwipeListener(SwipeSwitchListener listener) {
        swipeListener = listener;
    }

    protected abstract int menuWidth();

    public void smoothCloseMenu() {
        if (getScrollX() == 0 && scroller.isFinished()) {
            return;
        }
        scroller.abortAnimation();
        if (swipeListener != null) {
            swipeListener.beginMenuClosed(this);
        }
        pendingOpen = false;
        pendingClose = true;
        scroller.startScroll(getScrollX(), 0, -getScrollX(), 0, DURATION);
        postInvalidateOnAnimation();
    }

    protected void smoothOpenMenu() {
        scroller.abortAnimation();
        if (swipeListener != null) {
            swipeListener.beginMenuOpened(this);
        }
        pendingClose = false;
        pendingOpen = true;
        scroller.startScroll(getScrollX(), 0, menuWidth() - getScrollX(), 0, DURATION);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
            return;
        }
        if (pendingOpen || pendingClose) {
            scrollTo(pendingOpen ? menuWidth() : 0, 0);
            boolean opened = pendingOpen;
            pendingOpen = false;
            pendingClose = false;
            if (swipeListener != null) {
                if (opened) {
                    swipeListener.endMenuOpened(this);
                } else {
                    swipeListener.endMenuClosed(this);
                }
            }
        }
    }
}
