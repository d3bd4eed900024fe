/*
 * Runs the mini game feature as one lazily created instance. loadData reads the mini game, app
 * list and link tables from a record archive, builds one MiniGame per table row, picks today's
 * game and shuffles the bonus list. The drawing methods register touch areas whose codes onTouch,
 * update and getTouchParam later decode. A game launch takes two steps: scheduleGame sets
 * pendingState to 1, the next update moves it to 2, and the update after that fetches server time,
 * may show an interstitial ad and opens the bridge page. Scores that arrive through a VIEW intent
 * wait in pendingExtras until update checks and stores them, and saveState and restoreState
 * serialize the MiniGame array.
 */
package game;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import data.BaseData;
import data.LinkData;

import ext.util.ExLong;
import ext.util.FullScreenAd;
import ext.util.Lib;
import ext.util.StringArrayStream;

import form.FormManager;
import form.SubForm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import ralrarex.android.io.Http;
import ralrarex.android.io.RecordStore;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.Base64;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.JarInflater;
import ralrarex.android.util.Language;
import ralrarex.android.util.Log;
import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureLong;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

import lobi.client.MyLobi;

import main.AppData;

import surface.GameView;

import system.RalrarexService;
import system.install.MyInstall;

/**
 * ミニゲームの管理を行うシングルトンクラス.
 * 
 * インスタンスは {@link GameManager#getInstance() 
 * getInstance()} メソッドで取得する.
 * <p><b>システム利用可能判定について</b></p>
 * このクラスはミニゲーム機能を利用可能かを判定することができる. {@link GameManager#isSupported()} を
 * 参照のこと.
 * 
 * @see MiniGame
 */
public class GameManager {

    /**
     * Bridge endpoint that update opens instead of bridgeUrl while debugMode is true; it is held
     * as a SecureString and read through getPlainValue only when the URL is built.
     */
    protected static final SecureString devBridgeUrl = new SecureString("http://games.example/devdev/html5/test/Web/bridgeWebGame.php");
    /**
     * Normal bridge endpoint; update appends the fi, gi and pc query parameters to it after a "?".
     */
    protected static final SecureString bridgeUrl = new SecureString("http://games.example/android/club/games/bridgeWebGame.php");
    /**
     * Page that update opens when key code 8 is pressed.
     */
    protected static final SecureString miniGameHtmlUrl = new SecureString("http://games.example/android/club/minigame.html");

    public static final byte[] minusOneBytes ={-1,-1,-1,-1};

    /**
     * When true, update builds the launch URL from devBridgeUrl and drawTodayGame appends "(D)" to
     * the game name. update sets it back to false on the first frame that gets past the
     * pending-launch handling.
     */
    private static boolean debugMode = false;			//デバッグモードのON/OFF切替

    /** 唯一のインスタンス. */
    protected static GameManager instance;
    /** 恋活のApplicationデータへの参照. */
    protected static AppData appData;
    /** 描画用クラス(GameView)への参照. 毎フレーム描画処理で使用する. */
    protected static GameView gameView;
    /** キー入力の判定に使用する Canvas への参照. */
    protected static Canvas canvas;
    /** FormManagerへの参照. これから表示するするフォームを指定するために使用する. */
    protected static FormManager formManager;

    /** 各ミニゲームのデータ */
    protected MiniGameData[] miniGameData;
    /** ミニゲーム機能でのみ使用されるアプリ関連のデータ */
    protected AppListData[] appListData;
    /** ミニゲームのページ数 */
    protected int miniGamePageCount;
    /** ボーナスゲームのページ数 */
    protected int bonusPageCount;
    /** 起動種別. */
    protected int bootType;
    /** 各ミニゲームの状態. 保存対象のデータ. */
    protected MiniGame[] miniGames;
    /** ボーナスゲーム一覧 */
    protected Vector<MiniGameData> bonusGameList;
    /** 各種リンクのデータ */
    protected LinkData[] links;
    /** boot intent received during loadData computing, replayed once loaded. */
    protected Bundle pendingExtras;
    /** 本日のミニゲームのindex. */
    protected int todayGameIndex;
    /** フレームカウンタ. */
    protected int frameCount;
    /** ロードを行ったか. */
    protected boolean loaded;
    /** 状態を復元したか. */
    protected boolean restored;
    /** サブフォームへの参照. */
    protected SubForm subForm;
    /** 描画用パラメータ. */
    protected int lastTouchParam;
    /** ボーナスゲームの選択ページ */
    protected int bonusPageIndex;
    /** 遅延動作のステート. see {@link #getPendingState()} */
    protected int pendingState;
    /** 遅延動作の選択したゲームのindex. */
    protected int pendingGameIndex;
    /** 広告表示強制フラグ */
    protected boolean pendingSkipAd;

    /**
     * Caches the other singletons for the static helpers. miniGameData and miniGames stay null
     * until loadData runs, and most methods below dereference them, so loadData must come first.
     * The -1 values mark "no game" for todayGameIndex and pendingGameIndex.
     */
    protected GameManager()
    {
        appData = AppData.getInstance();
        canvas = Canvas.getInstance();
        gameView = GameView.getInstance();
        formManager = FormManager.getInstance();
        bootType = 0;
        miniGames = null;
        bonusGameList = new Vector<MiniGameData>();
        links = null;
        pendingExtras = null;
        todayGameIndex = -1;
        frameCount = 0;
        loaded = false;
        restored = false;
        subForm = null;
        lastTouchParam = 0;
        bonusPageIndex = 0;
        pendingState = 0;
        pendingGameIndex = -1;
        pendingSkipAd = true;
    }
    public static GameManager getInstance()
    {
        // Creates the instance on the first call, and the constructor then grabs the other
        // singletons.
        if (instance == null)
        {
            instance = new GameManager();
        }
        return instance;
    }

