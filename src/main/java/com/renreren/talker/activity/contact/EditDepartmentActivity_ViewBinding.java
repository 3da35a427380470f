package com.renreren.talker.activity.contact;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.a.b_2;

import com.renreren.talker.R;

public class EditDepartmentActivity_ViewBinding implements Unbinder {

    private EditDepartmentActivity target;

    public EditDepartmentActivity_ViewBinding(EditDepartmentActivity target, View source) {
        this.target = target;

        // bottomView is bound as a plain View, so no cast type is given.
        target.bottomView = b_2.a(source, R.id.arl_bottom, "field 'bottomView'");
        target.recyclerView = b_2.a(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        EditDepartmentActivity target = this.target;
        if (target == null) {
            // unbind may run only once; target is cleared before the fields so a repeat call
            // throws.
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target.bottomView = null;
        target.recyclerView = null;
    }
}
