/*
 * Shows the groups listed on a user's profile in a paged ListView, and opens a group's chat when a
 * row is tapped. onCreate reads the profile uid and name from the intent, builds two loaders, sets
 * up the action bar and the adapter, then requests the first page. The signed-in user's own
 * profile goes through GroupLoaderCurrentUser and shows a visibility badge on each row; any other
 * profile goes through GroupLoader. Each loader wraps an activity callback that, on the UI thread,
 * hides the loading footer, stores the next cursor and appends the page to the adapter. The scroll
 * listener asks for the next page when the bottom of the list shows, and a tapped row fetches that
 * group and routes to its chat.
 */
package com.melvodor.lobi.sdk.activity.profile;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodor.lobi.libnakamap.PathRoutedActivity;
import com.melvodor.lobi.libnakamap.collection.Pair;
import com.melvodor.lobi.libnakamap.components.ActionBar;
import com.melvodor.lobi.libnakamap.components.CustomProgressDialog;
import com.melvodor.lobi.libnakamap.components.FramedImageLoader;
import com.melvodor.lobi.libnakamap.components.PathRouter;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.datastore.TransactionDatastore;
import com.melvodor.lobi.libnakamap.net.APIRes;
import com.melvodor.lobi.libnakamap.net.CoreAPI;
import com.melvodor.lobi.libnakamap.utils.DebugAssert;
import com.melvodor.lobi.libnakamap.utils.GroupValueUtils;
import com.melvodor.lobi.libnakamap.utils.Log;
import com.melvodor.lobi.libnakamap.utils.TimeUtil;
import com.melvodor.lobi.libnakamap.value.GroupDetailValue;
import com.melvodor.lobi.libnakamap.value.GroupValue;
import com.melvodor.lobi.libnakamap.value.UserValue;
import com.melvodor.lobi.sdk.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfilePublicGroupsActivity extends PathRoutedActivity {
    /**
     * Wraps an activity callback for pages of another user's groups. It adds a loading flag and
     * the key of the last request, so the scroll listener can ask whether to fetch again. Both
     * fields are read and written under mLock.
     */
    static class GroupLoader extends CoreAPI.DefaultAPICallback<APIRes.GetUserVisibleGroups> {
        final Object mLock = new Object();

        private String mPrevId;
        private boolean mIsLoading = false;

        final String mToken;
        final String mUid;
        final CoreAPI.DefaultAPICallback<APIRes.GetUserVisibleGroups> mOnGetPublicGroups;

        GroupLoader(String token, CoreAPI.DefaultAPICallback<APIRes.GetUserVisibleGroups> onLoad,
                String uid) {
            // No activity is passed to the base callback; the wrapped callback is the one built
            // with the activity, and it moves its work onto the UI thread.
            super(null);
            mToken = token;
            // A null uid is stored and sent as "0".
            mUid = uid != null ? uid : "0";
            mOnGetPublicGroups = onLoad;
        }

        boolean isLoading() {
            synchronized (mLock) {
                return mIsLoading;
            }
        }

        /**
         * Returns true only when a request was sent. A repeat call with the same uid as the
         * previous request is ignored, so the same key cannot trigger two fetches. The uid
         * argument is used only as that key; the "uid" request parameter comes from mUid.
         */
        boolean loadGroups(String uid, String cursor) {
            synchronized (mLock) {
                if (TextUtils.equals(mPrevId, uid)) {
                    return false;
                }
                mPrevId = uid;
                // setIsLoading takes mLock again, and Java monitors are reentrant, so calling it
                // inside this block does not block.
                setIsLoading(true);
            }

            Map<String, String> params = new HashMap<String, String>();
            params.put("token", mToken);
            params.put("uid", mUid);
            params.put("cursor", cursor);

            CoreAPI.getUserVisibleGroups(params, this);
            return true;
        }

        /**
         * Uses the same dedupe as loadGroups, but the scroll listener passes the uid of the last
         * group in the list as the key. A new request is therefore allowed only after a page has
         * appended a different last group. A cursor of "0" ends paging: false is returned and
         * nothing is sent.
         */
        boolean loadNextPage(String uid, String cursor) {
            if ("0".equals(cursor)) {
                return false;
            }
            synchronized (mLock) {
                if (TextUtils.equals(mPrevId, uid)) {
                    return false;
                }
                mPrevId = uid;
                setIsLoading(true);
            }

            Map<String, String> params = new HashMap<String, String>();
            params.put("token", mToken);
            params.put("uid", mUid);
            params.put("cursor", cursor);

            CoreAPI.getUserVisibleGroups(params, this);
            return true;
        }

        @Override
        public void onError(int statusCode, String message) {
            Log.w(TAG, "onError: " + statusCode + " " + message);
            // The flag and the failed request's key are cleared before forwarding, so the wrapped
            // callback and any scroll after it see the loader as idle and may ask again.
            synchronized (mLock) {
                mPrevId = null;
            }
            setIsLoading(false);
            mOnGetPublicGroups.onError(statusCode, message);

        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
            synchronized (mLock) {
                mPrevId = null;
            }
            setIsLoading(false);
            mOnGetPublicGroups.onError(e);

        }

        @Override
        public void onResponse(APIRes.GetUserVisibleGroups response) {
            // Only the loading flag is cleared and mPrevId keeps its key, so after a success the
            // same key cannot fetch again.
            setIsLoading(false);
            mOnGetPublicGroups.onResponse(response);
        }

        public void setIsLoading(boolean isLoading) {
            synchronized (mLock) {
                mIsLoading = isLoading;
            }
        }
    };

    /**
     * Uses the same loading and dedupe logic as GroupLoader, but for the signed-in user's own
     * profile. Its requests go to getMeProfileVisibleGroups and carry only the token and the
     * cursor.
     */
    static class GroupLoaderCurrentUser extends CoreAPI.DefaultAPICallback<APIRes.GetMeProfileVisibleGroups> {
        final Object mLock = new Object();
        private String mPrevId;
        private boolean mIsLoading = false;

        final String mToken;
        final String mUid;
        final CoreAPI.DefaultAPICallback<APIRes.GetMeProfileVisibleGroups> mOnGetPublicGroups;

        GroupLoaderCurrentUser(String token, CoreAPI.DefaultAPICallback<APIRes.GetMeProfileVisibleGroups> onLoad,
                String uid) {
            super(null);
            mToken = token;
            mUid = uid != null ? uid : "0";
            mOnGetPublicGroups = onLoad;
        }

        boolean isLoading() {
            synchronized (mLock) {
                return mIsLoading;
            }
        }

        boolean loadGroups(String uid, String cursor) {
            synchronized (mLock) {
                if (TextUtils.equals(mPrevId, uid)) {
                    return false;
                }
                mPrevId = uid;
                setIsLoading(true);
            }

            Map<String, String> params = new HashMap<String, String>();
            params.put("token", mToken);
            params.put("cursor", cursor);

            CoreAPI.getMeProfileVisibleGroups(params, this);
            return true;
        }

        /**
         * A "0" cursor, or a key equal to the previous request's key, returns false without
         * sending a request, as in GroupLoader.
         */
        boolean loadNextPage(String uid, String cursor) {
            if ("0".equals(cursor)) {
                return false;
            }
            synchronized (mLock) {
                if (TextUtils.equals(mPrevId, uid)) {
                    return false;
                }
                mPrevId = uid;
                setIsLoading(true);
            }

            Map<String, String> params = new HashMap<String, String>();
            params.put("token", mToken);
            params.put("cursor", cursor);

            CoreAPI.getMeProfileVisibleGroups(params, this);
            return true;
        }

        @Override
        public void onError(int statusCode, String message) {
            Log.w(TAG, "onError: " + statusCode + " " + message);
            // Clearing mPrevId lets the same key be retried after a failure.
            synchronized (mLock) {
                mPrevId = null;
            }
            setIsLoading(false);
            mOnGetPublicGroups.onError(statusCode, message);

        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
            synchronized (mLock) {
                mPrevId = null;
            }
            setIsLoading(false);
            mOnGetPublicGroups.onError(e);

        }

        @Override
        public void onResponse(APIRes.GetMeProfileVisibleGroups response) {
            setIsLoading(false);
            mOnGetPublicGroups.onResponse(response);
        }

        public void setIsLoading(boolean isLoading) {
            synchronized (mLock) {
                mIsLoading = isLoading;
            }
        }
    };

    /**
     * View holder built once for each inflated row and stored with setTag, so getView does not
     * repeat the findViewById lookups when a row is recycled.
     */
    static class ItemHolder {
        final FramedImageLoader icon;
        final TextView name, totalUsers, lastChat;
        final ImageView leaderMarker;

        final LinearLayout visibilityHolder;
        final TextView visibilityText;
        final ImageView visibilityImage;

        ItemHolder(View v) {
            name = (TextView)v.findViewById(R.id.lobi_profile_public_groups_list_title);
            totalUsers = (TextView)v.findViewById(R.id.lobi_profile_public_groups_list_number);
            lastChat = (TextView)v.findViewById(R.id.lobi_profile_public_groups_list_time);
            icon = (FramedImageLoader)v.findViewById(R.id.lobi_profile_public_groups_list_icon);
            leaderMarker = (ImageView)v.findViewById(R.id.lobi_profile_public_groups_list_leader);

            visibilityHolder = (LinearLayout)v.findViewById(R.id.lobi_profile_public_groups_list_visibility);
            visibilityImage = (ImageView)v.findViewById(R.id.lobi_profile_public_groups_list_visibility_image);
            visibilityText = (TextView)v.findViewById(R.id.lobi_profile_public_groups_list_visibility_text);
        }
    };

    /**
     * Backs the list with (group, visibility code) pairs. The second value is matched against the
     * VISIBILITY_* constants only when mShowVisibility is true. Rows are only appended or all
     * cleared, never removed one by one.
     */
    class ProfilePublicGroupsAdapter extends BaseAdapter implements
    AbsListView.OnScrollListener {
        private final List<Pair<GroupDetailValue, String>> mData = new ArrayList<Pair<GroupDetailValue, String>>();
        private final LayoutInflater mLayoutInflater;
        private final int mFirstItemPadding;
        /**
         * True only on the signed-in user's own profile, as decided by initAdapter.
         */
        private final boolean mShowVisibility;

        public ProfilePublicGroupsAdapter(Context context, boolean showVisibility) {
            Resources resources = context.getResources();
            mLayoutInflater = LayoutInflater.from(context);
            mData.clear();
            mShowVisibility = showVisibility;
            // Base top padding for rows; the first row gets twice this amount.
            mFirstItemPadding = resources
                    .getDimensionPixelSize(R.dimen.lobi_padding_low);
        }

        /**
         * Appends in order and skips any pair that mData.contains reports as already present. The
         * list is notified once for the whole batch.
         */
        public void addGroups(Collection<Pair<GroupDetailValue, String>> groups) {
            for (Pair<GroupDetailValue, String> group : groups) {
                if (!mData.contains(group)) {
                    mData.add(group);
                }
            }
            notifyDataSetChanged();
        }

        public void clearAll() {
            mData.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Pair<GroupDetailValue, String> getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids do not stay with a group across clearAll.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only freshly inflated rows get a holder; recycled rows already carry one in their
            // tag.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(
                        R.layout.lobi_profile_public_groups_item, null);
                convertView.setTag(new ItemHolder(convertView));
            }
            // Padding is reset on every bind because a recycled view may have been row 0. Example:
            // if lobi_padding_low is 8 px, row 0 gets a top padding of 16 px and every other row
            // gets 8 px.
            int paddingTop = position == 0 ? mFirstItemPadding * 2
                    : mFirstItemPadding;
            convertView.setPadding(convertView.getPaddingLeft(), paddingTop,
                    convertView.getPaddingRight(),
                    convertView.getPaddingBottom());
            Pair<GroupDetailValue, String> groupPair = getItem(position);
            GroupDetailValue group = groupPair.first;
            ItemHolder holder = (ItemHolder)convertView.getTag();
            holder.name.setText(group.getName());
            holder.totalUsers
            .setText(Integer.toString(group.getTotalUsers()));
            holder.lastChat.setText(TimeUtil.getLongTime(group
                    .getLastChatAt()));
            holder.icon.loadImage(group.getIcon(), 128);
            // The leader marker shows only when the group's type is "mine". Both branches set it,
            // so a recycled row does not keep its previous state.
            if (group.getType().equals("mine")) {
                holder.leaderMarker.setVisibility(View.VISIBLE);
            }
            else {
                holder.leaderMarker.setVisibility(View.GONE);
            }
            // The badge maps VISIBILITY_PRIVATE, VISIBILITY_FRIENDS and VISIBILITY_PUBLIC to their
            // own icon, label and text color.
            if (mShowVisibility) {
                holder.visibilityHolder.setVisibility(View.VISIBLE);
                if (VISIBILITY_PRIVATE.equals(groupPair.second)) {
                    holder.visibilityImage.setImageResource(R.drawable.lobi_icn_view_private);
                    holder.visibilityText.setText(R.string.lobi_visibility_private);
                    holder.visibilityText.setTextColor(convertView.getContext().getResources().getColor(R.color.lobi_gray));
                } else if (VISIBILITY_FRIENDS.equals(groupPair.second)) {
                    holder.visibilityImage.setImageResource(R.drawable.lobi_icn_view_firend);
                    holder.visibilityText.setText(R.string.lobi_visibility_friends);
                    holder.visibilityText.setTextColor(convertView.getContext().getResources().getColor(R.color.lobi_blue_groups_visibility));
                } else if (VISIBILITY_PUBLIC.equals(groupPair.second)) {
                    holder.visibilityImage.setImageResource(R.drawable.lobi_icn_view_public);
                    holder.visibilityText.setText(R.string.lobi_visibility_public);
                    holder.visibilityText.setTextColor(convertView.getContext().getResources().getColor(R.color.lobi_green_groups_visibility));
                }
            } else {
                holder.visibilityHolder.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Does no work; the activity's scroll listener forwards both scroll callbacks to these
         * methods.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    /**
     * Callback for a tapped row's group fetch. After the base handling, it switches to the UI
     * thread, converts the group to a detail value, saves it under the signed-in user's uid and
     * routes to the group's chat.
     */
    static final class OnGetPublicGroup extends CoreAPI.DefaultAPICallback<APIRes.GetGroup> {
        private final Activity mActivity;

        public OnGetPublicGroup(Activity activity) {
            super(activity);
            mActivity = activity;
        }

        @Override
        public final void onResponse(final APIRes.GetGroup response) {
            super.onResponse(response);

            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    GroupValue group = response.group;
                    UserValue current = AccountDatastore.getCurrentUser();
                    GroupDetailValue groupDetail = GroupValueUtils
                            .convertToGroupDetailValue(group);
                    // If the conversion returns null, nothing is stored and no navigation happens.
                    if (groupDetail != null) {
                        // The current-user object read above is written back before the detail is
                        // stored under its uid.
                        AccountDatastore.setCurrentUser(current);
                        TransactionDatastore.setGroupDetail(groupDetail,
                                current.getUid());
                        Bundle bundle = new Bundle();
                        // The routing bundle holds the chat path, the group uid as gid, PUBLIC
                        // under the TYPE key and the group's stream host.
                        bundle.putString("path",
                                "/grouplist/chat");
                        bundle.putString("gid",
                                groupDetail.getUid());
                        bundle.putString(TYPE, PUBLIC);
                        bundle.putString("streamHost",
                                groupDetail.getStreamHost());

                        PathRouter.startPath(bundle);
                    }
                }
            });
        }
    }

    public static final String PUBLIC = "Public";
    public static final String PATH_PROFILE_PUBLIC_GROUPS = "/profile/public_groups";

    /**
     * Intent extra keys read in onCreate. The uid is asserted non-null; the name fills the action
     * bar title.
     */
    public static final String EXTRA_USER_UID = "EXTRA_USER_UID";
    public static final String EXTRA_USER_NAME = "EXTRA_USER_NAME";

    /**
     * Visibility codes carried as the second value of each adapter pair.
     */
    public static final String VISIBILITY_PRIVATE = "0";
    public static final String VISIBILITY_FRIENDS = "1";
    public static final String VISIBILITY_PUBLIC = "2";


    public static final String TAG = "Profile_Public_Groups";
    public static final String TYPE = "type";

    /**
     * The profile owner's uid, from this screen's intent extras.
     */
    String mUserUid;

    private ListView mListView;
    ProfilePublicGroupsAdapter mAdapter;
    View mLoadingFooterView;
    GroupLoader mGroupLoader;
    GroupLoaderCurrentUser mGroupLoaderCurrentUser;
    String mToken;
    private String mUserName;
    /**
     * Cursor for the next request. It starts empty for the first page and is replaced by each
     * response's nextCursor.
     */
    private String mCursor = "";

    /**
     * Footer height saved by the scroll listener while the footer is shown, and restored after
     * hideFooter has shrunk it to 1. It starts at 0.
     */
    int mFooterHeight = 0;

    /**
     * Handles a response for another user's profile: it hides the footer, stores the next cursor,
     * then appends the page. The cursor is set before the groups are added, so a next-page request
     * made once the list grows uses the new cursor.
     */
    private final CoreAPI.DefaultAPICallback<APIRes.GetUserVisibleGroups> mOnGetPublicGroups = new CoreAPI.DefaultAPICallback<APIRes.GetUserVisibleGroups>(
            this) {
        @Override
        public void onResponse(final APIRes.GetUserVisibleGroups response) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    hideFooter();
                    setCursor(response.nextCursor);
                    loadGroups(response.groupDetails);
                }
            });
        }
    };

    /**
     * Follows the same steps for the own-profile endpoint.
     */
    private final CoreAPI.DefaultAPICallback<APIRes.GetMeProfileVisibleGroups> mOnGetPublicGroupsCurrentUser = new CoreAPI.DefaultAPICallback<APIRes.GetMeProfileVisibleGroups>(
            this) {
        @Override
        public void onResponse(final APIRes.GetMeProfileVisibleGroups response) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    hideFooter();
                    setCursor(response.nextCursor);
                    // Each pair is copied into a new ArrayList, which is what loadGroups receives.
                    List<Pair<GroupDetailValue, String>> convertedDetails = new ArrayList<Pair<GroupDetailValue,String>>();
                    for (Pair<GroupDetailValue, String> groupDetail : response.groupDetails) {
                        convertedDetails.add(groupDetail);
                    }
                    loadGroups(convertedDetails);
                }
            });
        }
    };

    /**
     * Hides the footer by setting its height to 1 and GONE rather than removing it, so the scroll
     * listener can detect the 1 and restore the saved height. Does nothing once onDestroy has set
     * the footer to null, so a late response does not touch it.
     */
    final void hideFooter() {
        if (mLoadingFooterView != null) {
            AbsListView.LayoutParams params = (android.widget.AbsListView.LayoutParams)mLoadingFooterView.getLayoutParams();
            if (params == null) {
                // A footer that has no layout params yet gets new ones, so the height can still be
                // set.
                params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            }
            params.height = 1;
            mLoadingFooterView.setLayoutParams(params);
            mLoadingFooterView.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    protected String getCursor() {
        return mCursor;
    }

    /**
     * The first request is keyed by the profile uid, so two calls in a row send only one request
     * unless a failure has cleared the key in between.
     */
    protected void getPublicGroups() {
        // The own profile uses the signed-in user's endpoint; any other uid uses the other-user
        // endpoint.
        if (AccountDatastore.getCurrentUser().getUid().equals(mUserUid)) {
            mGroupLoaderCurrentUser.loadGroups(mUserUid, getCursor());
        } else {
            mGroupLoader.loadGroups(mUserUid, getCursor());
        }
    }

    protected void initAdapter(Context context) {
        UserValue user = AccountDatastore.getCurrentUser();
        LayoutInflater inflater = LayoutInflater.from(this);
        // Visibility badges are shown only when the profile belongs to the signed-in user.
        mAdapter = new ProfilePublicGroupsAdapter(context, user.getUid().equals(mUserUid));
        mAdapter.clearAll();

        // The footer starts hidden and is added before setAdapter, which older ListView versions
        // require. The scroll listener shows it while a page loads.
        mLoadingFooterView = inflater.inflate(R.layout.lobi_loading_footer, null);
        mLoadingFooterView.setVisibility(View.GONE);

        mListView = (ListView) findViewById(R.id.lobi_profile_public_group_list);
        mListView.addFooterView(mLoadingFooterView);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(mOnScrollListener);
        mListView
        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                    View view, int position, long id) {
                // The footer row sits at position getCount(), so this check ignores taps on it.
                if (position < mAdapter.getCount()) {
                    final CustomProgressDialog progress = new CustomProgressDialog(
                            ProfilePublicGroupsActivity.this);
                    progress.setMessage(getString(R.string.lobi_loading_loading));
                    progress.show();
                    OnGetPublicGroup onGetPublicGroup = new OnGetPublicGroup(
                            ProfilePublicGroupsActivity.this);
                    // The progress dialog is handed to the callback; this listener does not
                    // dismiss it.
                    onGetPublicGroup.setProgress(progress);
                    Pair<GroupDetailValue, String> item = mAdapter
                            .getItem(position);
                    GroupDetailValue group = item.first;

                    Map<String,String>params = new HashMap<String, String>();
                    params.put("token", mToken);
                    params.put("uid", group.getUid());

                    CoreAPI.getGroup(params,
                            onGetPublicGroup);
                }
            }
        });
    }

    protected void loadGroups(List<Pair<GroupDetailValue, String>> groups) {
        mAdapter.addGroups(groups);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();

        DebugAssert.assertNotNull(b);

        mUserUid = b.getString(EXTRA_USER_UID);
        // The user name is only used in the action bar title.
        mUserName = b.getString(EXTRA_USER_NAME);
        DebugAssert.assertNotNull(mUserUid);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.lobi_profile_publics_groups);

        mToken = AccountDatastore.getCurrentUser().getToken();
        // The loader keeps this screen's profile uid as mUid and sends it with each request.
        mGroupLoader = new GroupLoader(mToken, mOnGetPublicGroups, mUserUid);
        // The own-profile loader gets no uid, so its mUid becomes "0"; its requests send no uid.
        mGroupLoaderCurrentUser = new GroupLoaderCurrentUser(mToken, mOnGetPublicGroupsCurrentUser, null);

        setActionBar();

        // The adapter and list must exist before the first request, because its response appends
        // to mAdapter.
        initAdapter(ProfilePublicGroupsActivity.this);
        getPublicGroups();
    }

    @Override
    protected void onDestroy() {
        // The footer is removed and nulled, so hideFooter skips it if a response arrives after
        // destroy.
        mListView.removeFooterView(mLoadingFooterView);
        mLoadingFooterView = null;
        super.onDestroy();
    }

    /**
     * Pages on reaching the bottom. When the last item, counting the footer, is visible, the
     * footer is shown and the matching loader is asked for the page after the last group shown.
     */
    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            mAdapter.onScroll(view, firstVisibleItem, visibleItemCount,
                    totalItemCount);
            // totalItemCount includes the footer, so this is true when the footer row is on
            // screen.
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                AbsListView.LayoutParams params = (android.widget.AbsListView.LayoutParams)mLoadingFooterView.getLayoutParams();
                // A height of 1 means hideFooter shrank the footer, so the saved height is
                // restored; otherwise the current height is saved. Example: the footer is first
                // reached at height 60, so mFooterHeight becomes 60; after hideFooter sets 1, the
                // next reach sets it back to 60.
                if (params.height == 1) {
                    params.height = mFooterHeight;
                    mLoadingFooterView.setLayoutParams(params);
                } else {
                    mFooterHeight = params.height;
                }
                mLoadingFooterView.setVisibility(View.VISIBLE);
                int count = mAdapter.getCount();
                if (AccountDatastore.getCurrentUser().getUid().equals(mUserUid)) {
                    // With no rows, or with a request in flight, nothing is sent and the footer
                    // stays shown.
                    if (count > 0 && !mGroupLoaderCurrentUser.isLoading()) {
                        GroupDetailValue last = mAdapter.getItem(count - 1).first;
                        // The last group's uid is the dedupe key. If the last page added no new
                        // last group, or the cursor is "0", no request goes out and the footer is
                        // hidden again the same way hideFooter hides it.
                        if (!mGroupLoaderCurrentUser.loadNextPage(last.getUid(), getCursor())) {
                            mLoadingFooterView.setVisibility(View.GONE);
                            params.height = 1;
                            mLoadingFooterView.setLayoutParams(params);
                        }
                    }
                } else {
                    if (count > 0 && !mGroupLoader.isLoading()) {
                        GroupDetailValue last = mAdapter.getItem(count - 1).first;
                        if (!mGroupLoader.loadNextPage(last.getUid(), getCursor())) {
                            mLoadingFooterView.setVisibility(View.GONE);
                            params.height = 1;
                            mLoadingFooterView.setLayoutParams(params);
                        }
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mAdapter.onScrollStateChanged(view, scrollState);
        }
    };

    /**
     * The title is lobi_profile_public_group formatted with the user name, and the back button
     * finishes the activity.
     */
    protected void setActionBar() {
        ActionBar actionbar = (ActionBar) findViewById(R.id.lobi_action_bar);
        DebugAssert.assertNotNull(actionbar);

        ActionBar.BackableContent backContent = (ActionBar.BackableContent) actionbar.getContent();
        backContent.setText(getString(R.string.lobi_profile_public_group, mUserName));
        backContent.setOnBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected void setCursor(String cursor) {
        // Set on the UI thread by both response callbacks before their pages are appended.
        mCursor = cursor;
    }
}
