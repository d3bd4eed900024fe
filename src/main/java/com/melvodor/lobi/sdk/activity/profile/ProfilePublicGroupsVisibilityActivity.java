/*
 * Lets the current user choose, group by group, who may see each group on their profile. onCreate
 * stores the current user and starts a paged fetch of the visible groups on a background executor.
 * The fetch collects pairs of group and level string, then on the UI thread shows either an empty
 * view or a list backed by GroupSettingAdapter. Tapping a row opens a single-select dialog of
 * three levels. The OnSelectVisibility listener for that dialog is given the user, the group uid,
 * the adapter and the row index before the dialog shows; it changes the row's level in place,
 * redraws the list and posts the new level to the server.
 */
package com.melvodor.lobi.sdk.activity.profile;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvodor.lobi.libnakamap.PathRoutedActivity;
import com.melvodor.lobi.libnakamap.collection.MutablePair;
import com.melvodor.lobi.libnakamap.collection.Pair;
import com.melvodor.lobi.libnakamap.components.ActionBar;
import com.melvodor.lobi.libnakamap.components.CustomDialog;
import com.melvodor.lobi.libnakamap.components.ImageLoaderView;
import com.melvodor.lobi.libnakamap.components.ListRow;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.net.APIRes;
import com.melvodor.lobi.libnakamap.net.APISync;
import com.melvodor.lobi.libnakamap.net.CoreAPI;
import com.melvodor.lobi.libnakamap.utils.ApiUtils;
import com.melvodor.lobi.libnakamap.utils.DebugAssert;
import com.melvodor.lobi.libnakamap.utils.Log;
import com.melvodor.lobi.libnakamap.value.GroupDetailValue;
import com.melvodor.lobi.libnakamap.value.UserValue;
import com.melvodor.lobi.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfilePublicGroupsVisibilityActivity extends PathRoutedActivity {

    /**
     * Log tag used when the paged fetch finishes.
     */
    private static final String TAG = "group-visibility";

    public static final String PATH_PROFILE_PUBLIC_GROUPS_VISIBILITY = "/profile/public_groups_visibility";

    UserValue mUser;
    /**
     * Visibility levels. Dialog option positions and the "level" strings sent to the server use
     * the same numbers: 0 private, 1 friends, 2 all.
     */
    public static final int GROUP_VISIBILIY_PRIVATE = 0;
    public static final int GROUP_VISIBILIY_FRIENDS = 1;
    public static final int GROUP_VISIBILIY_ALL = 2;


    // ///////////////////////////
    // View Builders
    // ///////////////////////////

    private static final ListRow listRowBuilder(Context context) {
        // The Holder set as the row's tag is what getView reads back when a row is reused. The
        // icon in content slot 2 is made non-focusable and non-clickable so that it does not take
        // taps away from the row.
        ListRow row = (ListRow) LayoutInflater.from(context).inflate(R.layout.lobi_profile_public_groups_visibility_item,
                null);
        ImageView image = (ImageView) row.getContent(2);
        image.setFocusable(false);
        image.setClickable(false);
        ListRow.TwoLine twoLine = (ListRow.TwoLine) row.getContent(1);
        row.setTag(new Holder((FrameLayout) row.getContent(0), (TextView) twoLine
                .findViewById(R.id.lobi_line_0), (ImageView) twoLine.findViewById(R.id.lobi_line_1_image),
                (TextView) twoLine.findViewById(R.id.lobi_line_1_text)));
        return row;
    }

    // ///////////////////////////
    // ユーザの公開グループを取得
    // ///////////////////////////

    protected void fetchMeProfileVisibleGroups() {
        // Runs on a background thread and blocks on each API call. Pages are appended to details
        // until the server answers with a nextCursor of "0".
        final List<Pair<GroupDetailValue, String>> details = new ArrayList<Pair<GroupDetailValue, String>>();
        try {
            // "0" marks the first page, so the first request carries only the token. For example,
            // if the reply has nextCursor "20", the next request sends cursor=20, and a later
            // reply of "0" ends the loop.
            String cursor = "0";
            while (true) {
                Map<String, String> params = new HashMap<String, String>();
                if (!"0".equals(cursor)) {
                    params.put("cursor", cursor);
                }

                // mUser is set in onCreate before this task is started, so its token is available
                // here.
                params.put("token", mUser.getToken());

                APIRes.GetMeProfileVisibleGroups res = APISync.getMeProfileVisibleGroups(params);

                details.addAll(res.groupDetails);

                if ("0".equals(res.nextCursor)) {
                    Log.v(TAG, "load complete!");
                    break;
                } else {
                    cursor = res.nextCursor;
                }
            }
        } catch (final APISync.APISyncException e) {
            e.printStackTrace();
            // The error is shown, so an empty or partial list is not taken for all of the groups.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ProfilePublicGroupsVisibilityActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
        // This post runs after both success and failure, so either the empty view or whatever
        // groups were gathered gets shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (details.isEmpty()) {
                    ProfilePublicGroupsVisibilityActivity.this.showEmptyView();
                } else {
                    ProfilePublicGroupsVisibilityActivity.this.showGroups(details);
                }
            }
        });
    }

    protected void showEmptyView() {
    }

    // ///////////////////////////
    // AdapterClass
    // ///////////////////////////

    public static final class Value {
        /**
         * Display data for one row: the icon URL, the group name and the visibility level.
         */
        public final String url;
        public final String text;
        public final int visibility;

        public Value(String url, String text, int visibility) {
            this.url = url;
            this.text = text;
            this.visibility = visibility;
        }
    }

    /**
     * Holds a row's sub-views so that rebinding a reused row does not look them up again.
     */
    private static final class Holder {
        public final FrameLayout image;
        public final TextView text;
        public final ImageView visibilityImage;
        public final TextView visibilityText;

        public Holder(final FrameLayout image, final TextView text, final ImageView visibilityImage,
                final TextView visibilityText) {
            this.image = image;
            this.text = text;
            this.visibilityImage = visibilityImage;
            this.visibilityText = visibilityText;
        }

        /**
         * Loads the icon at size 128 into the image loader inside the left frame and sets the
         * group name. It then maps the level to an icon and a label. Any level outside 0 to 2 is
         * shown as private; for example, 7 gives the private icon and text.
         */
        public final void bind(Value value) {
            ImageLoaderView imageView = (ImageLoaderView) image.findViewById(R.id.lobi_list_row_content_left_image_loader);
            imageView.loadImage(value.url, 128);
            text.setText(value.text);
            switch (value.visibility) {
                case GROUP_VISIBILIY_PRIVATE:
                    visibilityImage.setImageResource(R.drawable.lobi_icn_view_private);
                    visibilityText.setText(R.string.lobi_visibility_private);
                    break;
                case GROUP_VISIBILIY_FRIENDS:
                    visibilityImage.setImageResource(R.drawable.lobi_icn_view_firend);
                    visibilityText.setText(R.string.lobi_visibility_friends);
                    break;
                case GROUP_VISIBILIY_ALL:
                    visibilityImage.setImageResource(R.drawable.lobi_icn_view_public);
                    visibilityText.setText(R.string.lobi_visibility_public);
                    break;
                default:
                    visibilityImage.setImageResource(R.drawable.lobi_icn_view_private);
                    visibilityText.setText(R.string.lobi_visibility_private);
                    break;
            }
        }
    }

    // //////////////////////////////
    // UI
    // //////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mUser must be set before the fetch below starts, because the background task reads its
        // token.
        mUser = AccountDatastore.getCurrentUser();
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.lobi_profile_public_groups_visibility);
        setActionBar();
        // The paged fetch makes blocking network calls, so it runs on the shared executor instead
        // of the UI thread. Its results come back through runOnUiThread.
        CoreAPI.getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                ProfilePublicGroupsVisibilityActivity.this.fetchMeProfileVisibleGroups();

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // //////////////////////////////
    // Action Bar
    // //////////////////////////////

    /**
     * Sets up the action bar title and back button.
     */
    protected void setActionBar() {
        ActionBar actionBar = (ActionBar) findViewById(R.id.lobi_action_bar);
        // The layout must contain the action bar; the cast and calls below rely on it.
        DebugAssert.assertNotNull(actionBar);
        ActionBar.BackableContent text = (ActionBar.BackableContent) actionBar.getContent();
        text.setText(R.string.lobi_select_show_groups);
        // The back button only finishes this screen; changes were already posted as each choice
        // was made.
        text.setOnBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
    }

    // //////////////////////////////
    // ListView
    // //////////////////////////////

    protected void showGroups(List<Pair<GroupDetailValue, String>> details) {
        // Runs once on the UI thread, only when at least one group was fetched.
        mUser = ApiUtils.checkNullValue(mUser);
        final ListView listView = (ListView) findViewById(R.id.lobi_profile_public_group_visibility_list);

        // Adding a header shifts every item position by one, which is why the click handler
        // subtracts getHeaderViewsCount. In Android, setOnClickListener(null) still marks the
        // header clickable, so the header handles its own taps.
        View header = LayoutInflater.from(this).inflate(R.layout.lobi_profile_groups_visibility_item_header, null);
        header.setOnClickListener(null);
        listView.addHeaderView(header);

        final GroupSettingAdapter adapter = new GroupSettingAdapter(this);
        List<MutablePair<GroupDetailValue, Integer>> items = new ArrayList<MutablePair<GroupDetailValue, Integer>>();
        for (Pair<GroupDetailValue, String> detail : details) {
            // Each level arrives as a string and is parsed here, for example "2" to 2. A value
            // that is not a decimal integer makes parseInt throw NumberFormatException.
            items.add(new MutablePair<GroupDetailValue, Integer>(detail.first, Integer.parseInt(detail.second)));
        }
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Holds the most recently opened dialog; it is replaced on each tap.
            CustomDialog mDialog;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count the header, so the header count is subtracted to get the
                // adapter index. With one header, tapped position 3 is item 2.
                final MutablePair<GroupDetailValue, Integer> item = adapter
                        .getItem(position - listView.getHeaderViewsCount());
                int visibility = item.second;
                // The options are added in the order private, friends, public. This order must
                // match the position checks in OnSelectVisibility.onItemClick. Only the option
                // equal to the current level is flagged true, so the dialog opens with it
                // selected.
                final List<Pair<String, Boolean>> onSelectVisibilityList = new ArrayList<Pair<String, Boolean>>();
                onSelectVisibilityList.add(new Pair<String, Boolean>(getString(R.string.lobi_visibility_private),
                        visibility == GROUP_VISIBILIY_PRIVATE ? true : false));
                onSelectVisibilityList.add(new Pair<String, Boolean>(getString(R.string.lobi_visibility_friends),
                        visibility == GROUP_VISIBILIY_FRIENDS ? true : false));
                onSelectVisibilityList.add(new Pair<String, Boolean>(getString(R.string.lobi_visibility_public),
                        visibility == GROUP_VISIBILIY_ALL ? true : false));

                // The listener must exist before the dialog is created, yet it needs the dialog to
                // dismiss it. So setDialog and the other setters run after creation but before
                // show(), and every field is filled before any choice can be made.
                OnSelectVisibility onSelectVisibility = new OnSelectVisibility();
                mDialog = CustomDialog.createMultiLineWithSingleSelectDialog(ProfilePublicGroupsVisibilityActivity.this,
                        onSelectVisibilityList, onSelectVisibility);
                onSelectVisibility.setUser(mUser);
                onSelectVisibility.setGroupUid(item.first.getUid());
                onSelectVisibility.setActivity(ProfilePublicGroupsVisibilityActivity.this);
                onSelectVisibility.setAdapter(adapter);
                onSelectVisibility.setIndex(position - listView.getHeaderViewsCount());
                onSelectVisibility.setDialog(mDialog);
                mDialog.setTitle(getString(R.string.lobi_change_visibility_title));
                mDialog.show();

            }
        });
    }

    // //////////////////////////////
    // Inner Classes
    // //////////////////////////////

    public static final class GroupSettingAdapter extends BaseAdapter {

        /**
         * Used only to inflate new rows.
         */
        private final Context mContext;
        /**
         * Starts empty so getCount is 0 before setItems. setItems stores the caller's list itself,
         * and OnSelectVisibility changes its pairs in place.
         */
        private List<MutablePair<GroupDetailValue, Integer>> mItems = new ArrayList<MutablePair<GroupDetailValue, Integer>>();

        public GroupSettingAdapter(Context context) {
            mContext = context;
        }

        @Override
        public final int getCount() {
            return mItems.size();
        }

        @Override
        public final MutablePair<GroupDetailValue, Integer> getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        public final List<MutablePair<GroupDetailValue, Integer>> getItems() {
            return mItems;
        }

        public final void setItems(final List<MutablePair<GroupDetailValue, Integer>> items) {
            mItems = items;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ListRow row;
            // A convertView passed in by the list was built by listRowBuilder, so its tag is a
            // Holder.
            if (convertView == null) {
                row = listRowBuilder(mContext);
            } else {
                row = (ListRow) convertView;
            }

            Holder holder = (Holder) row.getTag();
            MutablePair<GroupDetailValue, Integer> pair = getItem(position);
            // A new Value is built on every bind from the group's icon, name and current level, so
            // in-place level changes show after notifyDataSetChanged.
            holder.bind(new Value(pair.first.getIcon(), pair.first.getName(), pair.second));

            return row;
        }
    }

    
    /**
     * Handles a choice in the visibility dialog for one row. Its state comes through the setters,
     * which showGroups calls before the dialog is shown.
     */
    final static class OnSelectVisibility implements AdapterView.OnItemClickListener {

        private ProfilePublicGroupsVisibilityActivity mActivity;
        private UserValue mUser;
        private GroupSettingAdapter mAdapter;
        /**
         * Adapter index of the row being changed, with the header already subtracted.
         */
        private int mIndex;
        private String mGroupUid;
        private CustomDialog mDialog;

        public final void setActivity(final ProfilePublicGroupsVisibilityActivity activity) {
            this.mActivity = activity;
        }

        public final void setUser(final UserValue user) {
            this.mUser = user;
        }

        public final void setAdapter(final GroupSettingAdapter adapter) {
            this.mAdapter = adapter;
        }

        public final void setIndex(final int index) {
            this.mIndex = index;
        }

        public final void setGroupUid(final String uid) {
            this.mGroupUid = uid;
        }
        
        public final void setDialog(final CustomDialog dialog) {
            this.mDialog = dialog;
        }

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The dialog's option position picks the level: 0 gives private and "0", 1 gives
            // friends and "1", 2 gives public and "2". The pair in the adapter's list is updated
            // directly.
            MutablePair<GroupDetailValue, Integer> item = mAdapter
                    .getItem(mIndex);
            String level = "0";
            if (position == 0) {
                item.second = GROUP_VISIBILIY_PRIVATE;
                level = "0";

            } else if (1 == position) {
                item.second = GROUP_VISIBILIY_FRIENDS;
                level = "1";
            } else if (2 == position) {
                level = "2";
                item.second = GROUP_VISIBILIY_ALL;
            }
            // The list is redrawn with the new level before the request is sent, so the row
            // changes without waiting for the server.
            mAdapter.notifyDataSetChanged();
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", mUser.getToken());
            params.put("uid", mGroupUid);
            params.put("level", level);
            // The post is asynchronous and its callback is bound to the activity. The anonymous
            // subclass adds nothing, so only DefaultAPICallback's behaviour applies.
            CoreAPI.postGroupVisibility(params, new CoreAPI.DefaultAPICallback<APIRes.PostGroupVisibility>(mActivity) {
            });

            // The dialog is closed straight after the request is queued, without waiting for a
            // reply.
            mDialog.dismiss();
        }
    }
}
