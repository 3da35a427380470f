/*
 * Shows a member list for choosing, with an outline on selected rows. Each row's name and avatar
 * come from ApiClient's user lookup, and when that returns null the row is bound again by position
 * once the callback fires.
 */
package com.renreren.talker.adapter;

import android.content.Context;
import android.widget.ImageButton;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.renreren.talker.R;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.item.MemberSelectionItem;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.ImageUtils;

import java.util.List;

public class TransferGroupManagerAdapter extends BaseQuickAdapter {

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        convertMember(helper,(MemberSelectionItem)item);
    }

    public TransferGroupManagerAdapter(Context context, List<MemberSelectionItem> datas) {
        super(R.layout.item_group_choose_member, datas);

        mContext = context;
    }


    protected void convertMember(BaseViewHolder helper,
                                 MemberSelectionItem item) {
        // Captured at bind time for the callback's notifyItemChanged.
        int position = helper.getAdapterPosition();
        ImageButton imageButton = (ImageButton)helper.getView(R.id.iv_head);
        if(item.selected){
            imageButton.setBackgroundResource(R.drawable.shape_boder_ff0000_radius_5);
        }else{
            // Clearing the background is needed because a recycled row may still carry the
            // selected outline.
            imageButton.setBackground(null);
        }
        UserInfo userInfo = ApiClient.getInstance().getUserInfo(item.member.getUser(), new ResultCallback() {
            @Override
            public void onStringResult(String nResult, String strObj, String strExt) {

            }

            @Override
            public void onFlagResult(String strKey, String nResult, boolean flag) {
                notifyItemChanged(position);
            }
        });
        // Null means the user data is not available yet. The name and avatar stay unset until the
        // callback binds this row again.
        if(userInfo != null){
            helper.setText(R.id.tv_name, userInfo.user_name);
            ImageUtils.loadHeadImage(userInfo.file_name_head, imageButton);
        }
    }
}
