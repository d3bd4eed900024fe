/*
 * Runs the main menu screen. draw() centres a 240-wide layout, draws the background, a bobbing
 * sprite, the mini-game area and a menu of six buttons in Japanese or one otherwise, each a touch
 * area tagged 0x30000 plus its index; setProperty with that command opens the matching web page or
 * sub form. isActive() measures frames per second and runs one or two logic steps per frame to
 * keep pace: phase 0 fades in and makes one-time bonus-game announcements, phase 1 animates,
 * updates the game manager and shows queued forms. Soft keys open the ranking and the shop.
 */
package form;

import ext.util.Lib;
import ext.util.NotificationManager;

import game.GameManager;
import game.MiniGame;
import game.MiniGameData;
import game.MiniGameForm;

import ralrarex.android.graph.Graph;
import ralrarex.android.m3d4.util3d.FastMath;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.FastVector;
import ralrarex.android.util.Language;

import main.AppData;
import main.WebBox;

import surface.GameView;

import system.form.BillingForm;
import system.friend.MyFriend;

public class GameForm extends MyFormBase {
    /**
     * Indexed by the item numbers 0 to 5 that openMenuItem() handles.
     */
    private static final String[] menuLabels = {"おしらせ", "新作予告", "アプリ\nについて", "オススメ", "セール情報", "カイロくん\n劇場"};
    /**
     * Static and rewritten by draw() (fixed width 240) and by isActive() (view width).
     */
    public static int screenWidth = 240;
    public static int screenHeight = 240;
    public int panelX;
    public int panelY;
    private int phase;
    private SubForm overlayForm;
    private SubForm menuForm;
    private int selectedIndex;
    private int scrollOffset;
    private int variant;
    private int tick;
    private int animTick;
    private int slowTick;
    private boolean adShown;
    private GameManager gameManager;
    private int[] clampRange = new int[2];

    protected FastVector items = new FastVector();
    public WebBox webBox;

    /**
     * nextSampleTime to averageSample measure frames per second over the last five seconds;
     * pattern says how many steps each frame runs.
     */
    private long nextSampleTime = 0L;
    private int frameTicks = 0;
    private int lastSample = 0;
    private int sampleIndex = 0;
    private int[] samples = new int[5];
    private boolean busy = false;
    private int averageSample = 0;
    private int extraCount = 0;
    private int patternIndex = 0;
    private int[] pattern = {1};

    public GameForm() {
        super(2);
    }

    /**
     * Any open menu form is closed first, so -1 only closes it; in English only item 0 opens, and
     * other languages that are not Japanese get the English page.
     */
    private void openMenuItem(int index) {
        selectedIndex = index;

        if (menuForm != null) {
            this.menuForm.close();
            menuForm = null;
        }

        if (index == -1) return;
        if (Language.isEnglish()) {
            if (selectedIndex != 0) return;
        }

        if (selectedIndex == 0) {
            menuForm = Language.isJapanese()
                    ? SubForm.createWebForm("http://portal.example/android/?pid=999&from=webview")
                    : SubForm.createWebForm("http://portal.example/android/en/?pid=999&from=webview");
        } else if (selectedIndex == 1) {
            menuForm = SubForm.createWebForm("http://portal.example/android/schedule/schedule.html");
        } else if (selectedIndex == 2) {
            menuForm = new SubForm(9);
        } else if (selectedIndex == 3) {
            menuForm = new SubForm(11);
        } else if (selectedIndex == 4) {
            menuForm = SubForm.createWebForm("http://members.example/mail/jp/");
        } else if (selectedIndex == 5) {
            menuForm = new SubForm(10);
        }

        this.switchTo(menuForm);
    }

    /**
     * The flag is set even when no game is found; the message appears only when both lookups
     * succeed, with <0> replaced by the game's name.
     */
    private void showMiniGameAdded(int code) {
        gameManager.setGameFlag(code);
        MiniGameData data = gameManager.findGameData(code);
        MiniGame game = null;
        if (data != null) {
            game = gameManager.findMiniGameById(data.rowIndex);
        }
        if (game != null) {
            String message = translateReplace("ボーナスゲーム\n「<0>」\nが追加されました", game.getData().name);
            switchTo(SubForm.createMessage(message));
        }
    }

    private int getBoxSize() {
        // 75 on views wider than 240, else 60.
        return gameView.getWidth() > 240 ? 75 : 60;
    }

    public static void noOp() {
    }

    public static void noOpStatic() {
    }

