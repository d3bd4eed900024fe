/*
 * Shows install-bonus apps, filtered by form index and weekday, as an icon grid and handles
 * claiming the accumulated bonus. setupFirst and loadInstallList build pendingItems and a
 * ScrollList. updateIntro then steps through phase 0 (entry), phase 1 (input) and phase 2 (exit,
 * then close), and drawIntro paints that state each frame. subValue holds the grid cursor and
 * drawIntro copies it into secondaryValue, which the install key and the panel touch area read.
 * Claiming opens a second instance as child, whose result code updateIntro reads on the next poll;
 * updatePageTwo, updatePageThree, drawPreviousBonus and drawExtra drive the receive screens.
 */
package system.form.install;

import ext.util.ExInt;
import ext.util.ExLong;
import ext.util.Lib;
import ext.util.ScrollList;

import form.SubForm;

import java.util.Calendar;
import java.util.Vector;

import ralrarex.android.graph.Graph;
import ralrarex.android.io.RecordStore;
import ralrarex.android.io.Storage;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.JarInflater;
import ralrarex.android.util.Language;
import ralrarex.android.util.Log;
import ralrarex.android.util.StringUtil;

import main.AppData;

import surface.GameView;

import system.install.ui.GameAppInfo;
import system.install.ui.InstallBonusData;
import system.install.ui.InstallData;

/**
 * The fields used here but not declared here (install, index, type, phase, stepCounter, offsetX,
 * pendingItems, scrollList, subValue and others) are inherited and form the state shared by the
 * methods below.
 */
public class SocialTasteForm extends InstallForm {

    /**
     * Weekday number from 1 to 7 used to filter the list. It is seeded from install.dayOfWeek and
     * wrapped by the arrow keys in updateIntro, so 7 steps to 1 and 1 steps back to 7.
     */
    private int weekday;

    // コンストラクタ。
    private SocialTasteForm() {
        // Used only for the claim child created in updateIntro, so that instance runs with type 1
        // and index 2. Because its type is not 0, its isFinished leaves the shared default icon
        // alone.
        super(1, 2);
    }
    public SocialTasteForm(int type, int index) {
        super(type, index);
    }

    // 情報準備。
    private void loadInstallList() {
        Lib.collectMemory();

        // アイコン画像群。
        JarInflater ji;
        try {
            // Reads the icon archive record, and RecordStore.closeAll runs only if the read
            // succeeds. One JarInflater built from these bytes supplies the icon of every matching
            // entry.
            byte[] data = RecordStore.open(1).read(3);
            RecordStore.closeAll();
            ji = new JarInflater(data);
        } catch (OutOfMemoryError e) {
            Log.notifyListener();
            Lib.collectMemory();
            ji = new JarInflater(Storage.readRecord(false, "safemode.dat"));
            if (InstallData.defaultImage == null) {
                InstallData.defaultImage = Image.createImage(ji.read("icon.png"));
            }
        }

        // ボーナス情報。
        int bonusId = -1;
        // bonusId stays -1 when there is no bonus data, and that value is then passed to
        // isMatching as is.
        InstallBonusData bonusData = install.getBonusData();
        if (bonusData != null) {
            bonusName = bonusData.name;
            bonusId = bonusData.gameId.getIntValue();
        }
        else {
            bonusName = "";
        }

        // 一覧。
        pendingItems = new Vector<>();
        GameAppInfo info = install.getAppInfo();
        // Every entry's image is released first, so entries dropped for a new weekday lose their
        // icons. Kept entries have text, match index, bonus id and weekday, have an imageIndex
        // different from the current app's game id, and do not have imageIndex 999.
        for (int i=0; i<install.installDatas.length; i++) {
            InstallData data = install.installDatas[i];
            data.releaseImage();
            if (data.hasText() && data.isMatching(index, bonusId, weekday) &&
                    (info == null || data.imageIndex != info.getGameId()) && data.imageIndex != 999) {
                // The flag records whether the package is installed on the device; drawIntro dims
                // the icon and shows the installed label for flagged entries.
                boolean installed = Lib.isPackageInstalled(data.getPackageName());
                data.setFlagged(installed);
                data.loadImage(ji);
                pendingItems.add(data);
            }
        }

        // ソート。
        InstallData.sortByOrder(pendingItems);

        // 初期値。
        subValue = 0;
        secondaryValue = 0;

        // Rebuilt on every reload so the scroll state and the item count match the new list.
        // subValue 0 is the first cell; with an empty list, drawIntro and updateIntro check
        // isEmpty before reading an entry.
        scrollList = new ScrollList(6, 3, pendingItems.size(), pendingItems.size(), 28, 10);
    }

