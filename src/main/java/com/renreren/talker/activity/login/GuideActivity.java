/*
 * Shows a three-page swipeable introduction with dot indicators and records that the guide has
 * been shown as soon as the screen is created. A FragmentPagerAdapter builds one GuideFragment per
 * page and picks its title, subtitle and image by position. The TabLayout mirrors the pager
 * position as dots. Back steps to the previous page and only leaves the activity from the first
 * page.
 */
package com.renreren.talker.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renreren.talker.R;
import com.renreren.talker.fragment.GuideFragment;
import com.renreren.talker.util.AppPrefs;

public class GuideActivity extends FragmentActivity{
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;


    public static void start(Context context) {
        Intent intent = new Intent(context, GuideActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        com.statusbar.util.StatusBarUtil.setColor(this,getResources().getColor(R.color.kColorFWhite));
        viewPager=(ViewPager)findViewById(R.id.guide_pager);
        pagerAdapter=new GuidePagerAdapter(  getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabDots = (TabLayout) findViewById(R.id.tabDots);
        // The second argument makes the dots refresh when the adapter's data changes, so the
        // number of dots follows getCount.
        tabDots.setupWithViewPager(viewPager, true);
        // This is marked at creation, not on the last page, so backing out early still counts as
        // shown.
        AppPrefs.getInstance().markVersionGuideShown();
    }

    private class GuidePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter{

        GuidePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            GuideFragment guide=new GuideFragment();
            // Positions 0 and 1 get their own text. Every later position falls to the history
            // page, and with getCount returning 3 that is only position 2.
            if(position==0){
                guide.setContent("你听我讲 即呼即应", "连接你我，沟通全球", R.mipmap.guide_1);
            }else if(position==1){
                guide.setContent("数据安全", "防窃听，安全有保障", R.mipmap.guide_2);
            }else{
                guide.setContent("历史记录", "历史记录可查、可看、可听", R.mipmap.guide_3);
            }
            return guide;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    @Override
    public void onBackPressed() {
        // From page 2, back goes to page 1 and then to page 0; only a further back press reaches
        // super and finishes the activity.
        if (viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    /**
     * Because of the short-circuit, super.onKeyDown runs only for the back key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // only the back key is consumed; other keys are reported as unhandled
        return keyCode == KeyEvent.KEYCODE_BACK && super.onKeyDown(keyCode, event);
    }
}