    @Override
    public final int getProperty(int code, int param) {
        // The high 16 bits select the command. 0x30000 returns the selected menu index, 0x20000
        // the game manager's touch value; others go to super, which receives the masked code.
        int cmdType = -65536 & code;
        switch (cmdType) {
            case 196608:
                return selectedIndex;
            case 131072:
                return gameManager.getTouchParam(cmdType);
        }
        return super.getProperty(cmdType, param);
    }

    /** Draws the menu's background, without the menu and lists, down to a height. */
    public final void drawBackground(Graphics g, int height) {
        // Clipped to 240 × height and restored by popClip().
        g.setClipRect(0.0F, 0.0F, 240.0F, height);
        Lib.drawSeb(g, appData.numberResources.sebs[0], 240, 117);

        appData.numberResources.drawFrame(g, 46.0F, 34.0F, 1, 0);
        appData.numberResources.drawFrame(g, 196.0F, 62.0F, 1, 1);
        appData.numberResources.drawFrame(g, 104.0F, 109.0F, 1, 2);
        appData.numberResources.drawFrame(g, 200.0F, 152.0F, 1, 3);
        appData.numberResources.drawFrame(g, 45.0F, 188.0F, 1, 3);
        g.popClip();
    }

    @Override
    public final void draw(Graphics g) {
        super.draw(g);

        screenWidth = 240;
        screenHeight = 0 + gameView.getHeight();

        // Only when the first clamp against (boxSize, 240) changes panelX is it clamped again
        // against (boxSize, 200) and stored; a value the first clamp leaves alone is kept even
        // above 200.
        int clampedX = panelX;

        int boxSize = getBoxSize();
        clampedX = AppData.clamp(clampedX, boxSize, 240);

        if (clampedX != panelX) {
            clampRange[0] = getBoxSize();
            clampRange[1] = 200;
            clampedX = AppData.clamp(clampedX, clampRange[0], clampRange[1]);

            if (clampedX != panelX) {
                panelX = clampedX;
            }
        }

        // Centres the 240-wide layout: a 480-wide view translates by 120.
        g.setTranslate((gameView.getWidth() / 2) - 120, 0);

        g.setClip(0.0F, 0.0F, 240.0F, (float) screenHeight);

        // While area 17 is pressed it grows to a 2000-square area around the origin with flags 40.
        if (gameView.isPressed(17)) {
            GameView.addTouchArea(g, 17, -1000, -1000, 2000, 2000, 0, TouchOption.create().setFlags(40));
        } else {
            GameView.addTouchArea(g, 17, 0, 0, screenWidth, screenHeight, 0, TouchOption.create());
        }

        drawBackground(g, screenHeight);

        // The menu strip starts 81 px above the bottom, e.g. 319 on a 400-high view.
        int menuTop = screenHeight - 81;

        AppData.drawSebWithImage(g, 0, menuTop, appData.numberResources.sebs[3], appData.numberResources.images[3 + variant], 0);

        // 9° per tick; sin + cos ranges over about ±1.41, so the sprite bobs by up to 14 px around
        // y 129, e.g. tick 5 gives 45° and y 143.
        int t = 9 * tick;
        float slideOffset = FastMath.sinDeg(t % 360) + FastMath.cosDeg(t % 360);
        appData.numberResources.drawSeb(g, scrollOffset, ((int) (10.0F * slideOffset)) + 129, 2);

        // Games and menu are drawn and get touch areas only while this form is in front.
        if (formManager.getCurrentForm() == this) {
            if (GameManager.isSupported()) {
                gameManager.drawTodayGame(g, (gameView.getWidth() - 240) / 2);
                gameManager.drawBonusList(g, (gameView.getWidth() - 240) / 2, (gameView.getHeight() - 141) - 30);

                if (gameManager.getPendingState() == 1 || gameManager.getPendingState() == 2) {
                    GameManager.drawLabel(g, "読み込み中...");
                }
            }

            drawMenu(g, menuTop);
        }

        if (phase == 0) {
            // Black overlay whose alpha Graph.easeInt(255, 0, 5, tick, 80) derives from tick
            // during the fade-in.
            int fadeAlpha = Graph.easeInt(255, 0, 5, tick, 80);
            Lib.drawFramedRect(g, Lib.colorBlack, 0, screenWidth, screenHeight, fadeAlpha);
        }

        g.resetClip();
        g.setTranslate(0, 0);
    }

