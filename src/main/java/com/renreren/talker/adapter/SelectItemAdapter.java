/*
 * Shows a list of strings as one text row per entry. Recycled rows are reused through a ViewHolder
 * stored as the view's tag, and the divider is hidden under the final row.
 */
package com.renreren.talker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renreren.talker.R;

import java.util.List;

public class SelectItemAdapter extends BaseAdapter {
    private List<String> items;

    private Context context;

    public SelectItemAdapter(List<String> items, Context context){
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the same entry string as getItemText.
        return getItemText( position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getItemText(int position){
        return this.items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when there is no recycled view. Its holder is then cached in the
        // tag, so later binds skip findViewById.
        if(convertView == null){
            holder = new ViewHolder();

            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_select, parent,false);
            holder.nameView = (TextView)convertView.findViewById(R.id.tv_name);
            holder.divider = convertView.findViewById(R.id.v_divider);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        String text = getItemText(position);
        // A null entry leaves the text view as it was.
        if(text != null){
            holder.nameView.setText(text);
        }

        // no divider under the last item
        if(position == getCount() -1) {
            holder.divider.setVisibility(View.GONE);
        }else {
            // The divider must be shown again here, because a recycled view may have been the last
            // row with its divider hidden.
            holder.divider.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView nameView;
        View divider;
    }
}
