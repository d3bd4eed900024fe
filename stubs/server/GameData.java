// Part of the stand-in for the game's servers (GameServer): gamedata.php, the shared table of game data
// rows (the inns of MatchForm), state in memory: rows set and read back, searched near a value, ranked.
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A row is keyed by friendid and number and holds its columns as the client sent them (the quoted text
 * columns unquoted). pid is the sender's and ban 0 when a row is made; the columns of the player behind
 * a row (reg_friend, country, t_user.name) come with the rows other players' clients set.
 */
final class GameData {

    /** The text columns, which the client sends as quoted SQL strings (RalrarexBase.columnType). */
    private static final Pattern TEXT = Pattern.compile("s[0-9]+|country|ins_date|login|upload");
    /** A value that adds to a column: "v1+1". */
    private static final Pattern SUM = Pattern.compile("([a-z_][a-z0-9_]*)([+-][0-9]{1,18})");

    private static final class Row {
        final int owner;
        final int friendId;
        final int number;
        final Map<String, byte[]> columns = new HashMap<String, byte[]>();

        Row(int owner, int friendId, int number) {
            this.owner = owner;
            this.friendId = friendId;
            this.number = number;
        }

        byte[] get(String column) {
            return column.equals("friendid") ? text(friendId) : column.equals("number") ? text(number) : columns.get(column);
        }

        long number(String column) {
            byte[] value = get(column);
            return value != null && new String(value, StandardCharsets.UTF_8).matches("-?[0-9]{1,18}")
                    ? Long.parseLong(new String(value, StandardCharsets.UTF_8)) : 0;
        }
    }

    private final Map<String, Row> rows = new LinkedHashMap<String, Row>();

    /** mode=set, get or set,get (POST: the records of each part), search, or rank. */
    Reply answer(Request request) {
        String mode = String.valueOf(request.get("mode"));
        try {
            if (mode.equals("search")) {
                return search(request);
            }
            if (mode.equals("rank")) {
                return rank(request);
            }
            return sync(request, mode.split(","));
        } catch (IOException e) {
            throw new IllegalArgumentException("records not in the client's format");
        }
    }