    protected final void drawMenu(Graphics g, int offsetY) {
        appData.numberResources.drawSeb(g, 0.0F, offsetY, 6);
        Font font = g.getFont();
        int prevSize = font.getHeight();
        Lib.setFontSize(g, font, 10);

        int itemCount = Language.isJapanese() ? 6 : 1;

        for (int i = 0; i < itemCount; i++) {
            // Three columns 78 px apart and rows 35 px apart: item 4 sits at x 83, y offsetY + 45.
            int itemX = 5 + ((i % 3) * 78);
            int itemY = offsetY + 10 + ((i / 3) * 35);

            if (i == -1) {
                continue;
            }

            int frameType;
            int textColor;
            if (selectedIndex == i) {
                frameType = 1;
                textColor = Graphics.argb(242, 216, 155);
            } else {
                frameType = 0;
                textColor = Graphics.argb(182, 132, 27);
            }

            if (Language.isJapanese()) {
                appData.numberResources.drawFrame(g, itemX, itemY, 7, frameType);
                g.setColor(textColor);
                Lib.drawText(g, menuLabels[i], itemX, itemY, 73, 34, 2);
                // The touch code carries command 0x30000 in the high bits and the item index in
                // the low bits.
                GameView.addTouchArea(g, 8, itemX, itemY, 73, 34, 0x30000 | i, TouchOption.create(8));
            } else {
                // The single non-Japanese item uses a 230 × 68 sprite frame instead of the fixed
                // frame 7.
                AppData.drawSebSprites(g, itemX, itemY, appData.numberResources.sebs[7], frameType, 230, 68);
                g.setColor(textColor);
                Lib.drawText(g, menuLabels[i], itemX, itemY, 230, 68, 2);
                GameView.addTouchArea(g, 8, itemX, itemY, 230, 68, 0x30000 | i, TouchOption.create(8));
            }
        }

        Lib.setFontSize(g, font, prevSize);
    }

    @Override
    public final boolean update() {
        super.update();
        phase = 0;
        openMenuItem(-1);
        // The left soft key opens the Net ranking, the right one ("ｺｲﾝ") the shop.
        setTitles(AppData.labels[31], AppData.labels[28]);
        panelX = 100;
        panelY = 120;

        int randomMusic = appData.systemProperty.ints[13];
        app.playMusic(randomMusic);
        // 0x60000 is neither the menu nor the game command, so both calls reach super, writing
        // back the value just read.
        int i = 393216 | 0;
        this.setProperty(i, this.getProperty(i, 0));
        // Picks which of images 3 to 5 backs the menu strip.
        variant = Lib.randomInt(3);
        NotificationManager instance = NotificationManager.getInstance();
        // With notifications enabled, the portal page opens over the menu at once.
        if (instance.isEnabled()) {
            menuForm = SubForm.createWebForm("http://portal.example/android/index.php");
            switchTo(menuForm);
        }

        gameManager = GameManager.getInstance();
        gameManager.sortBonusList();
        return true;
    }

    @Override
    public final boolean onTouch(TouchEvent event) {
        TouchComponent component = event.component;
        int componentId = component.type;
        int touchAction = event.action;
        boolean result;

        // The background area 17 returns false; other touches return true, except type 31 with
        // action 5 and key code high bits 0x13, which go to the game manager.
        if (componentId == 17) {
            result = false;
        } else if (componentId != 31 || touchAction != 5 || ((component.keyCode & 0xFFFF0000) != 0x130000)) {
            result = true;
        } else {
            result = gameManager.onTouch(event);
        }

        return result;
    }

    @Override
    public final void setProperty(int code, int param) {
        int cmdType = code & -65536;

        switch (cmdType) {
            case 131072:
                gameManager.setTouchParam(cmdType, param);
                break;
            case 196608:
                // Only the low 16 bits of param are used as the item index, e.g. 0x30002 opens
                // item 2.
                param = param & 65535;
                openMenuItem(param);
                break;
            default:
                super.setProperty(cmdType, param);
        }
    }

