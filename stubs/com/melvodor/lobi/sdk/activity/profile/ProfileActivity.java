// Stand-in for the Lobi SDK's profile screen, which is not bundled: opening a profile goes through
// the path router (path "/profile" with the user's uid and name, the viewer's uid and the group id).
package com.melvodor.lobi.sdk.activity.profile;

import android.os.Bundle;

import com.melvodor.lobi.libnakamap.components.PathRouter;
import com.melvodor.lobi.libnakamap.value.UserValue;

public final class ProfileActivity {

    private ProfileActivity() {
    }

    public static void startProfileFromContactList(UserValue current, UserValue profile, String gid) {
        Bundle bundle = new Bundle();
        bundle.putString("path", "/profile");
        bundle.putString("uid", profile.getUid());
        bundle.putString("name", profile.getName());
        bundle.putString("viewer", current.getUid());
        bundle.putString("gid", gid);
        PathRouter.startPath(bundle);
    }
}
