/*
 * Runs an online ranking screen that registers the player's best score, shows the player's ranks
 * for two periods and pages through other players' scores. update resets the state, may ask for a
 * name and starts a score registration request. Every request runs run on its own worker thread,
 * which stores responseBytes and then raises loadDone. isActive does nothing while the worker is
 * alive, handles the keys for the current mode when idle, and parses a finished response according
 * to the mode that is current, saving ranks and scores in appData.systemProperty. draw renders the
 * current mode from the same fields and shows a busy text while a request is pending.
 */
package form;

import ext.util.Lib;

import ralrarex.android.io.Http;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TextFormat;
import ralrarex.android.util.Base64;
import ralrarex.android.util.Language;
import ralrarex.android.util.Log;
import ralrarex.android.util.StringUtil;

import main.AppData;

import panel.MainPanel;

import surface.GameView;

import system.RalrarexService;
import system.RalrarexText;

/**
 * Online ranking form. mode 0 shows the player's own ranks, 1 picks a period, 2 lists one page of
 * ranks and 3 shows the rank texts. Each request runs on its own worker thread, and isActive polls
 * each frame for it to end.
 */
public class RankForm extends MyFormBase implements Runnable {
    /**
     * Indexes slotIndexes and also decides how the next finished response is parsed, so it must
     * stay within 0 to 3.
     */
    private int mode;
    /**
     * Selects the systemProperty slots for name, last score and best score (0 uses longs 0 and 1,
     * 1 uses longs 2 and 3) and the score format; only 0 and 1 have branches.
     */
    private int category;
    private String url;
    /**
     * Raised by the worker when the fetch ends and cleared by isActive after handling, so each
     * response is processed exactly once.
     */
    private boolean loadDone;
    private int frameCounter;
    /**
     * Non-null while a fetch runs; volatile so the frame thread sees the writes run makes before
     * clearing it.
     */
    private volatile Thread worker;
    /**
     * Stays null when the fetch threw.
     */
    private byte[] responseBytes;
    private int menuCursor;
    private int periodCursor;
    private static final String[] menuLabels = {
            "自分の順位を表示", "ランキングを表示"
    };
    private static final String[] periodLabels = {
            "1週間", "歴代"
    };
    /**
     * Rank texts of the form rank/total, one per comma entry of an own-rank response; update seeds
     * three placeholders.
     */
    private String[] rankTexts;
    /**
     * Per period, previous rank number minus new one, so a positive value means the player moved
     * up: 12 to 9 gives 3.
     */
    private long[] rankChanges;
    /**
     * Each row holds the rank, the score with commas and the base64-decoded name.
     */
    private String[][] rows;
    /**
     * Server's first page field; moving up requests prevPage - 1, and 0 means there is no earlier
     * page.
     */
    private int prevPage;
    /**
     * -1 means there is no further page.
     */
    private int nextPage;
    /**
     * Copied to loadMode when a page response arrives; applyMode uses title label 10 when loadMode
     * is 0.
     */
    private int requestMode;
    /**
     * Dims the screen while the first page request from mode 0 runs; isActive clears it on the
     * next idle frame.
     */
    private boolean showOverlay;
    private int loadMode;
    /**
     * Raised once an own-rank response has been stored; reset by update.
     */
    public boolean rankLoaded;
    /**
     * Title label index pair for each mode, read by applyMode.
     */
    private static final int[][] slotIndexes = {
            {0, 3},
            {0, 3},
            {29, 3},
            {0, 3}
    };
    /**
     * Raised when either period's rank number got smaller since the stored value.
     */
    public boolean rankImproved;

    public RankForm() {
        super(3);
    }

    @Override
    public final int getProperty(int code, int arg) {
        // touch ids of the cursor rows are 0x20000 | index
        int kind = ~0xffff & code;
        int result;
        switch (kind) {
            case 131072:
                result = (mode == 0) ? menuCursor : periodCursor;
                break;
            default:
                result = super.getProperty(kind, arg);
                break;
        }
        return result;
    }

