/*
 * Gives each fragment a plain root holding one full-size contentView, which subclasses fill after
 * calling super.onCreateView.
 */
package com.renreren.talker.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * A tab page: subclasses inflate into contentView, which the returned root view holds.
 */
public class BaseFragment extends Fragment {
    protected ViewGroup contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        contentView = new FrameLayout(inflater.getContext());
        root.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    public void setActivityTitle(String title) {
        // Sets the host's toolbar title only when the host is a BaseActivity; with any other host,
        // or none attached, the call does nothing.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setToolbarTitle(title);
        }
    }
}
