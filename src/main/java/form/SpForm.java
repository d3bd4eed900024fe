/*
 * Lets the user send save data and diagnostic text to a support server, or enter a code and
 * download data from it to restore locally. update() rebuilds the selectable entries and a
 * timestamp, draw() paints the list or a progress screen, and isActive() runs each frame, handling
 * keys and dialog answers and starting a worker Thread on run(). run() either uploads the chunks
 * made by buildChunks() or downloads a file block by block into receivedData, then sets succeeded
 * and errorCode and clears worker last. isActive() waits for worker to become null, then clears
 * error info after a send or writes the received bytes into the record store. The UI thread and
 * the worker share mode, chunks, chunkCount, succeeded, errorCode and receivedData; only worker is
 * volatile.
 */
package form;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import ralrarex.android.io.ByteListOutputStream;
import ralrarex.android.io.ConnectionException;
import ralrarex.android.io.Http;
import ralrarex.android.io.RecordStore;
import ralrarex.android.io.ScratchPad;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.UIException;
import ralrarex.android.util.Property;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.common.cfg.Config;

import main.AppData;

import surface.GameView;

import system.RalrarexService;
import system.RalrarexText;
import system.billing.ui.BillingManager;
import system.billing.ui.PurchaseRecord;
import system.friend.MyFriend;
import system.install.MyInstall;
import system.panel.InputPanel;

public class SpForm extends MyFormBase implements Runnable {
    /**
     * Record store identifier used for every RecordStore.open and readRecord call in this form.
     */
    private static final int CFG_ID = 0;
    // 全て
    static final int CMD_ID_SYSTEM = -1;
    // まるごと
    static final int CMD_ID_ALL = -2;
    // バイナリバージョン
    static final int BIN_VERSION = 177;
    // ブロックサイズ
    private static final int MAX_SEND_SIZE = 50 * 1024;

    /**
     * Indexed by mode; each pair holds indices into AppData.labels for the left and right titles
     * set by setMode, so it needs one row for each of MODE_SELECT, MODE_SEND and MODE_RECEIVE (0
     * to 2).
     */
    private static final int[][] MODE_MESSAGES = {
            {0, 3},  // 選択
            {0, 0},  // 送信
            {0, 0}, // 受信
    };

    /**
     * One of MODE_SELECT, MODE_SEND or MODE_RECEIVE; run() reads it on the worker thread to pick
     * the transfer direction, so it is always set before the thread starts.
     */
    private int mode;
    /** 送信リスト */
    private Vector entries;
    /** 選択カーソル */
    private int cursor;
    /** 転送ブロック */
    private Vector chunks;
    /** 転送ブロック数 */
    private int chunkCount;
    /**
     * Entry index captured when a transfer starts; buildChunks takes the entry id from it, so
     * later cursor moves don't change what is sent.
     */
    private int transferIndex;
    /** 送信スレッド */
    private volatile Thread worker;
    /**
     * Frame counter from isActive; draw adds one dot per 4 counts past 4 within each 16, so tick %
     * 16 of 0–4 shows none, 5–8 one, 9–12 two and 13–15 three.
     */
    private int tick;
    /** 送信データID */
    private String timeStamp;
    /** ロード名 */
    private String loadName = "";
    /**
     * Written by the worker at the end of run(); isActive() reads it only after worker is null.
     */
    private boolean succeeded;
    /**
     * Reset to -2 at the start of run(), then set from the server's NG line or
     * Http.getResultCode(); isActive() shows a "no data" dialog without retry for -200.
     */
    private int errorCode;
    /** ロードメッセージ */
    private String serverMessage;
    /** ロードバッファ */
    private byte[] receivedData;
    /** エラーログ */
    private String errorLog;

    /**
     * Leaves errorLog null, so the error-log entry is not offered.
     */
    public SpForm() {
        super(3);
    }

    // ==================== 項目追加 ====================
    private void addEntry(int cmd, String text) {
        // Appends one row to entries; a length above two makes it selectable, and a third element
        // of -1 hides the size label in draw.
        RecordStore rs = null;

        // Slot ids use the tens digit for kind and the units digit for block: cmd 12 reads the
        // auto kind, block 2, record 3 + 2 = 5, while cmd 0 reads caption strings[2], date
        // strings[4], date value ints[6] and record 1.
        if (0 <= cmd) {
            boolean mode = (cmd / 10 == 1) ? true : false;
            int block = cmd % 10;
            // 内容
            String caption = appData.systemProperty.strings[block + 2];
            // 日時
            String dateTime = appData.systemProperty.strings[block + 4];
            // 日付値
            int dateStamp = appData.systemProperty.ints[block + 6];
            // A date value of -1 gives a two-element row, drawn grey and not selectable.
            if (dateStamp == -1) {
                // データID, 情報
                entries.addElement(new String[]{String.valueOf(cmd), text});
            } else {
                // 記録サイズ
                int recordSize = 0;
                // Any failure while reading the size is swallowed, leaving the size at 0.
                try {
                    rs = RecordStore.open(CFG_ID);
                    recordSize = rs.getSize(((mode) ? 3 : 1) + block);

                } catch (Exception e) {
                } finally {
                    // closeAll is only attempted once open has returned a store.
                    if (rs != null) {
                        try {
                            RecordStore.closeAll();
                        } catch (Exception e) {
                        }
                    }
                }

                // データID, 情報, サイズ, 内容, 日付値, 日時
                entries.addElement(new String[]{String.valueOf(cmd), text, String.valueOf(recordSize), caption, String.valueOf(dateStamp), dateTime});
            }

        } else if (cmd == CMD_ID_SYSTEM) {
            // Sums the sizes of every record from 0 to count - 1, giving the size shown for the
            // send-all row.
            int size = 0;
            try {
                // 全て
                rs = RecordStore.open(CFG_ID);
                int count = rs.getCount();
                for (int i = 0; i < count; i++) {
                    size += rs.getSize(i);
                }
            } catch (Exception e) {
            } finally {
                if (rs != null) {
                    try {
                        RecordStore.closeAll();
                    } catch (Exception e) {
                    }
                }
            }
            // データID, 情報, サイズ
            entries.addElement(new String[]{String.valueOf(cmd), text, String.valueOf(size)});

        } else if (cmd == CMD_ID_ALL) {
            // The size shown for this row is always 0.
            try {
                // まるごと
                ScratchPad.size();
                ScratchPad.size();
            } catch (Exception e) {
            }
            // データID, 情報, サイズ
            entries.addElement(new String[]{String.valueOf(cmd), text, String.valueOf(0)});

        } else {
            // データID, 情報, サイズ
            entries.addElement(new String[]{String.valueOf(cmd), text, String.valueOf(-1)});
        }
    }

