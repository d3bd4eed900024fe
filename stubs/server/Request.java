// Part of the stand-in for the game's servers (GameServer): one request as the server reads it, with the
// query the client sealed by RalrarexBase.buildUrl (_1, _2, _3) opened again.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ralrarex.android.util.Base64;
import ralrarex.android.util.Encrypter;
import ralrarex.android.util.MD5;

final class Request {

    /** Http.sendRequest writes this int after the data of every POST. */
    private static final int BODY_TRAILER = 1234567890;

    final String method;
    /** Host the client named (server.example, portal.example...): the proxy request line keeps it. */
    final String host;
    final String path;
    /** Last path segment ("login.php"): what the server routes on. */
    final String endpoint;
    /** Query parameters in the order sent, values decoded; hidden keys arrive as "" and stay so. */
    final List<String[]> params;
    /** POST data without the trailer, or null for a GET. */
    final byte[] body;

    private Request(String method, String host, String path, List<String[]> params, byte[] body) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.endpoint = path.substring(path.lastIndexOf('/') + 1);
        this.params = Collections.unmodifiableList(params);
        this.body = body;
    }

    /** First value sent under the key, or null when there is none. */
    String get(String key) {
        return valueOf(params, key);
    }

    /**
     * Reads the exchange. A query with _1 is the sealed form: _1 is Base64 of the query encrypted with
     * the shared (empty) key, _2 the MD5 of the _1 text, _3 the MD5 of the POST data. A query without
     * _1 is taken as it is (the save transfer URLs are plain).
     *
     * @throws IllegalArgumentException when the request is not in the client's format
     */
    static Request read(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        String path = uri.getPath() != null ? uri.getPath() : "/";
        String method = exchange.getRequestMethod();

        byte[] raw = exchange.getRequestBody().readAllBytes();
        byte[] body = null;
        if (method.equals("POST")) {
            int n = raw.length;
            if (n < 4 || ((raw[n - 4] & 0xFF) << 24 | (raw[n - 3] & 0xFF) << 16 | (raw[n - 2] & 0xFF) << 8
                    | (raw[n - 1] & 0xFF)) != BODY_TRAILER) {
                throw new IllegalArgumentException("POST data without the trailing " + BODY_TRAILER);
            }
            body = Arrays.copyOf(raw, n - 4);
        }

        List<String[]> outer = parseQuery(uri.getRawQuery());
        String sealed = valueOf(outer, "_1");
        if (sealed == null) {
            return new Request(method, host, path, outer, body);
        }
        if (!MD5.hexDigest(sealed.getBytes("UTF-8")).equals(valueOf(outer, "_2"))) {
            throw new IllegalArgumentException("_2 is not the MD5 of _1");
        }
        if (body != null && !MD5.hexDigest(body).equals(valueOf(outer, "_3"))) {
            throw new IllegalArgumentException("_3 is not the MD5 of the POST data");
        }
        byte[] query = Base64.decode(sealed);
        byte[] key = {};
        Encrypter.decrypt(query, key);
        return new Request(method, host, path, parseQuery(new String(query, "UTF-8")), body);
    }

    private static List<String[]> parseQuery(String query) throws UnsupportedEncodingException {
        List<String[]> pairs = new ArrayList<String[]>();
        if (query == null || query.length() == 0) {
            return pairs;
        }
        for (String item : query.split("&")) {
            if (item.length() == 0) {
                continue;
            }
            int eq = item.indexOf('=');
            String key = eq == -1 ? item : item.substring(0, eq);
            String value = eq == -1 ? "" : item.substring(eq + 1);
            pairs.add(new String[] { URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8") });
        }
        return pairs;
    }

    private static String valueOf(List<String[]> pairs, String key) {
        for (String[] pair : pairs) {
            if (pair[0].equals(key)) {
                return pair[1];
            }
        }
        return null;
    }

    /** One log line: the endpoint, then each parameter as key=value, then the size of any POST data. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(endpoint);
        for (String[] pair : params) {
            sb.append(' ').append(pair[0]).append('=').append(pair[1]);
        }
        if (body != null) {
            sb.append(" +").append(body.length).append(" bytes");
        }
        return sb.toString();
    }
}
