// Stand-in for the Lobi SDK's contact list adapter: rows of contacts, each with icon and name and,
// when checkable, a check box; the first row of each index (initial) shows the index above it.
package com.melvodor.lobi.sdk.activity.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melvodor.lobi.libnakamap.collection.MutablePair;
import com.melvodor.lobi.libnakamap.collection.Pair;
import com.melvodor.lobi.libnakamap.components.FramedImageLoader;
import com.melvodor.lobi.libnakamap.value.UserContactValue;
import com.melvodor.lobi.sdk.R;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends BaseAdapter implements AbsListView.RecyclerListener {

    static final class Holder {
        final TextView index;
        final FramedImageLoader icon;
        final TextView name;
        final CheckBox checkbox;

        Holder(View row) {
            index = (TextView) row.findViewById(R.id.lobi_contact_list_item_index);
            icon = (FramedImageLoader) row.findViewById(R.id.lobi_contact_list_item_icon);
            name = (TextView) row.findViewById(R.id.lobi_contact_list_item_name);
            checkbox = (CheckBox) row.findViewById(R.id.lobi_contact_list_item_checkbox);
        }
    }

    private final LayoutInflater mInflater;
    private final boolean mCheckable;
    private List<MutablePair<Pair<String, UserContactValue>, Boolean>> mItems = new ArrayList<MutablePair<Pair<String, UserContactValue>, Boolean>>();

    public ContactListAdapter(Context context, boolean checkable) {
        mInflater = LayoutInflater.from(context);
        mCheckable = checkable;
    }

    /** Rows of (index, contact) and checked mark; kept by reference. */
    public void setItems(List<MutablePair<Pair<String, UserContactValue>, Boolean>> items) {
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = mInflater.inflate(R.layout.lobi_contact_list_item, parent, false);
            row.setTag(new Holder(row));
        }
        Holder holder = (Holder) row.getTag();
        MutablePair<Pair<String, UserContactValue>, Boolean> item = mItems.get(position);
        String index = item.first.first;
        boolean first = position == 0 || !index.equals(mItems.get(position - 1).first.first);
        holder.index.setText(index);
        holder.index.setVisibility(first ? View.VISIBLE : View.GONE);
        holder.icon.loadImage(item.first.second.getIcon());
        holder.name.setText(item.first.second.getName());
        holder.checkbox.setVisibility(mCheckable ? View.VISIBLE : View.GONE);
        holder.checkbox.setChecked(item.second);
        return row;
    }

    /** A row leaving the screen lets its icon go. */
    @Override
    public void onMovedToScrapHeap(View view) {
        ((Holder) view.getTag()).icon.loadImage(null);
    }
}