    // ==================== 送信データ作成 ====================
    private void buildChunks() throws IOException {
        // アップロードチャンクを作成
        int id = Integer.parseInt(((String[]) entries.elementAt(transferIndex))[0]);

        // valStr is never empty here, so the comma is always appended, giving for example
        // 177,<value> or 177,e.
        int version = BIN_VERSION;
        String valStr = String.valueOf(version);
        try {
            if (0 < valStr.length()) {
                valStr += ",";
            }
            // Record 1 is loaded with the default tables and its ints[6] is reported; any
            // Throwable, out-of-memory included, turns the value into "e" instead of aborting.
            byte[] data = RecordStore.readRecord(CFG_ID, 1);
            Property property = new Property(AppData.defaultDataProperties, AppData.defaultDataValues, AppData.defaultDataLongs, AppData.defaultDataStrings, AppData.defaultDataBytes);
            property.load(data);
            property.clearByteArrays();
            valStr += property.ints[6];
        } catch (Throwable t) { // OOMの可能性もある
            valStr += "e";
        }

        // Info text is newline separated; the kind line is system, all, autoN or saveN with N
        // equal to the units digit plus 1, so id 12 gives auto3 and id 0 gives save1.
        String text = "dev=" + appData.deviceName;
        text += "\nfirst" + appData.systemProperty.ints[16];
        text += "\nver" + valStr;
        // systemProperty strings[6] and strings[10] go out as err and saveErr; isActive() clears
        // both after a successful send.
        text += "\nerr=" + appData.systemProperty.strings[6];
        text += "\nsaveErr=" + appData.systemProperty.strings[10] + "\n";
        if (id == CMD_ID_SYSTEM) {
            text += "system";
        } else if (id == CMD_ID_ALL) {
            text += "all";
        } else if (id / 10 == 1) {
            text += "auto" + (id % 10 + 1);
        } else {
            text += "save" + (id % 10 + 1);
        }
        // First value is YES when systemProperty.ints[20] is 0, second is YES when
        // AppData.isTampered() returns true.
        boolean stateA = (appData.systemProperty.ints[20] == 0) ? true : false;
        String stateB = stateA ? "YES" : "NO";
        boolean stateC = AppData.isTampered();
        String stateD = stateC ? "YES" : "NO";
        text += "\nstate=" + stateB + "," + stateD;
        RalrarexService ralrarexService = RalrarexService.getInstance();
        text += "\nuserId=" + ralrarexService.getUserId();
        text += "\nfriendId=" + ralrarexService.getSessionKey();
        // Adds one line per billing record using its string form.
        Vector records = BillingManager.getInstance().getRecords();
        for (int i = 0; i < records.size(); i++) {
            PurchaseRecord record = (PurchaseRecord) records.elementAt(i);
            text += "\n" + record;
        }
        // The friendName line is added only when a MyFriend instance exists, with a null id
        // written as empty.
        MyFriend myFriend = MyFriend.getInstance();
        if (myFriend != null) {
            String str = myFriend.getFriendId();
            if (str == null) {
                str = "";
            }
            text += "\nfriendName=" + str;
        }

        text += "\n";
        final MyInstall myInstall = MyInstall.getInstance();
        text += "\nGameAppInfo" + "\n";
        text += myInstall.describeAppList();

        // Binary header is the bytes s, a, v, e, '0' and format byte 2; the receive path requires
        // the first four letters and at least 7 bytes, and for a system restore checks that format
        // byte.
        ByteListOutputStream ostream = new ByteListOutputStream();
        StreamUtil.writeByte(ostream, (byte) 's');
        StreamUtil.writeByte(ostream, (byte) 'a');
        StreamUtil.writeByte(ostream, (byte) 'v');
        StreamUtil.writeByte(ostream, (byte) 'e');
        StreamUtil.writeByte(ostream, (byte) '0');
        StreamUtil.writeByte(ostream, (byte) 2); // version
        // Slot upload writes the id byte then the prefixed record; if the read throws, nothing is
        // written for it, the error goes into the info text, and id falls back so the full dump
        // below is sent instead.
        if (0 <= id) {
            boolean mode = (id / 10 == 1) ? true : false;
            int block = id % 10;

            try {
                byte[] data = RecordStore.readRecord(CFG_ID, ((mode) ? 3 : 1) + block);
                StreamUtil.writeByte(ostream, (byte) id);
                StreamUtil.writeBytesPrefixed(ostream, data, true);
            } catch (Exception e) {
                text += "\nfailed-read[" + e.toString() + "]";
                id = CMD_ID_SYSTEM;
            }
        }
        // Full dump writes the id byte then every record in order 0 to count - 1; the receive path
        // reads them back in the same order. Record store errors here are not caught and end run()
        // as a failure.
        if (id == CMD_ID_SYSTEM) {
            // 全て
            StreamUtil.writeByte(ostream, (byte) id);
            RecordStore rs = null;
            try {
                rs = RecordStore.open(CFG_ID);
                int count = rs.getCount();
                for (int i = 0; i < count; i++) {
                    byte[] data = rs.read(i);
                    StreamUtil.writeBytesPrefixed(ostream, data, true);
                }
            } finally {
                if (rs != null) {
                    RecordStore.closeAll();
                }
            }
        }
        // Writes the id byte and two prefixed blocks from ScratchPad, which the receive path
        // consumes in the same order.
        if (id == CMD_ID_ALL) {
            // まるごと
            StreamUtil.writeByte(ostream, (byte) id);
            ScratchPad.size();
            ScratchPad.readBytes();
            StreamUtil.writeBytesPrefixed(ostream, ScratchPad.readBytes(), true);
            ScratchPad.size();
            ScratchPad.readBytes();
            StreamUtil.writeBytesPrefixed(ostream, ScratchPad.readBytes(), true);
        }

        // ブロックへ分解
        chunks = new Vector();
        chunks.add(new Object[]{text.getBytes(), "info", "0"});
        int num = 0;
        int pos = 0;
        while (pos < ostream.getSize()) {
            int size = ostream.getSize() - pos;
            if (MAX_SEND_SIZE < size) {
                size = MAX_SEND_SIZE;
            }
            chunks.add(new Object[]{ostream.copyOut(pos, size), "save", String.valueOf(num)});
            pos += MAX_SEND_SIZE;
            num++;
        }

        // Captured before any chunk is removed, so progress counts from the full total.
        chunkCount = chunks.size();
    }

