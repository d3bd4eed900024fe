// Stand-in for the Lobi SDK's user value: a user as the API answers it (the token only for the
// signed-in user).
package com.melvodor.lobi.libnakamap.value;

public class UserValue {

    private final String mUid;
    private final String mName;
    private final String mDescription;
    private final String mIcon;
    private final String mToken;

    public UserValue(String uid, String name, String description, String icon, String token) {
        mUid = uid;
        mName = name;
        mDescription = description;
        mIcon = icon;
        mToken = token;
    }

    public String getUid() {
        return mUid;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getIcon() {
        return mIcon;
    }

    public String getToken() {
        return mToken;
    }
}
