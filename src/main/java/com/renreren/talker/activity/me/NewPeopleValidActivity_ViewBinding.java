/*
 * Connects NewPeopleValidActivity's five view fields to views found by id under the given root,
 * and clears them again on unbind. Each lookup requires the view to exist with the stated type, so
 * a missing or mismatched id fails at bind time rather than on first use.
 */
package com.renreren.talker.activity.me;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galrovan.dropwidget.DropDownButton;
import com.renreren.talker.R;

public class NewPeopleValidActivity_ViewBinding implements Unbinder {

  private NewPeopleValidActivity target;

  public NewPeopleValidActivity_ViewBinding(NewPeopleValidActivity target, View source) {
    this.target = target;

    target.ddbDropDownButton = Utils.findRequiredViewAsType(source, R.id.ddb_company, "field 'ddbDropDownButton'", DropDownButton.class);
    target.maskFrameLayout = Utils.findRequiredViewAsType(source, R.id.fl_mask, "field 'maskFrameLayout'", FrameLayout.class);
    target.nameTextView = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'nameTextView'", TextView.class);
    target.validTextView = Utils.findRequiredViewAsType(source, R.id.tv_valid, "field 'validTextView'", TextView.class);
    target.headImageView = Utils.findRequiredViewAsType(source, R.id.iv_head, "field 'headImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    NewPeopleValidActivity target = this.target;
    // A second unbind finds target already null and throws, so each binding can be cleared only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ddbDropDownButton = null;
    target.maskFrameLayout = null;
    target.nameTextView = null;
    target.validTextView = null;
    target.headImageView = null;
  }
}
