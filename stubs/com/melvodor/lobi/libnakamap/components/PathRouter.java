// Stand-in for the Lobi SDK's path router, which opens an SDK screen by its path. The screens these
// paths name (chat, profile) are not bundled, so a path is started as an intent that names it
// (action ACTION_PATH, data "lobi:<path>", the bundle as extras) from the context LobiCore was set
// up with, as LobiRanking starts its screen.
package com.melvodor.lobi.libnakamap.components;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.melvodor.lobi.libnakamap.utils.Log;
import com.melvodor.lobi.sdk.LobiCore;

public final class PathRouter {

    public static final String ACTION_PATH = "com.melvodor.lobi.sdk.PATH";

    private PathRouter() {
    }

    /** Opens the screen of bundle's "path", handing it the bundle's other values. */
    public static void startPath(Bundle bundle) {
        Intent intent = new Intent(ACTION_PATH, Uri.parse("lobi:" + bundle.getString("path")));
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            LobiCore.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("lobi-path", "no screen for " + bundle.getString("path"));
        }
    }
}
