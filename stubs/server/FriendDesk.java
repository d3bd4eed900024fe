// Part of the stand-in for the game's servers (GameServer): the friend desk, friend/*.php. Keeps each
// player's nickname and play minutes, the friend requests and the friendships in memory.
package server;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.LongSupplier;

/**
 * A player is known by the friend ID the login hands out (the session key). A player is found, and
 * listed, once registered with a nickname. Refusals are answered "NG", a code and a message, which the
 * game shows with &lt;0&gt; the other player's nickname and &lt;friend_max&gt; the most friends it keeps.
 */
final class FriendDesk {

    /** Error code of every refusal: the game shows the message whatever the code. */
    private static final int REFUSED = 1;
    private static final String FULL = "&ﾌﾚﾝﾄﾞは<friend_max>人まで登録できます";

    /** Relation of another player to this one, as friend_get.php and friend_search.php send it. */
    private static final int NONE = 0;
    private static final int ASKED_ME = 1;
    private static final int ASKED_BY_ME = 2;
    private static final int FRIEND = 3;

    private static final class Member {
        final String friendId;
        String name = "";
        int minutes;
        /** When the player last called the desk, in seconds. */
        long lastSeen;
        final Set<String> friends = new LinkedHashSet<String>();
        /** Friend IDs of the players who asked this one, oldest first. */
        final Set<String> askedBy = new LinkedHashSet<String>();

        Member(String friendId) {
            this.friendId = friendId;
        }
    }

    /** The friend ID of an account, by userid; null for no account. */
    private final Function<String, String> friendIdOf;
    private final LongSupplier clock;
    private final Map<String, Member> members = new HashMap<String, Member>();

    FriendDesk(Function<String, String> friendIdOf, LongSupplier clock) {
        this.friendIdOf = friendIdOf;
        this.clock = clock;
    }

    /** name (a new nickname) and m (the player's play minutes), each when given. */
    Reply regist(Request request) {
        Member me = caller(request);
        if (me == null) {
            return noAccount();
        }
        String name = request.get("name");
        if (name != null && name.length() > 0) {
            me.name = name;
        }
        String minutes = request.get("m");
        if (minutes != null && minutes.matches("[0-9]{1,9}")) {
            me.minutes = Integer.parseInt(minutes);
        }
        return Reply.ok("");
    }

    /** The players who asked this one (status 1), then its friends (status 3), as records joined by commas. */
    Reply get(Request request) {
        Member me = caller(request);
        if (me == null) {
            return noAccount();
        }
        StringBuilder records = new StringBuilder();
        for (String id : me.askedBy) {
            records.append(records.length() > 0 ? "," : "").append(record(me, members.get(id)));
        }
        for (String id : me.friends) {
            records.append(records.length() > 0 ? "," : "").append(record(me, members.get(id)));
        }
        return Reply.ok(records.toString());
    }

    /** friendid: the record of that registered player. */
    Reply search(Request request) {
        Member me = caller(request);
        if (me == null) {
            return noAccount();
        }
        Member other = other(me, request);
        return other != null ? Reply.ok(record(me, other)) : notFound(me, request);
    }

    /**
     * friendid, max: asks that player to be friends. When that player has asked this one already,
     * the two become friends. Refused when either has max friends.
     */
    Reply apply(Request request) {
        Member me = caller(request);
        if (me == null) {
            return noAccount();
        }
        Member other = other(me, request);
        int max = max(request);
        if (other == null) {
            return notFound(me, request);
        } else if (me.friends.contains(other.friendId)) {
            return ng("<0>さんとは|すでにﾌﾚﾝﾄﾞです。");
        } else if (other.askedBy.contains(me.friendId)) {
            return ng("<0>さんには|すでに申請しています。");
        } else if (me.friends.size() >= max) {
            return ng("ﾌﾚﾝﾄﾞがいっぱいで|申請できません。" + FULL);
        } else if (other.friends.size() >= max) {
            return ng("<0>さんのﾌﾚﾝﾄﾞが|いっぱいです。" + FULL);
        } else if (me.askedBy.contains(other.friendId)) {
            befriend(me, other);
        } else {
            other.askedBy.add(me.friendId);
        }
        return Reply.ok("");
    }

    /** friendid, max: takes that player's request; the two become friends. */
    Reply approve(Request request) {
        Member me = caller(request);
        if (me == null) {
            return noAccount();
        }
        Member other = other(me, request);
        int max = max(request);
        if (other == null || !me.askedBy.contains(other.friendId)) {
            return ng("<0>さんからの|申請はありません。");
        } else if (me.friends.size() >= max) {
            return ng("ﾌﾚﾝﾄﾞがいっぱいで|承認できません。" + FULL);
        } else if (other.friends.size() >= max) {
            return ng("<0>さんのﾌﾚﾝﾄﾞが|いっぱいです。" + FULL);
        }
        befriend(me, other);
        return Reply.ok("");
    }

    /** friendid: refuses that player's request, or ends the friendship with that player (on both sides). */
    Reply refuse(Request request) {
        Member me = caller(request);
        if (me == null) {
            return noAccount();
        }
        Member other = other(me, request);
        if (other == null || !me.askedBy.remove(other.friendId) && !me.friends.remove(other.friendId)) {
            return ng("<0>さんは|ﾌﾚﾝﾄﾞではありません。");
        }
        other.friends.remove(me.friendId);
        return Reply.ok("");
    }

    private static void befriend(Member me, Member other) {
        me.askedBy.remove(other.friendId);
        other.askedBy.remove(me.friendId);
        me.friends.add(other.friendId);
        other.friends.add(me.friendId);
    }

    /** The player calling, seen now; null when the userid has no account. */
    private Member caller(Request request) {
        String friendId = friendIdOf.apply(request.get("userid"));
        if (friendId == null) {
            return null;
        }
        Member me = members.computeIfAbsent(friendId, Member::new);
        me.lastSeen = clock.getAsLong() / 1000;
        return me;
    }

    /** The registered player named by friendid, other than the caller; or null. */
    private Member other(Member me, Request request) {
        Member other = members.get(request.get("friendid"));
        return other != null && other != me && other.name.length() > 0 ? other : null;
    }

    /** max: the most friends a player keeps (the game sends its own); a request without a number is refused. */
    private static int max(Request request) {
        String max = request.get("max");
        if (max == null || !max.matches("[0-9]{1,4}")) {
            throw new IllegalArgumentException("max is not a number");
        }
        return Integer.parseInt(max);
    }

    /** "id|nickname|status|play minutes|last seen": the nickname URL-encoded, the status as seen by me. */
    private static String record(Member me, Member other) {
        int status = me.friends.contains(other.friendId) ? FRIEND : me.askedBy.contains(other.friendId) ? ASKED_ME
                : other.askedBy.contains(me.friendId) ? ASKED_BY_ME : NONE;
        try {
            return other.friendId + "|" + URLEncoder.encode(other.name, "UTF-8") + "|" + status + "|" + other.minutes
                    + "|" + other.lastSeen;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply notFound(Member me, Request request) {
        return ng(me.friendId.equals(request.get("friendid")) ? "あなたのIDです。" : "そのIDのﾌﾚﾝﾄﾞは|見つかりませんでした。");
    }

    private static Reply noAccount() {
        return ng("ﾛｸﾞｲﾝしていません。");
    }

    /** "NG", the code and the message, one a line: how the friend desk refuses ("|" breaks the line). */
    private static Reply ng(String message) {
        return Reply.raw(("NG\n" + REFUSED + "\n" + message).getBytes(StandardCharsets.UTF_8));
    }
}
