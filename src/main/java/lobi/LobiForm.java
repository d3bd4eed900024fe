/*
 * Shows the screens a player passes through before the Lobi SDK takes over: page 1 offers two
 * buttons whose choice becomes openLobi's useNewChat flag, and page 0 is a notice with a single OK
 * button. Each frame, isActive polls keys and moves step from 0 to 1. On the next frame the form
 * closes and either opens the page-0 notice (the first time only, tracked by service flag 32) or
 * hands the choice to LobiManager.openLobi. update builds the text layout and, for page 0, a tiled
 * background that draw paints and isFinished disposes. All instances share one static
 * ResourceManager, loaded lazily and released when the last form finishes.
 */
package lobi;

import android.graphics.Bitmap;

import ext.util.Lib;

import form.MyFormBase;

import ralrarex.android.io.Storage;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.TextLayout;

import main.AppData;

import surface.GameView;

import system.RalrarexService;

public class LobiForm extends MyFormBase {
    /**
     * 0 selects the notice layout with one OK button and 1 the two-button layout; it also indexes
     * the rows of layoutTable, so no other value is valid.
     */
    public int page;
    /**
     * Value exchanged through property type 131072 in getProperty and setProperty; apart from
     * those and the constructor, this class never touches it.
     */
    public int pressedButton;
    /**
     * Shared by every LobiForm; null until loadResources succeeds, and null again after isFinished
     * releases it.
     */
    public static ResourceManager resourceManager;
    /**
     * One row per page: column 0 is the label index for the title text and column 1 the one for
     * the left soft button, both looked up in AppData.labels by update.
     */
    private static final int[][] layoutTable = {
        {0, 3, 13, 0},
        {0, 3, 13, 0}
    };
    protected int tick;
    protected int screenWidth;
    protected int screenHeight;
    /**
     * 0 while waiting for input; a choice sets it to 1, and the next isActive call then closes the
     * form.
     */
    protected int step;
    protected TextLayout textLayout;
    private Graphics backBuffer;
    private Image background;
    /**
     * Body text for page 1, read when update builds the text layout; page 0 uses fixed text.
     */
    protected String message;
    /**
     * Passed to openLobi as useNewChat; page 0 only ever sets it to true.
     */
    protected boolean lobiChosen;
    protected int offsetX;
    protected int offsetY;

    public LobiForm() {
        super(906);
    }

    /**
     * The byte argument becomes page; the no-argument constructor leaves page at 0, the notice
     * layout.
     */
    public LobiForm(byte page) {
        super(906);
        this.page = page;
        this.pressedButton = 0;
    }

    /**
     * Loads once from the stored record; on any failure resourceManager is set back to null, so
     * the next update call tries again.
     */
    public static void loadResources() {
        if (resourceManager == null) {
            try {
                resourceManager = new ResourceManager().clearFlags();
                resourceManager.load(Storage.readRecord(false, "lobi.dat"));
            } catch (Exception ex) {
                resourceManager = null;
            }
        }
    }

    /**
     * Page-1 input handling, called from isActive each frame. Returns false only when the back
     * soft key was pressed and formManager.back() returned false.
     */
    private boolean updateStep() {
        boolean inputOk = true;

        if (this.step == 0) {
           // One key code sets lobiChosen to false and the other sets it to true; either one moves
           // to step 1, which is handled on the following frame.
           if (canvas.isPressed(16777216)) {
               lobiChosen = false;
               this.step = 1;
            } else if (canvas.isPressed(33554432)) {
                lobiChosen = true;
                this.step = 1;
            } else if (AppData.isSoftKeyPressed(3)) {
                inputOk = formManager.back();
            }
        } else if (this.step == 1) {
            // Step 1: the form is closed before the next form or the Lobi screens start.
            close();

            RalrarexService service = RalrarexService.getInstance();

            // Flag 32 marks that the page-0 notice has been shown. The first time, the notice
            // opens instead of Lobi; from then on openLobi is called directly.
            if (!service.hasFlag(32)) {
                switchTo(new LobiForm((byte)0));
                service.setFlag(32);
                
                // A failed save is ignored; the flag stays set in memory for this run, but the
                // notice may appear again after a restart.
                try {
                    service.save();
                } catch (Exception ex) {
                    // ignore
                }
            } else {
                LobiManager.getInstance().openLobi(lobiChosen);
            }
        }

        return inputOk;
    }

    /**
     * Only property type 131072 is handled here. For example, type 0x20005 masks to 0x20000 =
     * 131072 and returns pressedButton; any other type goes to the superclass with its low 16 bits
     * already cleared.
     */
    @Override
    public final int getProperty(int type, int index) {
        int value;
        // only the upper 16 bits select the value
        int masked = ~0xffff & type;

        switch (masked) {
            case 131072: {
                value = this.pressedButton;
                break;
            }

            default: {
                value = super.getProperty(masked, index);
            }
        }

        return value;
    }

