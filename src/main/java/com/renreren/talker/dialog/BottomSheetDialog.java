/*
 * Dialog that places any content inside the design library's bottom-sheet container and drives it
 * with a BottomSheetBehavior. Each setContentView variant wraps the content through
 * createDialogView, which also stores the behavior and attaches a callback that dismisses the
 * dialog once the sheet is hidden. A tap on the dimmed area outside the sheet cancels the dialog
 * when the theme allows it. onStart then forces the behavior into the expanded state, so the sheet
 * opens fully.
 */
package com.renreren.talker.dialog;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.renreren.talker.R;

import java.lang.reflect.Field;

public class BottomSheetDialog extends AppCompatDialog {
    /**
     * Set only by createDialogView, so a setContentView call has to come before onStart uses it.
     */
    private BottomSheetBehavior behavior;
    private BottomSheetBehavior.BottomSheetCallback behaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // Swiping the sheet fully down hides it, and this turns that into a dismiss.
            if (newState == BottomSheetBehavior.STATE_HIDDEN)
                dismiss();
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    public BottomSheetDialog(Context context) {
        this(context, 0);
    }

    public BottomSheetDialog(Context context, int theme) {
        // resolveTheme is static because it has to run before the superclass constructor.
        super(context, resolveTheme(context, theme));
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setContentView(int layoutResId) {
        View view = createDialogView(layoutResId, null, null);
        super.setContentView(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window fills the screen so the container's touch-outside area covers everything
        // around the sheet.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void setContentView(View view) {
        View viwContent = createDialogView(0, view, null);
        super.setContentView(viwContent);

    }


    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        View viwContent = createDialogView(0, view, params);
        super.setContentView(viwContent);

    }

    private View createDialogView(int layoutResId, View view, ViewGroup.LayoutParams params) {
        FrameLayout container = (FrameLayout) View.inflate(getContext(), R.layout.design_bottom_sheet_dialog, null);
        // A layout id is inflated only when no view is passed. Using the container as the parent
        // without attaching gives the root its layout params.
        if (layoutResId != 0 && view == null)
            view = getLayoutInflater().inflate(layoutResId, container, false);
        FrameLayout bottomSheet = container.findViewById(R.id.design_bottom_sheet);
        // Each call builds a new container and replaces the stored behavior.
        behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setBottomSheetCallback(behaviorCallback);
        if (params == null)
            bottomSheet.addView(view);
        else
            bottomSheet.addView(view, params);
        if (isCancelOnTouchOutside()) {
            container.findViewById(R.id.touch_outside).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check keeps a tap that arrives after dismissal from cancelling again.
                    if (isShowing())
                        cancel();
                }
            });
        }
        return container;
    }

    /**
     * 判断点击外部是否撤销
     *
     * @return true表示黑色遮罩层添加点击事件
     */
    private boolean isCancelOnTouchOutside() {
        // Before Honeycomb, outside taps always cancel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            return true;
        TypedValue value = new TypedValue();

        if (getContext().getTheme().resolveAttribute(android.R.attr.windowCloseOnTouchOutside, value, true)) {
            // A boolean attribute resolves to nonzero data when it is true.
            return value.data != 0;
        }
        return false;
    }

    private static int resolveTheme(Context context, int theme) {
        // Theme 0 means the theme is taken from the context's bottomSheetDialogTheme attribute,
        // with the design library's light bottom-sheet style when that attribute is not set.
        if (theme == 0) {
            TypedValue outValue = new TypedValue();
            if (context.getTheme().resolveAttribute(R.attr.bottomSheetDialogTheme, outValue, true)) {
                theme = outValue.resourceId;
            } else {
                theme = R.style.Theme_Design_Light_BottomSheetDialog;
            }
        }
        return theme;
    }

    /**
     * 展开底部弹窗
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            //反射拿到对应属性
            Field mState = BottomSheetBehavior.class.getDeclaredField("mState");
            mState.setAccessible(true);
            mState.setInt(behavior, BottomSheetBehavior.STATE_EXPANDED);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

}
