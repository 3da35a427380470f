/*
 * Binds each chosen group member row to a name and head image looked up by user ID through
 * ApiClient. convert hands the item to convertMember. That method captures the row's adapter
 * position and passes it, with the member's user ID, to bindUserInfo. The lookup's onFlagResult
 * callback then asks the adapter to rebind that position.
 */
package com.renreren.talker.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.renreren.talker.R;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.ImageUtils;
import com.tencent.imsdk.TIMGroupMemberInfo;

import java.util.List;

public class DeleteChoosedMemberAdapter extends BaseQuickAdapter<TIMGroupMemberInfo, BaseViewHolder> {
    public DeleteChoosedMemberAdapter(Context mContext, List<TIMGroupMemberInfo> list) {
        super(R.layout.item_choosed_contact, list);
        this.mContext = mContext;
    }

    /**
     * Name and head are set only when getUserInfo returns a record. With null nothing is written,
     * so the row keeps what its recycled view showed until onFlagResult calls
     * notifyItemChanged(position), which runs convert again for that row.
     */
    private void bindUserInfo(BaseViewHolder helper, String userId, int position) {
        UserInfo userInfo = ApiClient.getInstance().getUserInfo(userId, new ResultCallback() {
            @Override
            public void onFlagResult(String id, String remark, boolean isPassed) {
                notifyItemChanged(position);
            }

            @Override
            public void onStringResult(String isHit, String imageName, String department) {

            }
        });
        if (userInfo != null) {
            helper.setText(R.id.tv_name, userInfo.user_name);
            ImageView ivHead = helper.getView(R.id.iv_head);
            ImageUtils.loadHeadImage(userInfo.file_name_head, ivHead);
        }
    }

    // 不可选 删除人员的item
    protected void convertMember(BaseViewHolder helper, TIMGroupMemberInfo item) {
        final int position = helper.getAdapterPosition();

        bindUserInfo(helper, item.getUser(), position);
    }

    @Override
    protected void convert(BaseViewHolder helper, TIMGroupMemberInfo item) {
        convertMember(helper, item);
    }
}
