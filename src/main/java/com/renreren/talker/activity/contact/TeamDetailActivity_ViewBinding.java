/*
 * Looks up TeamDetailActivity's eight view fields in the source view by id and assigns them.
 * unbind sets the same fields back to null and throws if it is called a second time.
 */
package com.renreren.talker.activity.contact;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renreren.talker.R;

public class TeamDetailActivity_ViewBinding implements Unbinder {
  private TeamDetailActivity target;

  public TeamDetailActivity_ViewBinding(TeamDetailActivity target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing from the layout or the view has a different class.
    target.descriptionTextView = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'descriptionTextView'", TextView.class);
    target.professionTextView = Utils.findRequiredViewAsType(source, R.id.tv_profession, "field 'professionTextView'", TextView.class);
    target.scaleTextView = Utils.findRequiredViewAsType(source, R.id.tv_scale, "field 'scaleTextView'", TextView.class);
    target.addressTextView = Utils.findRequiredViewAsType(source, R.id.tv_address, "field 'addressTextView'", TextView.class);
    target.codeTextView = Utils.findRequiredViewAsType(source, R.id.tv_code, "field 'codeTextView'", TextView.class);
    target.companyTextView = Utils.findRequiredViewAsType(source, R.id.tv_company, "field 'companyTextView'", TextView.class);
    target.companyImageView = Utils.findRequiredViewAsType(source, R.id.iv_company, "field 'companyImageView'", ImageView.class);
    // The untyped findRequiredView is used because bottomView is a plain View, so any view type at
    // arl_bottom is accepted.
    target.bottomView = Utils.findRequiredView(source, R.id.arl_bottom, "field 'bottomView'");
  }

  @Override
  public void unbind() {
    TeamDetailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields are reset, so a repeated unbind hits the null check
    // above.
    this.target = null;

    target.descriptionTextView = null;
    target.professionTextView = null;
    target.scaleTextView = null;
    target.addressTextView = null;
    target.codeTextView = null;
    target.companyTextView = null;
    target.companyImageView = null;
    target.bottomView = null;
  }
}
