// Stand-in for the game's servers (server.example and the other hosts the code names): one HTTP server
// on 127.0.0.1 that the client reaches through the JVM's http.proxyHost/http.proxyPort, state in memory.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ralrarex.android.util.Base64;

/**
 * Routes on the last path segment of the URL ("login.php"); a later endpoint is one more handler method
 * put into {@link #endpoints}. Answers now: login.php, counter.php, user_counter.php, the ranking:
 * regist_score.php, ranking.php, the support transfer: save.php, the game data: gamedata.php (GameData), and the
 * friends (FriendDesk): regist_friend.php, friend_get.php, friend_search.php, friend_apply.php,
 * friend_approve.php, friend_refuse.php.
 * The shop-code exchange (ShopDesk) answers on the page whose name is hidden: "".
 */
public final class GameServer {

    private static final String PROXY_HOST = "http.proxyHost";
    private static final String PROXY_PORT = "http.proxyPort";
    private static final String NO_DELAY = "sun.net.httpserver.nodelay";

    /** Friend IDs (the session key) are handed out from here up: 9 digits, what the friend-ID entry takes. */
    private static final int FIRST_SESSION_KEY = 100000001;
    /** Login status of an account in good standing. */
    private static final int STATUS_ACTIVE = 0;
    /** Inquiry codes of the support transfer are handed out from here up: 8 digits, within the 12 the code entry takes. */
    private static final int FIRST_INQUIRY_CODE = 10000001;
    /** save.php's error code for a code with no data (SpForm names it). */
    private static final int NO_SUCH_DATA = -200;
    /** save.php's error code for a save chunk out of turn. */
    private static final int BAD_CHUNK = -201;

    private static final long DAY = 86400000L;
    /** How far back each ranking period reaches: 0 a day, 1 a week (1週間), 2 thirty days, 3 all time (歴代). */
    private static final long[] PERIODS = {DAY, 7 * DAY, 30 * DAY, Long.MAX_VALUE};
    /** Players on a page of the ranking. */
    static final int PAGE_ROWS = 10;

    interface Endpoint {
        Reply answer(Request request);
    }

    /** An account, created on its first login. */
    private static final class User {
        final String userId;
        final int sessionKey;

        User(String userId, int sessionKey) {
            this.userId = userId;
            this.sessionKey = sessionKey;
        }
    }

    /** A score posted to the ranking, and when. */
    private static final class Post {
        final String userId;
        final long score;
        final long time;

        Post(String userId, long score, long time) {
            this.userId = userId;
            this.score = score;
            this.time = time;
        }
    }

    /** A support transfer: the info text and the save data, kept under the inquiry code handed out. */
    private static final class Upload {
        final String code;
        String info = "";
        final ByteArrayOutputStream save = new ByteArrayOutputStream();
        int chunks;

        Upload(String code) {
            this.code = code;
        }
    }

    private final int port;
    private HttpServer http;

    private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
    private final List<String> requests = new ArrayList<String>();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Long> counters = new LinkedHashMap<String, Long>();
    private final Map<String, Long> userCounters = new LinkedHashMap<String, Long>();
    private int lastUserId;
    private int nextSessionKey = FIRST_SESSION_KEY;
    private int logins;
    /** Ranking posts by category, in the order they came. */
    private final Map<String, List<Post>> posts = new HashMap<String, List<Post>>();
    /** The name each player gave the ranking, by userid. */
    private final Map<String, String> rankNames = new HashMap<String, String>();
    /** Transfers by inquiry code, and the one being sent by "uid/date". */
    private final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
    private final Map<String, Upload> sending = new HashMap<String, Upload>();
    private int nextInquiryCode = FIRST_INQUIRY_CODE;
    private final ShopDesk shop = new ShopDesk();

