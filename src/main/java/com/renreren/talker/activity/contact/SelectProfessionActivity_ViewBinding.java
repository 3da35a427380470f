/*
 * ButterKnife binder for SelectProfessionActivity: the constructor looks up the list view by id
 * and stores it in the activity field, failing if it is missing or not a ListView. unbind clears
 * the field, and a second unbind throws IllegalStateException.
 */
package com.renreren.talker.activity.contact;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renreren.talker.R;

public class SelectProfessionActivity_ViewBinding implements Unbinder {
  private SelectProfessionActivity target;

  public SelectProfessionActivity_ViewBinding(SelectProfessionActivity target, View source) {
    this.target = target;

    target.selectProfessionListView = Utils.findRequiredViewAsType(source, R.id.lv_select_profession, "field 'selectProfessionListView'", ListView.class);
  }

  @Override
  public void unbind() {
    SelectProfessionActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.selectProfessionListView = null;
  }
}
