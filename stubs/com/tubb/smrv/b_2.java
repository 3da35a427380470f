// Stand-in for the SwipeMenu library (swipe menu layout base): called members only.
package com.tubb.smrv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.Scroller;

public abstract class b_2 extends FrameLayout {
    private static final int DURATION = 250;

    protected final Scroller scroller;
    private com.tubb.smrv.a.b_2 swipeListener;
    private boolean pendingOpen;
    private boolean pendingClose;

    public b_2(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    public void setSwipeListener(com.tubb.smrv.a.b_2 listener) {
        swipeListener = listener;
    }

    protected abstract int menuWidth();

    public void e() {
        if (getScrollX() == 0 && scroller.isFinished()) {
            return;
        }
        scroller.abortAnimation();
        if (swipeListener != null) {
            swipeListener.a(this);
        }
        pendingOpen = false;
        pendingClose = true;
        scroller.startScroll(getScrollX(), 0, -getScrollX(), 0, DURATION);
        postInvalidateOnAnimation();
    }

    protected void smoothOpenMenu() {
        scroller.abortAnimation();
        if (swipeListener != null) {
            swipeListener.b(this);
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
                    swipeListener.d(this);
                } else {
                    swipeListener.c(this);
                }
            }
        }
    }
}
