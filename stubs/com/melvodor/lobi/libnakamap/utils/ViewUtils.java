// Stand-in for the Lobi SDK's view helpers.
package com.melvodor.lobi.libnakamap.utils;

import android.view.View;

public final class ViewUtils {

    private ViewUtils() {
    }

    public static View findViewById(View parent, int id) {
        return parent.findViewById(id);
    }
}
