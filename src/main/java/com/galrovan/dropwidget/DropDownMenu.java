/*
 * Shows one pop-up list under a DropDownButton at a time. show first dismisses any open pop-up,
 * then inflates the content, fills the list with a DropAdapter checked at the button's current
 * position, and anchors the window under the button. Picking a row updates the button's position
 * and title, moves the adapter's tick, and closes the pop-up. Closing it in any way resets the
 * button's drop state.
 */
package com.galrovan.dropwidget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.List;

public class DropDownMenu {

    /**
     * A weak reference keeps the static field from holding the pop-up and its views alive after
     * they are dropped elsewhere.
     */
    private static WeakReference<PopupWindow> currentPopup;

    public static PopupWindow show(Activity context, final List<DropItem> items, float parentRatio, final DropDownButton button) {
        dismissCurrent();
        View contentView = createContentView(context);
        final DropAdapter adapter = createMenuList(context, items, button.getCurrCheckPos(), contentView);
        final PopupWindow popup = PopupHelper.showPopup(context, contentView, parentRatio, button);
        adapter.addDropItemClickListener(new DropAdapter.OnDropItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                // The button is updated before the pop-up is dismissed, so its title and position
                // are already current when the dismiss listener runs.
                button.setCurrCheckPos(pos);
                button.setTitle(items.get(pos).getDropName());
                adapter.setCheckedPosition(pos);
                popup.dismiss();
            }
        });

        ((ViewGroup) contentView.findViewById(AppResources.Ids.layout_root)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                button.setDropState(false);
                // The listener removes itself after the first dismissal, so the button's state is
                // reset only once.
                popup.setOnDismissListener(null);
            }
        });

        currentPopup = new WeakReference<>(popup);

        return popup;
    }

    private static DropAdapter createMenuList(Context context, List<DropItem> items, int checkedPosition, View contentView) {
        RecyclerView menuList = (RecyclerView) contentView.findViewById(AppResources.Ids.drop_menu_list);
        menuList.setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        divider.setDrawable(context.getResources().getDrawable(AppResources.Drawables.shape_divider));
        menuList.addItemDecoration(divider);
        DropAdapter<DropItem> adapter = new DropAdapter<>(context, items, checkedPosition);
        menuList.setAdapter(adapter);
        return adapter;
    }

    private static View createContentView(Context context) {
        return LayoutInflater.from(context).inflate(AppResources.Layouts.layout_drop_popup, null);
    }

    public static void dismissCurrent() {
        if (currentPopup == null) {
            return;
        }
        PopupWindow currPopup = currentPopup.get();
        if (currPopup != null) {
            if (currPopup.isShowing()) {
                currPopup.dismiss();
                // The reference is cleared only when a showing pop-up is dismissed. An already
                // closed one stays referenced until the next show replaces it.
                currentPopup = null;
            }
        }

    }
}
