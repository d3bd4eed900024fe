// Stand-in for the Lobi SDK's blocking API calls: answered by the API server stand-in (LobiServer)
// on the calling thread.
package com.melvodor.lobi.libnakamap.net;

import java.util.HashMap;
import java.util.Map;

public final class APISync {

    /** The call was answered with an error. */
    public static final class APISyncException extends Exception {
        APISyncException(String message) {
            super(message);
        }
    }

    private APISync() {
    }

    public static APIRes.GetMeProfileVisibleGroups getMeProfileVisibleGroups(Map<String, String> params) throws APISyncException {
        try {
            return LobiServer.getMeProfileVisibleGroups(new HashMap<String, String>(params));
        } catch (LobiServer.Error e) {
            throw new APISyncException(e.status + " " + e.getMessage());
        }
    }
}
