// Stand-in for the Lobi SDK ranking screens: presenting a ranking starts the SDK's ranking screen
// (an intent carrying the ranking id; no such screen is bundled here).
package com.melvodor.lobi.sdk.ranking;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.melvodor.lobi.sdk.LobiCore;

public final class LobiRanking {

    /** Action and extra of the ranking screen's intent. */
    public static final String ACTION_PRESENT_RANKING = "com.melvodor.lobi.sdk.ranking.PRESENT_RANKING";
    public static final String EXTRA_RANKING_ID = "ranking_id";

    private LobiRanking() {
    }

    /** Opens the ranking screen for rankingId; does nothing before LobiCore.setup. */
    public static void presentRanking(String rankingId) {
        Context context = LobiCore.getContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(ACTION_PRESENT_RANKING);
        intent.putExtra(EXTRA_RANKING_ID, rankingId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No ranking screen installed.
        }
    }
}