    @Override
    public final boolean isFinished() {
        // Always reports finished after the base call. Only a type 0 form disposes the shared
        // default icon, so the type 1 claim child leaves it to its parent.
        super.isFinished();
        if (type == 0) {
            if (InstallData.defaultImage != null) {
                InstallData.defaultImage.dispose();
                InstallData.defaultImage = null;
            }
        }
        return true;
    }

    @Override
    public final boolean onTouch(TouchEvent te) {
        return super.onTouch(te);
    }


    /** イントロ初期化。 */
    @Override
    protected final void setupFirst() {
        // weekday must be set before loadInstallList, because the list is filtered by it.
        weekday = install.dayOfWeek.getIntValue();
        loadInstallList();
        subValue = 0;
        secondaryValue = 0;
        createBackBuffer();
    }

    /** 二重枠とグラデーション背景の描画。 */
    private static void drawTwoToneFrame(Graphics g, int x, int y, int w, int h, int col1, int col2, int gradTop, int gradBottom) {
        // Draws the outer border in col1 and a second border one pixel inside it in col2. The
        // interior, inset by two pixels on each side, is filled by Lib.fillGradient from gradTop
        // to gradBottom; for a width of 199 the fill is 195 wide.
        g.setColor(col1);
        g.drawRectFrame(x, y, w-1, h-1);
        g.setColor(col2);
        g.drawRectFrame(x+1, y+1, w-2-1, h-2-1);
        Lib.fillGradient(g, x+2, y+2, w-4, h-4, gradTop, gradBottom, 4);
    }
    @Override
    protected final void drawIntro(Graphics g) {
        // When the clock value is -1 nothing is drawn, and updateIntro closes the form on the same
        // condition.
        if (ClockTime.getTime() != -1L) {
            // 時刻が取得できている場合のみ。
            int oldx = g.getTranslateX();
            int oldy = g.getTranslateY();
            g.setTranslate(0, 0);
            // The back buffer is drawn with the translation cleared so it lands at the screen
            // origin, then the caller's translation is restored for everything after it.
            g.drawImage(getBackBuffer(), 0, 0);
            g.setTranslate(oldx, oldy);

            // 選択中の項目。
            secondaryValue = subValue;

            // 1日1回可能かどうか。
            boolean isActiveBonus = install.needsBonus();

            // 受取り状態。
            int startX = screenWidth/2-99;
            drawTwoToneFrame(g, startX, 1, 199, 22,
                    Graphics.argb(218, 228, 255), Graphics.argb(178, 198, 255),  Graphics.argb(44, 91, 172), Graphics.argb(19, 52, 148));
            String backState;
            if (isActiveBonus) {
                // While a bonus is pending, the remaining count is always shown as 1.
                backState = translateWithArg("本日あと<0>回受取れます",  1);
            }
            else {
                backState = "本日 受取済み";
            }
            g.setRgb(0xff, 0xff, 0xff);
            // The 199-wide status box starts 99 px left of screen centre, so adding 99 gives the
            // centre x for the text, which is drawn with anchor 34.
            startX += 99;
            g.drawString(backState, startX,  12, 34);

            //--- ネタ情報 ---
            // 正方形配置を算出。
            int[] coord = Lib.layout(240, 240, 0, gameView.getWidth(), gameView.getHeight(), 34);
            // From here on, coordinates are relative to the 240x240 square, and offsetX adds the
            // horizontal shift that updateIntro recomputes in each phase.
            g.setTranslate(coord[0]+ offsetX, coord[1]);

            // 背景。
            drawTwoToneFrame(g, 0, 0, 240, 240, Graphics.argb(35, 96, 101), Graphics.argb(115, 217, 230), Graphics.argb(118, 201, 230),  Graphics.argb(64, 137, 230));

            // アイコン・タイトル。
            // none when no entry matches the form or weekday
            InstallData currentData = pendingItems.isEmpty() ? null : pendingItems.elementAt(secondaryValue);

            // タイトルバー。
            drawTwoToneFrame(g, 4, 0, 232, 39, Graphics.argb(216, 224, 255), Graphics.argb(151, 188, 192), Graphics.argb(24, 133, 255),  Graphics.argb(2, 98, 255));
            resourceManager.drawSeb(g, 15, 39-3, 3);
            resourceManager.drawSeb(g, 240-16, 39-3, 4);
            // アピール。
            int animUnit = (stepCounter / 60);
            // animUnit changes every 60 steps. In phase 1, stepCounter wraps at 120 while a bonus
            // is pending, giving units 0 and 1 only; otherwise it wraps at 180, so the
            // last-received panel (unit 2) appears only once today's bonus is gone.
            if (animUnit % 3 == 0) {

                String[] lines = {"ゲームをインストールして", translateReplace("<0>をゲット！！", bonusName)};

                Font font = g.getFont();
                // lines[0] is the three segments joined, so centring on its width places the
                // segments drawn below back to back, with wl advancing by each segment's width.
                int wl = (240-font.stringWidth(lines[0]))/2;
                for (int m=0; m<3; m++) {
                    int col = Graphics.argb(0xff, 0xff, 0xff);
                    int edge = Graphics.argb(0x02, 0x92, 0xb1);
                    String out = "";
                    if (m == 0) {
                        out = "ゲームを";
                    }
                    else if (m == 1) {
                        out = "インストール";
                        col = Graphics.argb(0xf1, 0xe3, 0x72);
                        edge = Graphics.argb(0x6d, 0x65, 0x0e);
                        // On alternate 10-tick periods the middle word is skipped but its width is
                        // still added, so it blinks while the following segment keeps its place.
                        if (tickCount/10%2 == 0) {
                            wl += font.stringWidth("インストール");
                            continue;
                        }
                    }
                    else if (m == 2) {
                        out = "して";
                    }
                    g.setColor(col);
                    g.drawStringOutlined(out, wl, 6, edge);
                    wl += font.stringWidth(out);
                }
                for (int m=1; m<lines.length; m++) {

                    g.setRgb(0xf3, 0xa5, 0x87);
                    // The second line drops by one pixel on alternate 10-tick periods; for m 1 its
                    // y is 21 or 22.
                    g.drawStringStyled(lines[m], 240/2, 1+m*20+ (tickCount/10%2), Graphics.argb(125, 43, 12), 2);
                }
            }
            else if (animUnit % 3 == 1) {

                String[] lines = {"まずは無料ゲームで試してみてね!", "※Google Play版のみ対応※"};
                g.setRgb(209, 226, 255);
                for (int m=0; m<lines.length; m++) {
                    g.drawString(lines[m], 240/2, 5+m*17, 2);
                }
            }
            else if (animUnit % 3 == 2) {
                // 前回受取り日時。
                GameAppInfo targetInfo = install.getAppInfo();
                // Nothing is drawn in this slot when there is no app info.
                if (targetInfo != null) {
                    long date = targetInfo.getLastReceivedTime();
                    today.setTime(date);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(today);
                    int y = calendar.get(Calendar.YEAR);
                    int m = calendar.get(Calendar.MONTH)+1;
                    int d = calendar.get(Calendar.DAY_OF_MONTH);
                    int wk = calendar.get(Calendar.HOUR_OF_DAY);
                    int n = calendar.get(Calendar.MINUTE);

                    g.setColor(AppData.textColor);
                    // The tab-separated arguments fill <0> to <4> in order: year, month, day, hour
                    // and minute. Only the minute goes through padZero.
                    g.drawString(translateReplace("前回  <0>/<1>/<2> <3>:<4>  受取り", "" + y + "\t" + m +"\t" + d + "\t" + wk + "\t" + StringUtil.padZero("" + n)),
                            240 / 2, 14, 2);
                }
            }



            // Form index 4 adds a weekday header with arrows on both sides and pushes the grid
            // down by 12 px.
            if (index == 4) {
                // 曜日。
                Lib.drawNestedRects(g, 17, 42, 206, 20, Graphics.argb(255, 255, 255), Graphics.argb(0, 45, 138));
                String str = Language.translate(AppData.getWeekdayName(weekday) +"曜");
                g.setColor(AppData.textColor);
                g.drawString(translateReplace("<0>日のﾎﾞｰﾅｽｱﾌﾟﾘはこちら", str), 240/2, 53, 34);
                // Arrow touch ids 8 and 9 sit at the two ends of the header, and their x shifts by
                // 0 to 2 px every 12 blink ticks.
                GameView.registerArrow(g, 23, 7-(blinkTick2/12)%3, 51, resourceManager.sebs[8], 3, 8, TouchOption.create().margin(120, 40, 20, 10));
                GameView.registerArrow(g, 23, 230+(blinkTick2/12)%3, 51, resourceManager.sebs[8], 1, 9, TouchOption.create().margin(40, 120, 20, 10));
            }

            // グリッド
            int gridY = 56;
            if (index == 4) gridY += 12;
            // Cells are 30 px apart across and getCellStride apart down. gridH is 30*columns-2,
            // which is 88 if getColumns returns 3, and the gauge sits two pixels to the right of
            // that.
            int cy = scrollList.getCellStride();
            int gridH = (30*scrollList.getColumns())-2;
            scrollList.drawGauge(g, 31+gridH+2, gridY);
            scrollList.clipToView(g, 31, gridY, gridH);
            scrollList.addDragArea(g, 31, gridY, gridH);
            // セル。
            int dy = scrollList.getScrollPixels();
            int gridAreaH = scrollList.getViewHeight();
            int width = scrollList.getColumns();
            // Cell i lies at column i%width and row i/width, shifted by the scroll offset dy.
            // Cells lying wholly above or below the view are skipped, so they neither draw nor
            // register a row area.
            for (int i=0; i<pendingItems.size(); i++) {
                // グリッド領域外なら処理しない。
                int cellX = 31 + (i%width)*30;
                int cellY = gridY+dy+(i/width)*cy;
                if (cellY+cy < gridY || cellY > gridY+gridAreaH) {
                    continue;
                }
                InstallData data = pendingItems.elementAt(i);
                drawInstallIcon(g, data, cellX, cellY, 28, 28, true, true);
                scrollList.addRowArea(g, cellX, cellY, 28, 28, gridY, i, 17);
            }

            // スクロールリストクリップ。
            ScrollList.popClip(g);
            // 配置画像のクリッピング。
            g.setClipRect(28, gridY-3, gridH+6, gridAreaH+6);
            // カーソル。
            drawBlinkBox(g, 31+(subValue%width)*30-2, gridY+dy+(subValue/width)*cy-2, 31, 31);
            // The cursor box drawn above starts 2 px before its cell and is 31 wide, so the clip
            // is widened by 3 px on each side to keep its edges visible; the clip is then cleared.
            g.resetClip();

            // 選択中のネタ。
            Lib.fillRect(g, Graphics.argb(37, 78, 184), 2, 177, 240-4, 61);

            // currentData is null when the list is empty, and then only the panel background and
            // the lower arrows are drawn.
            if (currentData != null) {
                g.drawImage(currentData.image, 8+2, 177+2);
                // Installed entries get their icon drawn a second time under a blend state, and
                // their info box is darkened further down with drawPanelAlpha.
                if (currentData.isFlagged()) {
                    g.setBlendState(0, 128, 0);
                    g.drawImage(currentData.image, 8+2, 177+2);
                    g.resetBlend();
                }

                g.setRgb(0x3e, 0x65, 0x88);
                g.fillRect(69, 177+2, 163+2, 55+2);
                g.setRgb(0x43, 0xB6, 0xFF);
                g.fillRect(69+1, 177+3, 163, 55);
                // DLボタン背景0.
                Lib.fillGradient(g, 71, 198, 161, 36, Graphics.argb(4, 122, 219), Graphics.argb(0x1, 0x86, 0xEA), 2);
                // DLボタン背景1.
                g.setRgb(0, 0x22, 0x94);
                g.fillRect(69+2, 177+4, 163-2, 17);

                // 課金かどうか。
                g.setColor(AppData.textColor);
                // isAvailable picks the free or paid label; the title is drawn right-aligned at x
                // 228 with anchor 4.
                g.drawString(currentData.isAvailable() ? "無料" : "有料", 76, 184);
                g.drawString(currentData.getTitle(), 228, 184, 4);
                // 「する」
                if (!currentData.isFlagged()) {
                    g.setRgb(0xf7, 0xff, 0x00);
                }
                g.drawString(Language.translate("ｲﾝｽﾄｰﾙ") + (currentData.isFlagged() ? Language.translate("済") : Language.translate("する")), 69+82, 177+24, 2);

                if (currentData.isFlagged()) {
                    Lib.drawPanelAlpha(g, Lib.colorBlack, 69, 177+2, 163+2, 55+2);
                }

                // 下部説明文。
                g.setRgb(0x77, 0xA5, 0xCC);
                // A non-zero requirement is used as a weekday number to name the day in the reward
                // text; 0 gives the every-day wording.
                int bonusMode = currentData.getRequirement(index);
                if (bonusMode != 0) {
                    g.drawString(translateReplace("<0>に<1>+<2>枚もらえる", Language.translate(AppData.getWeekdayName(bonusMode)+"曜") +"\t"+ bonusName +"\t"+ currentData.getBonus()), 151, 219, 2);
                }
                else {
                    g.drawString(translateReplace("毎日<0>+<1>枚もらえる", bonusName +"\t"+ currentData.getBonus()),
                            151, 219, 2);
                }

                // The touch id is 0x20000 ORed with the selected index, so a touch on the panel
                // carries the entry it belongs to.
                GameView.addTouchArea(g, 10, 10, 177, 240-10-6, 55+6, 0x20000 | secondaryValue, TouchOption.create(16).margin(30, -30, 0, 0));
            }
            // Arrow touch ids 16 and 18 flank the selected-item panel and use the same 0 to 2 px
            // wobble as the header arrows.
            GameView.registerArrow(g, 23, 7-(blinkTick2/12)%3, 205, resourceManager.sebs[8], 3, 16, TouchOption.create().margin(120, 40, 30, 20));
            GameView.registerArrow(g, 23, 230+(blinkTick2/12)%3, 205, resourceManager.sebs[8], 1, 18, TouchOption.create().margin(40, 120, 30, 20));

            // Only the vertical translation is reset, so the bottom buttons keep the square's x
            // position plus offsetX.
            g.setTranslate(g.getTranslateX(), 0);

            // 下段ボタン。
            int butY = screenHeight-22;
            int gc1, gc2;
            // While a bonus is pending, the claim button switches between two gradient pairs every
            // 12 blink ticks; otherwise it uses the plain blue pair.
            if (isActiveBonus) {
                if (blinkTick2/12%2 == 0) {
                    gc1 = Graphics.argb(229, 210, 28);
                    gc2 = Graphics.argb(210, 192, 22);
                }
                else {
                    gc1 = Graphics.argb(255, 149, 46);
                    gc2 = Graphics.argb(235, 129, 40);
                }
            }
            else {
                gc1 = Graphics.argb(44, 91, 172);
                gc2 = Graphics.argb(19, 52, 148);
            }
            drawTwoToneFrame(g, 0, butY, 240-72, 22,
                    Graphics.argb(218, 228, 255), Graphics.argb(178, 198, 255),  gc1, gc2);
            String bonusBackState;
            if (isActiveBonus) {
                // With a total of 0 the label shows zero installs instead of offering to claim.
                if (install.getBonusTotal().getIntValue()>0) {
                    bonusBackState = translateReplace("<0><1>枚うけとる", bonusName +"\t"+ install.getBonusTotal().getIntValue());
                }
                else {
                    bonusBackState = "ｲﾝｽﾄｰﾙ 0件";
                }
            }
            else {
                bonusBackState = "また明日";
            }
            g.setColor(isActiveBonus ? Graphics.argb(255, 253, 117) : Graphics.argb(255, 255, 255));
            if (isActiveBonus) {
                g.drawStringStyled(bonusBackState, 84, butY + 11, AppData.edgeColor, 34);
            }
            else {
                g.drawString(bonusBackState, 84, butY + 11, 34);
            }
            if (isActiveBonus) {
                // The button frame command is registered only while a bonus is pending, so the
                // button does not respond after today's claim.
                drawFrame(g, 0, butY, 240-72, 22, buildCommand(0x000f0000, (byte)1));
            }

            // 下部戻るボタン。
            butY = screenHeight-22;
            drawTwoToneFrame(g, 240-72, butY, 72, 22,
                    Graphics.argb(218, 228, 255), Graphics.argb(178, 198, 255),  Graphics.argb(44, 91, 172), Graphics.argb(19, 52, 148));
            g.setColor(AppData.textColor);
            g.drawString("戻る", 240-72+36, butY+11, 34);
            // Touch id 22 is the back button, the same id used by the back button in drawExtra.
            GameView.addTouchArea(g, 4, 240-72, butY, 72, 22, 22, null);
        }
    }

