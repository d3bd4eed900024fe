/*
 * Supplies a list adapter for user accounts whose count is always zero, so a list bound to it
 * shows no rows. The listener, user, loading and ad setters, and the scrap-heap callback, accept
 * their arguments and do nothing with them.
 */
package com.melvodor.lobi.sdk.activity.group.sdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.melvodor.lobi.libnakamap.collection.Pair;
import com.melvodor.lobi.libnakamap.components.AdComponent;
import com.melvodor.lobi.libnakamap.value.UserValue;

import java.util.Collection;

public class UserAccountAdapter extends BaseAdapter implements AbsListView.RecyclerListener {

	/**
	 * Callback that is handed a single flag saying whether anything is unread.
	 */
	public interface OnHasUnread {
		public void onHasUnread(boolean hasUnread);
	}

	public UserAccountAdapter(Context context) {
	}

	public void setOnHasUnreadListener(final Object listener) {
	}

	public void setCurrentUser(UserValue user) {
	}

	public void setUsers(Collection<UserValue> users) {
	}

	@Override
	public void onMovedToScrapHeap(View view) {
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns no view, which fits only because getCount reports zero rows.
        return null;
    }

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Pair<UserValue, Object> getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the row's position, so ids are not stable if rows are reordered.
		return position;
	}

	public String getToken(int position) {
		return null;
	}

	public void load() {
	}

	protected void loadData() {
	}

	public void reloadUser() {
	}

	public void addAdComponent(AdComponent nativeAdComponent) {
	}
}
