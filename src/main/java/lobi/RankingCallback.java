/*
 * Logs the outcome of a single ranking submission, ignoring the code and the response body.
 */
package lobi;

import com.melvodor.lobi.sdk.LobiCoreAPI;

import ralrarex.android.util.Log;

import org.json.JSONObject;

final class RankingCallback implements LobiCoreAPI.APICallback {
    @Override
    public final void onResult(int code, JSONObject obj) {
        Log.notifyListener();
    }
}