    /**
     * Sets the columns of the set records (making the rows), then answers one piece per get record: int
     * owner, friendid, number and count, then each asked column as a string key and an int length (-1 for
     * none) with the bytes; an empty piece for a row there is none of. Only set: a bare "OK".
     */
    private Reply sync(Request request, String[] parts) throws IOException {
        if (request.body == null) {
            throw new IllegalArgumentException("no records");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.body));
        List<byte[]> pieces = new ArrayList<byte[]>();
        boolean gets = false;
        for (String part : parts) {
            boolean set = part.equals("set");
            gets |= !set;
            for (int n = in.readInt(); n > 0; n--) {
                in.readInt();
                int friendId = in.readInt();
                int number = in.readInt();
                Row row = rows.get(friendId + "/" + number);
                if (set && row == null) {
                    String userId = String.valueOf(request.get("userid"));
                    row = new Row(userId.matches("[0-9]{1,9}") ? Integer.parseInt(userId) : 0, friendId, number);
                    row.columns.put("pid", String.valueOf(request.get("pid")).getBytes(StandardCharsets.UTF_8));
                    row.columns.put("ban", text(0));
                    rows.put(friendId + "/" + number, row);
                }
                ByteArrayOutputStream piece = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(piece);
                int count = in.readInt();
                if (row != null && !set) {
                    out.writeInt(row.owner);
                    out.writeInt(friendId);
                    out.writeInt(number);
                    out.writeInt(count);
                }
                for (int i = 0; i < count; i++) {
                    String column = new String(read(in, in.readInt()), StandardCharsets.UTF_8);
                    int length = in.readInt();
                    byte[] value = length < 0 ? null : read(in, length);
                    if (set) {
                        put(row, column, value);
                    } else if (row != null) {
                        byte[] bytes = column.getBytes(StandardCharsets.UTF_8);
                        out.writeInt(bytes.length);
                        out.write(bytes);
                        write(out, row.get(column));
                    }
                }
                if (!set) {
                    pieces.add(piece.toByteArray());
                }
            }
        }
        return gets ? pieces(pieces) : Reply.ok("");
    }

    /** Stores a column: text unquoted, "column+N" added to the row's number, anything else as sent. */
    private static void put(Row row, String column, byte[] value) {
        if (value == null) {
            row.columns.remove(column);
            return;
        }
        String text = new String(value, StandardCharsets.UTF_8);
        Matcher sum = SUM.matcher(text);
        if (TEXT.matcher(column).matches() && text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            value = text.substring(1, text.length() - 1).replace("''", "'").getBytes(StandardCharsets.UTF_8);
        } else if (sum.matches()) {
            value = text(row.number(sum.group(1)) + Long.parseLong(sum.group(2)));
        }
        row.columns.put(column, value);
    }

    /**
     * get (columns), where (column=value, comma-separated), value ("column,centre"), the low bound under
     * an unnamed key, high, count ("below,above"): of the rows that match, those with the column within
     * the bounds, nearest the centre first, up to below of them at or under it and above over it. A piece
     * per row: int friendid and number, then each asked column as an int length (-1 for none) and bytes.
     */
    private Reply search(Request request) throws IOException {
        String[] value = request.get("value").split(",");
        long centre = Long.parseLong(value[1]);
        long low = Long.parseLong(request.get(""));
        long high = Long.parseLong(request.get("high"));
        String[] count = request.get("count").split(",");
        List<Row> under = new ArrayList<Row>();
        List<Row> over = new ArrayList<Row>();
        for (Row row : matching(request.get("where"))) {
            long v = row.number(value[0]);
            if (row.get(value[0]) != null && v >= low && v <= high) {
                (v <= centre ? under : over).add(row);
            }
        }
        under.sort(Comparator.comparingLong((Row row) -> centre - row.number(value[0])));
        over.sort(Comparator.comparingLong((Row row) -> row.number(value[0]) - centre));
        List<byte[]> pieces = new ArrayList<byte[]>();
        String[] fields = request.get("get").split(",");
        for (Row row : under.subList(0, Math.min(under.size(), Integer.parseInt(count[0])))) {
            pieces.add(record(row, -1, fields));
        }
        for (Row row : over.subList(0, Math.min(over.size(), Integer.parseInt(count[1])))) {
            pieces.add(record(row, -1, fields));
        }
        return pieces(pieces);
    }

    /**
     * friendid (the asking player), get, where, column, top, self, order (DESC or ASC): the matching rows
     * ordered by the column; a rank is one more than the rows ahead, so equal values share it. Piece one
     * holds the top rows, piece two (self=1) the asking player's rows: an int count, then per row int
     * friendid, number and rank, then the asked columns as in search.
     */
    private Reply rank(Request request) throws IOException {
        String column = request.get("column");
        int sign = "ASC".equals(request.get("order")) ? 1 : -1;
        List<Row> board = matching(request.get("where"));
        board.sort(Comparator.comparingLong((Row row) -> sign * row.number(column)));
        String[] fields = request.get("get").split(",");
        List<Row> top = board.subList(0, Math.min(board.size(), Integer.parseInt(request.get("top"))));
        List<Row> self = new ArrayList<Row>();
        for (Row row : board) {
            if ("1".equals(request.get("self")) && String.valueOf(row.friendId).equals(request.get("friendid"))) {
                self.add(row);
            }
        }
        List<byte[]> pieces = new ArrayList<byte[]>();
        for (List<Row> list : "1".equals(request.get("self")) ? List.of(top, self) : List.of(top)) {
            ByteArrayOutputStream piece = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(piece);
            out.writeInt(list.size());
            for (Row row : list) {
                int ahead = 0;
                for (Row other : board) {
                    ahead += sign * other.number(column) < sign * row.number(column) ? 1 : 0;
                }
                out.write(record(row, ahead + 1, fields));
            }
            pieces.add(piece.toByteArray());
        }
        return pieces(pieces);
    }

    /** The rows whose columns equal every "column=value" of the where text (quoted values unquoted). */
    private List<Row> matching(String where) {
        List<Row> found = new ArrayList<Row>();
        for (Row row : rows.values()) {
            boolean all = true;
            for (String condition : where.split(",")) {
                int eq = condition.indexOf('=');
                byte[] value = row.get(condition.substring(0, eq).trim());
                String wanted = condition.substring(eq + 1).trim().replaceAll("^'(.*)'$", "$1").replace("''", "'");
                all &= value != null && new String(value, StandardCharsets.UTF_8).equals(wanted);
            }
            if (all) {
                found.add(row);
            }
        }
        return found;
    }

    /** int friendid and number, the rank when there is one, then each field's length and bytes. */
    private static byte[] record(Row row, int rank, String[] fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(row.friendId);
        out.writeInt(row.number);
        if (rank > 0) {
            out.writeInt(rank);
        }
        for (String field : fields) {
            write(out, row.get(field.trim()));
        }
        return bytes.toByteArray();
    }

    /** "OK", the separator, then each piece as an int length and its bytes (Http's separated reply). */
    private static Reply pieces(List<byte[]> pieces) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write("OK\n".getBytes(StandardCharsets.UTF_8));
            for (byte[] piece : pieces) {
                out.writeInt(piece.length);
                out.write(piece);
            }
            return Reply.raw(bytes.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(DataOutputStream out, byte[] value) throws IOException {
        out.writeInt(value == null ? -1 : value.length);
        if (value != null) {
            out.write(value);
        }
    }

    private static byte[] read(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static byte[] text(long value) {
        return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
    }
}
