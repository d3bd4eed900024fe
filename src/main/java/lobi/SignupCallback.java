/*
 * Handles the sign-up answer for LobiManager. It marks the manager as signed up; for a successful
 * ranking request it sends each positive score and then opens the ranking screen. Chat requests
 * and failed sign-ups are only logged.
 */
package lobi;

import com.melvodor.lobi.sdk.LobiCore;
import com.melvodor.lobi.sdk.LobiCoreAPI;
import com.melvodor.lobi.sdk.ranking.LobiRanking;
import com.melvodor.lobi.sdk.ranking.LobiRankingAPI;

import ext.util.ExInt;
import ext.util.ExLong;

import ralrarex.android.util.Log;

import org.json.JSONObject;

final class SignupCallback implements LobiCoreAPI.APICallback {

    final LobiManager manager;

    SignupCallback(LobiManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onResult(int code, JSONObject obj) {
        // Set before code is checked, so resumePending turns true even when sign-up failed.
        this.manager.signedUp = true;
        
        if (code == 0) {
            if (this.manager.intentType != 0) {
                if (this.manager.intentType == 1) {
                    // Each list holds the ranking id in entry 0 and the score in entry 1, and
                    // shorter lists are skipped. For example, {3, 1200} sends 1200 to the ranking
                    // named from id 3.
                    for (int listIdx = 0; listIdx < this.manager.data.rankings.length; listIdx++) {
                        ExInt gameId = this.manager.data.gameId;
                        ExLong[] entry = this.manager.data.rankings[listIdx];

                        if (entry == null || entry.length < 2) {
                            Log.notifyListener();
                            continue;
                        }

                        ExLong rankingId = entry[0];
                        ExLong score = entry[1];

                        // Scores of 0 or less, and any score while not signed in, are logged and
                        // not sent.
                        if (score.getLongValue() <= 0) {
                            Log.notifyListener();
                        } else if (!LobiCore.isSignedIn()) {
                            Log.notifyListener();
                        } else {
                            LobiRankingAPI.sendRanking(LobiManager.
                                        rankingName(gameId, rankingId),
                                    score.getLongValue(), new RankingCallback());
                        }

                    }

                    // Shown for the request's own rankingId after all sends have been started.
                    LobiRanking.presentRanking(LobiManager
                            .rankingName(this.manager.data.gameId, this.manager.data.rankingId));
                }
            }
            
        }
        
        Log.notifyListener();        
    }
}
