/*
 * Connects EditDepartmentActivity's bottomView and recyclerView fields to the views with ids
 * arl_bottom and recyclerView under source, failing when either is missing. unbind nulls both
 * fields and throws on a second call.
 */
package com.renreren.talker.activity.contact;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renreren.talker.R;

public class EditDepartmentActivity_ViewBinding implements Unbinder {

    private EditDepartmentActivity target;

    public EditDepartmentActivity_ViewBinding(EditDepartmentActivity target, View source) {
        this.target = target;

        // No cast is needed here, because the bottomView field is a plain View.
        target.bottomView = Utils.findRequiredView(source, R.id.arl_bottom, "field 'bottomView'");
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        EditDepartmentActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target.bottomView = null;
        target.recyclerView = null;
    }
}
