// Stand-in for the Lobi SDK's API client: each call runs on the SDK's executor against the API
// server stand-in (LobiServer) and answers its callback from that thread, as the client answers
// from its network thread.
package com.melvodor.lobi.libnakamap.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.melvodor.lobi.libnakamap.components.CustomProgressDialog;
import com.melvodor.lobi.libnakamap.utils.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CoreAPI {

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "lobi-api");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Answers a call. onResponse and onError close the progress dialog set with setProgress; onError
     * also shows the error to the user when the callback has a context.
     */
    public static class DefaultAPICallback<T> {
        private final Context mContext;
        private CustomProgressDialog mProgress;

        public DefaultAPICallback(Context context) {
            mContext = context;
        }

        public void setProgress(CustomProgressDialog progress) {
            mProgress = progress;
        }

        public void onResponse(T response) {
            dismissProgress();
        }

        public void onError(int statusCode, String message) {
            Log.w("lobi-api", statusCode + " " + message);
            dismissProgress();
            showError(statusCode + " " + message);
        }

        public void onError(Throwable e) {
            Log.w("lobi-api", String.valueOf(e));
            dismissProgress();
            showError(String.valueOf(e.getMessage()));
        }

        private void dismissProgress() {
            if (mProgress != null) {
                mProgress.dismiss();
            }
        }

        private void showError(final String text) {
            if (mContext != null) {
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show());
            }
        }
    }

    interface Call<T> {
        T answer(Map<String, String> params) throws LobiServer.Error;
    }

    private CoreAPI() {
    }

    public static String getEndpoint() {
        return "https://api.lobi.example";
    }

    public static ExecutorService getExecutorService() {
        return sExecutor;
    }

    public static void getUsersSearch(Map<String, String> params, DefaultAPICallback<APIRes.GetUsersSearch> callback) {
        request(params, LobiServer::getUsersSearch, callback);
    }

    public static void getMeContacts(Map<String, String> params, DefaultAPICallback<APIRes.GetMeContacts> callback) {
        request(params, LobiServer::getMeContacts, callback);
    }

    public static void postMeContactsRemove(Map<String, String> params, DefaultAPICallback<APIRes.PostMeContactsRemove> callback) {
        request(params, LobiServer::postMeContactsRemove, callback);
    }

    public static void getUserVisibleGroups(Map<String, String> params, DefaultAPICallback<APIRes.GetUserVisibleGroups> callback) {
        request(params, LobiServer::getUserVisibleGroups, callback);
    }

    public static void getMeProfileVisibleGroups(Map<String, String> params,
            DefaultAPICallback<APIRes.GetMeProfileVisibleGroups> callback) {
        request(params, LobiServer::getMeProfileVisibleGroups, callback);
    }

    public static void getGroup(Map<String, String> params, DefaultAPICallback<APIRes.GetGroup> callback) {
        request(params, LobiServer::getGroup, callback);
    }

    public static void postGroupVisibility(Map<String, String> params, DefaultAPICallback<APIRes.PostGroupVisibility> callback) {
        request(params, LobiServer::postGroupVisibility, callback);
    }

    public static void getAdRecommends(Map<String, String> params, DefaultAPICallback<APIRes.GetAdRecommends> callback) {
        request(params, LobiServer::getAdRecommends, callback);
    }

    private static <T> void request(Map<String, String> params, final Call<T> call, final DefaultAPICallback<T> callback) {
        final Map<String, String> sent = new HashMap<String, String>(params);
        sExecutor.execute(() -> {
            T response;
            try {
                response = call.answer(sent);
            } catch (LobiServer.Error e) {
                callback.onError(e.status, e.getMessage());
                return;
            } catch (RuntimeException e) {
                callback.onError(e);
                return;
            }
            callback.onResponse(response);
        });
    }
}
