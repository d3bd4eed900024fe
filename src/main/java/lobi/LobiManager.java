/*
 * Turns the request that started the running LobiMain into either a chat page opened through an
 * ACTION_VIEW intent or a Lobi sign-up followed by ranking work. openLobi reads the intent's
 * action to set intentType (0 chat, 1 ranking) and unpacks the data extra into a LobiData. It then
 * either looks up a chat URL in DataManager or stores the data and starts sign-up with a
 * SignupCallback. The single instance keeps data, intentType and signedUp for that callback to
 * read.
 */
package lobi;

import android.content.Intent;
import android.net.Uri;

import com.melvodor.lobi.sdk.LobiCoreAPI;

import data.ChatData;
import data.DataManager;

import ext.util.ExInt;
import ext.util.ExLong;
import ext.util.IntentUtil;
import ext.util.Lib;

import form.FormManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.Log;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

import net.pelratra.android.kairoclub.LobiMain;

public class LobiManager {
    /**
     * Intent action names and extra keys, compared and looked up in openLobi through
     * getPlainValue.
     */
    public static final SecureString chatAction = new SecureString("net.pelratra.android.LOBI_CHAT");
    public static final SecureString rankingAction = new SecureString("net.pelratra.android.LOBI_RANKING");
    public static final SecureString dataVersionKey =
            new SecureString("net.pelratra.android.LobiDataVersion");
    public static final SecureString dataKey = new SecureString("net.pelratra.android.LobiData");
    private static LobiManager instance;
    private static final SecureString appId = new SecureString("YOUR_APP_ID");
    private static final SecureString passphrase = new SecureString("YOUR_SECRET");
    protected LobiMain activity;
    /**
     * Set by openLobi on the sign-up path and read by SignupCallback; null until then.
     */
    LobiData data;
    /**
     * Set to true by SignupCallback when the sign-up answer arrives, whatever its result code.
     */
    boolean signedUp;
    /**
     * -1 for an unknown action, 0 for chat and 1 for ranking; set on each openLobi call that finds
     * an intent.
     */
    int intentType;

    private LobiManager() {
        this.activity = LobiMain.getLobiMain();
        this.data = null;
        this.signedUp = false;
    }

    /**
     * Builds the key used for sending scores and showing rankings: "gm", the game id, "_ranking",
     * then the ranking id passed through StringUtil.padZero. For example, game 7 gives a name
     * starting "gm7_ranking".
     */
    static String rankingName(ExInt gameId, ExLong rankingId) {
        return "gm" + gameId.getIntValue() + "_ranking"
                + StringUtil.padZero("" + rankingId.getLongValue());
    }

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static LobiManager getInstance() {
        if (instance == null) {
            instance = new LobiManager();
        }

        return instance;
    }

    /**
     * useNewChat matters only for chat requests: true opens the chat URL directly, while false
     * takes the same sign-up path as rankings.
     */
    public final void openLobi(boolean useNewChat) {
        // the running LobiMain's request: this manager outlives the LobiMain it was made with
        Intent intent = LobiMain.getLobiMain().getIntent();

        if (intent == null) {
            Log.notifyListener();
        } else {
            this.intentType = -1;

            // Any other action leaves intentType at -1, and the request is only logged.
            if (intent.getAction().equals(chatAction.getPlainValue())) {
                this.intentType = 0;
                Log.notifyListener();
            } else if (intent.getAction().equals(
                    rankingAction.getPlainValue())) {
                this.intentType = 1;
                Log.notifyListener();
            }

            if (this.intentType == -1) {
                Log.notifyListener();
            } else {
                intent.getIntExtra(dataVersionKey.getPlainValue(), 100);
                String intentData = intent.getStringExtra(dataKey
                        .getPlainValue());
                LobiData data = null;

                // An unpacking or parsing error of any kind leaves data null, which both branches
                // below treat as a failed request.
                try {
                    byte[] intentBytes = IntentUtil.unpackData(intentData);
                    data = new LobiData(this.intentType);
                    data.readFrom(intentBytes);
                } catch (Exception ex) {
                    data = null;
                }

                if ((this.intentType == 0) && useNewChat) {
                    if (data == null) {
                        Log.notifyListener();
                        return;
                    }

                    // The chat id is "gm", the game id, "_chat" and the padded ranking id. It is
                    // matched against the names of DataManager's chats, and the first match's text
                    // is used as the URL.
                    String id = String.format("gm%d_chat%s",
                            data.gameId.getIntValue(),
                            StringUtil.padZero("" + data.rankingId
                                    .getLongValue()));
                    String url = null;

                    for (ChatData c : DataManager.getInstance().chats) {
                        if (c.name.equals(id)) {
                            url = c.text;
                            break;
                        }
                    }

                    if (url == null) {
                        String message = "LobiManager.openChat: ChatData not found. id = "
                                + id;
                        Log.notifyListener();
                    } else {
                        IApplication.getInstance().startActivity(
                                new Intent("android.intent.action.VIEW", Uri
                                        .parse(url)));
                        // Once the URL has been handed to another activity, the current form is
                        // backed out of.
                        FormManager.getInstance().back();
                    }
                } else {
                    // Images are released before sign-up hands the screen to Lobi.
                    Lib.releaseImages();
                    this.data = data;

                    if (this.data == null) {
                        Log.notifyListener();
                    } else {
                        // The sign-up answer arrives in SignupCallback, which reads data and
                        // intentType from this manager.
                        LobiCoreAPI.signupWithBaseName("カイロクラブ会員", new SignupCallback(this));
                    }
                }
            }
        }
    }

    /**
     * True once the sign-up answer came back (the Lobi screens took over): LobiMain then ends on
     * its next resume.
     */
    public final boolean resumePending() {
        return this.signedUp;
    }

    /**
     * Non-static inner class, so each instance is tied to a LobiManager.
     */
    public class LobiData {
        private int type;
        ExInt gameId;
        ExLong rankingId;
        ExLong rankings[][];

        /**
         * rankings starts empty, so chat data (type 0) needs no list; rankingId stays null until
         * readFrom runs.
         */
        public LobiData(int type) {
            this.type = type;
            this.gameId = new ExInt();
            this.rankings = new ExLong[0][];
        }

        /**
         * Reads the game id (int) and ranking id (long). For type 1 it then reads a list count
         * and, for each list, an entry count followed by that many longs.
         */
        public final void readFrom(byte[] buf) throws IOException {
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            this.gameId = new ExInt(StreamUtil.readInt(bais));
            this.rankingId = new ExLong(StreamUtil.readLong(bais));

            if (this.type == 1) {
                int listCount = StreamUtil.readInt(bais);

                // Each list needs at least a 4-byte count, so with 20 bytes left any list count
                // above 5 is rejected before an array is allocated.
                if (listCount < 0 || listCount > bais.available() / 4) {
                    throw new IOException("invalid list count: " + listCount);
                }

                this.rankings = new ExLong[listCount][];

                for (int listId = 0; listId < this.rankings.length; listId++) {
                    int entryCount = StreamUtil.readInt(bais);

                    // Each entry is one 8-byte long, so entryCount may not exceed the bytes left
                    // divided by 8.
                    if (entryCount < 0 || entryCount > bais.available() / 8) {
                        throw new IOException("invalid entry count: " + entryCount);
                    }

                    this.rankings[listId] = new ExLong[entryCount];

                    for (int subId = 0; subId < this.rankings[listId].length; subId++) {
                        this.rankings[listId][subId] = new ExLong(StreamUtil
                                .readLong(bais));
                    }
                }
            }

            bais.close();
        }
    }
}
