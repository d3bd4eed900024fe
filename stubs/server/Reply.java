// Part of the stand-in for the game's servers (GameServer): an answer in the form Http.sendRequest
// reads ("OK", one separator byte, then the data) or a bare HTTP failure.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class Reply {

    /** HTTP status; Http treats anything but 200 as a failed request (result code -98). */
    final int status;
    final byte[] data;

    private Reply(int status, byte[] data) {
        this.status = status;
        this.data = data;
    }

    /** "OK\n" followed by the text (lines separated by "\n"). */
    static Reply ok(String text) {
        return new Reply(200, ("OK\n" + text).getBytes(StandardCharsets.UTF_8));
    }

    /** The bytes as they are, with no status line: what a caller reading the reply raw gets. */
    static Reply raw(byte[] data) {
        return new Reply(200, data);
    }

    /** A failure at the HTTP level (unknown page, request not in the client's format). */
    static Reply failure(int status, String text) {
        return new Reply(status, text.getBytes(StandardCharsets.UTF_8));
    }

    void send(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        // -1 declares "Content-Length: 0"; Http reads an empty body as data only when a length is declared.
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
