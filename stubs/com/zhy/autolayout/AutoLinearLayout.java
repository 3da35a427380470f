// Stand-in for the AutoLayout library: called members only.
package com.zhy.autolayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AutoLinearLayout extends LinearLayout {
    public AutoLinearLayout(Context context) {
        super(context);
    }

    public AutoLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Unlike AutoLayout, which skips adjusting children while isInEditMode() is true, this
        // stub makes no edit-mode check here.
        AutoInfo.applyAll(this);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public static class LayoutParams extends LinearLayout.LayoutParams implements AutoInfo.Holder {
        private final AutoInfo info;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            info = new AutoInfo(attrs);
        }

        @Override
        public AutoInfo autoInfo() {
            return info;
        }
    }
}
