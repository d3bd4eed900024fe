/*
 * Screen for finding users by typed query text. Each edit in the search box is debounced through
 * mHandler and then sent to the users-search API. The results replace the list shown by Adapter.
 * Tapping a row opens that user's profile, passing an optional group id taken from the launching
 * intent. The handler, the API callback and the click listener are fields kept for the activity's
 * lifetime. mAdapter is assigned in onCreate, and search results are applied to it on the UI
 * thread.
 */
package com.melvodor.lobi.sdk.activity.friend;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.melvodor.lobi.libnakamap.PathRoutedActivity;
import com.melvodor.lobi.libnakamap.components.ActionBar;
import com.melvodor.lobi.libnakamap.components.FramedImageLoader;
import com.melvodor.lobi.libnakamap.components.ListRow;
import com.melvodor.lobi.libnakamap.components.SearchBox;
import com.melvodor.lobi.libnakamap.components.UIEditText;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.net.APIRes;
import com.melvodor.lobi.libnakamap.net.CoreAPI;
import com.melvodor.lobi.libnakamap.utils.DebugAssert;
import com.melvodor.lobi.libnakamap.utils.Log;
import com.melvodor.lobi.libnakamap.value.UserValue;
import com.melvodor.lobi.sdk.R;
import com.melvodor.lobi.sdk.activity.profile.ProfileActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFriendActivity extends PathRoutedActivity {

    /**
     * Cached child views of one row, stored as the row's tag; userValue is rewritten on every
     * bind, so a recycled row always points at the user it currently shows.
     */
    final static class ItemHolder {
        final FramedImageLoader icon;
        final ListRow.TwoLine twoLine;
        UserValue userValue;

        ItemHolder(final ListRow listRow) {
            // Relies on the row layout placing the icon at content index 0 and the two-line text
            // at index 1.
            icon = (FramedImageLoader) listRow.getContent(0);
            twoLine = (ListRow.TwoLine) listRow.getContent(1);
        }
    }

    final static class Adapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        private final View.OnClickListener mOnUserClickedListener;

        private final List<UserValue> mUsers = new ArrayList<UserValue>();

        Adapter(final Context context,
                final View.OnClickListener onUserClickListener) {
            mInflater = LayoutInflater.from(context);
            mOnUserClickedListener = onUserClickListener;
        }

        private void bindView(final View view, final UserValue user) {
            final ItemHolder holder = (ItemHolder) view.getTag();
            holder.userValue = user;
            holder.icon.loadImage(user.getIcon());
            holder.twoLine.setText(0, user.getName());
            holder.twoLine.setText(1, user.getDescription());
        }

        @Override
        public final int getCount() {
            return mUsers.size();
        }

        @Override
        public final UserValue getItem(final int position) {
            return mUsers.get(position);
        }

        @Override
        public final long getItemId(final int position) {
            return position;
        }

        @Override
        public final View getView(final int position, final View convertView,
                final ViewGroup parent) {
            final View v;
            // Only newly inflated rows get a holder and the click listener; recycled rows keep
            // theirs and are just rebound below.
            if (convertView == null) {
                final ListRow row = (ListRow) mInflater.inflate(
                        R.layout.lobi_search_friend_list_item, null);
                v = row;
                v.setTag(new ItemHolder(row));
                v.setOnClickListener(mOnUserClickedListener);
            } else {
                v = convertView;
            }

            bindView(v, getItem(position));

            return v;
        }

        /**
         * Copies the given list into the adapter's own list, replacing the earlier results; an
         * empty result list clears the rows shown.
         */
        public final void setUsers(final List<UserValue> users) {
            mUsers.clear();
            mUsers.addAll(users);
            notifyDataSetChanged();
        }

    }

    public static final String PATH_SEARCH_FRIEND = "/grouplist/search_friend";
    public static final String PATH_ADD_FRIEND_SEARCH = "/add_friend/search";

    public static final String EXTRA_OPT_GID = "gid";
    protected static final String TAG = "[search]";
    /**
     * SEARCH_USER is the message code for a pending search; SEARCH_INTERVAL is the debounce delay
     * in milliseconds.
     */
    protected static final int SEARCH_USER = 2000;
    protected static final long SEARCH_INTERVAL = 200;

    Adapter mAdapter;

    /**
     * Built with the no-argument constructor on the thread that creates the activity, so
     * searchUser runs on that thread's looper. mPrevTime only feeds the log line showing the gap
     * between handled messages.
     */
    final Handler mHandler = new Handler() {

        private long mPrevTime = System.currentTimeMillis();

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            final long nowTime = System.currentTimeMillis();
            Log.v(TAG, "diff: " + (nowTime - mPrevTime) + " ms");
            mPrevTime = nowTime;
            switch (msg.what) {
            case SEARCH_USER:
                searchUser((String) msg.obj);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Captured once when the activity object is constructed; searchUser always uses this user's
     * token, while the click listener reads the current user again at click time.
     */
    private final UserValue mUserValue = AccountDatastore.getCurrentUser();

    private final CoreAPI.DefaultAPICallback<APIRes.GetUsersSearch> mOnGetUsersSearch = new CoreAPI.DefaultAPICallback<APIRes.GetUsersSearch>(
            this) {
        @Override
        public void onResponse(final APIRes.GetUsersSearch res) {
            // The adapter is changed on the UI thread, since list adapters must only be updated
            // there.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mAdapter.setUsers(res.users);
                }
            });
        }
    };

    private final View.OnClickListener mOnUserClickedListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            final ItemHolder holder = (ItemHolder) v.getTag();
            // Expects the launching intent to carry extras; gid is null when the key is absent.
            final String gid = getIntent().getExtras().getString(
                    EXTRA_OPT_GID);
            final UserValue profileUserValue = holder.userValue;
            ProfileActivity.startProfileFromContactList(
                    AccountDatastore.getCurrentUser(), profileUserValue, gid);
        }
    };

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lobi_add_friend_search_friend);
        final ActionBar actionBar = (ActionBar) findViewById(R.id.lobi_action_bar);
        DebugAssert.assertNotNull(actionBar);
        final ActionBar.BackableContent actionBarContent = (ActionBar.BackableContent) actionBar
                .getContent();
        actionBarContent.setOnBackButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        {
            final SearchBox searchBox = (SearchBox) findViewById(R.id.lobi_search_box);
            searchBox.getEditText().setHint(R.string.lobi_sdk_friend_search_hint);
            searchBox.getEditText().setOnTextChangedListener(new UIEditText.OnTextChangedListener() {

                @Override
                public void onTextChanged(final UIEditText view,
                        final CharSequence s, final int start,
                        final int before, final int count) {
                    final String qs = view.getText().toString();
                    // Debounce: every edit cancels the pending search and schedules a new one 200
                    // ms later, so typing "abc" quickly sends a single query for "abc" once typing
                    // pauses for 200 ms.
                    mHandler.removeMessages(SEARCH_USER);
                    final Message msg = mHandler.obtainMessage(
                            SEARCH_USER, qs);
                    mHandler.sendMessageDelayed(msg, SEARCH_INTERVAL);
                }
            });
        }

        // The adapter receives the shared click listener, which it attaches to each row it
        // inflates.
        mAdapter = new Adapter(this, mOnUserClickedListener);
        final ListView listView = (ListView) findViewById(R.id.lobi_search_friend_list);
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sends the query text unchanged with the captured token; the response is handled by
     * mOnGetUsersSearch.
     */
    protected void searchUser(final String qs) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("token", mUserValue.getToken());
        params.put("q", qs);
        CoreAPI.getUsersSearch(params, mOnGetUsersSearch);
    }
}
