// Stand-in for the Lobi SDK's group value: a group as the group API answers it.
package com.melvodor.lobi.libnakamap.value;

public class GroupValue {

    private final String mUid;
    private final String mName;
    private final String mIcon;
    private final int mTotalUsers;
    private final long mLastChatAt;
    private final String mType;
    private final String mStreamHost;

    public GroupValue(String uid, String name, String icon, int totalUsers, long lastChatAt, String type,
            String streamHost) {
        mUid = uid;
        mName = name;
        mIcon = icon;
        mTotalUsers = totalUsers;
        mLastChatAt = lastChatAt;
        mType = type;
        mStreamHost = streamHost;
    }

    public String getUid() {
        return mUid;
    }

    public String getName() {
        return mName;
    }

    public String getIcon() {
        return mIcon;
    }

    public int getTotalUsers() {
        return mTotalUsers;
    }

    public long getLastChatAt() {
        return mLastChatAt;
    }

    public String getType() {
        return mType;
    }

    public String getStreamHost() {
        return mStreamHost;
    }
}
