/*
 * Shows a department's people as rows of name, rounded head image and badge, built from
 * DepartmentDetailInfo items; the adapter starts with no data and is filled later through its data
 * methods.
 */
package com.renreren.talker.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.renreren.talker.R;
import com.renreren.talker.model.DepartmentDetailInfo;
import com.renreren.talker.util.ImageUtils;

public class DepartmentAdminAdapter extends BaseQuickAdapter<DepartmentDetailInfo, BaseViewHolder> {
    public DepartmentAdminAdapter(Context context) {
        super(R.layout.item_department_admin, null);
        this.mContext = context;
    }

    protected void bindAdminItem(BaseViewHolder helper, DepartmentDetailInfo item) {
        helper.setText(R.id.tv_name, item.nickname);
        ImageView ivHead = (ImageView) helper.getView(R.id.iv_head);
        ImageUtils.loadRoundedImage(item.file_name_head, ivHead, R.mipmap.ic_head_small);
        // A positive is_manager passes true to setGone, which in this library shows the badge;
        // zero or negative makes it GONE, so it takes no space.
        if (item.is_manager > 0) {
            helper.setGone(R.id.iv_badge, true);
        } else {
            helper.setGone(R.id.iv_badge, false);
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, DepartmentDetailInfo item) {
        bindAdminItem(helper, item);
    }
}