    @Override
    public final void draw(Graphics g) {
        super.draw(g);
        // Everything below is offset by offsetX and offsetY; the finally block resets the
        // translation even if drawing throws.
        g.setTranslate(this.offsetX, this.offsetY);
        g.resetClip();

        try {
            if (this.page == 0) {
                // Drawn only while this form is on top, and not on the frame on which it is
                // closing.
                if (AppData.isCurrentForm(this) &&
                        this.step != 1) {
                    // background is built by update for page 0, so update must run before the
                    // first draw.
                    g.drawImage(background, 0.0f, 0.0f);
                    AppData.drawLayoutRect(g, 222, (242 + 8), 0, screenHeight);
                    // Panel 222 by 202; the title is drawn with anchor 2 at x 111, the middle of
                    // the 222-wide panel.
                    Lib.drawNestedRects(g, 0, 0, 222, 202,
                        AppData.colorWhite, Graphics.argb(216,216,216),
                        Graphics.argb(33,33,33));
                    g.setColor(AppData.colorWhite);
                    g.drawString("LOBIのご利用にあたって", 110 + 1, 10, 2);
                    textLayout.paint(g, 15, 35);
                    // The clip keeps the corner sprite, drawn at (186, 198), inside the panel's
                    // 222 by 200 area; popClip restores the previous clip.
                    g.setClipRect(0f, 0f, 222, 200);
                    resourceManager.drawSeb(g, 222 - 36, 200 - 2, 0);
                    g.popClip();
                    // OK button 179 by 36 at (22, 211); its label's y of 229 is 211 + 36/2, the
                    // button's vertical middle.
                    Lib.drawNestedRects(g, 11 + 11, 211,
                        179, 36, AppData.colorWhite, Graphics.argb(216,216,216),
                        Graphics.argb(49,160,255));

                    g.setColor(AppData.colorWhite);

                    Lib.setFontSize(g, 20);
                    g.drawStringStyled("OK", 110 + 1, 229, Graphics.argb(26,72,204),
                        0x20 | 0x02);
                    Lib.restoreFont(g);
                    // The touch area is registered again on every draw, with id 0x10000 | 0x14.
                    GameView.addTouchArea(g, 4, 11 + 11, 211,
                        179, 36, 0x10000 | 0x00000014, null);
                }
            } else if (this.page == 1) {
                AppData.drawLayoutRect(g, 222, (242 + 8), 0, screenHeight);
                Lib.drawNestedRects(g, 0, 0, 222, 202,
                    AppData.colorWhite, Graphics.argb(216,216,216),
                    Graphics.argb(33,33,33));
                g.setColor(AppData.colorWhite);
                g.drawString("お願い", 110 + 1, 10, 2);
                this.textLayout.paint(g, 15, 31);
                g.setClipRect(0f, 0f, 222, 200);
                resourceManager.drawSeb(g, 222 - 36, 200 - 2, 0);
                g.popClip();
                // Two 90-wide buttons at x 11 and x 121, with touch ids 24 and 25.
                drawButton(g, "旧チャット", 11, 24);
                drawButton(g, "チャット", 11 + 110, 25);
            }
        } finally {
            g.setTranslate(0, 0);
        }
    }

    /**
     * Draws a 90 by 36 button at (x, 211) with its label centered at x + 45, y 229, and registers
     * a touch area with id 0x10000 | id over the same rectangle.
     */
    private static void drawButton(Graphics g, String str, int x, int id) {
        Lib.drawNestedRects(g, x, 211, 90, 36,
            AppData.colorWhite, Graphics.argb(216,216,216), Graphics.argb(49,160,255));
        Lib.setFontSize(g, 16);
        g.setColor(AppData.colorWhite);
        g.drawStringStyled(str, x + (90 / 2), 229,
            Graphics.argb(26,72,204), 0x20 | 0x02);
        Lib.restoreFont(g);
        GameView.addTouchArea(g, 4, x, 211, 90, 36,
            0x10000 | id, null);
    }