    @Override
    public final boolean isActive() {
        super.isActive();

        // once a second, average the frame counts and choose how many steps to run per frame
        if (nextSampleTime < System.currentTimeMillis()) {
            nextSampleTime = System.currentTimeMillis() + 1000L;
            lastSample = frameTicks;
            // Starts at 1 to count the frame that takes the sample.
            frameTicks = 1;
            samples[sampleIndex] = lastSample;
            sampleIndex = (sampleIndex + 1) % samples.length;
            averageSample = 1;
            int validCount = 0;

            for (int i = 0; i < samples.length; i++) {
                if (samples[i] > 0) {
                    validCount++;
                    averageSample += samples[i];
                }
            }

            if (validCount > 0) {
                averageSample /= validCount;
                busy = averageSample < 15;
                if (averageSample <= 12) {
                    pattern = new int[]{2};
                } else {
                    patternIndex = 0;
                    if (averageSample < 18) {
                        pattern = new int[averageSample];

                        int limit = (20 - averageSample) / 2;
                        for (int i = 0; i < pattern.length; i++) {
                            if (i < limit) {
                                pattern[i] = 2;
                            } else {
                                pattern[i] = 1;
                            }
                        }

                        for (int i = 0; i < pattern.length; i++) {
                            Lib.swap(pattern, i, Lib.randomInt(pattern.length));
                        }
                    } else {
                        pattern = new int[]{1};
                    }
                }
            } else {
                busy = false;
            }
        } else {
            frameTicks++;
        }

        // Advanced every frame, so a one-entry pattern always reads index 0.
        patternIndex = (patternIndex + 1) % pattern.length;
        int steps = pattern[patternIndex];

        // The loop stops as soon as another form comes in front.
        for (int i = 0; i < steps && AppData.isCurrentForm(this); i++) {
            screenWidth = 0 + gameView.getWidth();
            screenHeight = 0 + gameView.getHeight();

            boolean shouldContinue = true;

            // While overlayForm is set, every step is skipped.
            if (overlayForm != null) {
                continue;
            }

            if (i > 0 && formManager.getCurrentForm() != this) {
                shouldContinue = false;
            } else if (phase == 0) {
                // Phase 0 lasts six steps; then at most one announcement is made: game 0 when
                // ints[25] is 0, game 3 when ints[29] is 0, or, after 10 plays without flag 0, a
                // saved countdown in ints[26] opens MiniGameForm(3) once it drops below 0.
                tick++;
                if (tick > 5) {
                    tick = 0;
                    if (GameManager.isSupported()) {
                        if (appData.systemProperty.ints[25] == 0) {
                            appData.systemProperty.ints[25] = 1;
                            showMiniGameAdded(0);
                        } else if (appData.systemProperty.ints[29] == 0) {
                            appData.systemProperty.ints[29] = 1;
                            showMiniGameAdded(3);
                        } else if (gameManager.getTotalPlays() >= 10 && !gameManager.hasGameFlag(0)) {
                            appData.systemProperty.ints[26]--;
                            appData.saveSystemData();
                            if (appData.systemProperty.ints[26] < 0) {
                                switchTo(new MiniGameForm(3));
                            }
                        }
                    }
                    phase = 1;
                }
            } else if (phase == 1) {
                // The modulo wraps the counters to 0 instead of overflowing to negative.
                tick = (tick + 1) % Integer.MAX_VALUE;
                animTick = (animTick + 1) % Integer.MAX_VALUE;

                if (tick % 10 == 0) {
                    slowTick = (slowTick + 1) % Integer.MAX_VALUE;
                }

                // The game manager updates only on the first step of a frame, however many steps
                // run.
                if (GameManager.isSupported() && i == 0) {
                    gameManager.update();
                }
                // messages the mini-game pop-ups queued ("bonus game added") show once the menu is in front
                if (!appData.pendingForms.isEmpty() && AppData.isCurrentForm(this)) {
                    switchTo(appData.pendingForms.remove(0));
                }

                // Runs from -20 to the width plus 20, then wraps.
                scrollOffset++;
                if (scrollOffset > screenWidth + 20) {
                    scrollOffset = -20;
                }
            }

            if (!shouldContinue) {
                break;
            }
        }

        // Not once a launch has closed every form: the game ends then.
        if (!AppData.isCurrentForm(this) && isAttached()) {
            // At most once per instance, since update() does not reset adShown, and only in
            // Japanese on a roll of 30 or less from randomInt(100).
            if (!adShown && Language.isJapanese() && Lib.randomInt(100) <= 30) {
                adShown = true;
                switchTo(SubForm.createWithParent(this));
            }
        }

        if (phase == 1) {
            MyFriend.getInstance().tick();
            // Soft keys act only after the fade-in and while this form is in front.
            if (AppData.isCurrentForm(this) && AppData.isSoftKeyPressed(31)) {
                switchTo(new RankForm());
            } else if (AppData.isCurrentForm(this) && AppData.isSoftKeyPressed(28)) {
                switchTo(new BillingForm(5));
            }
        }

        return true;
    }

    @Override
    public final boolean isVisible() {
        return true;
    }

    @Override
    public final boolean isFinished() {
        super.isFinished();
        // The web box is destroyed and dropped so a later draw or finish does not reuse it.
        if (webBox != null) {
            webBox.destroy();
            webBox = null;
        }
        return true;
    }
}
