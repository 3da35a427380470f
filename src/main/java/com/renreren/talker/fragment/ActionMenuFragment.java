/*
 * Adds search and add actions to the host's options menu. Search opens SearchActivity. Add drops a
 * popup under MainActivity's toolbar, whose two entries open the contact chooser for a group chat
 * or the scan screen. Apart from these menu actions the fragment shows only BaseFragment's empty
 * frame.
 */
package com.renreren.talker.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.renreren.talker.R;
import com.renreren.talker.activity.MainActivity;
import com.renreren.talker.activity.ScanActivity;
import com.renreren.talker.activity.SearchActivity;
import com.renreren.talker.activity.message.ChooseContactActivity;
import com.renreren.talker.base.BaseFragment;
import com.renreren.talker.view.popup.PopupItem;
import com.renreren.talker.view.popup.TitlePopupWindow;

public class ActionMenuFragment extends BaseFragment {
    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay even though it is empty.
     */
    public ActionMenuFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment, so the search and add actions would not appear.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The inflated items join the host's menu, so the host's toolbar shows them while this
        // fragment is attached.
        inflater.inflate(R.menu.message_action_menu, menu);
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items are matched by id, so any other menu id falls through to super untouched.
        if (item.getItemId() == R.id.menu_search) {
            SearchActivity.start(getActivity());
        } else if (item.getItemId() == R.id.menu_add) {
            // The host must be MainActivity, because the popup anchors to its toolbar. Any other
            // host fails this cast.
            MainActivity mainActivity = (MainActivity) ActionMenuFragment.this.getActivity();
            TitlePopupWindow popupWindow = new TitlePopupWindow(ActionMenuFragment.this.getActivity(),
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            // Item positions follow the order of the addItem calls: 0 is group chat, 1 is scan.
            // Reordering them requires changing the position checks in the listener.
            popupWindow.addItem(new PopupItem(ActionMenuFragment.this.getActivity(), "发起群聊",
                    R.mipmap.ic_group_chat));
            popupWindow.addItem(new PopupItem(ActionMenuFragment.this.getActivity(), "扫一扫",
                    R.mipmap.ic_scan));
            // A new popup is built on every tap of the add action and anchored to the host's
            // toolbar.
            popupWindow.showAt(mainActivity.getToolbar());

            popupWindow.setOnPopupItemClickListener(new TitlePopupWindow.OnPopupItemClickListener() {
                @Override
                public void onItemClick(PopupItem item, int position) {
                    // Positions other than 0 and 1 are ignored.
                    if (position == 0)
                        ChooseContactActivity.start(ActionMenuFragment.this.getActivity(), null, null);
                    else if (position == 1) {
                        // The scan screen is started with an explicit intent from the host
                        // activity's context.
                        Intent intent = new Intent(ActionMenuFragment.this.getActivity(), ScanActivity.class);
                        ActionMenuFragment.this.getActivity().startActivity(intent);
                    }
                }
            });
        }

        // The handled items also reach super, whose default returns false.
        return super.onOptionsItemSelected(item);
    }


}