    @Override
    public final boolean isActive() {
        boolean result;

        super.isActive();
        // A live worker means a request is in flight, and all input is ignored until it ends.
        if (worker == null) {
            if (!loadDone) {
                // Drops an error message sub form once the form is idle again.
                if (subForm != null) {
                    subForm = null;
                }

                showOverlay = false;
                // The modulo keeps the counter non-negative: from Integer.MAX_VALUE - 1 it goes to
                // 0 instead of overflowing.
                frameCounter = (frameCounter + 1) % Integer.MAX_VALUE;

                if (mode == 0) {
                    appData.imageResources.sebs[9].update();

                    int mask = 0x20000;
                    // 0x20000 moves up and 0x80000 down, wrapping at both ends: cursor 0 moving up
                    // becomes 1.
                    if (canvas.isKeyRepeated(mask)) {
                        menuCursor = (menuCursor - 1 + menuLabels.length) % menuLabels.length;
                    } else if (canvas.isKeyRepeated(0x80000)) {
                        menuCursor = (menuCursor + 1) % menuLabels.length;
                    }

                    mask = 0x100000;
                    // setMode(2) comes before the request so the answer is parsed as a page list;
                    // it opens the one-week period (code 1) at page 0.
                    if (canvas.isKeyTriggered(mask)) {
                        showOverlay = true;
                        periodCursor = 0;
                        requestMode = 1;
                        setMode(2);
                        startRequest(AppData.buildRankingUrl(String.valueOf(category), String.valueOf(1), "0"));
                    } else if (AppData.isSoftKeyPressed(3)) {
                        close();
                    }
                } else if (mode == 1) {
                    int mask = 0x20000;
                    // The up and down checks are independent, so both in one frame cancel out.
                    if (canvas.isKeyRepeated(mask)) {
                        periodCursor = (periodCursor - 1 + periodLabels.length) % periodLabels.length;
                    }
                    if (canvas.isKeyRepeated(0x80000)) {
                        periodCursor = (periodCursor + 1) % periodLabels.length;
                    }

                    mask = 0x100000;
                    if (canvas.isKeyTriggered(mask)) {
                        // Period code 1 is the one-week list and 3 the all-time list, always
                        // starting at page 0.
                        int period = (periodCursor == 0) ? 1 : 3;
                        requestMode = 1;
                        startRequest(AppData.buildRankingUrl(String.valueOf(category), String.valueOf(period), "0"));
                    } else if (AppData.isSoftKeyPressed(3)) {
                        setMode(0);
                    }
                } else if (mode == 3) {
                    if (AppData.isSoftKeyPressed(3)) {
                        setMode(0);
                    }
                } else if (mode == 2) {
                    int mask = 0x20000;
                    // Example: prevPage 2 requests page "1" with the period of the current cursor.
                    if (canvas.isKeyTriggered(mask) && prevPage > 0) {
                        startRequest(AppData.buildRankingUrl(String.valueOf(category), String.valueOf((periodCursor == 0) ? 1 : 3), String.valueOf(prevPage - 1)));
                    } else {
                        mask = 0x80000;
                        if (canvas.isKeyTriggered(mask) && nextPage != -1) {
                            startRequest(AppData.buildRankingUrl(String.valueOf(category), String.valueOf((periodCursor == 0) ? 1 : 3), String.valueOf(nextPage)));
                        } else if (AppData.isSoftKeyPressed(29)) {
                            setTitles(AppData.labels[30], AppData.labels[3]);
                            periodCursor = 1;
                            startRequest(AppData.buildRankingUrl(String.valueOf(category), String.valueOf(3), "0"));
                        } else if (AppData.isSoftKeyPressed(30)) {
                            setTitles(AppData.labels[29], AppData.labels[3]);
                            periodCursor = 0;
                            startRequest(AppData.buildRankingUrl(String.valueOf(category), String.valueOf(1), "0"));
                        } else if (AppData.isSoftKeyPressed(3)) {
                            formManager.blockInput();
                            setMode(0);
                        }
                    }
                }
                result = true;
            } else {
                // Restores the soft key titles that startRequest cleared.
                applyMode();
                int code = Http.takeResultCode();
                // A non-zero HTTP result code shows its message and skips parsing.
                if (code != 0) {
                    switchTo(SubForm.createMessage(Http.takeErrorMessage()));
                } else {
                    try {
                        if (mode == 0) {
                            String[] writtenScore = StringUtil.split(new String(responseBytes), "\n", false, false);
                            String[] rankEntry = StringUtil.split(writtenScore[0], ",", false, false);
                            rankTexts = new String[rankEntry.length];
                            for (int i = 0; i < rankTexts.length; i++) {
                                String[] rankInfo = StringUtil.split(new String(rankEntry[i]), "|", false, false);
                                rankTexts[i] = translateReplace("<0>位/<1>位", rankInfo[0] + "\t" + rankInfo[1]);
                            }

                            long score = Long.parseLong(writtenScore[1]);
                            // The registered score goes into the last-score slot and raises the
                            // best slot only when it is higher.
                            if (category == 0) {
                                appData.systemProperty.longs[1] = score;
                                if (appData.systemProperty.longs[0] < score) {
                                    appData.systemProperty.longs[0] = score;
                                    appData.systemProperty.strings[0] = "[以前のスコア]";
                                }
                            } else if (category == 1) {
                                appData.systemProperty.longs[3] = score;
                                if (appData.systemProperty.longs[2] < score) {
                                    appData.systemProperty.longs[2] = score;
                                    appData.systemProperty.strings[1] = "[以前のスコア]";
                                }
                            }

                            // Entries 1 and 3 hold the ranks of the two periods, kept in longs[6]
                            // and longs[7]; with fewer than four entries the index throws and the
                            // error message is shown.
                            int[] indices = {1, 3};
                            int[] slots = {6, 7};
                            for (int i = 0; i < indices.length; i++) {
                                String[] rankInfo = StringUtil.split(new String(rankEntry[indices[i]]), "|", false, false);
                                long rankNum = Long.valueOf(rankInfo[0]).longValue();
                                // 0 means no rank stored yet, so the first value is just stored
                                // and no change is reported.
                                if (appData.systemProperty.longs[slots[i]] == 0) {
                                    appData.systemProperty.longs[slots[i]] = rankNum;
                                } else if (rankNum != appData.systemProperty.longs[slots[i]]) {
                                    // Stored 12 and new 9 give +3 and set rankImproved; stored 9
                                    // and new 12 give -3.
                                    rankChanges[i] = appData.systemProperty.longs[slots[i]] - rankNum;
                                    if (rankChanges[i] > 0) {
                                        rankImproved = true;
                                    }
                                    String msg = "ランク変動 = " + rankChanges[i];
                                    Log.notifyListener();
                                    appData.systemProperty.longs[slots[i]] = rankNum;
                                }
                            }
                            rankLoaded = true;
                            appData.saveSystemData();
                        } else if (mode == 1 || mode == 2) {
                            String[] writtenScore = StringUtil.split(new String(responseBytes), "\n", false, false);
                            String[] page = StringUtil.split(writtenScore[0], ",", false, false);
                            prevPage = Integer.parseInt(page[0]);
                            nextPage = Integer.parseInt(page[1]);

                            String[] entries = StringUtil.split(writtenScore[1], ",", false, false);
                            rows = new String[entries.length][];
                            for (int i = 0; i < rows.length; i++) {
                                rows[i] = StringUtil.split(entries[i], "|", false, false);
                                rows[i][1] = formatWithCommas(Long.parseLong(rows[i][1]));
                                rows[i][2] = new String(Base64.decode(rows[i][2]));
                            }
                            // A response to a mode 1 request lands here too and switches the form
                            // to the page list.
                            loadMode = requestMode;
                            setMode(2);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        subForm = SubForm.createPlainMessage("エラーが発生しました");
                        switchTo(subForm);
                    }
                }

                // Clearing loadDone returns the form to idle input handling.
                responseBytes = null;
                loadDone = false;
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public final boolean update() {
        // Runs each time the form is opened and resets cursors, flags and rank data.
        super.update();
        menuCursor = 0;
        periodCursor = 0;
        loadDone = false;
        rankLoaded = false;
        rankImproved = false;

        // Three placeholders, so draw's lookup of entry 3 falls back to its own placeholder until
        // a response arrives.
        rankTexts = new String[3];
        for (int i = 0; i < rankTexts.length; i++) {
            rankTexts[i] = translateReplace("<0>位/<1>位", "---\t---");
        }

        rankChanges = new long[periodLabels.length];
        for (int i = 0; i < rankChanges.length; i++) {
            rankChanges[i] = 0L;
        }

        // Mode 0 is set before the registration request so its answer is parsed as own ranks.
        setMode(0);
        // The ranking lists players by name: one without a name is asked for it first.
        if (appData.systemProperty.strings[category].length() == 0) {
            String name = new MainPanel("名前", "", 16).showAndWait(canvas);
            if (name != null) {
                appData.systemProperty.strings[category] = name;
                appData.saveSystemData();
            }
        }
        long score = appData.systemProperty.longs[0];
        // Without a best score above 0 no request is made and the ranks stay placeholders.
        if (score > 0) {
            startRequest(AppData.buildRegistScoreUrl(String.valueOf(category), String.valueOf(score), appData.systemProperty.strings[category]));
        }
        return true;
    }

    @Override
    public final boolean isVisible() {
        return true;
    }

    @Override
    public final void setProperty(int code, int value) {
        // Same masking as getProperty. The value goes to the menu cursor in mode 0 and to the
        // period cursor in every other mode.
        int kind = ~0xffff & code;
        switch (kind) {
            case 131072:
                if (mode == 0) {
                    menuCursor = value;
                } else {
                    periodCursor = value;
                }
                break;
            default:
                super.setProperty(kind, value);
        }
    }

    @Override
    public final void draw(Graphics guit) {
        guit.setTranslate(0, 0);
        try {
            super.draw(guit);
            // While a sub form is shown only the base form is drawn.
            if (subForm == null) {
                Font f = guit.getFont();


                String headerLabel;
                String serverText;
                long serverValue;
                String playerText;
                long playerValue;
                if (mode == 0) {
                    headerLabel = "Netランキング";
                    AppData.drawTitle(guit, RalrarexText.localize(headerLabel));
                    AppData.drawPanel(guit, 9, 26, 196, 149);
                    // A last registered score below the best means the best is not registered yet,
                    // so a tag is appended, without a space in Japanese.
                    playerValue = appData.systemProperty.longs[1];
                    long highScore = appData.systemProperty.longs[0];
                    playerText = appData.systemProperty.strings[0 + category];
                    if (playerValue < highScore) {
                        playerText = playerText + (Language.isJapanese() ? "" : " ") + Language.translate("(未登録)");
                    }

                    guit.setColor(AppData.colorDarkGray);
                    guit.drawFormattedText(TextFormat.parse("10, , +1"), playerText, 107.0F, 33.0F, 2);

                    int panelRight = 201;
                    guit.setRgb(223, 220, 220);
                    int panelX = 13;
                    guit.fillRect(panelX, 49.0F, panelRight - panelX, 26.0F);

                    // Reused here as the y coordinate of the high score label.
                    serverValue = 56;
                    guit.setRgb(60, 100, 200);
                    guit.drawString("\uff8a\uff72\uff7d\uff7a\uff71", panelX + 32, (int) serverValue);

                    serverText = "";
                    if (category == 0) {
                        serverText = translateReplace("<0>pt", formatWithCommas(highScore));
                    } else if (category == 1) {
                        serverText = formatMoney(highScore);
                    }

                    guit.setRgb(200, 100, 60);
                    guit.drawString(serverText, panelRight - 28, 57.0F, 4);

                    guit.setColor(AppData.colorDarkGray);
                    guit.drawString("順位", 107.0F, 83.0F, 2);

                    guit.setRgb(0, 89, 255);
                    guit.drawSegment(15.0F, 101.0F, 199.0F, 101.0F);

                    // Same busy test as isActive: worker alive or response not yet handled.
                    if (worker == null && !loadDone) {
                        for (int i = 0; i < periodLabels.length; i++) {
                            int rowY = 107 + i * 34;
                            guit.setRgb(0, 89, 255);
                            guit.drawString(periodLabels[i], 20.0F, rowY);

                            String rankSummary = "---位/---位";
                            // Entries 1 and 3 match the ones isActive reads rank numbers from.
                            int rankIndex = new int[] {1, 3}[i];
                            if (rankIndex < rankTexts.length) {
                                rankSummary = rankTexts[rankIndex];
                            }

                            guit.setColor(AppData.colorDarkGray);
                            guit.drawString(rankSummary, 129.0F, rowY, 2);

                            // A negative change is negated so the text always shows a positive
                            // count.
                            if (rankChanges[i] != 0L) {
                                long change = rankChanges[i];
                                int changeY = rowY + 17;
                                if (change > 0L) {
                                    guit.setRgb(196, 207, 255);
                                    String changedText = translateWithArg("前回から <0> \uff71\uff6f\uff8c\uff9f!", change);
                                    guit.drawString(changedText, 199.0F, changeY, 4);
                                } else {
                                    guit.setRgb(255, 183, 183);
                                    String droppedText = translateWithArg("前回から <0> \uff80\uff9e\uff73\uff9d!", -change);
                                    guit.drawString(droppedText, 199.0F, changeY, 4);
                                }
                            }
                        }
                    } else {
                        guit.setColor(AppData.colorDarkGray);
                        guit.drawString("通信中", 107.0F, 137.0F, 34);
                    }

                    guit.setColor(AppData.colorDarkGray);
                    headerLabel = "上位のスコア";
                    Lib.drawTitleBar(guit, headerLabel);
                } else if (mode == 1) {
                    headerLabel = "現在の\uff8c\uff9f\uff9a\uff72\uff8e\uff9f\uff72\uff9d\uff84";
                    drawTextBox(guit, 180, 180, headerLabel, 8, 8, 8, 4);

                    guit.setColor(Graphics.argb(0, 0, 60));
                    serverText = "いつの\uff97\uff9d\uff77\uff9d\uff78\uff9e";
                    guit.drawFormattedText(TextFormat.parse(",-20"), serverText, 84.0F, 90.0F);
                    guit.drawFormattedText(TextFormat.parse(",-20"), "を見ますか？", 84.0F, 106.0F);

                    if (worker == null && !loadDone) {
                        // The list frame and the highlighted row are drawn only when idle; during
                        // a request the busy text takes their place.
                        int rowTop = 138 + 10;
                        AppData.drawListFrame(guit, 67, 142, 174, 184);
                        for (int i = 0; i < periodLabels.length; i++) {
                            // rowTop is 148, so rows fall at 148 and 166. The touch id 0x20000 | i
                            // is what getProperty and setProperty read back.
                            int rowY = rowTop + i * 18;
                            if (i == periodCursor) {
                                guit.setColor(Graphics.argb(205, 235, 111));
                                guit.fillRect(72.0F, rowY - 1, 97.0F, 14.0F);
                            }

                            guit.setColor(Graphics.argb(0, 0, 60));
                            guit.drawString(periodLabels[i], 120.0F, rowY, 2);
                            GameView.addTouchArea(guit, 11, 72, rowY, 97, 14, 131072 | i, TouchOption.create().margin(20, 20, 10, 10));
                        }
                    } else {
                        guit.setColor(Graphics.argb(0, 0, 0));
                        guit.drawString("通信中", 120.0F, 156.0F, 2);
                    }
                } else if (mode == 3) {
                    // Shows rankTexts 0 and 1, labels right-aligned at x 106 and ranks centered at
                    // x 158, on rows y 92 and 118.
                    headerLabel = "現在の\uff8c\uff9f\uff9a\uff72\uff8e\uff9f\uff72\uff9d\uff84";
                    drawTextBox(guit, 180, 180, headerLabel, 8, 8, 8, 4);

                    guit.setColor(Graphics.argb(0, 0, 0));
                    guit.drawString("順位", 108.0F, 66.0F);
                    guit.setColor(Graphics.argb(0, 90, 255));
                    guit.drawSegment(43.0F, 84.0F, 196.0F, 84.0F);

                    for (int i = 0; i < periodLabels.length; i++) {
                        guit.setColor(Graphics.argb(0, 90, 255));
                        guit.drawString(periodLabels[i], 106 - f.stringWidth(Language.translate(periodLabels[i])), 98 + i * 26 + 6 - 12);

                        guit.setColor(Graphics.argb(0, 0, 0));
                        guit.drawString(rankTexts[i], 120 - f.stringWidth(rankTexts[i]) / 2 + 38, 98 + i * 26 + 6 - 12);
                    }

                    // Reused as the back key code 2.
                    serverValue = 2;
                    GameView.setBackKey((int) serverValue);
                } else if (mode == 2) {
                    drawPageList(guit);
                }

                // Half-transparent black over the whole view, drawn last so it covers every mode.
                if (showOverlay) {
                    guit.setTranslate(0, 0);
                    guit.setColor(Graphics.argb(0, 0, 0));
                    guit.setBlend(0, 128);
                    guit.fillRect(0.0F, 0.0F, gameView.getWidth(), gameView.getHeight());
                }
            }
        } finally {
            // Resets the translation even when drawing throws.
            guit.setTranslate(0, 0);
        }
    }

    private void drawPageList(Graphics guit) {
        // The box title names the period of periodCursor.
        String boxTitle = RalrarexText.localizeWithArgument("<0>の\uff97\uff9d\uff77\uff9d\uff78\uff9e", RalrarexText.localize(periodLabels[periodCursor]));
        int[] bounds = drawTextBox(guit, 180, 220, boxTitle, 8, 8, 8, 4);

        // Busy text is centered between the box bounds 6 and 8.
        if (worker != null || loadDone) {
            guit.setColor(Graphics.argb(0, 0, 0));
            int lineY = bounds[6];
            int lineHeight = bounds[8] - bounds[6];
            guit.drawString("通信中", 120.0F, lineY + lineHeight / 2, 34);
        } else {
            // Arrows appear only where a page exists; touch id 17 covers the top 66 pixels and 19
            // the strip from y 213 down.
            if (prevPage > 0) {
                appData.imageResources.drawFrame(guit, 120, 36, 8, 0);
                GameView.addTouchArea(guit, 4, 0, 0, gameView.getWidth(), 66, 17, null);
            }
            if (nextPage != -1) {
                appData.imageResources.drawFrame(guit, 120, 183, 8, 2);
                GameView.addTouchArea(guit, 4, 0, 213, gameView.getWidth(), gameView.getHeight() - 213 + 30, 19, null);
            }

            Font f = guit.getFont();

            int rowY = 52;
            for (int i = 0; i < rows.length; i++) {
                // The player's best score for the category, or -1; rows are compared after
                // stripping commas, so "12,345" matches 12345.
                long highlighted = -1L;
                if (category == 0) {
                    highlighted = appData.systemProperty.longs[0];
                }
                if (category == 1) {
                    highlighted = appData.systemProperty.longs[2];
                }
                if (highlighted == Long.parseLong(StringUtil.replaceAll(rows[i][1], ",", ""))) {
                    guit.setRgb(255, 187, 76);
                    guit.fillRect(48.0F, rowY - 1, 148.0F, 13.0F);
                }

                guit.setColor(Graphics.argb(255, 0, 0));
                String rankText = translateReplace("<0>位", rows[i][0]);
                guit.drawString(rankText, 50.0F, rowY);
                guit.setColor(Graphics.argb(0, 90, 255));
                guit.drawString(rows[i][2], 50 + f.stringWidth(rankText), rowY);

                guit.setColor(Graphics.argb(0, 0, 0));
                // Categories other than 0 and 1 repeat the rank text as the value.
                String valueText = rankText;
                if (category == 0) {
                    valueText = translateReplace("<0>pt", rows[i][1]);
                } else if (category == 1) {
                    long value = Long.parseLong(StringUtil.replaceAll(rows[i][1], ",", ""));
                    valueText = formatMoney(value);
                }

                // Right-aligned at x 190; rows start at y 52 and step 13 pixels.
                guit.drawString(valueText, 190 - f.stringWidth(valueText), rowY);
                rowY += 13;
            }
        }
    }

    @Override
    public final boolean isFinished() {
        super.isFinished();
        return true;
    }

    /**
     * Example: mode 2, loaded with requestMode 1 and periodCursor 1, sets labels 30 and 3,
     * matching the titles soft key 29 sets.
     */
    private void applyMode() {
        // One entry per mode, so mode must stay within 0 to 3.
        int[] indexes = slotIndexes[mode];
        if (indexes != null) {
            int first = indexes[0];
            int second = indexes[1];
            // the page list title depends on how it was opened and on the period
            if (mode == 2) {
                if (loadMode == 0) {
                    first = 10;
                } else if (periodCursor == 0) {
                    first = 29;
                } else if (periodCursor == 1) {
                    first = 30;
                }
            }
            setTitles(AppData.labels[first], AppData.labels[second]);
        }
    }

    private void setMode(int mode) {
        this.mode = mode;
        applyMode();
    }

    private void startRequest(String urlPath) {
        // loadDone is lowered before the thread starts so a stale flag cannot be mistaken for this
        // response, and titles are cleared so no soft key label shows while busy.
        url = urlPath;
        loadDone = false;
        setTitles("", "");
        worker = new Thread(this);
        worker.start();
    }

    @Override
    public void run() {
        try {
            // Exceptions are swallowed; responseBytes then stays null and isActive reports a parse
            // error.
            responseBytes = RalrarexService.fetchBytes(url);
        } catch (Exception ex) {
            // ignore
        } finally {
            // loadDone is set before worker is cleared, so when the frame thread reads worker as
            // null through the volatile field it also sees loadDone and responseBytes.
            loadDone = true;
            worker = null;
        }
    }

    @Override
    public String toString() {
        return "RankForm:" + mode;
    }
}
