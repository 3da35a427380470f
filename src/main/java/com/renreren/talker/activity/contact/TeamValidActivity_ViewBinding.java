/*
 * Assigns TeamValidActivity's five view fields, including the DropDownButton, from the source view
 * by id, and sets them back to null on unbind. Each binding can be unbound only once.
 */
package com.renreren.talker.activity.contact;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galrovan.dropwidget.DropDownButton;
import com.renreren.talker.R;

public class TeamValidActivity_ViewBinding implements Unbinder {
  private TeamValidActivity target;

  public TeamValidActivity_ViewBinding(TeamValidActivity target, View source) {
    this.target = target;

    target.validEditText = Utils.findRequiredViewAsType(source, R.id.et_valid, "field 'validEditText'", EditText.class);
    target.companyTextView = Utils.findRequiredViewAsType(source, R.id.tv_company, "field 'companyTextView'", TextView.class);
    target.companyImageView = Utils.findRequiredViewAsType(source, R.id.iv_company, "field 'companyImageView'", ImageView.class);
    // The typed lookup checks the class too, so ddb_company must be a DropDownButton or
    // construction throws.
    target.ddbDropDownButton = Utils.findRequiredViewAsType(source, R.id.ddb_company, "field 'ddbDropDownButton'", DropDownButton.class);
    target.maskFrameLayout = Utils.findRequiredViewAsType(source, R.id.fl_mask, "field 'maskFrameLayout'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    TeamValidActivity target = this.target;
    // target is copied to a local and cleared first, so a repeated call fails here instead of
    // clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.validEditText = null;
    target.companyTextView = null;
    target.companyImageView = null;
    target.ddbDropDownButton = null;
    target.maskFrameLayout = null;
  }
}
