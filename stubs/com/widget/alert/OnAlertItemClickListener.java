// Stand-in for the AlertView dialog library: called members only.
package com.widget.alert;

public interface OnAlertItemClickListener {
    void onItemClick(Object alert, int position);
}
