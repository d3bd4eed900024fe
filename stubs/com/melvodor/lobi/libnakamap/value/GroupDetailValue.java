// Stand-in for the Lobi SDK's group detail value: a group as lists show it; two details of the same
// group (same uid) are equal.
package com.melvodor.lobi.libnakamap.value;

public class GroupDetailValue extends GroupValue {

    /** type is "mine" for a group the user leads. lastChatAt is in milliseconds. */
    public GroupDetailValue(String uid, String name, String icon, int totalUsers, long lastChatAt, String type,
            String streamHost) {
        super(uid, name, icon, totalUsers, lastChatAt, type, streamHost);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GroupDetailValue && getUid().equals(((GroupDetailValue) o).getUid());
    }

    @Override
    public int hashCode() {
        return getUid().hashCode();
    }
}
