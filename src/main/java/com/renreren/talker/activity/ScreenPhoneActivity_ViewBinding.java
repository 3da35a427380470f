/*
 * Wires ScreenPhoneActivity's annotated fields and click handlers to views under a given root
 * view, and undoes that on unbind. The constructor looks up each required id, checks its type and
 * stores it on the target. The three button views also get debounced click listeners that call the
 * matching handler, and they are kept so unbind can remove those listeners. unbind clears every
 * target field and listener; a second call throws because target is already null.
 */
package com.renreren.talker.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renreren.talker.R;
import com.zhy.autolayout.AutoRelativeLayout;

public class ScreenPhoneActivity_ViewBinding implements Unbinder {

    /**
     * Set in the constructor and nulled by unbind; null marks the bindings as already cleared.
     */
    private ScreenPhoneActivity target;

    /**
     * These three are held only so unbind can detach their click listeners.
     */
    private View leftView;
    private View middleView;
    private View rightView;

    public ScreenPhoneActivity_ViewBinding(final ScreenPhoneActivity target, View source) {
        this.target = target;

        View view;
        // Throws, with this description in the message, if the id is missing; castView then checks
        // the type separately because the same view also needs a listener.
        view = Utils.findRequiredView(source, R.id.iv_left, "field 'leftImageView' and method 'onLeftClick'");
        target.leftImageView = Utils.castView(view, R.id.iv_left, "field 'leftImageView'", ImageView.class);
        leftView = view;
        // DebouncingOnClickListener filters rapid repeated clicks, so a quick double tap on reject
        // or accept does not run the handler twice.
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onLeftClick();
                }
            });
        view = Utils.findRequiredView(source, R.id.iv_middle, "field 'middleImageView' and method 'onMiddleClick'");
        target.middleImageView = Utils.castView(view, R.id.iv_middle, "field 'middleImageView'", ImageView.class);
        middleView = view;
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onMiddleClick();
                }
            });
        view = Utils.findRequiredView(source, R.id.iv_right, "field 'rightImageView' and method 'onRightClick'");
        target.rightImageView = Utils.castView(view, R.id.iv_right, "field 'rightImageView'", ImageView.class);
        rightView = view;
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onRightClick();
                }
            });
        // Display-only views are found and type-checked in one call; they take no listener, so no
        // extra reference is kept.
        target.leftTextView = Utils.findRequiredViewAsType(source, R.id.tv_left, "field 'leftTextView'", TextView.class);
        target.middleTextView = Utils.findRequiredViewAsType(source, R.id.tv_middle, "field 'middleTextView'", TextView.class);
        target.rightTextView = Utils.findRequiredViewAsType(source, R.id.tv_right, "field 'rightTextView'", TextView.class);
        target.callInPeopleAutoRelativeLayout = Utils.findRequiredViewAsType(source, R.id.arl_call_in_people, "field 'callInPeopleAutoRelativeLayout'", AutoRelativeLayout.class);
        target.callOutPeopleAutoRelativeLayout = Utils.findRequiredViewAsType(source, R.id.arl_call_out_people, "field 'callOutPeopleAutoRelativeLayout'", AutoRelativeLayout.class);
        target.middleAutoRelativeLayout = Utils.findRequiredViewAsType(source, R.id.arl_middle, "field 'middleAutoRelativeLayout'", AutoRelativeLayout.class);
        target.callInPeopleImageView = Utils.findRequiredViewAsType(source, R.id.iv_call_in_people, "field 'callInPeopleImageView'", ImageView.class);
        target.callOutPeopleImageView = Utils.findRequiredViewAsType(source, R.id.iv_call_out_people, "field 'callOutPeopleImageView'", ImageView.class);
        target.callInPeopleTextView = Utils.findRequiredViewAsType(source, R.id.tv_call_in_people, "field 'callInPeopleTextView'", TextView.class);
        target.callOutPeopleTextView = Utils.findRequiredViewAsType(source, R.id.tv_call_out_people, "field 'callOutPeopleTextView'", TextView.class);
        target.callOutTimeTextView = Utils.findRequiredViewAsType(source, R.id.tv_call_out_time, "field 'callOutTimeTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        ScreenPhoneActivity target = this.target;
        // Guards against a second unbind, since target is nulled just below.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields drops the activity's references to the views.
        target.leftImageView = null;
        target.middleImageView = null;
        target.rightImageView = null;
        target.leftTextView = null;
        target.middleTextView = null;
        target.rightTextView = null;
        target.callInPeopleAutoRelativeLayout = null;
        target.callOutPeopleAutoRelativeLayout = null;
        target.middleAutoRelativeLayout = null;
        target.callInPeopleImageView = null;
        target.callOutPeopleImageView = null;
        target.callInPeopleTextView = null;
        target.callOutPeopleTextView = null;
        target.callOutTimeTextView = null;

        // Listeners are removed from the stored views so the views no longer call into the old
        // target.
        leftView.setOnClickListener(null);
        leftView = null;
        middleView.setOnClickListener(null);
        middleView = null;
        rightView.setOnClickListener(null);
        rightView = null;
    }
}
