/*
 * Shows one page of a guide. setContent stores a title, subtitle and image resource, and
 * onCreateView later inflates the page layout and fills its views from those fields. The enter
 * button finishes the hosting activity. setContent must be called before the view is created, or
 * the views get null text and image resource 0.
 */
package com.renreren.talker.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreren.talker.R;
import com.renreren.talker.base.BaseFragment;

public class GuideFragment extends BaseFragment {
    private String title;
    private int imageRes;
    private String subtitle;

    public void setContent(String title, String subtitle, int imageRes) {
        this.title = title;
        this.subtitle = subtitle;
        this.imageRes = imageRes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //将 R.layout.item_guide_content 的内容加载到 temp 这个 ViewGroup 中。
        ViewGroup temp = (ViewGroup) inflater.inflate(R.layout.item_guide_content, container, false);
        
        TextView titleText = (TextView) temp.findViewById(R.id.guide_title);
        TextView subtitleText = (TextView) temp.findViewById(R.id.guide_subtitle);
        ImageView imageView = (ImageView) temp.findViewById(R.id.guide_image_view);
        titleText.setText(title);
        subtitleText.setText(subtitle);
        imageView.setImageResource(imageRes);
        TextView enterButton = (TextView) temp.findViewById(R.id.btn_guide_enter);
        //activity指活动，一个activity就表示一个访问，就是手机移动应用的一个页面
        Activity activity = getActivity();
        enterButton.setOnClickListener(v -> GuideFragment.onEnterClick(activity, v));
        return temp;
    }

    //点击进入按钮时关闭引导页
    private static void onEnterClick(Activity activity, View view) {
        // If getActivity() gave null at view creation, the click does nothing.
        if (activity != null) {
            activity.finish();
        }
    }
}
