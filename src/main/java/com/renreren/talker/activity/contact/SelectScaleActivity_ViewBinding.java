/*
 * Assigns SelectScaleActivity's list field from the lv_select_scale view inside the given source
 * view, and sets that field back to null on unbind.
 */
package com.renreren.talker.activity.contact;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renreren.talker.R;

public class SelectScaleActivity_ViewBinding implements Unbinder {
  private SelectScaleActivity target;

  public SelectScaleActivity_ViewBinding(SelectScaleActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view is not a ListView, so the
    // field is never left null.
    target.selectScaleListView = Utils.findRequiredViewAsType(source, R.id.lv_select_scale, "field 'selectScaleListView'", ListView.class);
  }

  @Override
  public void unbind() {
    SelectScaleActivity target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.selectScaleListView = null;
  }
}