    /**
     * 遅延実行の状態を設定する. {@link #update()} で処理が実行される.
     * @param gameIndex ゲームindex.
     * @param skipAd 広告表示を強制する場合は true.
     */
    private void scheduleGame(int gameIndex, boolean skipAd) {
        // Launches need miniGames and the loaded tables, so a request that comes before loadData
        // finishes is dropped and only reported to the log listener.
        if (!loaded) {
            Log.notifyListener();
            return;
        }
        // A launch that is already waiting (1) or running (2) is kept, and the new request is
        // discarded instead of replacing it.
        if (pendingState == 1 || pendingState == 2) {
            Log.notifyListener();
            return;
        }
        this.pendingGameIndex = gameIndex;
        this.pendingSkipAd = skipAd;
        // State 1 makes update wait one frame before it does the launch work in state 2.
        this.pendingState = 1;
    }

    /**
     * フラグを立て、ボーナスゲームリストを更新する.
     */
    private void applyGameFlag(MiniGame miniGame, int flag) {
        // Calls sortBonusList after setting the flag so that flags of install-type games whose
        // apps are gone are cleared again at once. Note that this also reshuffles the bonus order.
        miniGame.setFlag(flag);
        sortBonusList();
        // A failed save is ignored, so the new flag then exists only in memory until a later save
        // succeeds.
        try {
            appData.saveSystemData();
        } catch (Exception ignored) {}
    }

    /**
     * ラベルを表示する.
     * @param g 描画用Graphics.
     * @param text テキスト.
     */
    public static void drawLabel(Graphics g, String text) {
        // The label is centred on a 240-pixel-wide area. For example, text 100 pixels wide gives w
        // = 120 and tx = (240 - 120) / 2 = 60.
        int w = g.getFont().stringWidth(text) + 20;	// テキストの幅に余白20を加える
        int tx = (240 - w) / 2;
        // Centres the 23-pixel-high box vertically on the current view height.
        int ty = (gameView.getHeight() - 23) / 2;
        int color[] = new int[2];
        color[0] = Graphics.argb(206, 220, 255);
        color[1] = Graphics.argb(59, 81, 138);
        Lib.drawNestedRects(g, tx, ty, w, 23, color);
        g.setColor(AppData.textColor);

        // Draws at tx + w / 2 and ty + 11, the middle of the box, using the outline colour.
        g.drawStringStyled(text, tx + w / 2, ty + 11, AppData.outlineColor, 34);
    }

    /**
     *	メッセージを表示する.
     *	@param text 表示文字列
     */
    private static boolean showMessage(String text) {
        // Returns whatever openForm reports for the new message form.
        return formManager.openForm(SubForm.createMessage(text));
    }

    /**
     * 起動パラメータを変換する.
     * 3文字ごとに並びを逆順にし、各数字を "kiaorstfcp" の
     * 対応する文字に置き換えて Base64 で変換する.
     */
    private static String encodeParam(String eParam) {
        // Each full group of three characters is written in reverse, and the digits are then
        // mapped to letters. For example, "1234567" becomes "321" + "654" + "7" = "3216547".
        // Mapping each digit to exInfo[digit] gives "oaitsrf", and that ASCII string is Base64
        // encoded.
        int i, j;
        // 逆順と文字を戻す
        String tmp = "";
        for (j = 0; j < eParam.length();) {
            // Fewer than three characters remain, so the tail is copied without being reversed.
            if ((j + 3) > (eParam.length())) {
                // 末端調整
                j+=0;
                tmp += eParam.substring(j, eParam.length());
                break;
            }
            i = j + 2;
            tmp += eParam.substring(i, i + 1);
            i = j + 1;
            tmp += eParam.substring(i, i + 1);
            i = j + 0;
            tmp += eParam.substring(i, i + 1);
            j+=3;
        }

        // 逆引き文字列定義
        int subCount;
        String exInfo[] = { "k", "i", "a", "o", "r", "s", "t", "f", "c", "p" };
        String eline1 = "";

        // 逆引き文字列を戻す
        for (j = 0; j < tmp.length(); j++) {
            String sub = tmp.substring(j, j + 1);
            // Each character must be a decimal digit; any other character, such as a minus sign,
            // makes parseInt throw NumberFormatException.
            subCount = Integer.parseInt(sub);
            eline1 += exInfo[subCount];
        }
        // The mapped string holds only ASCII letters, so getBytes yields one byte per character.
        return(Base64.encode(eline1.getBytes()));
    }

    /**
     * ミニゲームを起動するために必要なアプリがすべてインストールされているかを判定する.
     * すべてインストールされている場合はtrue
     * @param data ミニゲームのデータ
     */
    private boolean areAppsInstalled(MiniGameData data) {
        // Each value in the app list entry chosen by data.appListIndex is an index into
        // MyInstall.installDatas. The first package that is not installed ends the loop with
        // false, and an empty list leaves the result true.
        boolean isInstalled = false;
        MyInstall myInstall = MyInstall.getInstance();
        // 指定されたid配列のアプリすべてがインストールされているか
        isInstalled = true;
        for (int id : appListData[data.appListIndex].values)
            if (!Lib.isPackageInstalled(myInstall.installDatas[id].getPackageName(0))) {
                isInstalled = false;
                break;
            }
        return isInstalled;
    }

    /** このクラスで提供するサービスが利用可能な環境か判定する */
    public static boolean isSupported()
    {
        // Needs a Japanese locale and Android API level 14 or higher.
        return Language.isJapanese() && Build.VERSION.SDK_INT >= 14;
    }

    /** Called to refresh today's mini game. */
    private void refreshTodayGame()
    {
        // ClockTime.getTime() returning -1 is treated as "no clock available", and index 0 is used
        // then.
        this.todayGameIndex = -1;
        if (ClockTime.getTime() != -1L)
        {
            Date date = new Date();
            Calendar calendar= Calendar.getInstance();
            calendar.setTime(date);
            // Uses the device calendar's day of the month (1 to 31). The test gets day - 1, so the
            // first of the month is checked as 0.
            int day = calendar.get(Calendar.DATE);
            String dateMessage = "Today's date is " + day;
            for (MiniGameData data : miniGameData)
            {
                if (data.isTodayGame(day - 1))
                {
                    // Stores rowIndex from the first matching row. Later code uses todayGameIndex
                    // to index miniGameData and miniGames directly.
                    todayGameIndex = data.rowIndex;
                    break;
                }
            }
            // When no row matches the day, the first game is used.
            if (todayGameIndex == -1) todayGameIndex = 0;
            String gameName = miniGameData[todayGameIndex].name;
            String gameMessage = "Today's mini game is " + gameName;
        }
        else
        {
            todayGameIndex = 0;
        }
    }

