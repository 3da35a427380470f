/*
 * Binds EditAdminActivity's recyclerView field to the view with id recyclerView under source,
 * failing when that view is absent, and clears the field on unbind.
 */
package com.renreren.talker.activity.contact;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renreren.talker.R;

public class EditAdminActivity_ViewBinding implements Unbinder {

    private EditAdminActivity target;

    public EditAdminActivity_ViewBinding(EditAdminActivity target, View source) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        EditAdminActivity target = this.target;
        if (target == null) {
            // target is nulled on the first unbind, so a second call throws.
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target.recyclerView = null;
    }
}
