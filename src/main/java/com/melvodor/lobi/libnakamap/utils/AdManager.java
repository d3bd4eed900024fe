/*
 * Supplies the recommended-ad settings from a three-level lookup: a static in-memory value, then
 * the value kept by TransactionDatastore, then the ad-recommends API. API results pass through
 * saveCache, which fills both the memory and stored copies and stamps sLastUpdateDate.
 * updateAdRecommend drops both copies and refetches once isRefreshAdValue finds the timestamp
 * missing or at least a day old. The cache and timestamp are static, so every caller shares them.
 */
package com.melvodor.lobi.libnakamap.utils;

import android.content.Context;

import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.datastore.TransactionDatastore;
import com.melvodor.lobi.libnakamap.net.APIRes;
import com.melvodor.lobi.libnakamap.net.CoreAPI;
import com.melvodor.lobi.libnakamap.value.RecommendAdValue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AdManager {

    public static interface GetRecommendAdValueCallback {
        public void onError();
        public void onRecommendAdValue(final RecommendAdValue recommendAdValue);
    }

    /**
     * 86,400,000 milliseconds; the product fits in an int before it is widened to long.
     */
    public static final long UPDATE_INTERVAL = 24 * 60 * 60 * 1000; // 1d

    public static AdManager instance;

    /**
     * Creates the shared instance on the first call and returns that same one afterwards.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public static RecommendAdValue sRecommendAdValue = null;
    public static Date sLastUpdateDate = null;

    private AdManager() {

    }

    /**
     * Requests recommendations for the current user's token with inline ads asked for; a null
     * callback means no request is sent at all.
     */
    private void startAdRecommendsAPI(final CoreAPI.DefaultAPICallback<APIRes.GetAdRecommends> callback) {
        if (callback == null) {
            return;
        }
        final Map<String, String> params = new HashMap<String, String>();
        params.put("token", AccountDatastore.getCurrentUser().getToken());
        params.put("inline", "1");
        CoreAPI.getAdRecommends(params, callback);
    }

    /**
     * A null result is ignored, leaving the old cache and timestamp as they were; otherwise
     * memory, storage and timestamp all change together, so the one-day count restarts.
     */
    final void saveCache(RecommendAdValue recommendAdValue) {
        if (recommendAdValue == null) {
            return;
        }

        sRecommendAdValue = recommendAdValue;
        TransactionDatastore.setChatAdValue(recommendAdValue);
        sLastUpdateDate = new Date();
    }

    public void getRecommendAdValue(final Context context, final GetRecommendAdValueCallback callback) {
        if (callback == null || context == null) {
            return;
        }

        // if cached memory, return memory.
        if (sRecommendAdValue != null) {
            callback.onRecommendAdValue(sRecommendAdValue);
            return;
        }

        // if cached database, return database.
        final RecommendAdValue recommendAdValue = TransactionDatastore.getChatAdValue();
        if (recommendAdValue != null) {
            sRecommendAdValue = recommendAdValue;
            callback.onRecommendAdValue(recommendAdValue);
            return;
        }

        // else call api
        final CoreAPI.DefaultAPICallback<APIRes.GetAdRecommends> apiCallback = new CoreAPI.DefaultAPICallback<APIRes.GetAdRecommends>(context) {

            @Override
            public void onError(int statusCode, String packet) {
                super.onError(statusCode, packet);
                callback.onError();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                callback.onError();
            }

            @Override
            public void onResponse(APIRes.GetAdRecommends res) {
                saveCache(res.recommendAdValue);
                callback.onRecommendAdValue(res.recommendAdValue);
            }
        };
        startAdRecommendsAPI(apiCallback);
    }

    /**
     * True when nothing has been saved since start-up, or when at least UPDATE_INTERVAL has
     * passed; a save 25 hours ago gives 90,000,000 ms, which is over the limit.
     */
    public boolean isRefreshAdValue() {
        return sLastUpdateDate == null
            || new Date().getTime() - sLastUpdateDate.getTime() >= UPDATE_INTERVAL;

    }

    /**
     * update adsRecommend api cache
     */
    public void updateAdRecommend(final Context context) {

        if (context == null) {
            throw new IllegalArgumentException("context is null.");
        }
        if (sLastUpdateDate != null && !isRefreshAdValue()) {
            return;
        }
        // Both caches are cleared before the request, so until a response arrives
        // getRecommendAdValue falls through to the API; on an error nothing is put back.
        sRecommendAdValue = null;
        TransactionDatastore.deleteChatAdValue();


        final CoreAPI.DefaultAPICallback<APIRes.GetAdRecommends> apiCallback = new CoreAPI.DefaultAPICallback<APIRes.GetAdRecommends>(context) {
            @Override
            public void onResponse(APIRes.GetAdRecommends res) {
                saveCache(res.recommendAdValue);
            }
        };
        startAdRecommendsAPI(apiCallback);
    }
}
