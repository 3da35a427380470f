/*
 * Adapter that lists DropItem entries in a RecyclerView, each row showing the item's name and a
 * tick image when it is checked. The checked flag is stored on the items themselves: updateChecked
 * writes it for every item, and bindItemView reads it when a row is drawn. A row click is passed
 * with its position to every registered OnDropItemClickListener. The adapter does not move the
 * check on a click by itself, so a listener has to call setCheckedPosition.
 */
package com.galrovan.dropwidget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DropAdapter<T extends DropItem> extends RecyclerView.Adapter<DropAdapter.DropViewHolder> {

    /**
     * Listeners are called in the order they were added and are never removed.
     */
    private List<OnDropItemClickListener> clickListeners = new ArrayList<OnDropItemClickListener>();
    private Context context;
    private List<T> items;

    public DropAdapter(Context context, List<T> items, int checkedPosition) {
        this.context = context;
        this.items = items;
        initChecked(checkedPosition);
    }

    private void initChecked(int checkedPosition) {
        updateChecked(checkedPosition);
    }

    public void setCheckedPosition(int checkedPosition) {
        updateChecked(checkedPosition);
        // Only the items' flags changed, not the list, so every row is rebound to show the new
        // tick.
        notifyDataSetChanged();
    }

    /**
     * A position below the size checks that item and unchecks the rest. For 3 items, position 1
     * gives false, true, false. Position 5 is out of range, so it falls back to the first item. A
     * negative position such as -1 passes the size test but matches no index, so every item ends
     * up unchecked.
     */
    private void updateChecked(int checkedPosition) {
        if (items.size() > checkedPosition) {
            for (int i = 0; i < items.size(); i++) {
                T item = items.get(i);
                if (checkedPosition == i) {
                    item.setDropChecked(true);
                } else {
                    item.setDropChecked(false);
                }
            }
        } else {
            // Out-of-range position: fall back to the first item
            for (T item : items) {
                item.setDropChecked(false);
            }
            // An empty list leaves nothing to check.
            if (items.size() > 0) {
                items.get(0).setDropChecked(true);
            }
        }
    }

    public DropViewHolder createItemView(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(AppResources.Layouts.item_drop, parent, false);
        return new DropViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DropViewHolder holder, int position) {
        bindItemView(holder, position);
    }

    @Override
    public DropViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    public void bindItemView(final DropViewHolder holder, final int position) {
        final DropItem item = items.get(position);
        holder.titleView.setText(item.getDropName());
        if (item.isDropChecked()) {
            int imgRes = item.getDropCheckedImageRes();
            // A resource id of 0 means the item has no image of its own, so the default tick is
            // used.
            if (imgRes == 0) {
                imgRes = AppResources.Drawables.drop_ic_tick;
            }
            holder.checkView.setImageResource(imgRes);
        } else {
            // Holders are recycled, so an unchecked row has to clear its image or it would keep
            // the tick from an earlier item.
            holder.checkView.setImageDrawable(null);
        }

        // The click handler is replaced on each bind and captures the position this row was bound
        // with.
        holder.itemRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (OnDropItemClickListener listener : clickListeners) {
                    listener.onItemClick(holder.itemRoot, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public static class DropViewHolder extends RecyclerView.ViewHolder {

        final View itemRoot;
        final TextView titleView;
        final ImageView checkView;

        public DropViewHolder(View itemView) {
            super(itemView);
            itemRoot = itemView.findViewById(AppResources.Ids.layout_item_root);
            titleView = (TextView) itemView.findViewById(AppResources.Ids.tv_drop_item_title);
            checkView = (ImageView) itemView.findViewById(AppResources.Ids.img_drop_item_check);
        }
    }

    public interface OnDropItemClickListener {
        void onItemClick(View view, int pos);
    }

    public void addDropItemClickListener(OnDropItemClickListener listener) {
        // Duplicates, compared by equals, are skipped, so one listener never fires twice per
        // click.
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }
}
