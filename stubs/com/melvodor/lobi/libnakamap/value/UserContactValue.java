// Stand-in for the Lobi SDK's contact value: a user in the signed-in user's contact list.
package com.melvodor.lobi.libnakamap.value;

public class UserContactValue {

    private final String mUid;
    private final String mName;
    private final String mIcon;

    public UserContactValue(String uid, String name, String icon) {
        mUid = uid;
        mName = name;
        mIcon = icon;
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
}
