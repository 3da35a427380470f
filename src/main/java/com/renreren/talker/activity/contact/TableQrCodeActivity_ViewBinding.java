/*
 * Binds TableQrCodeActivity's image field and sends bt_action clicks to saveQrCode. The button is
 * kept in saveButton so unbind can detach its listener after the target has been cleared.
 */
package com.renreren.talker.activity.contact;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renreren.talker.R;

public class TableQrCodeActivity_ViewBinding implements Unbinder {
  private TableQrCodeActivity target;

  private View saveButton;

  public TableQrCodeActivity_ViewBinding(final TableQrCodeActivity target, View source) {
    this.target = target;

    View view;
    target.qrImageView = Utils.findRequiredViewAsType(source, R.id.iv_qr_code, "field 'qrImageView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.bt_action, "method 'saveQrCode'");
    saveButton = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so a rapid double
    // tap does not save the bitmap twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveQrCode();
      }
    });
  }

  @Override
  public void unbind() {
    TableQrCodeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a repeated unbind fail at the null check above.
    this.target = null;

    target.qrImageView = null;

    saveButton.setOnClickListener(null);
    saveButton = null;
  }
}
