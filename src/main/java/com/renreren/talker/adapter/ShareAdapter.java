/*
 * Shows one share icon per item. Each item is an Integer drawable resource id, which is set on
 * iv_share_icon in item_share.
 */
package com.renreren.talker.adapter;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.renreren.talker.R;

import java.util.List;

public class ShareAdapter extends BaseQuickAdapter {

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        // Any item that is not an Integer fails this cast.
        convertIcon(helper, (Integer)item);
    }

    public ShareAdapter(Context context, List<Integer> datas) {
        super(R.layout.item_share, datas);

        mContext = context;
    }


    protected void convertIcon(BaseViewHolder helper, Integer item) {
        helper.setImageResource(R.id.iv_share_icon, item);
    }
}