    /**
     * Rebuilds the titles, the text layout and, for page 0, the background from the current page
     * and message; step is reset to 0 on page 0 only.
     */
    @Override
    public final boolean update() {
        super.update();

        // Retried on each update, since a failed load leaves resourceManager null.
        loadResources();
        
        // Both rows hold the same indices, so both pages get labels 0 and 3.
        int textId = layoutTable[this.page][0];
        String wordOnText = AppData.labels[textId];
        String wordOnLeftButton = AppData.labels[layoutTable[this.page][1]];

        setTitles(wordOnText, wordOnLeftButton);
        
        if (this.page == 0) {
            // A screen-sized ARGB image tiled with resource image 1 becomes the page-0 background
            // that draw paints.
            this.background = Image.createImage(gameView.getWidth(), gameView.getHeight(), true, Bitmap.Config.ARGB_8888);
            this.backBuffer = this.background.getGraphics();
            Lib.tileImage(this.backBuffer, resourceManager.images[1],
                    0, this.background.getWidth(), this.background.getHeight());
            this.textLayout = new TextLayout();
            this.textLayout.setSize(202, 202);
            this.textLayout.setColor(AppData.colorWhite);
            this.textLayout.setLineSpacing(7);
            this.textLayout.setAlign(2);
            this.textLayout.setText("ここから先はLOBIという別運営の<br>サービスとなります。<br>チャットでは・・・丁寧な発言を<br>心がけてくださいね。<br>"
                    + "<co=666666>LOBIで変更したニックネームは<br>ゲーム側に反映されないので<br>ご注意下さい。</co>");
            this.textLayout.finish();
            this.step = 0;
        } else if (this.page == 1) {
            this.textLayout = new TextLayout();
            this.textLayout.setSize(202, 202);
            this.textLayout.setColor(AppData.colorWhite);
            this.textLayout.setLineSpacing(7);
            // Page 1 text uses font size 10; page 0 keeps the layout's default.
            this.textLayout.setFontSize((10));
            this.textLayout.setAlign(2);
            this.textLayout.setText(this.message);
            this.textLayout.finish();
        }
        
        return true;
    }

    /**
     * Every touch event is reported as handled and nothing else happens; choices arrive through
     * the key codes polled in isActive and updateStep.
     */
    @Override
    public final boolean onTouch(TouchEvent event) {
        return true;
    }

    /**
     * Mirrors getProperty: type 131072, after the low 16 bits are masked off, stores
     * pressedButton, and other types go to the superclass masked.
     */
    @Override
    public final void setProperty(int type, int value) {
        // only the upper 16 bits select the value
        int masked = ~0xffff & type;

        switch (masked) {
            case 131072: {
                this.pressedButton = value;
                break;
            }

            default: {
                super.setProperty(masked, value);
            }
        }
    }

    /**
     * Per-frame step: filters combined key presses, advances counters, records the screen size and
     * runs the current page's input handling.
     */
    @Override
    public final boolean isActive() {
        super.isActive();
        int buttonsPressed = 0;

        if (this.canvas.isPressed(131072)) {
            buttonsPressed++;
        }

        if (this.canvas.isPressed(524288)) {
            buttonsPressed++;
        }

        if (this.canvas.isPressed(65536)) {
            buttonsPressed++;
        }

        if (this.canvas.isPressed(262144)) {
            buttonsPressed++;
        }

        // several keys at once are ignored
        if (buttonsPressed > 1) {
            this.canvas.clearKeys();
        }

        // The modulo wraps tick from Integer.MAX_VALUE - 1 back to 0, so it never turns negative.
        this.tick = (this.tick + 1) % Integer.MAX_VALUE;
        Lib.advanceFrame();
        // Refreshed each frame; draw uses screenHeight for the layout rectangle.
        this.screenWidth = gameView.getWidth();
        this.screenHeight = gameView.getHeight();

        if (this.page == 0) {
            if (AppData.isCurrentForm(this)) {
                // Page 0 acts only while this form is on top: one key code sets step 1, and on the
                // next frame the form closes and opens Lobi with lobiChosen true.
                if (this.step == 0) {
                    if (this.canvas.isPressed(1048576)) {
                        this.lobiChosen = true;
                        this.step = 1;
                    } else if (AppData.isSoftKeyPressed(3)) {
                        formManager.back();
                    }
                } else if (step == 1) {
                    close();
                    LobiManager.getInstance().openLobi(lobiChosen);
                }
            }
        } else if (this.page == 1) {
            updateStep();
        }

        return true;
    }

    @Override
    public final boolean isVisible() {
        return true;
    }

    /**
     * Frees the shared resources only when at most one form remains, so other open LobiForms keep
     * using them; this form's background is then disposed.
     */
    @Override
    public final boolean isFinished() {
        super.isFinished();

        if (formManager.getFormCount() <= 1 &&
                resourceManager != null) {
            resourceManager.release();
            resourceManager = null;
        }

        if (this.backBuffer != null) {
            this.backBuffer.clearCanvas();
            this.backBuffer = null;
        }

        if (this.background != null) {
            this.background.dispose();
            this.background = null;
        }

        return true;
    }

    @Override
    public String toString() {
        return "LobiForm:" + this.page;
    }
}