    private GameServer(int port) {
        this.port = port;
        endpoints.put("login.php", this::login);
        endpoints.put("counter.php", request -> count(request, counters));
        endpoints.put("user_counter.php", request -> count(request, userCounters));
        endpoints.put("regist_score.php", this::registScore);
        endpoints.put("ranking.php", this::ranking);
        endpoints.put("save.php", this::save);
        endpoints.put("", shop::exchange);
        endpoints.put("gamedata.php", new GameData()::answer);
        FriendDesk friends = new FriendDesk(userId -> users.containsKey(userId) ? String.valueOf(users.get(userId).sessionKey)
                : null, System::currentTimeMillis);
        endpoints.put("regist_friend.php", friends::regist);
        endpoints.put("friend_get.php", friends::get);
        endpoints.put("friend_search.php", friends::search);
        endpoints.put("friend_apply.php", friends::apply);
        endpoints.put("friend_approve.php", friends::approve);
        endpoints.put("friend_refuse.php", friends::refuse);
    }

    /**
     * Binds 127.0.0.1 on a free port, starts answering, and points the JVM's HTTP proxy setting at it so
     * every HttpURLConnection to the code's host names arrives here.
     */
    public static GameServer start() {
        if (System.getProperty(NO_DELAY) == null) {
            // Sends each reply at once, not ~40 ms later (read when the JDK server is first used).
            System.setProperty(NO_DELAY, "true");
        }
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            GameServer server = new GameServer(http.getAddress().getPort());
            server.listen(http);
            System.setProperty(PROXY_HOST, "127.0.0.1");
            System.setProperty(PROXY_PORT, String.valueOf(server.port));
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops answering and clears the proxy setting (when it still names this server). */
    public void stop() {
        setDown(true);
        if (String.valueOf(port).equals(System.getProperty(PROXY_PORT))
                && "127.0.0.1".equals(System.getProperty(PROXY_HOST))) {
            System.clearProperty(PROXY_HOST);
            System.clearProperty(PROXY_PORT);
        }
    }

    /**
     * Server down: closes the port but keeps the proxy setting, so the client's connection is refused at
     * once. setDown(false) listens on the same port again, with the state kept.
     */
    public void setDown(boolean down) {
        HttpServer closing = null;
        synchronized (this) {
            if (down) {
                closing = http;
                http = null;
            } else if (http == null) {
                try {
                    listen(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        // Outside the lock: stopping waits for the dispatcher thread, which may be waiting for the lock.
        if (closing != null) {
            closing.stop(0);
        }
    }

    /** One line per request received, in order: "login.php userid=1 pkg=... pid=999 +482 bytes". */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** Totals of the access counters received by counter.php, by name. */
    public synchronized Map<String, Long> counters() {
        return new LinkedHashMap<String, Long>(counters);
    }

    /** Support hands out a shop code that gives these items once (ShopDesk); the server starts with none. */
    public synchronized void addShopCode(String code, String... items) {
        shop.add(code, items);
    }

    /** The inquiry codes whose transfers are kept, oldest first. */
    public synchronized List<String> inquiryCodes() {
        return new ArrayList<String>(uploads.keySet());
    }

    /** The info text sent with the transfer of an inquiry code, or null. */
    public synchronized String uploadInfo(String code) {
        Upload upload = uploads.get(code);
        return upload != null ? upload.info : null;
    }

    private void listen(HttpServer server) {
        server.createContext("/", this::exchange);
        server.start();
        http = server;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Reply reply;
        String line;
        synchronized (this) {
            try {
                Request request = Request.read(exchange);
                line = request.toString();
                Endpoint endpoint = endpoints.get(request.endpoint);
                reply = endpoint != null ? endpoint.answer(request) : Reply.failure(404, "Not Found");
            } catch (IllegalArgumentException e) {
                line = lastSegment(exchange) + " (" + e.getMessage() + ")";
                reply = Reply.failure(400, "Bad Request");
            } catch (RuntimeException e) {
                line = lastSegment(exchange) + " (" + e + ")";
                reply = Reply.failure(500, "Internal Server Error");
            }
            requests.add(reply.status == 200 ? line : line + " -> " + reply.status);
        }
        reply.send(exchange);
    }

    private static String lastSegment(HttpExchange exchange) {
        String path = String.valueOf(exchange.getRequestURI().getPath());
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Lines: loginId (this login's number), serverTime (ms), userId, sessionKey (the friend ID, an int),
     * status. An unknown userid (none on a first start) gets a new account; a known one keeps its own.
     */
    private Reply login(Request request) {
        String userId = request.get("userid");
        User user = userId != null ? users.get(userId) : null;
        if (user == null) {
            if (userId == null || userId.length() == 0) {
                userId = String.valueOf(++lastUserId);
            } else if (userId.matches("[0-9]{1,9}")) {
                // An account of an earlier run of this server: keep its id and hand out none below it again.
                lastUserId = Math.max(lastUserId, Integer.parseInt(userId));
            }
            user = new User(userId, nextSessionKey++);
            users.put(userId, user);
        }
        logins++;
        return Reply.ok(logins + "\n" + System.currentTimeMillis() + "\n" + user.userId + "\n" + user.sessionKey
                + "\n" + STATUS_ACTIVE);
    }

    /**
     * The support transfer (SpForm). POST file=info index=0 starts a transfer under a new inquiry code,
     * POST file=save index=0,1... appends its chunks in turn (both keyed by uid and date), each answered
     * "OK\n<code>". GET load=<code>.bin: with size=1 the decimal length, with pos= and len= those bytes,
     * both raw; an unknown code gets "NG\n-200\n<message>". GET delete=<code>.bin drops it: "OK".
     */
    private Reply save(Request request) {
        if (request.body != null) {
            String key = request.get("uid") + "/" + request.get("date");
            String file = request.get("file");
            Upload upload = sending.get(key);
            if ("info".equals(file) && "0".equals(request.get("index"))) {
                upload = new Upload(String.valueOf(nextInquiryCode++));
                upload.info = new String(request.body, StandardCharsets.UTF_8);
                uploads.put(upload.code, upload);
                sending.put(key, upload);
            } else if ("save".equals(file) && upload != null && String.valueOf(upload.chunks).equals(request.get("index"))) {
                upload.save.write(request.body, 0, request.body.length);
                upload.chunks++;
            } else {
                return ng(BAD_CHUNK, "送信データが正しくありません");
            }
            return Reply.ok(upload.code);
        }
        String delete = request.get("delete");
        if (delete != null) {
            uploads.remove(delete.replaceFirst("\\.bin$", ""));
            return Reply.ok("");
        }
        String load = request.get("load");
        Upload upload = load != null ? uploads.get(load.replaceFirst("\\.bin$", "")) : null;
        if (upload == null) {
            return ng(NO_SUCH_DATA, "該当するデータが存在しません");
        }
        byte[] data = upload.save.toByteArray();
        if ("1".equals(request.get("size"))) {
            return Reply.raw(String.valueOf(data.length).getBytes(StandardCharsets.UTF_8));
        }
        int pos = Integer.parseInt(request.get("pos"));
        int len = Integer.parseInt(request.get("len"));
        if (pos < 0 || len < 0 || data.length - pos < len) {
            return ng(BAD_CHUNK, "範囲が正しくありません");
        }
        return Reply.raw(Arrays.copyOfRange(data, pos, pos + len));
    }

    /** "NG", the error code and the message, one a line: how save.php refuses. */
    private static Reply ng(int code, String message) {
        return Reply.raw(("NG\n" + code + "\n" + message).getBytes(StandardCharsets.UTF_8));
    }

    /** values=name+N,name+N... (AccessCounter.toString): adds each N to the name's total. */
    private Reply count(Request request, Map<String, Long> totals) {
        String values = request.get("values");
        if (values == null || values.length() == 0) {
            return Reply.failure(400, "Bad Request");
        }
        Map<String, Long> received = new LinkedHashMap<String, Long>();
        for (String item : values.split(",")) {
            int sign = Math.max(item.lastIndexOf('+'), item.lastIndexOf('-'));
            if (sign <= 0 || !item.substring(sign + 1).matches("[0-9]{1,18}")) {
                return Reply.failure(400, "Bad Request");
            }
            received.merge(item.substring(0, sign), Long.parseLong(item.substring(sign)), Long::sum);
        }
        received.forEach((name, n) -> totals.merge(name, n, Long::sum));
        return Reply.ok("");
    }

    /**
     * cat, score, name, userid: keeps the score (and the name, when one is given) and answers, for each
     * period 0-3, the player's rank and the number of ranked players as "rank|total" joined by commas,
     * then the player's best score of all time.
     */
    private Reply registScore(Request request) {
        String userId = request.get("userid");
        String category = request.get("cat");
        String score = request.get("score");
        if (userId == null || userId.length() == 0 || category == null || score == null
                || !score.matches("[0-9]{1,18}")) {
            return Reply.failure(400, "Bad Request");
        }
        String name = request.get("name");
        if (name != null && name.length() > 0) {
            rankNames.put(userId, name);
        }
        posts.computeIfAbsent(category, c -> new ArrayList<Post>()).add(new Post(userId, Long.parseLong(score),
                System.currentTimeMillis()));
        StringBuilder ranks = new StringBuilder();
        long best = 0;
        for (int period = 0; period < PERIODS.length; period++) {
            List<Post> board = board(category, period);
            for (Post post : board) {
                if (post.userId.equals(userId)) {
                    best = post.score;
                }
            }
            ranks.append(period > 0 ? "," : "").append(rankOf(board, best)).append('|').append(board.size());
        }
        return Reply.ok(ranks + "\n" + best);
    }

    /**
     * cat, period (0-3), page (from 0): PAGE_ROWS players of the period's ranking from that page on,
     * answered as "prev,next" (prev: the pages before this one; next: the next page, or -1 after the
     * last), then the rows "rank|score|Base64(name)" joined by commas.
     */
    private Reply ranking(Request request) {
        String category = request.get("cat");
        String period = request.get("period");
        String page = request.get("page");
        if (category == null || period == null || !period.matches("[0-3]") || page == null
                || !page.matches("[0-9]{1,6}")) {
            return Reply.failure(400, "Bad Request");
        }
        List<Post> board = board(category, Integer.parseInt(period));
        int pageNo = Integer.parseInt(page);
        int from = pageNo * PAGE_ROWS;
        StringBuilder rows = new StringBuilder();
        for (int i = from; i < board.size() && i < from + PAGE_ROWS; i++) {
            Post post = board.get(i);
            String name = rankNames.containsKey(post.userId) ? rankNames.get(post.userId) : "";
            rows.append(i > from ? "," : "").append(rankOf(board, post.score)).append('|').append(post.score)
                    .append('|').append(Base64.encode(name.getBytes(StandardCharsets.UTF_8)));
        }
        int next = from + PAGE_ROWS < board.size() ? pageNo + 1 : -1;
        return Reply.ok(pageNo + "," + next + "\n" + rows);
    }

    /** Each player's best score posted within the period, highest first; of equal scores, the one reached first. */
    private List<Post> board(String category, int period) {
        long now = System.currentTimeMillis();
        Map<String, Post> best = new LinkedHashMap<String, Post>();
        List<Post> all = posts.containsKey(category) ? posts.get(category) : new ArrayList<Post>();
        for (Post post : all) {
            Post kept = best.get(post.userId);
            if (now - post.time <= PERIODS[period] && (kept == null || post.score > kept.score)) {
                best.put(post.userId, post);
            }
        }
        List<Post> board = new ArrayList<Post>(best.values());
        board.sort((a, b) -> a.score != b.score ? Long.compare(b.score, a.score) : Long.compare(a.time, b.time));
        return board;
    }

    /** One more than the players with a higher score: equal scores share a rank. */
    private static int rankOf(List<Post> board, long score) {
        int higher = 0;
        for (Post post : board) {
            if (post.score > score) {
                higher++;
            }
        }
        return higher + 1;
    }
}