    /**
     * Switches screens and titles; newMode must be 0 to 2 or the MODE_MESSAGES lookup throws.
     */
    private void setMode(int newMode) {
        mode = newMode;
        int[] data = MODE_MESSAGES[mode];
        if (data != null) {
            int leftLabel = data[0];
            int rightLabel = data[1];
            setTitles(AppData.labels[leftLabel], AppData.labels[rightLabel]);
        }
    }

    /**
     * With image resources a sub form is opened; otherwise a blocking Dialog is shown, and in its
     * two-button style button 4 maps to resultCode 0 and anything else to 1. isActive() treats
     * resultCode 0 as yes on the next frame.
     */
    private void showConfirm(String text, String dialogText) {
        if (appData.imageResources != null) {
            openSubForm(text, dialogText);
        } else {
            // タブ区切りなら選択ダイアログ
            int style = (dialogText.indexOf('\t') != -1) ? 3 : 0;
            Dialog result = new Dialog(style, "メッセージ");
            result.setMessage(text);
            int button = result.show();
            if (style == 3) {
                subForm = new SubForm(1);
                if (button == 4) {
                    subForm.resultCode = 0;
                } else {
                    subForm.resultCode = 1;
                }
            }
        }
    }

    @Override
    public final int getProperty(int code, int arg) {
        // The low 16 bits of code are dropped; touch areas registered in draw as 0x20000 | i fall
        // into the 131072 case, which answers with the cursor, and other kinds are passed on
        // without their low bits.
        int kind = code & ~0xffff;
        switch (kind) {
            case 131072:
                return cursor;
            default:
                return super.getProperty(kind, arg);
        }
    }