    /**
     * <pre>
     * 初期化。
     * </pre>
     */
    @Override
    protected final boolean setupPageTwo() {
        // Refreshes bonusName only, and always returns true.
        InstallBonusData bonusData = install.getBonusData();
        if (bonusData != null) {
            bonusName = bonusData.name;
        }
        else {
            bonusName = "";
        }
        return true;
    }

    /** ボーナス受取り更新。 */
    @Override
    protected final boolean updatePageTwo() {
        // The confirm key applies installData stamped with the current time, finishes with code 0
        // and saves the system data. Code 0 is the value updateIntro checks on its child before
        // starting to close the parent.
        if (canvas.isKeyTriggered(1048576)) {
            ExLong longVal = new ExLong(ClockTime.getTime());
            install.applyInstall(installData, longVal);
            finishWithCode(0);
            AppData.getInstance().saveSystemData();
            return true;
        }
        else if (AppData.isSoftKeyPressed(3)) {
            return finishWithCode(1);
        }
        return true;
    }

    /**
     * <pre>
     * 初期化。
     * ボーナス受け取り選択。
     * </pre>
     */
    @Override
    protected final void setupPageThree() {
        // Resets phase so that updatePageThree runs its entry step first.
        phase = 0;
        createBackBuffer();
    }

    /** 受け取り画面描画。 */
    @Override
    protected final void drawPreviousBonus(Graphics g) {
        g.setTranslate(0, 0);
        g.drawImage(getBackBuffer(), 0, 0);

        // サイズ修正・Ｘオフセット・描画範囲設定。
        int[] coord = AppData.drawLayoutRect(g, 190, 48, -24, screenHeight);
        // Coordinates below are relative to the 190x48 layout returned by drawLayoutRect, shifted
        // by offsetX.
        g.setTranslate(coord[0]+offsetX, coord[1]);

        // 上段。
        drawTwoToneFrame(g, 0, 0, 190, 24,
                Graphics.argb(218, 228, 255), Graphics.argb(178, 198, 255),  Graphics.argb(44, 91, 172), Graphics.argb(19, 52, 148));
        GameAppInfo app = install.getAppInfo();
        Calendar calendar = Calendar.getInstance();
        // Only the month and day of the last receive time are shown. Calendar.MONTH is zero-based,
        // so 1 is added.
        today.setTime(app.getLastReceivedTime());
        calendar.setTime(today);
        int m = calendar.get(Calendar.MONTH)+1;
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        g.setRgb(0xff, 0xff, 0xff);
        g.drawString(translateReplace("前回 <0>月<1>日のボーナスです", "" + m +"\t" + d), 190/2, 12, 34);

        // 下段。
        drawTwoToneFrame(g, 0, 29, 190, 48,
                Graphics.argb(218, 228, 255), Graphics.argb(178, 198, 255),  Graphics.argb(44, 91, 172), Graphics.argb(19, 52, 148));
        g.setColor(AppData.textColor);
        int startY = 10+29;
        // The label and the number are centred as one unit whose width is the label's width plus
        // an 8 px gap plus the measured number width. The label starts half that width left of
        // centre, and the number is drawn at half that width right of centre.
        int sumWidth = g.getFont().stringWidth("合計")+8 +measureNumber(app.getLastBonusValue().getIntValue());
        g.drawString("合計", 190/2-sumWidth/2, startY);
        drawNumber(g, app.getLastBonusValue().getIntValue(), 190/2+sumWidth/2, startY+1);

        // 受け取り。
        startY += 15;
        // The button is the text width plus 10, which gives the 5 px inset used when drawing the
        // text.
        sumWidth = g.getFont().stringWidth("前回分をうけとる") +10;
        g.setColor(AppData.buttonColor);
        g.fillRect(190/2-sumWidth/2, startY, sumWidth, 18);
        g.setColor(AppData.edgeColor);
        g.drawString("前回分をうけとる", 190/2-sumWidth/2+5, startY+3);
        resourceManager.drawSeb(g, 190/2-sumWidth/2+sumWidth+5, startY+10, 9);
        // タッチ範囲。
        GameView.addTouchArea(g, 10, 190/2-sumWidth/2, startY, sumWidth, 18, 131072, TouchOption.create(16));
    }
    @Override
    protected final void drawExtra(Graphics g) {
        // ボーナス詳細。
        ExInt[] rates = install.countsByLevel;
        ExInt[] bonuses = install.valuesByLevel;
        int lines = 0;
        // Counts the levels with a positive value; only those rows are drawn below.
        for (int i=0; i<bonuses.length; i++) {
            if (bonuses[i].getIntValue() > 0) {
                lines++;
            }
        }
        // パネルサイズ。
        int panelWidth = 190 + (Language.isJapanese() ? 0:40);
        // Rows are 15 px each plus fixed space, so 3 rows give 45+16+20+12 = 93. Non-Japanese text
        // widens the panel from 190 to 230.
        int panelHeight = (lines * 15) + 16 + 20 + 12;

        AppData.drawLayoutRect(g, panelWidth, panelHeight, -24, screenHeight);

        // The 115-wide header is centred: 115/2 truncates to 57, so at width 190 the box starts at
        // x 38 and its text is centred at 95.
        drawTwoToneFrame(g, panelWidth/2 - 115/2, 0, 115, 24,
                Graphics.argb(218, 228, 255), Graphics.argb(178, 198, 255),  Graphics.argb(44, 91, 172), Graphics.argb(19, 52, 148));
        Calendar calendar = Calendar.getInstance();
        today.setTime(ClockTime.getTime());
        calendar.setTime(today);
        int m = calendar.get(Calendar.MONTH)+1;
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        g.setRgb(0xff, 0xff, 0xff);
        // As on the list screen, the remaining count is always 1.
        g.drawString(translateReplace("<0>月<1>日　あと<2>回", "" + m +"\t" + d +"\t" + 1), panelWidth/2 - 115/2+115/2, 12, 34);

        // ボーナス。
        drawTwoToneFrame(g, 0, 29, panelWidth, panelHeight,
                Graphics.argb(218, 228, 255), Graphics.argb(178, 198, 255),  Graphics.argb(44, 91, 172), Graphics.argb(19, 52, 148));
        int oy = 10 + 24;
        // Rows use a 10 px font, which Lib.restoreFont resets before the total is drawn.
        Lib.setFontSize(g, 10);
        g.setColor(AppData.textColor);
        // Each drawn row labels the level index i. The rate and name columns move right in
        // non-Japanese layouts, the value stays right-aligned at panelWidth-5, and oy advances
        // only for drawn rows.
        for (int i=0; i<bonuses.length; i++) {
            if (bonuses[i].getIntValue() > 0) {
                g.drawString(translateReplace("<0><1>枚ｱﾌﾟﾘ", bonusName +"\t"+ i), 5, oy + 2);
                if (Language.isJapanese()) {
                    // 倍率。
                    drawText(g, "×" + rates[i], 105, oy + 1);
                    g.drawString(bonusName, 130, oy + 2);
                    // 実際の数。
                    drawNumber(g, bonuses[i].getIntValue(), panelWidth - 5, oy + 1);
                } else {
                    drawText(g, "×" + rates[i], 138, oy + 2);
                    g.drawString(bonusName, 138 + 16, oy + 2);
                    drawNumber(g, bonuses[i].getIntValue(), panelWidth - 5, oy + 2);
                }
                oy += 15;
            }
        }
        Lib.restoreFont(g);
        // 合計。
        oy += 5;
        // The total uses the same centring as in drawPreviousBonus: label width plus 8 plus the
        // number's measured width.
        int sumWidth = g.getFont().stringWidth("合計")+8 + measureNumber(install.getBonusTotal().getIntValue());
        g.drawString("合計", panelWidth/2-sumWidth/2, oy);
        drawNumber(g, install.getBonusTotal().getIntValue(), panelWidth/2+sumWidth/2, oy+1);

        // 受け取り。
        oy += 15;
        sumWidth = g.getFont().stringWidth("今日の分をうけとる") +10;
        // ox centres the button. Its touch id 131072 equals 0x20000, the same prefix the list
        // panel uses.
        int ox = panelWidth/2-sumWidth/2;
        g.setColor(AppData.buttonColor);
        g.fillRect(ox, oy, sumWidth, 18);
        g.setColor(AppData.edgeColor);
        g.drawString("今日の分をうけとる", ox+5, oy+3);
        resourceManager.drawSeb(g, ox+sumWidth+5, oy+10, 9);
        // タッチ範囲。
        GameView.addTouchArea(g, 10, ox, oy, sumWidth, 18, 131072, TouchOption.create(16));

        // 戻る。
        oy += 18+10;
        drawTwoToneFrame(g, panelWidth/2-25, oy, 50, 22,
                Graphics.argb(218, 228, 255), Graphics.argb(178, 198, 255),  Graphics.argb(44, 91, 172), Graphics.argb(19, 52, 148));
        g.setColor(AppData.textColor);
        g.drawString("戻る", panelWidth/2, oy+11, 34);
        GameView.addTouchArea(g, 4, panelWidth/2-25, oy, 50, 22, 22, null);
    }

