// Stand-in for the Lobi SDK's API helpers.
package com.melvodor.lobi.libnakamap.utils;

import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.value.UserValue;

public final class ApiUtils {

    private ApiUtils() {
    }

    /** The user to make calls as: the given one, or the signed-in user when it is null. */
    public static UserValue checkNullValue(UserValue user) {
        return user != null ? user : AccountDatastore.getCurrentUser();
    }
}