    @Override
    public final void draw(Graphics g) {
        super.draw(g);
        // Centres a 240 by 240 layout on the view: a 480 by 800 view gives a translation of (120,
        // 280).
        int dW = gameView.getWidth();
        int dH = gameView.getHeight();
        int srcX = 0;
        int srcY = 0;
        int srcW = 240;
        int srcH = 240;
        int transX = ((dW - srcW) / 2) + srcX;
        int transY = ((dH - srcH) / 2) + srcY;
        g.setTranslate(transX, transY);
        try {
            if (AppData.isCurrentForm(this)) {
                // 項目高さ
                int height = 48;
                for (int i = 0; i < entries.size(); i++) {
                    String[] strings = (String[]) entries.elementAt(i);
                    int id = Integer.parseInt(strings[0]);
                    if (0 <= id) {
                        height += 35;
                    } else {
                        height += 19;
                    }
                }

                int[] box = null;
                try {
                    box = drawTextBox(g, height, "お問合せﾃﾞｰﾀの送信");
                } catch (Exception e) {
                    // 枠の既定座標
                    box = new int[6 * 2];
                    box[0] = 120 - height / 2 + 15;
                    box[3] = 10;
                    box[1] = box[3] + 220;
                    box[2] = height + box[0] - 15;
                    box[9] = box[3] + 6;
                    box[7] = box[1] - 6;
                    box[6] = box[0] + 6;
                    box[8] = box[2] - 21;
                }

                int x = box[9] + 10;
                int y = box[6] + 6;

                if (mode == MODE_SELECT) {
                    // 選択
                    for (int i = 0; i < entries.size(); i++) {
                        String[] strings = (String[]) entries.elementAt(i);
                        // Only rows with more than two elements count as selectable; the rest are
                        // drawn grey.
                        boolean selected = (2 < strings.length) ? true : false;
                        int id = Integer.parseInt(strings[0]);
                        // 情報
                        String text = strings[1];

                        int lineX = box[9] + 10;
                        int lineW = box[7] - box[9] - 20;
                        int lineH = 0;
                        // Slot rows use an extra 16 pixels of height for the highlight and touch
                        // margin.
                        if (0 <= id) {
                            lineH = 16; // 天と地
                        }

                        if (cursor == i) {
                            // 選択タグ
                            g.setRgb(200, 200, 255);
                            g.fillRect(lineX - 6, y - 2, lineW + 12, lineH + 16);
                        }

                        // カーソル
                        int cursorX = lineX - 6;
                        int cursorY = y - 2;
                        int cursorW = lineW + 12;
                        // Each row registers a touch area coded 0x20000 | i, so a touch carries
                        // the row index; the margin extends it below by lineH + 10.
                        GameView.addTouchArea(g, 3, cursorX, cursorY, cursorW, 16, 0x20000 | i, TouchOption.create().margin(0, 0, 10, lineH + 10));
                        if (selected) {
                            g.setRgb(30, 30, 30);
                        } else {
                            g.setRgb(128, 128, 128);
                        }
                        if (0 <= id) {
                            // 天と地
                            g.drawString(text, x + 20, ((selected) ? 0 : 10) + y);

                        } else {
                            g.drawString(text, x, y);
                        }
                        // Size shown in kilobytes rounded up: 1 or 1024 bytes give 1k, 1025 gives
                        // 2k and 0 gives 0k; a size of -1 shows nothing.
                        if (selected && Integer.parseInt(strings[2]) != -1) {
                            String diff = ((Integer.parseInt(strings[2]) + 1023) / 1024) + "k";
                            g.drawString(diff, box[7] - 10, y, 4);
                        }

                        if (0 <= id) {
                            // 内容
                            int captionX = lineX + 20 + 60;
                            int captionRight = box[7] - 10 - 24;
                            String caption = (selected) ? strings[3] : "";
                            // Caption is centred between the label column and the size column, and
                            // stays empty for a non-selectable slot.
                            g.drawString(caption, captionX + (captionRight - captionX) / 2, y, 2);
                        }

                        // 選択アイコン位置
                        int iconY = y - 2;
                        if (0 <= id) {
                            iconY += 8;
                        }
                        // Slot rows move down another 16 pixels and draw a save icon frame chosen
                        // by id / 10.
                        if (0 <= id) {
                            y += 16;
                            // セーブアイコン
                            try {
                                appData.imageResources.drawFrame(g, x - 1, y - 8, 12, id / 10);
                            } catch (Exception e) {
                            }

                            if (selected) {
                                Integer.parseInt(strings[4]);
                                g.setColor(Graphics.argb(30, 30, 30));
                            }

                        }

                        // The cursor icon is drawn only while this form is current, and released
                        // after each draw.
                        if (cursor == i && isCurrentForm()) {
                            // 選択アイコン
                            try {
                                appData.imageResources.sebs[10].draw(g, lineX - 8, iconY + 9, appData.imageResources.images);
                            } catch (Exception e) {
                            }
                            // 選択アイコン解放
                            try {
                                appData.imageResources.sebs[10].release();
                            } catch (Exception e) {
                            }

                        }

                        // A separator line and 3 extra pixels go between rows but not after the
                        // last row; every row then advances 16.
                        if (i < entries.size() - 1) {
                            // 境界線
                            g.setColor(Graphics.argb(206, 187, 153));
                            g.drawSegment(box[9] + 2, y + 15, box[7] - 3, y + 15);
                            // 項目移動
                            y += 3;
                        }
                        // 項目移動
                        y += 16;
                    }

                    g.setRgb(60, 100, 200);
                    g.drawString("送る内容を選んでください", 120.0F, box[8] + 4, 2);

                } else if (mode == MODE_SEND) {
                    // 送信
                    int textY = box[6] + (box[8] - box[6] - 28) / 2;
                    Font font = g.getFont();
                    g.setRgb(30, 30, 30);
                    String text = RalrarexText.localize("データの送信中");
                    String period = "";
                    for (int i = 4; i < tick % 16; i += 4) {
                        period += ".";
                    }
                    int value = 0;
                    if (chunkCount != 0) {
                        value = chunkCount - (chunks == null ? 0 : chunks.size());
                        value = value * 100 / chunkCount;
                    }
                    g.drawString(text + period, 105.0F - font.stringWidth(text) / 2.0F, textY);
                    g.drawString(value + "%", 105.0F + font.stringWidth(text) / 2.0F + 19.0F, textY);

                    textY += 16;
                    g.drawString("電源キーを押さないでください。", 120.0F, textY, 2);

                } else if (mode == MODE_RECEIVE) {
                    // 受信
                    int textY = box[6] + (box[8] - box[6] - 28) / 2;
                    Font font = g.getFont();
                    g.setRgb(30, 30, 30);
                    String period = "";
                    for (int i = 4; i < tick % 16; i += 4) {
                        period += ".";
                    }
                    int value = 0;
                    if (chunkCount != 0) {
                        value = chunkCount - (chunks == null ? 0 : chunks.size());
                        value = value * 100 / chunkCount;
                    }
                    g.drawString("データの受信中" + period, 105.0F - font.stringWidth("データの受信中") / 2.0F, textY);
                    g.drawString(value + "%", 105.0F + font.stringWidth("データの受信中") / 2.0F + 19.0F, textY);

                    textY += 16;
                    g.drawString("電源キーを押さないでください。", 120.0F, textY, 2);
                }
            }
        } finally {
            // 座標系復元
            g.setTranslate(0, 0);
        }
    }

