/*
 * Binds IndexedContact rows, each with a name, avatar, checkbox and divider, to a RecyclerView,
 * and toggles a contact's selected flag when its row is tapped. Each bind compares the row's index
 * letter with the next row's to hide the divider at the end of a letter group. The list should
 * therefore already be grouped by letter, for example sorted with IndexComparator.
 * getPositionForLetter lets callers find the first row for a given letter.
 */
package com.renreren.talker.view.index;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renreren.talker.R;
import com.renreren.talker.util.ImageUtils;

import java.util.List;

/**
 * Keeps the caller's list by reference. Selection changes are written into those IndexedContact objects,
 * and SectionDecoration should be given the same ordered list.
 */
public class ContactIndexAdapter extends RecyclerView.Adapter<ContactIndexAdapter.ContactViewHolder> {

    /**
     * May be null; getItemCount then reports zero rows.
     */
    private List<IndexedContact> contacts;
    private LayoutInflater inflater;
    /**
     * Optional; clicks still toggle selection when no listener is set.
     */
    private OnContactClickListener listener;

    public interface OnContactClickListener {
        void onItemClick(View view, int position);
    }

    public ContactIndexAdapter(Context ctx, List<IndexedContact> list) {
        inflater = LayoutInflater.from(ctx);
        contacts = list;
    }

    /**
     * The view fields are filled in by createHolder, not by this constructor.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        View divider;
        ImageView avatarView;

        CheckBox checkBox;

        public ContactViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ContactViewHolder createHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View view = inflater.inflate(R.layout.item_edit_department_people, parent, false);
        ContactViewHolder holder = new ContactViewHolder(view);
        holder.nameView = (TextView) view.findViewById(R.id.tvName);
        holder.divider = view.findViewById(R.id.v_divider);
        holder.avatarView = (ImageView)view.findViewById(R.id.iv_head);
        holder.checkBox = (CheckBox)view.findViewById(R.id.cb_value);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, final int position) {
        bindHolder(holder, position);
    }

    public void bindHolder(final ContactViewHolder holder, final int position) {
        // The listener captures the position given at bind time. The notifyDataSetChanged after
        // each click rebinds every row, so those positions are refreshed.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped on the shared contact object, and the checkbox reads it on
                // the next bind.
                contacts.get(position).setSelected(!contacts.get(position).isSelected());
                if (listener != null) {
                    listener.onItemClick(holder.itemView, position);
                }
                // A full refresh redraws every row, so the tapped row's checkbox shows the new
                // state.
                notifyDataSetChanged();
            }
        });
        holder.nameView.setText(contacts.get(position).getName());
        // The divider is hidden on the last row of each letter group, where a section header
        // follows instead.
        if (isSectionEnd(position)) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        holder.checkBox.setVisibility(View.VISIBLE);
        holder.checkBox.setChecked(contacts.get(position).isSelected());
        // The small head mipmap is passed as the fallback image for the avatar.
        ImageUtils.loadRoundedImage(contacts.get(position).getAvatarUrl(), holder.avatarView, R.mipmap.ic_head_small);
    }

    @Override
    public int getItemCount() {
        return contacts == null ? 0 : contacts.size();
    }

    public void setOnContactClickListener(OnContactClickListener l) {
        listener = l;
    }

    public Object getItem(int position) {
        return contacts.get(position);
    }

    // 返回指定字母的首次出现的位置
    public int getPositionForLetter(int letter) {
        // Linear scan. letter is a char code compared with the first char of the upper-cased index
        // letter, so 'A' (65) matches "a" or "A". Null letters are skipped, an empty index letter
        // would throw on charAt, and -1 means no row matches.
        for (int i = 0; i < getItemCount(); i++) {
            if (contacts.get(i).getIndexLetter() != null && contacts.get(i).getIndexLetter().toUpperCase().charAt(0) == letter) {
                return i;
            }
        }

        return -1;
    }

    public boolean isSectionEnd(int position) {
        // The last row always ends a section, and that short-circuit keeps position + 1 in range.
        // A row with a null letter is never a section end unless it is last, while a row followed
        // by a null letter is one, since equals(null) is false.
        return position == getItemCount() - 1
                || (contacts.get(position).getIndexLetter() != null
                && !contacts.get(position).getIndexLetter().equals(
                    contacts.get(position + 1).getIndexLetter()));
    }
}