    /** イントロポーリング。 */
    @Override
    protected final boolean updateIntro() {

        // Without a valid clock the form closes itself and switches to an error message, which
        // matches drawIntro drawing nothing in this state.
        if (ClockTime.getTime() == -1L) {
            // 時刻取得失敗。
            close();
            return switchTo(SubForm.createMessage("時刻の取得に失敗しています<br>電波のよいところで再起動してください。"));
        }
        else if (child != null) {
            // A claim child that finished with code 0 starts the closing phase from step 5, and
            // any other code just returns to the list. The reference is cleared either way, and
            // this frame does nothing else.
            if (child.getResultCode() == 0) {
                stepCounter = 5;
                phase = 2;
            }
            child = null;
            return true;
        }

        // Advances the two sprite animations drawn at the ends of the title bar.
        resourceManager.sebs[3].update();
        resourceManager.sebs[4].update();
        // Phase 0 recomputes offsetX from stepCounter via Graph.easeInt and moves to input once
        // stepCounter passes 5. Soft key 3 jumps straight to phase 2, which counts down from the
        // current stepCounter.
        if (phase == 0) {
            offsetX = Graph.easeInt(gameView.getWidth(), 0, 5, stepCounter, 80);
            stepCounter++;
            if (stepCounter > 5) {
                phase = 1;
            }
            if (AppData.isSoftKeyPressed(3)) {
                phase = 2;
            }
        }
        else if (phase == 1) {
            stepCounter++;
            // The wrap point sets how many appeal-text units drawIntro cycles through; see
            // animUnit there.
            if (install.needsBonus()) {
                if (stepCounter >= 120) stepCounter = 0;
            }
            else {
                if (stepCounter >= 180) stepCounter = 0;
            }

            // Bits 262144 and 65536 of the ScrollList result are treated as a cell choice. Because
            // of the else-if chain, a choice wins over any key handled below in the same frame.
            int pt = scrollList.update();
            if (BitUtil.isSet(pt, 262144) || BitUtil.isSet(pt, 65536)) {

                // 項目選択。
                subValue = scrollList.getSelectedIndex();
            }
            else if (canvas.isKeyRepeated(512)) {

                // 次の曜日へ。
                weekday++;
                if (weekday > 7) {
                    weekday = 1;
                }
                // Reloading rebuilds the list, scroll state and cursor for the new day.
                loadInstallList();
            }
            else if (canvas.isKeyRepeated(256)) {

                // 前の曜日へ。
                weekday--;
                if (weekday <= 0) {
                    weekday = 7;
                }
                // Same reload after stepping back a day.
                loadInstallList();
            }
            else if (canvas.isKeyTriggered(1048576) && !pendingItems.isEmpty()) {

                // インストール。
                InstallData data = pendingItems.elementAt(secondaryValue);
                // mode7 0 opens the entry's store page, passing the app's stored key or, without
                // app info, the package name. mode7 1 with a pending bonus and a positive total
                // opens the claim form instead.
                if (mode7 == 0) {
                    GameAppInfo info = install.getAppInfo();
                    String key = (info != null ? info.getKey().getPlainValue() : app.getPackageName());
                    Lib.openMarketPage(data.getPackageName(), key, "bonus");
                }
                if (install.needsBonus() && mode7 == 1) {
                    drawOverlay = true;
                    if (install.getBonusTotal().getIntValue() > 0) {
                        // 受け取り画面へ。
                        InstallForm call = new SocialTasteForm();
                        // The child receives the chosen entry in installData, which updatePageTwo
                        // applies on confirm. Holding it in child lets the next poll read its
                        // result code.
                        call.installData = data;
                        this.child = call;
                        return switchTo(this.child);
                    }
                }
            }
            else if (AppData.isSoftKeyPressed(3)) {

                // 情報終了。
                stepCounter = 5;
                // Backing out of the list closes from step 5 and records result code 1 on install.
                phase = 2;
                install.setResultCode(1);
            }
        }
        else if (phase == 2) {
            // Phase 2 counts stepCounter down, recomputing offsetX each frame. Once it drops below
            // 0, every entry image is released and the form closes.
            if (stepCounter < 0) {
                for (int i=0; i<install.installDatas.length; i++) {
                    install.installDatas[i].releaseImage();
                }
                return close();
            }
            offsetX = Graph.easeInt(gameView.getWidth(), 0, 5, stepCounter, 80);
            stepCounter--;
        }

        return true;
    }