    @Override
    public final boolean update() {
        // Called to rebuild state: returns to the selection screen and rebuilds entries from
        // current system data each time.
        super.update();

        // 選択画面
        setMode(MODE_SELECT);

        entries = new Vector();
        // アップロード項目
        addEntry(0, "");
        addEntry(CMD_ID_SYSTEM, "全てのﾃﾞｰﾀを送信");
        if (errorLog != null) {
            // The error-log row appears only for a form built from a Throwable.
            addEntry(-3, "エラー内容を表示する");
        }
        addEntry(-4, RalrarexText.localize("お問合せコードを入力"));

        // Timestamp uses the default time zone as year.MM.DD_hh.mm.ss, zero-padding single digits,
        // so minute 7 becomes 07.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));
        String year = cal.get(Calendar.YEAR) + "";
        String month = (cal.get(Calendar.MONTH) + 1) + "";
        String month2;
        if (month.length() == 1) {
            month2 = "0" + month;
        } else {
            month2 = month;
        }
        String date = cal.get(Calendar.DAY_OF_MONTH) + "";
        String date2;
        if (date.length() == 1) {
            date2 = "0" + date;
        } else {
            date2 = date;
        }
        String hour = cal.get(Calendar.HOUR_OF_DAY) + "";
        String hour2;
        if (hour.length() == 1) {
            hour2 = "0" + hour;
        } else {
            hour2 = hour;
        }
        String minute = cal.get(Calendar.MINUTE) + "";
        String minute2;
        if (minute.length() == 1) {
            minute2 = "0" + minute;
        } else {
            minute2 = minute;
        }
        String second = cal.get(Calendar.SECOND) + "";
        String second2;
        if (second.length() == 1) {
            second2 = "0" + second;
        } else {
            second2 = second;
        }
        timeStamp = year + "." + month2 + "." + date2 + "_" + hour2 + "." + minute2 + "." + second2;

        return true;
    }

    @Override
    public final void setProperty(int code, int value) {
        // The low 16 bits of code are dropped; the 131072 kind stores value as the cursor and
        // other kinds are passed on without those bits.
        int kind = code & ~0xffff;
        switch (kind) {
            case 131072:
                cursor = value;
                break;
            default:
                super.setProperty(kind, value);
                break;
        }
    }

