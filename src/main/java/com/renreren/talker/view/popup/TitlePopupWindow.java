/*
 * Popup that lists PopupItem entries, each with its icon and text, below an anchor view near the
 * right side of the screen. addItem only stores the item and marks the list dirty. The adapter is
 * rebuilt lazily in showAt, so items added after a show appear at the next showAt. Tapping a row
 * dismisses the popup and then passes the item and its position to the listener.
 */
package com.renreren.talker.view.popup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renreren.talker.R;

import java.util.ArrayList;

//标 题 的 弹 出 页 面
public class TitlePopupWindow extends PopupWindow {

    /**
     * Pixels kept between the popup and the screen's right edge when computing the x position in
     * showAt.
     */
    protected final int margin = 10;
    private Context context;
    /**
     * Set by addItem and cleared by refreshList, so the adapter is rebuilt only when items have
     * changed since the last show.
     */
    private boolean dirty;

    /**
     * Read once in the constructor; only the width is used, for the x position in showAt.
     */
    private int screenWidth, screenHeight;

    private Rect anchorRect = new Rect();
    private final int[] location = new int[2];
    /**
     * With NO_GRAVITY, showAtLocation treats x and y as offsets from the screen's top-left corner.
     */
    private int gravity = Gravity.NO_GRAVITY;

    private ListView listView;

    private ArrayList<PopupItem> items = new ArrayList<>();

    public interface OnPopupItemClickListener {
        void onItemClick(PopupItem item, int position);
    }

    private OnPopupItemClickListener listener;

    public TitlePopupWindow(Context context, int width, int height) {
        this.context = context;

        // Together with the background set below, being focusable and outside-touchable lets a
        // touch outside the popup or the back key dismiss it.
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);

        screenWidth = ScreenUtils.getScreenWidth(context);
        screenHeight = ScreenUtils.getScreenHeight(context);
        setWidth(width);
        setHeight(height);

        setBackgroundDrawable(new BitmapDrawable()); // 设置背景后点击外部才能关闭

        View view = LayoutInflater.from(context).inflate(R.layout.title_popup, null);
        setContentView(view);

        initListView();

    }

    private void initListView() {
        // The title_popup layout must contain a ListView with the id title_list.
        listView = getContentView().findViewById(R.id.title_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is dismissed before the listener runs, so a listener that opens
                // another window does so after this popup has closed.
                dismiss();
                if (listener != null)
                    listener.onItemClick(items.get(position), position);
            }
        });
    }

    /**
     * 显示在item下 *
     */
    public void showAt(View anchor) {
        // Fills location with the anchor's on-screen x and y, which anchorRect then expands to its
        // full bounds.
        anchor.getLocationOnScreen(location);
        anchorRect
                .set(location[0], location[1], location[0] + anchor.getWidth(),
                        location[1] + anchor.getHeight());

        if (dirty)
            refreshList();

        // x = screenWidth - margin - width/2. For example, a 1080 px screen and a 400 px popup
        // give x = 870, with y at the anchor's bottom edge.
        showAtLocation(anchor, gravity, screenWidth - margin - getWidth() / 2,
                anchorRect.bottom);
    }

    private void refreshList() {
        // Cleared first, so the next showAt skips the rebuild unless addItem runs again.
        dirty = false;
        // A fresh adapter reads the live items list, so the list view shows every item added so
        // far.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are inflated only when the ListView has no recycled view to reuse.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_pop, null);
                }

                PopupItem entity = items.get(position);
                ImageView imageView = convertView.findViewById(R.id.iv_icon);
                imageView.setImageDrawable(entity.icon);
                TextView textView = convertView.findViewById(R.id.tv_content);
                textView.setText(entity.text);
                return convertView;
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public long getItemId(int position) {
                // Positions double as item ids, since items are only ever appended.
                return position;
            }
        });
    }

    public void addItem(PopupItem item) {
        // Null items are ignored and do not mark the list dirty.
        if (item != null) {
            items.add(item);
            dirty = true;
        }
    }

    public void setOnPopupItemClickListener(OnPopupItemClickListener listener) {
        this.listener = listener;
    }
}