    /** ボーナス受取りポーリング。 */
    @Override
    protected final boolean updatePageThree() {
        // Only sprite 9, the one drawn beside the receive button, is animated on this screen.
        resourceManager.sebs[9].update();
        // Same entry step as updateIntro, but without the soft key shortcut.
        if (phase == 0) {
            offsetX = Graph.easeInt(gameView.getWidth(), 0, 5, stepCounter, 80);
            stepCounter++;
            if (stepCounter > 5) {
                phase = 1;
            }
        }
        else if (phase == 1) {
            // Receiving the previous bonus stamps the current time as last received, resets the
            // app state and copies its last bonus value into install.bonusTotal before the install
            // state is reset.
            if (AppData.isSoftKeyOrKeyPressed(3, 1048576)) {

                // 時間。
                long time = ClockTime.getTime();

                // 前回履歴をリセット。
                GameAppInfo info = install.getAppInfo();
                info.setLastReceivedTime(time);
                info.state.setIntValue(0);
                install.bonusTotal.setIntValue(info.getLastBonusValue().getIntValue());
                install.setResultCode(0);
                // The save runs immediately so the reset receive state persists, and phase 2 then
                // counts down to close.
                AppData.getInstance().saveSystemData();

                phase = 2;
            }
            return true;
        }
        else if (phase == 2) {
            // Closes once stepCounter goes below 0, recomputing offsetX from it on each frame
            // before that.
            if (stepCounter < 0) {
                return close();
            }
            offsetX = Graph.easeInt(gameView.getWidth(), 0, 5, stepCounter, 80);
            stepCounter--;
        }

        return true;
    }

    @Override
    public String toString() {
        // Includes type so that instances can be told apart.
        return "SocialTasteForm:" + type;
    }
}
