// Stand-in for the Lobi SDK ranking API: keeps each ranking's best posted score and answers ranking
// queries from what it keeps; answers come on the main looper.
package com.melvodor.lobi.sdk.ranking;

import com.melvodor.lobi.sdk.LobiCore;
import com.melvodor.lobi.sdk.LobiCoreAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class LobiRankingAPI {

    private static final int SUCCESS = 0;
    private static final int RESPONSE_ERROR = 2;

    /** Best score posted per ranking id. */
    private static final Map<String, Long> scores = new HashMap<String, Long>();

    private LobiRankingAPI() {
    }

    /**
     * Posts a score; the ranking keeps the best one. Answers {"success":1}, or code 2 when no account
     * is signed in.
     */
    public static void sendRanking(String rankingId, long score, LobiCoreAPI.APICallback callback) {
        if (!LobiCore.isSignedIn()) {
            LobiCoreAPI.answer(callback, RESPONSE_ERROR, LobiCoreAPI.json("error", "not signed in"));
            return;
        }
        synchronized (scores) {
            Long best = scores.get(rankingId);
            if (best == null || best.longValue() < score) {
                scores.put(rankingId, Long.valueOf(score));
            }
        }
        LobiCoreAPI.answer(callback, SUCCESS, LobiCoreAPI.json("success", 1));
    }

    /**
     * Ranking query: answers {"ranking":{"id":..., "self":{"name":..., "score":..., "rank":1}}}, with
     * no "self" while this account has no score there. Code 2 when no account is signed in.
     */
    public static void getRanking(String rankingId, LobiCoreAPI.APICallback callback) {
        if (!LobiCore.isSignedIn()) {
            LobiCoreAPI.answer(callback, RESPONSE_ERROR, LobiCoreAPI.json("error", "not signed in"));
            return;
        }
        Long best;
        synchronized (scores) {
            best = scores.get(rankingId);
        }
        JSONObject ranking = LobiCoreAPI.json("id", rankingId);
        try {
            if (best != null) {
                JSONObject self = LobiCoreAPI.json("name", LobiCore.getUserName());
                self.put("score", best.longValue());
                self.put("rank", 1);
                ranking.put("self", self);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        LobiCoreAPI.answer(callback, SUCCESS, LobiCoreAPI.json("ranking", ranking));
    }
}
