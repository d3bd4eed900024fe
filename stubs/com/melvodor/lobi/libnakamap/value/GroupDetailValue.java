// Stand-in for the Lobi SDK's group detail value: a group as lists show it; two details of the same
// group (same uid) are equal.
package com.melvodor.lobi.libnakamap.value;

public class GroupDetailValue {

    private final String mUid;
    private final String mName;
    private final String mIcon;
    private final int mTotalUsers;
    private final long mLastChatAt;
    private final String mType;
    private final String mStreamHost;

    /** type is "mine" for a group the user leads. lastChatAt is in milliseconds. */
    public GroupDetailValue(String uid, String name, String icon, int totalUsers, long lastChatAt, String type,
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

    @Override
    public boolean equals(Object o) {
        return o instanceof GroupDetailValue && mUid.equals(((GroupDetailValue) o).mUid);
    }

    @Override
    public int hashCode() {
        return mUid.hashCode();
    }
}