	private void createMiniGames() {
        // Builds one MiniGame per row in table order, so miniGames[i] belongs to miniGameData[i].
        // This replaces the whole array and drops any state set by restoreState, so restoreState
        // must run after this.
        miniGames = new MiniGame[miniGameData.length];
        for (int i = 0; i < miniGames.length; i++) {
            MiniGameData data = miniGameData[i];
            miniGames[i] = new MiniGame(data);
        }
    }
    /**
     * スコアの送信を試みる
     * @param gameIndex ゲームのindex. -1 の場合は恋活度を送信する.
     * @see #submitTotalScore()
     */
    protected final void submitScore(int gameIndex) {
        // gameIndex -1 submits the overall progress, and any other index submits that game. Only
        // the ranking id reaches MyLobi (0 for the overall progress); progress is only used to
        // refuse zero or negative values.
        ExLong score = new ExLong();
        ExLong progress = new ExLong();

        if (gameIndex == -1)
        {
            progress.setLongValue(getAverageProgress());
            if (progress.getLongValue() <= 0) {
                formManager.openForm(SubForm.createMessage("0点は登録できません"));
                return;
            }
            score.setLongValue(0);
        }
        else
        {
            // An index past the end of miniGames returns without any message.
            if (gameIndex > miniGames.length - 1)
            {
                return;
            }
            MiniGame miniGame = miniGames[gameIndex];
            progress.setLongValue(miniGame.getProgress().getLong());
            if (progress.getLongValue() <= 0) {
                formManager.openForm(SubForm.createMessage("0ポイントは登録できません"));
                return;
            }
            score.setLongValue(miniGame.data.rankingId);
        }

        // Opens the ranking screen through MyLobi with the ranking id cast to int.
        MyLobi.getInstance().open(1, (int) score.getLongValue(), true, true);
    }

    /**
     * 描画用パラメータを設定する.
     * @param type 種別.
     * @param index Index.
     */
    public final void setTouchParam(int type, int index) {
        // The bits above the low 16 select the touch category. Only 131072 (0x20000), the
        // today-game area code from drawTodayGame, stores its index; for example, type 0x2000A
        // keeps index. Other categories are ignored.
        switch (type & ~0xFFFF) {
            case 131072:
                lastTouchParam = index;
                break;
        }
    }