    // ==================== 反応 ====================
    @Override
    public final boolean isActive() {
        // Per-frame handler: a pending dialog answer is handled first, then the tick, then input
        // or transfer results for the current mode. Any Throwable is rethrown through sneakyThrow.
        try {
            super.isActive();

            if (subForm != null) {
                // ダイアログ結果
                boolean succeeded = (subForm.resultCode == 0) ? true : false;
                if (mode == MODE_SELECT && succeeded) {
                    // 送信開始
                    int id = Integer.parseInt(((String[]) entries.elementAt(cursor))[0]);
                    transferIndex = cursor;
                    chunks = null;
                    chunkCount = 0;
                    if (id == -4) {
                        setMode(MODE_RECEIVE);
                    } else {
                        setMode(MODE_SEND);
                    }
                    worker = new Thread(this);
                    worker.start();

                } else if (mode == MODE_SEND || mode == MODE_RECEIVE) {
                    // リトライ
                    if (succeeded) {
                        worker = new Thread(this);
                        worker.start();
                    } else {
                        if (chunks != null) {
                            chunks.removeAllElements();
                        }
                        chunks = null;
                        // 選択画面
                        setMode(MODE_SELECT);
                    }
                }

                // Cleared so the same answer is handled only once.
                subForm = null;
            }

            // カウント
            tick = (tick + 1) % Integer.MAX_VALUE;
            if (mode == MODE_SELECT) {
                // 選択画面
                if (canvas.isPressed(131072)) {
                    // Cursor wraps at both ends: with 4 entries, moving up from 0 gives 3 and
                    // moving down from 3 gives 0.
                    cursor = (cursor - 1 + entries.size()) % entries.size();

                } else if (canvas.isPressed(524288)) {
                    cursor = (cursor + 1) % entries.size();

                } else if (canvas.isPressed(1048576)) {
                    // 選択
                    String[] strings = (String[]) entries.elementAt(cursor);
                    // Rows with two or fewer elements ignore the select key.
                    if (2 < strings.length) {
                        // 選択項目
                        int id = Integer.parseInt(strings[0]);
                        switch (id) {
                            case -3:
                                // エラーログ
                                canvas.copyText(errorLog);
                                break;

                            case -4: // 問い合わせコード
                                // Titles are blanked while the blocking input panel is shown and
                                // restored in the finally block even if it throws.
                                setTitles("", "");
                                canvas.clearKeys();
                                String result = null;
                                try {
                                    InputPanel inputPanel = new InputPanel(RalrarexText.localize("サポート専用\nお問合せｺｰﾄﾞを入力して下さい"), loadName, 12, RalrarexText.localize("お問合せｺｰﾄﾞ"));
                                    result = inputPanel.showAndWait(canvas);
                                } finally {
                                    setTitles(AppData.labels[MODE_MESSAGES[mode][0]], AppData.labels[MODE_MESSAGES[mode][1]]);
                                }
                                // A null result is a cancel; any other result becomes loadName and
                                // starts a download directly, without a confirm dialog.
                                if (result != null) {
                                    transferIndex = cursor;
                                    chunks = null;
                                    chunkCount = 0;
                                    loadName = result;

                                    // 受信状態へ
                                    setMode(MODE_RECEIVE);
                                    // 受信開始
                                    worker = new Thread(this);
                                    worker.start();
                                }
                                break;

                            default:
                                // 送信確認
                                if (id == CMD_ID_SYSTEM) {
                                    showConfirm("全てのデータを送信します", "はい\tいいえ");
                                } else if (id == CMD_ID_ALL) {
                                    showConfirm("まるごと送信します", "はい\tいいえ");
                                } else {
                                    // The slot number shown is the units digit plus 1.
                                    showConfirm(RalrarexText.localizeWithArgument("お問合せデータを送信します\n個人情報は送信されません", String.valueOf(id % 10 + 1)), "はい\tいいえ");
                                }
                                break;
                        }
                    }

                } else if (AppData.isSoftKeyPressed(3)) {
                    // 終了
                    return close();
                }

            } else if (mode == MODE_SEND) {
                // 送信
                if (worker != null) {
                    return true;
                }
                if (succeeded) {
                    // エラー情報クリア
                    appData.systemProperty.strings[6] = "";
                    appData.systemProperty.strings[10] = "";
                    try {
                        appData.saveSystemData();
                    } catch (Exception e) {
                    }
                    // 完了ダイアログ
                    Dialog result = new Dialog(0, "完了");
                    result.setMessage("送信を完了しました。\nご協力ありがとうございます。\nサポートへのご連絡も\nお願い致します。");
                    result.show();
                    return close();
                } else {
                    // 通信エラー時のリトライ
                    showConfirm("エラーが発生しました\nリトライしますか？", "はい\tいいえ");
                }

            } else if (mode == MODE_RECEIVE) {
                // 受信
                if (worker != null) {
                    return true;
                }
                if (succeeded) {
                    // 保存
                    boolean resetResult = false;
                    try {
                        // Data shorter than 7 bytes or not starting with "save" is treated as a
                        // bare save record; an empty download shows "file not found" instead.
                        if (receivedData.length < 7 || !(receivedData[0] == 's' && receivedData[1] == 'a' && receivedData[2] == 'v' && receivedData[3] == 'e')) {
                            if (receivedData.length == 0) {
                                Dialog result = new Dialog(0, "失敗");
                                result.setMessage("ファイルが見つかりません。");
                                result.show();
                                setMode(MODE_SELECT);
                                return true;
                            }
                            // セーブデータ単体
                            // The game in memory goes: saveSystemData() would write it over the slot
                            // received. The title loads the slot again.
                            appData.gameProperty = null;
                            // Stored as record 1; the date value is ints[11] * 10000 + ints[12] *
                            // 100 + ints[13], so 3, 12 and 5 give 31205, raised to 1 if it is zero
                            // or less so the slot never reads as -1 (no data) in addEntry.
                            RecordStore.writeRecord(1, receivedData);
                            Property prop = new Property(AppData.defaultDataProperties, AppData.defaultDataValues, AppData.defaultDataLongs, AppData.defaultDataStrings, AppData.defaultDataBytes);
                            prop.load(receivedData);
                            appData.systemProperty.ints[6] = prop.ints[11] * 100 * 100 + prop.ints[12] * 100 + prop.ints[13];
                            if (appData.systemProperty.ints[6] <= 0) {
                                appData.systemProperty.ints[6] = 1;
                            }
                            appData.systemProperty.strings[4] = String.valueOf(prop.longs[0]);
                            appData.systemProperty.strings[2] = prop.strings[0];
                            appData.saveSystemData();

                        } else {
                            // セーブ
                            ByteArrayInputStream istream = new ByteArrayInputStream(receivedData);
                            istream.skip(4);
                            StreamUtil.readByte(istream);
                            byte version = StreamUtil.readByte(istream);
                            byte load_id = StreamUtil.readByte(istream);
                            // Any non-negative id restores into record 1, whichever slot it came
                            // from; failures updating the system info are ignored.
                            if (0 <= load_id) {
                                // ユーザーデータ
                                byte[] saveData = StreamUtil.readPrefixedBytes(istream);
                                appData.gameProperty = null;
                                RecordStore.writeRecord(1, saveData);

                                // システム
                                try {
                                    Property prop = new Property(AppData.defaultDataProperties, AppData.defaultDataValues, AppData.defaultDataLongs, AppData.defaultDataStrings, AppData.defaultDataBytes);
                                    prop.load(saveData);
                                    appData.systemProperty.ints[6] = prop.ints[11] * 100 * 100 + prop.ints[12] * 100 + prop.ints[13];
                                    if (appData.systemProperty.ints[6] <= 0) {
                                        appData.systemProperty.ints[6] = 1;
                                    }
                                    appData.systemProperty.strings[4] = String.valueOf(prop.longs[0]);
                                    appData.systemProperty.strings[2] = prop.strings[0];
                                    appData.saveSystemData();
                                } catch (Exception e) {
                                }

                            } else if (load_id == CMD_ID_SYSTEM) {
                                // 互換性チェック
                                if (version != 2) {
                                    Dialog result = new Dialog(2, "エラー");
                                    result.setMessage("データに互換性がありません");
                                    result.show();
                                    setMode(MODE_SELECT);
                                    return true;
                                }
                                Dialog result = new Dialog(4, "ﾒｯｾｰｼﾞ");
                                result.setMessage("システムデータも上書きしますか？");
                                // Button 2 returns to selection, button 4 also overwrites record
                                // 0, and any other button restores the other records only.
                                int button = result.show();
                                if (button == 2) {
                                    setMode(MODE_SELECT);
                                    return true;
                                }
                                boolean overwriteSystem = (button == 4) ? true : false;
                                appData.gameProperty = null;
                                byte[] data = null;
                                RecordStore rs = null;
                                try {
                                    rs = RecordStore.open(CFG_ID);
                                    int count = rs.getCount();
                                    // One prefixed block is read per existing record; record 0 is
                                    // held back and the rest are written in place. Too few blocks
                                    // in the stream throws and ends in the failure dialog.
                                    for (int num = 0; num < count; num++) {
                                        if (num == 0) {
                                            data = StreamUtil.readPrefixedBytes(istream);
                                        } else {
                                            byte[] element = StreamUtil.readPrefixedBytes(istream);
                                            rs.write(num, element);

                                            // システム
                                            try {
                                                Property prop = new Property(AppData.defaultDataProperties, AppData.defaultDataValues, AppData.defaultDataLongs, AppData.defaultDataStrings, AppData.defaultDataBytes);
                                                prop.load(element);
                                                // Records 1 and 3 update system slot 0 and every
                                                // other record slot 1; record 2, for example, sets
                                                // ints[7], strings[5] and strings[3].
                                                int slot = (num != 3 && num != 1) ? 1 : 0;
                                                appData.systemProperty.ints[slot + 6] = prop.ints[11] * 100 * 100 + prop.ints[12] * 100 + prop.ints[13];
                                                if (appData.systemProperty.ints[slot + 6] <= 0) {
                                                    appData.systemProperty.ints[slot + 6] = 1;
                                                }
                                                appData.systemProperty.strings[slot + 4] = String.valueOf(prop.longs[0]);
                                                appData.systemProperty.strings[slot + 2] = prop.strings[0];
                                            } catch (Exception e) {
                                            }
                                        }
                                    }

                                    // システム
                                    try {
                                        // System data is saved before record 0 is overwritten, so
                                        // the written record 0 is the received one.
                                        appData.saveSystemData();
                                    } catch (Exception e) {
                                    }
                                    if (overwriteSystem) {
                                        rs.write(0, data);
                                        // Overwriting record 0 sets resetResult, which ends the
                                        // app via clearForms instead of closing this form.
                                        resetResult = true;
                                    }
                                } finally {
                                    if (rs != null) {
                                        RecordStore.closeAll();
                                    }
                                }

                            }
                            // Consumes the two prefixed blocks in the order buildChunks wrote
                            // them, resetting ScratchPad after each, then ends the app.
                            if (load_id == CMD_ID_ALL) {
                                StreamUtil.readPrefixedBytes(istream);
                                ScratchPad.reset();
                                StreamUtil.readPrefixedBytes(istream);
                                ScratchPad.reset();
                                // システム
                                if (appData.systemProperty.ints[6] <= 0) {
                                    appData.systemProperty.ints[6] = 1;
                                }
                                resetResult = true;
                            }
                            try {
                                istream.close();
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                        // Any exception during restore shows the failure dialog and returns to
                        // selection without retry.
                        Dialog result = new Dialog(0, "失敗");
                        result.setMessage("データの復元に失敗しました。");
                        result.show();
                        setMode(MODE_SELECT);
                        return true;
                    }

                    // 完了ダイアログ
                    Dialog result = new Dialog(0, "完了");
                    result.setMessage("受信完了しました。" + (resetResult ? "\nｱﾌﾟﾘを終了します" : ""));
                    result.show();

                    // After a reset all forms are cleared; otherwise only this form closes.
                    return (resetResult) ? formManager.clearForms() : close();
                } else {
                    // 通信エラー時のリトライ
                    if (errorCode == -200) {
                        Dialog result = new Dialog(0, "失敗");
                        result.setMessage("該当するデータが存在しません。");
                        result.show();
                        setMode(MODE_SELECT);
                        return true;
                    }
                    showConfirm("エラーが発生しました\nリトライしますか？", "はい\tいいえ");
                }

            }
            return true;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public final boolean isVisible() {
        return true;
    }

    @Override
    public final boolean isFinished() {
        super.isFinished();
        return true;
    }

    // ==================== 通信 ====================
    static final int MODE_SELECT = 0;
    static final int MODE_SEND = 1;
    static final int MODE_RECEIVE = 2;

    @Override
    public void run() {
        // ダイアログとの反応待ち
        try {
            // Brief pause before any request; an interrupt is ignored.
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

        // Defaults so a failure before any request still reports a code.
        errorCode = -2;
        serverMessage = null;

        // サーバーからＮＧ応答を受けた
        boolean rejected = false;
        try {
            if (mode == MODE_SEND) {
                // 転送
                String baseUrl = Config.saveUrl + "&ver=" + BIN_VERSION;
                // chunks is null only on a fresh start; a retry keeps the remaining chunks.
                if (chunks == null) {
                    // データ作成
                    buildChunks();
                }
                while (0 < chunks.size()) {
                    Object[] chunk = (Object[]) chunks.elementAt(0);
                    String url = baseUrl;
                    url += "&file=" + chunk[1];
                    url += "&index=" + chunk[2];
                    url += "&date=(" + timeStamp + ")";
                    // A chunk is dropped only after its request returns, so a failure leaves it
                    // first in line for the retry.
                    Http.request(url, (byte[]) chunk[0], true);
                    // データ解放
                    chunk[0] = null;
                    // 送信済みを削除
                    chunks.removeElementAt(0);
                }

            } else if (mode == MODE_RECEIVE) {
                // 受信
                String baseUrl = Config.saveUrl + "&ver=" + BIN_VERSION;
                String url = baseUrl;
                // An empty code loads save.bin; otherwise the code plus .bin.
                if (loadName.length() == 0) {
                    url += "&load=save.bin";
                } else {
                    url += "&load=" + loadName + ".bin";
                }
                if (chunks == null) {
                    // サイズ
                    byte[] data = Http.request(url + "&size=1", null, false);
                    if (1 < data.length && (data[0] == 'N' && data[1] == 'G')) {
                        // ＮＧ
                        String meta = new String(data);
                        String[] array = StringUtil.splitTrimmed(meta, "\n");
                        if (1 < array.length) {
                            errorCode = Integer.parseInt(array[1]);
                        }
                        if (2 < array.length) {
                            serverMessage = array[2];
                        }
                        // Marks a server refusal so the catch block keeps the code parsed here
                        // instead of the Http result.
                        rejected = true;
                        throw new IOException();

                    } else {
                        // ブロックへ分解
                        int allSize = Integer.parseInt(new String(data));
                        if (allSize < 0) {
                            throw new IOException();
                        }
                        chunks = new Vector();
                        int pos = 0;
                        while (pos < allSize) {
                            int blockSize = pos + MAX_SEND_SIZE <= allSize ? MAX_SEND_SIZE : (allSize - pos);
                            chunks.add(new int[]{pos, blockSize});
                            pos += MAX_SEND_SIZE;
                        }
                        chunkCount = chunks.size();
                        receivedData = new byte[allSize];
                    }
                }
                while (0 < chunks.size()) {
                    int[] chunk = (int[]) chunks.elementAt(0);
                    byte[] data = Http.request(url + "&pos=" + chunk[0] + "&len=" + chunk[1], null, false);
                    if (1 < data.length && (data[0] == 'N' && data[1] == 'G')) {
                        // ＮＧ
                        String meta = new String(data);
                        String[] array = StringUtil.splitTrimmed(meta, "\n");
                        if (1 < array.length) {
                            errorCode = Integer.parseInt(array[1]);
                        }
                        if (2 < array.length) {
                            serverMessage = array[2];
                        }
                        rejected = true;
                        throw new IOException();

                    } else {
                        // コピー
                        if (chunk[1] != data.length || receivedData.length - chunk[0] < data.length) {
                            throw new IOException();
                        }
                        System.arraycopy(data, 0, receivedData, chunk[0], data.length);
                        // 受信済みを削除
                        chunks.removeElementAt(0);
                    }
                }
                // 削除
                if (0 < loadName.length()) {
                    // サーバー側データ削除
                    Http.request(Config.saveUrl + "&ver=" + BIN_VERSION + "&delete=" + loadName + ".bin", null, true);
                }
            }
            succeeded = true;

        } catch (Throwable t) { // OOMの可能性もある
            succeeded = false;
            if (!rejected) {
                errorCode = Http.getResultCode();
                serverMessage = Http.getUrl();
            }
        }

        // Cleared last so that succeeded and errorCode are already set when isActive() sees the
        // worker has finished.
        worker = null;
    }

    @Override
    public String toString() {
        return "SpForm:" + mode;
    }

    /**
     * Builds a short error log for the support screen; the form otherwise behaves like the default
     * constructor.
     */
    public SpForm(Throwable throwable) {
        super(3);
        errorLog = null;

        if (throwable != null) {
            errorLog = "";
            // Keeps only the last path segment of the last request URL without its extension, so a
            // URL ending in /dir/name.ext gives name, followed by the Http result code.
            if (Http.getUrl() != null) {
                String url = Http.getUrl();
                int p = url.lastIndexOf('/');
                if (p != -1) {
                    url = url.substring(p + 1);
                }
                p = url.lastIndexOf('.');
                if (p != -1) {
                    url = url.substring(0, p);
                }
                errorLog += url + "," + Http.getResultCode() + "\n";
            }

            // エラー名
            String text = throwable + "";
            // The throwable's text is trimmed to start at its simple class name, so
            // "java.io.IOException: msg" becomes "IOException: msg".
            String errorClass = throwable.getClass().getName();

            // クラス名
            int p = errorClass.lastIndexOf('.');
            if (p != -1) {
                errorClass = errorClass.substring(p + 1);
            }

            p = text.indexOf(errorClass);
            if (p != -1) {
                text = text.substring(p);
            }
            // Adds the default codes of the library exception types.
            if (throwable instanceof ConnectionException) {
                text += "," + ConnectionException.getDefaultCode();
            }
            if (throwable instanceof UIException) {
                text += "," + UIException.getNoneCode();
            }
            errorLog += text;
        }
    }

    // 検査例外を宣言なしで再送出する
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so any Throwable passes through; at the call site T is inferred
        // as RuntimeException, and since the method never returns, "throw sneakyThrow(t)"
        // satisfies the compiler without a throws clause.
        throw (T) thrown;
    }
}
