// Part of the stand-in for the game's servers (GameServer): the shop-code exchange. The shop sends the
// code support gave the player to a page whose name, like the code's parameter name, is hidden (both
// arrive as ""), and reads back the items the code gives.
package server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class ShopDesk {

    /** The result code the shop reads as a refused code; it shows the message sent with it. */
    static final int REFUSED = 210;

    /** The codes support has handed out and not yet taken, with the items each gives. */
    private final Map<String, String[]> codes = new HashMap<String, String[]>();

    /**
     * Support hands out a code (none at the start). An item is a line the shop's ApplyTask reads:
     * "<category>_<quantity>[,<title>]", or "<speaker>\t<message>" for a talk.
     */
    void add(String code, String[] items) {
        codes.put(code, items);
    }

    /** The code (parameter ""): its items one a line, after which the code is taken; else refused. */
    Reply exchange(Request request) {
        String[] items = codes.remove(String.valueOf(request.get("")));
        if (items == null) {
            return Reply.raw(("NG\n" + REFUSED + "\nｼｮｯﾌﾟｺｰﾄﾞが違うか|使用済みです").getBytes(StandardCharsets.UTF_8));
        }
        return Reply.ok(String.join("\n", items));
    }
}