    /**
     * VIEW インテントで起動された場合に必要な情報を受け取る
     */
    public final void handleIntent(Intent intent)
    {
        // Only VIEW intents that carry extras are handled. Other intents leave pendingExtras and
        // bootType unchanged.
        if ((intent == null) || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        // Perform real parsing work after data loading is finished.
        pendingExtras = extras;
        loadData();

        // bootType is taken from "boot", and getInt returns 0 when the key is missing.
        this.bootType = extras.getInt("boot");
        SecureInt gameIdSecure = new SecureInt(extras.getInt("gid", -1));
        SecureLong scoreSecure = new SecureLong(extras.getLong("score", 0));
        String gpString = extras.getString("gp");
        SecureString passwordSecure = null;
        if (gpString == null) {
            passwordSecure = new SecureString("");
        } else {
            passwordSecure = new SecureString(gpString);
        }
        String bootLog = "Boot type is " + this.bootType;
        String idLog = "Game id is " + gameIdSecure.getInt();
        String scoreLog = "Score is " + scoreSecure.getLong();
        String passwordLog = "Password is " + passwordSecure.getPlainValue();
    }

    /**
     * インストールされているアプリでミニゲームを解放する.
     * @param data 解放するゲームのデータ.
     */
    public final void unlockGame(MiniGameData data) {
        // The game is unlocked only if every app in its list is installed. Flag 4 is the value
        // that hasGameFlag and setGameFlag use for type 2.
        if (areAppsInstalled(data)) {
            MiniGame miniGame = findMiniGameById(data.rowIndex);
            this.applyGameFlag(miniGame, 4);
            // The message is queued in appData.pendingForms rather than opened here.
            appData.pendingForms.add(SubForm.createMessage(StringUtil.localize("ボーナスゲーム\n「<0>」\nが追加されました", data.name)));
        }
    }

    /**
     * 本日のミニゲームを描画する.
     * @param g 描画用Graphics.
     * @param x x座標.
     */
    public final void drawTodayGame(Graphics g, int x)
    {
        // Saves the current translation so that it can be restored at the end. Everything in
        // between is drawn relative to (x, 24).
        int finalX = g.getTranslateX();
        int finalY = g.getTranslateY();

        g.setTranslate(x, 24);
        MiniGameForm.resources.drawSeb(g, 39, 0, 2);

        MiniGameForm.resources.drawFrame(g, 53, 27, 0, 0);
        MiniGameForm.resources.drawFrame(g, 189, 27, 0, 1);

        g.setColor(AppData.textColor);
        g.drawString("今日のミニゲーム", 121.0F, 17.0F, 34);

        MiniGameData todayGameData = null;
        // Leaves todayGameData null when the index is -1 or past the table.
        if (todayGameIndex != -1 && todayGameIndex <= miniGameData.length - 1)
        {
            todayGameData = miniGameData[todayGameIndex];
        }

        // While area 10 with code 131072 is pressed, a translucent highlight is drawn behind the
        // game name.
        if (GameView.getInstance().isPressed(10, 131072)) {

            g.setBlend(1, 220);
            g.setRgb(69, 162, 255);
            g.fillRect(18.0F, 38.0F, 204.0F, 45.0F);

            g.resetBlend();
        }

        MiniGameForm.resources.drawSeb(g, 21, 45, 1);
        String text = null;
        if (debugMode) {
            text = todayGameData.name + "(D)";
        } else {
            text = todayGameData.name;
        }
        g.setRgb(27, 124, 223);
        g.drawString(text, 120.0F, 62.0F, 34);

        // Registers the today-game button with category code 131072, the code that setTouchParam
        // and getTouchParam pick out. CONFIRM marks it for confirm handling.
        GameView.addTouchArea(g, 10, 25, 48, 189, 25,
                131072, TouchOption.create(TouchOption.CONFIRM).margin(4, 4, 5, 5));

        MiniGameForm.resources.drawSeb(g, 143, 90, 5);
        g.setRgb(0xff, 0xff, 0xff);
        g.drawString("スコア一覧", 187.0F, 104.0F, 34);
        // Score-list button with touch code 65538.
        GameView.addTouchArea(g, 4, 143, 90, 88, 29,
                65538, null);

        MiniGameForm.resources.drawSeb(g, 5, 90, 5);
        g.setRgb(0xff, 0xff, 0xff);
        g.drawString("ﾐﾆｹﾞｰﾑ紹介", 49.0F, 104.0F, 34);
        // Mini-game introduction button with touch code 65539.
        GameView.addTouchArea(g, 4, 5, 90, 88, 29,
                65539, null);

        // Restores the translation saved at entry, so callers see the Graphics unchanged.
        g.setTranslate(finalX, finalY);
    }

    /**
     * ボーナスゲームのリストを描画する.
     * @param g 描画用Graphics.
     * @param x x座標.
     * @param y y座標.
     */
    public final void drawBonusList(Graphics g, int x, int y) {
        // Shows three bonus games per page. The page number shown is 1-based, so page index 0 of 2
        // pages shows "1/2".
        int finalX = g.getTranslateX();
        int finalY = g.getTranslateY();

        g.setTranslate(x, y);
        Lib.drawNestedRects(g, 47, 0, 146, 23,
                new int[] {Graphics.argb(206, 220, 255), Graphics.argb(59, 81, 138)});
        g.setColor(AppData.textColor);
        g.drawStringStyled("ボーナスゲーム", 62.0F, 11.0F, AppData.outlineColor, 32);

        // ページ番号
        g.drawString((this.bonusPageIndex + 1) + "/" + this.bonusPageCount, 168.0F, 11.0F, 34);

        for (int i = 0; i < 3; i += 1) {
            int gx = 31 + 60 * i;
            // Slot i on page p shows list entry p * 3 + i. For example, page 1, slot 2 shows entry
            // 5, and the loop stops early on a short last page.
            int index = i + bonusPageIndex * 3;
            if (index >= bonusGameList.size()) {
                break;
            }
            MiniGameForm.drawGameItem(g, bonusGameList.elementAt(index), gx);
            // The touch code joins the list index with 0x130000 in the high half, and onTouch
            // splits it back apart.
            GameView.addTouchArea(g, 31, gx, 25, 57,
                    57, index | 0x130000, TouchOption.create().margin(0, 0, 0, 0));
        }

        appData.pageArrows.drawSeb(g, 18, 31 + 23, 0);
        appData.pageArrows.drawSeb(g, 222, 31 + 23, 1);

        // Left and right page arrows with codes 65552 and 65554. The margins widen their hit areas
        // well beyond the 13 by 21 arrow boxes.
        GameView.addTouchArea(g, 4, 5, 44, 13, 21,
                65552,
                TouchOption.create().margin(120, 5, 20, 10));
        GameView.addTouchArea(g, 4, 220, 44, 13, 21,
                65554,
                TouchOption.create().margin(5, 120, 20, 10));

        // Puts back the translation that was saved at entry.
        g.setTranslate(finalX, finalY);
    }
    /**
     * Reads what saveState wrote: an int count followed by each MiniGame's own data. miniGameData
     * must already be loaded, because it is used both for sizing and for binding. A count of -1
     * keeps the current miniGames but still sets restored, and a stream failure throws IOException
     * after the stream is closed.
     */
    public final void restoreState(byte[] state) throws IOException {
        ByteArrayInputStream stream = null;
        try {
            stream = new ByteArrayInputStream(state);
            int recordedLength = StreamUtil.readInt(stream);
            if (recordedLength != -1) {
                int length = miniGameData.length;
                // The array is as long as the larger of the two counts. For example, 3 saved games
                // and 5 table rows give slots 0 to 2 from the stream and 3 to 4 built fresh.
                if (recordedLength >= length) {
                    length = recordedLength;
                }
                miniGames = new MiniGame[length];
                for (int i = 0; i < length; i += 1) {
                    MiniGame miniGame = null;
                    if (i < recordedLength) {
                        miniGame = new MiniGame();
                        miniGame.load(stream);
                        // Each loaded game is bound again to its table row by the id it read, not
                        // by its slot.
                        miniGame.setData(miniGameData[miniGame.getId()]);
                    } else {
                        miniGame = new MiniGame(miniGameData[i]);
                    }
                    miniGames[i] = miniGame;
                }
            }
            // Together with loaded, this makes later loadData calls return early, so the restored
            // games are not rebuilt.
            restored = true;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }
    /**
     * Touch処理を行う.
     * @param touchEvent Touchイベント.
     * @return フォームのTouch処理にイベントを伝達する場合は true .
     */
    public final boolean onTouch(TouchEvent touchEvent){
        // Handles only type 31 components, the bonus-game slots registered by drawBonusList. Those
        // events return false so that the form does not see them, and all other events return
        // true.
        TouchComponent touchComponent = touchEvent.component;
        int type = touchComponent.type;
        int event = touchEvent.action;

        switch (type) {
            case 31:
                // Acts only on action 5 and on key codes whose high half is 0x130000; the low 16
                // bits are the bonus list index.
                if (event == 5
                        && (touchComponent.keyCode & 0xFFFF0000) == 0x130000) {
                    int index = touchComponent.keyCode & 0xFFFF;

                    if (index < 0 || index >= bonusGameList.size()) {
                        String log = "OnTouchBonusGameButton: Index is out of range bonus game list size. index = " + index;
                        Log.notifyListener();
                    } else {
                        MiniGameData miniGameData = bonusGameList.elementAt(index);
                        MiniGame miniGame = this.findMiniGameById(miniGameData.rowIndex);
                        if (miniGame == null) {
                            String log = "OnTouchBonusGameButton: MiniGame not found. MiniGame ID = " + miniGameData.rowIndex;
                            Log.notifyListener();
                        } else {
                            // A game with no flag yet opens a form chosen by its type: 0 and 1
                            // open MiniGameForm 3 and 4, 2 opens the install form, 4 the add form
                            // and 3 form 6. Other types open nothing.
                            if (!miniGame.hasAnyFlag()) {
                                int gameType = miniGameData.getType();
                                if (gameType == 0) {
                                    formManager.openForm(new MiniGameForm(3));
                                } else if (gameType == 1) {
                                    formManager.openForm(new MiniGameForm(4));
                                } else if (gameType == 2) {
                                    formManager.openForm(MiniGameForm.createInstallForm(miniGameData));
                                } else if (gameType == 4) {
                                    formManager.openForm(MiniGameForm.createAddForm(miniGameData));
                                } else if (gameType == 3) {
                                    formManager.openForm(new MiniGameForm(6));
                                }
                            } else {
                                // A game that is already flagged launches directly, with skipAd
                                // true, so update shows the interstitial ad.
                                this.scheduleGame(miniGameData.rowIndex, true);
                            }
                        }
                    }
                }
                return false;
        }

        // 非サポートの処理はフォームに伝達
        return true;
    }
    /**
     * ミニゲームのデータを読み込む.
     */
    public final void loadData()
    {
        // Returns early only when the data is loaded and state was also restored. When only loaded
        // is set, everything is read again and miniGames is rebuilt.
        try {
            if (loaded && restored)
            {
                return;
            }

            MiniGameForm.loadResources();

            JarInflater inflater = null;
            int errDataIndex = -1;
            int errIndex = -1;
            try {
                // Record 1 holds an archive. Its "scr.inf" lists further file names, and only the
                // files at positions 3, 4 and 5 are parsed, into mini game data, app lists and
                // links.
                inflater = new JarInflater(RecordStore.readRecord(1, 0));
                // xls読み込み
                String filename = "scr.inf";
                String[] scrInfo = StringUtil.readLines(inflater, filename, true);
                for (int i = 0; i < scrInfo.length; i += 1) {
                    errIndex = i;
                    filename = scrInfo[i];
                    String[] lines = StringUtil.readLines(inflater, filename, true);
                    if (i == 3) {
                        // Mini game data.
                        miniGameData = new MiniGameData[lines.length];
                    } else if (i == 4) {
                        // MyInstall Data
                        appListData = new AppListData[lines.length];
                    }
                    // Link data
                    else if(i==5) {
                        links = new LinkData[lines.length];
                    }else {
                        continue;
                    }
                    for (int j = 0; j < lines.length; j += 1) {
                        // Empty lines leave a null slot in the target array.
                        if (lines[j].length() > 0) {
                            errDataIndex = j;
                            BaseData elem = null;
                            if (i == 3) {
                                elem = new MiniGameData();
                            } else if (i == 4) {
                                elem = new AppListData();
                            } else if (i == 5) {
                                elem = new LinkData();
                            }

                            // 読み込み結果の保持
                            if (i == 3) {
                                // The element is stored before load runs, so if a line fails to
                                // parse, the array keeps a partly loaded object.
                                miniGameData[j] = (MiniGameData)elem;
                            } else if (i == 4) {
                                appListData[j] = (AppListData)elem;
                            }else if (i == 5) {
                                links[j] = (LinkData) elem;
                            }

                            elem.load(new StringArrayStream(lines[j]));
                        }
                    }
                }
            } catch (Exception e) {
                String l = "xls load err : errIndex = " + errIndex +", errDataIndex = " + errDataIndex;
            } finally {
                if (inflater != null)
                {
                    inflater.close();
                }
            }

            // 今日のミニゲーム
            refreshTodayGame();

            // createMiniGames and sortBonusList both need miniGameData. If the archive never
            // produced it, they throw here, and the catch below passes that on.
            createMiniGames();
            sortBonusList();
            // For example, 17 games give (18 / 9) + 1 = 3 pages.
            miniGamePageCount = ((miniGameData.length + 1) / 9) + 1;

            // Rounds the bonus count up to whole pages of three, with at least 1 page: 7 games
            // give 3 pages and 0 games give 1. update uses this value as a modulus, so it must not
            // be 0.
            bonusPageCount = Math.max(1, (bonusGameList.size() + 2) / 3);

            loaded = true;
        } catch (Throwable t) {
            // Passes any Throwable on without wrapping it and without a throws clause.
            throw sneakyThrow(t);
        }
    }

    /**
     * ゲームの選択処理を遅延処理として設定する. 実際の処理は {@link #update()} で実行される.
     * @param gameIndex ゲームのindex.
     */
    public final void scheduleGameFor(int gameIndex) {
        // Normal launch path: the ad shows only when update's countdown runs out.
        this.scheduleGame(gameIndex, false);
    }
    /**
     * アイテム解放によるゲーム解放.
     */
    public final void unlockGameViaItem(MiniGameData data) {
        // Unlocking through an item sets flag 16 without checking that any apps are installed.
        MiniGame miniGame = this.findMiniGameById(data.rowIndex);
        this.applyGameFlag(miniGame, 16);

        appData.pendingForms.add(SubForm.createMessage(StringUtil.localize("ボーナスゲーム\n「<0>」\nが追加されました", data.name)));
    }
    /**
     * ミニゲームのデータを取得する. 取得に失敗した場合は null を返す.
     * @param gameType ミニゲームの種類
     * @return ミニゲームのデータ
     */
    public final MiniGameData findGameData(int gameType) {
        // Returns the first row in table order whose type matches, or null.
        MiniGameData[] data = this.miniGameData;
        int count = data.length;
        MiniGameData result = null;
        for (int i = 0; i < count; i += 1) {
            MiniGameData elem = data[i];
            if (elem.isType(gameType)) {
                result = elem;
                break;
            }
        }
        return result;
    }
    /**
     * ボーナスゲームリストを更新する.
     */
    public final void sortBonusList()
    {
        // Rebuilds the list from every row that has a type other than 5. The list is shuffled on
        // each call, so the page contents change every time it runs.
        bonusGameList.removeAllElements();
        for (MiniGameData miniGameData : miniGameData)
        {
            if (miniGameData.hasType() && !miniGameData.isType(5))
            {
                bonusGameList.add(miniGameData);
            }
        }
        Collections.shuffle(bonusGameList);

        // 必要なアプリがなくなったゲームのフラグを外す
        for(MiniGameData miniGameData : bonusGameList)
        {
            // For install-type games (type 2) that are flagged but whose required apps are no
            // longer all installed, the extra flag is cleared. This needs miniGames to exist
            // already.
            if(miniGameData.getType() == 2)
            {
                MiniGame miniGame = this.findMiniGameById(miniGameData.rowIndex);
                if(miniGame.hasAnyFlag() && false == areAppsInstalled(miniGameData))
                {
                    miniGame.clearExtraFlag();
                }
            }
        }
    }

    /**
     * 種類に対応するミニゲームを取得する. 発見できなかった場合は null を返す.
     * @param gameType ミニゲームの種類
     * @return ミニゲーム
     */
    public final MiniGame findMiniGame(int gameType)
    {
        // Returns null when no row has the type, or when no MiniGame carries that row's id.
        MiniGameData data = findGameData(gameType);
        if (data == null)
        {
            return null;
        }
        else
        {
            return this.findMiniGameById(data.rowIndex);
        }
    }
    /**
     * ランキング対象のミニゲームを取得する.
     * @return ミニゲームの一覧
     */
    protected final Vector<MiniGame> collectRankedGames() {
        // A game is ranked only if its row is visible, unlocked and has a ranking id, and its
        // progress is above zero.
        Vector<MiniGame> achievedGames = new Vector<MiniGame>();
        for (MiniGame game : miniGames) {
            MiniGameData data = game.data;
            if (data.isVisible()
                    && data.isUnlocked()
                    && data.hasRankingId()
                    && game.getProgress().getLong() > 0) {
                achievedGames.add(game);
            }
        }
        return achievedGames;
    }

    /**
     * 恋活度を送信する処理のラッパー.
     * @see GameManager#submitScore(int)
     */
    protected final void submitTotalScore() {
        submitScore(-1);
    }
    /**
     * 指定の種類のミニゲームにフラグが立っているかを確認する.
     * @param gameType ミニゲームの種類.
     * @return フラグが立っている場合のみ true を返す.
     */
    public final boolean hasGameFlag(int gameType)
    {
        // Only types 0, 1 and 2 have flags checked here, as 1, 2 and 4. Any other type returns
        // false even when its row exists.
        MiniGameData data = findGameData(gameType);

        if (data == null) {

            return false;
            
        }

        int flag;
        
        switch (gameType)
        {
            case 0:
                flag = 1;
                break;
            case 1:
                flag = 2;
                break;
            case 2:
                flag = 4;
                break;
            default:
                return false;
        }

        MiniGame miniGame = this.findMiniGameById(data.rowIndex);

        return (miniGame != null) && miniGame.hasFlag(flag);
    }
    /**
     * IDからミニゲームを取得する. 見つからない場合はnullを返す.
     * @param id ID.
     * @return ミニゲーム.
     */
    public final MiniGame findMiniGameById(int id)
    {
        // Linear search by id. It returns null when nothing matches and throws when miniGames has
        // not been built.
        MiniGame[] data = this.miniGames;
        int count = data.length;
        MiniGame result = null;
        for (int i = 0; i < count; i += 1) {
            MiniGame elem = data[i];
            if (elem.getId() == id) {
                result = elem;
                break;
            }
        }
        return result;
    }

    /**
     * ランキング送信用のスコアデータを作成する
     */
    public final ExLong[][] buildRankingData() {
        // Each row is [ranking id, score], and one extra last row holds [0, average progress]. For
        // example, two ranked games give three rows, and result[2] is the overall row.
        ExLong[][] result = null;
        Vector<MiniGame> playableGames = this.collectRankedGames();

        // + 1 は恋活度の分
        result = new ExLong[playableGames.size() + 1][];

        for (int i = 0; i < playableGames.size(); i += 1)
        {
            MiniGame game = playableGames.elementAt(i);
            MiniGameData data = game.data;

            ExLong score = null;
            // scoreMode 0 sends the percentage, 1 sends the raw progress, and any other mode sends
            // 0.
            if (data.scoreMode == 0) {
                score= new ExLong(game.getPercent());
            } else if (data.scoreMode == 1) {
                score=new ExLong(game.getProgress().getLong());
            } else {
            	score=new ExLong(0L);
            }


            result[i] = new ExLong[] {
                new ExLong(data.rankingId),		// Score Number
                score // Score 点数
            };
        }

        result[result.length - 1] = new ExLong[] {
            new ExLong(0L),
            new ExLong(getAverageProgress())};

        // Reports every row, the overall row included, to the log listener.
        for (int i = 0; i < result.length; i += 1)
        {
            String log = "" + i + ", number = " + result[i][0].getLongValue()
                    + ", score = " + result[i][1];
            Log.notifyListener();
        }

        return result;
    }

    /**
     * 本日のミニゲームを選択する.
     */
    public final void playTodayGame() {
        // Before loadData, todayGameIndex is -1, but scheduleGame rejects the request at that
        // point anyway.
        this.scheduleGame(todayGameIndex, false);
    }
    /**
     * 指定の種類のミニゲームのフラグを立てる
     * @param gameType ミニゲームの種類.
     */
    public final void setGameFlag(int gameType)
    {
        // Unlike hasGameFlag, types 0 to 5 are all mapped, each to 1 shifted left by the type,
        // from 1 up to 32. An unknown type only notifies the log listener.
        MiniGameData data = findGameData(gameType);
        if (data != null) {
            MiniGame miniGame = this.findMiniGameById(data.rowIndex);

            int flag;
            switch (gameType)
            {
                case 0:
                    flag = 1;
                    break;
                case 1:
                    flag = 2;
                    break;
                case 2:
                    flag = 4;
                    break;
                case 3:
                    flag = 8;
                    break;
                case 4:
                    flag = 16;
                    break;
                case 5:
                    flag = 32;
                    break;
                default:
                    Log.notifyListener();
                    return;
            }

            this.applyGameFlag(miniGame, flag);
        }
    }

    /**
     * リンクデータを取得する.
     * @param index リンクデータのインデックス.
     */
    public final LinkData getLink(int index) {
        // Returns null for slots from blank lines and throws for an index outside the table.
        return links[index];
    }


    /**
     * フレーム毎の処理を行う.
     * @return 処理結果.
     */
    public final boolean update() {

        // State 1 only moves to state 2 and returns, so the launch work starts one frame after
        // scheduleGame.
        if (pendingState == 1) {
            pendingState = 2;
            return true;
        }

        if (pendingState == 2) {
            if (this.pendingState == 0 || pendingGameIndex == -1)
                return true;

            final int gameIndex = pendingGameIndex;
            final boolean skipAd = pendingSkipAd;

            long serverTimeSeconds;
            try {
                // Server time in milliseconds is cut down to seconds. If it cannot be fetched, a
                // network error message is shown and the launch is cancelled.
                serverTimeSeconds = Lib.fetchServerTime() / 1000L;
            } catch (Exception ex) {
                // サーバー時刻が取得できない場合は通信エラーを表示して中止する
                try {
                    formManager.openForm(SubForm.createMessage(Http.getErrorMessage()));
                } catch (Exception ignored) {}
                pendingGameIndex = -1;
                pendingState = 0;
                return true;
            }

            try {
                // The cast keeps the low 32 bits of the seconds value, and encodeParam encodes its
                // decimal form.
                int currentTimeSeconds = (int) serverTimeSeconds;

                FormManager.getInstance().clearForms();

                // A play is counted only for an index inside miniGames.
                if (gameIndex >= 0 && gameIndex < miniGames.length) {
                    MiniGame m = miniGames[gameIndex];
                    m.addPlay();
                }
                RalrarexService.getInstance().countAccess("game");

                // ints[24] counts down launches until the next ad. Starting from 3 it goes 2, 1,
                // 0, so the third normal launch shows the ad and sets it back to 3; skipAd shows
                // the ad at once.
                appData.systemProperty.ints[24]--;
                appData.saveSystemData();

                if (skipAd || appData.systemProperty.ints[24] <= 0) {
                    appData.systemProperty.ints[24] = 3;
                    appData.saveSystemData();

                    // Input stays disabled while the interstitial is shown.
                    IApplication.getInstance().setInputEnabled(false);
                    FullScreenAd.showInterstitial();
                    IApplication.getInstance().setInputEnabled(true);
                }

                // ブリッジ接続
                String fiParam = RalrarexService.getInstance().getUserId();
                // The query is built as fi=<user id>&gi=<game index>&pc=<encoded server seconds>.
                fiParam = AppData.prefixParam("fi=", fiParam);
                String giParam = AppData.prefixParam("&gi=", "" + gameIndex);
                String pcParam = AppData.prefixParam("&pc=", encodeParam("" + currentTimeSeconds));

                Canvas.openUrl((debugMode ? GameManager.devBridgeUrl : GameManager.bridgeUrl).getPlainValue() + "?" + fiParam + giParam + pcParam);
            } catch (Exception ex) {
            }
            pendingGameIndex = -1;
            pendingState = 0;
            return true;
        }

        // Advances the animation of both page arrows.
        appData.pageArrows.sebs[0].update();
        appData.pageArrows.sebs[1].update();

        // debugModeは即座に解除する.
        if (debugMode) debugMode = false;

        // 起動時に受け取ったスコア情報の処理をする.
        if (pendingExtras != null) {
            Bundle extras = pendingExtras;
            if (extras == null) {
                showMessage("スコア情報の取得に失敗しました。");
            } else {
                SecureInt gameIdSecure = new SecureInt(extras.getInt("gid", -1));
                SecureLong scoreSecure = new SecureLong(extras.getLong("score", 0));
                String gpString = extras.getString("gp");
                SecureString passwordSecure;
                if (gpString == null) {
                    passwordSecure = new SecureString("");
                } else {
                    passwordSecure = new SecureString(gpString);
                }

                // 一通りデータをつかんだのでこれで処理をしないようにする.
                pendingExtras = null;

                // 主処理
                if (gameIdSecure.getInt() < 0 ||
                        gameIdSecure.getInt() > miniGameData.length - 1) {
                    showMessage("スコア情報の取得に失敗しました。");
                } else {
                    MiniGameData gameData = miniGameData[gameIdSecure.getInt()];
                    // Scores for hidden games are dropped without a message.
                    if (!gameData.isVisible()) {
                        // 非表示のゲームは何もしない
                    } else {
                        // Integer division by the row's divisor; for example, 12345 / 10 gives
                        // 1234. A divisor of 0 throws ArithmeticException.
                        SecureLong finalScore = new SecureLong(scoreSecure.getLong() / gameData.scoreDivisor.getInt());
                        // Accepted scores lie in 1 to maxScore. The passcode is checked only after
                        // the range check.
                        if (finalScore.getLong() <= 0 ||
                                finalScore.getLong() > gameData.maxScore.getLong()) {
                            showMessage(gameData.name + "から\nスコア:" + finalScore.getLong() + "\nが届きました。\nスコアが範囲外です。");
                        } else if (!passwordSecure.contentEquals(gameData.passcode)) {
                            showMessage("スコア情報の取得に失敗しました。");
                        } else {
                            MiniGame miniGame = miniGames[gameIdSecure.getInt()];
                            // Only a score higher than the stored progress replaces it and is
                            // saved.
                            if (finalScore.getLong() > miniGame.getProgress().getLong()) {
                                miniGame.setProgress(new SecureLong(finalScore.getLong()));
                                try {
                                    appData.saveSystemData();
                                } catch (Exception ignored) {}

                                showMessage(gameData.name + "から\nスコア:" + finalScore.getLong() + "\nが届きました。\nスコアを更新しました。");
                            } else {
                                showMessage(gameData.name + "から\nスコア:" + finalScore.getLong() + "\nが届きました。");
                            }
                        }
                    }
                }
            }
        }

        // Repeated keys step through the bonus pages and wrap around. For example, moving back
        // from page 0 of 3 gives (-1 + 3) % 3 = 2.
        if (canvas.isKeyRepeated(262144)) {
            bonusPageIndex = (bonusPageIndex + 1) % bonusPageCount;
        } else if (canvas.isKeyRepeated(65536)) {
            bonusPageIndex = ((bonusPageIndex - 1) + bonusPageCount) % bonusPageCount;
        }

        if (canvas.isPressed(1048576)) {
            // Confirm acts only when the last touched today-game index is 0, and it selects
            // today's game. Any other index gives -1 and nothing happens.
            int gameIndex = lastTouchParam == 0? todayGameIndex : -1;
            if (gameIndex != -1) {

                // ints[23] counts the first three confirms, which open the introduction form
                // instead of launching; from the fourth confirm on, the game is scheduled
                // directly.
                if (appData.systemProperty.ints[23] < 3) {
                    appData.systemProperty.ints[23]++;
                    try {
                        appData.saveSystemData();
                    } catch (Exception ignored) {}

                    formManager.openForm(MiniGameForm.openWithIndex(gameIndex));
                } else {
					scheduleGame(gameIndex, false);
                }
            }
        } else if (canvas.isPressed(8)) {
            Canvas.openUrl(miniGameHtmlUrl.getPlainValue());
        } else if (canvas.isPressed(4)) {
            // Returns openForm's result instead of the usual true.
            return formManager.openForm(new MiniGameForm(0));
        }

        // Wraps the counter to 0 before it could reach Integer.MAX_VALUE.
        frameCount = (frameCount + 1) % Integer.MAX_VALUE;
        return true;
    }
    /**
     * 起動種別パラメータを取得する.
     * @return 起動種別パラメータ
     */
    public final int getBootType() {
        return bootType;
    }


    /**
     * 描画用パラメータを取得する.
     * @param type 種別.
     * @return パラメータ.
     */
    public final int getTouchParam(int type)
    {
        // Uses the same high-bits category as setTouchParam; any other category returns 0.
        switch (type & ~0xFFFF)
        {
            case 131072:
                return lastTouchParam;
            default:
                return 0;
        }
    }

    /**
     * 現在の恋活度を取得する. 表示中のミニゲームの平均割合が適用される.
     * @return 恋活度
     */
    public final int getAverageProgress() {
        // Integer mean of the percentages of visible games, clamped to 0 to 100. For example, 80,
        // 50 and 0 give 130 / 3 = 43, and no visible games give 0.
        int maxProgress = 0;

        int visibleCount = 0;
        for (MiniGame game : miniGames) {
            MiniGameData data = game.data;
            if (data.isVisible()) {
                maxProgress += game.getPercent();
                visibleCount += 1;
            }
        }

        if (visibleCount <= 0) {
            return 0;
        }

        return AppData.clamp(maxProgress / visibleCount, 0, 100);
    }
    /**
     * ゲージレベルを取得する.
     * @return ゲージレベル.
     */
    public final int getProgressLevel()
    {
        // Returns 0 for no progress and 6 for full progress. Otherwise the value is value / 20 +
        // 1, so 1 to 19 gives 1, 20 to 39 gives 2 and 80 to 99 gives 5.
        int value = getAverageProgress();
        if (value <= 0)
        {
            return 0;
        }
        else if (value >= 100)
        {
            return 6;
        }
        return AppData.clamp((value / 20) + 1, 1, 5);
    }
    /**
     * 各ミニゲームのプレイ回数の合計を取得する
     * @return 合計
     */
    public final int getTotalPlays() {
        // Sum of the play counts of all MiniGames; this throws before loadData.
        int plays = 0;
        for(MiniGame miniGame : this.miniGames)
        {
            plays += miniGame.getPlays();
        }
        return plays;
    }
    /**
     * 恋活度が一定以上になった場合にミニゲームを解放する.
     */
    public final void unlockFreeGame()
    {
        // Runs only while type 1 has no flag and ints[28] is positive. Once the flag is set, later
        // calls do nothing.
        if(!hasGameFlag(1)
                && appData.systemProperty.ints[28] > 0)
        {
            // 恋活度50%以上で解放
            if(getAverageProgress() >= 50)
            {
                setGameFlag(1);

                MiniGameData gameData = findGameData(1);

                if(gameData != null)
                {
                    String message = gameData.name;
                    appData.pendingForms.add(SubForm.createMessage(StringUtil.localize("ボーナスゲーム\n「<0>」\nが追加されました", message)));
                }
            }
        }
    }
    /**
     * 状態を保存する.
     * @return 状態
     */
    public final byte[] saveState() throws IOException {
        // Writes the count and then each MiniGame in array order, the layout that restoreState
        // reads back.
        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream();
            // mini game state
            StreamUtil.writeInt(stream, miniGames.length);
            for (MiniGame miniGame : miniGames) {
                miniGame.save(stream);
            }
            return stream.toByteArray();
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * 遅延処理の状態が返る. 0 = 処理なし, 1 = 遅延実行命令を待っている状態, 2 = 遅延実行中の状態.
     * @return 状態
     */
    public final int getPendingState() {
        // 0 means idle, 1 waiting one frame and 2 launching on the next update.
        return pendingState;
    }

    /** 検査例外をそのまま投げ直す. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so checked exceptions pass through
        // without being declared. The method always throws, and its return type only lets callers
        // write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
