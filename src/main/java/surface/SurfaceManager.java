/*
 * Lays out and draws the game screen as three surfaces: the game view, the pad and a banner.
 * initialize builds the single instance once. It works out the orientation from display size and
 * rotation, loads GameView data from the stored system.dat archive and registers the surfaces. It
 * fills the static surface fields that update, draw and drawOverlay read, so it must run first.
 * update sizes the view and pad to the canvas, reserves ad height for the banner, and drops touch
 * effects on any surface whose size changed. draw paints a black backdrop, then the surfaces, then
 * the touch effects.
 */
package surface;

import form.FormManager;

import ralrarex.android.ad.AdMobView;
import ralrarex.android.io.Storage;
import ralrarex.android.surface.SurfaceManagerBase;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.JarInflater;
import ralrarex.common.cfg.Config;

import main.AppData;

import system.RalrarexService;
import system.billing.MyBilling;
import system.surface.GameBanner;

public class SurfaceManager extends SurfaceManagerBase {
    /**
     * Set by the first initialize call; later calls return at once while it is non-null.
     */
    protected static SurfaceManager instance;

    public static GameView gameView;

    public static GamePad gamePad;

    public static GameBanner gameBanner;

    /**
     * True when the display is wider than tall once rotation is undone. An unrotated 800x480
     * display gives true; the same display reported as rotated gives false.
     */
    protected boolean landscape;

    private SurfaceManager() {
    }

    public static void initialize() {
        if (instance != null) {
            return;
        }

        instance = new SurfaceManager();
        IApplication app = IApplication.getInstance();
        if (!app.isRotated()) {
            if (app.getDisplayWidth() > app.getDisplayHeight()) {
                instance.landscape = true;
            } else {
                instance.landscape = false;
            }
        } else if (app.getDisplayWidth() < app.getDisplayHeight()) {
            instance.landscape = true;
        } else {
            instance.landscape = false;
        }

        Canvas canvas = Canvas.getInstance();
        canvas.setSurfaceManager(instance);
        JarInflater jarInflater = null;

        // Any failure while reading or loading the archive is swallowed, so setup still adds the
        // surfaces. The finally block closes the inflater whenever it was opened, even if loading
        // threw.
        try {
            jarInflater = new JarInflater(Storage.readRecord(false, "system.dat"));
            GameView.loadFromInflater(jarInflater);
        } catch (Exception e) {
        } finally {
            if (jarInflater != null) {
                jarInflater.close();
            }
        }

        // Surfaces are added view first, then pad, then banner; the note below relies on this
        // order.
        gameView = GameView.getInstance();
        instance.surfaces.add(gameView);

        gamePad = GamePad.getInstance();
        instance.surfaces.add(gamePad);

        // The banner is drawn last, in the strip below the game area that update() leaves it.
        gameBanner = GameBanner.getInstance();
        instance.surfaces.add(gameBanner);
    }

    @Override
    public final void update() {
        AppData.getInstance();

        Canvas canvas = Canvas.getInstance();
        TouchEffectManager touchEffectManager = TouchEffectManager.getInstance();
        FormManager formManager = FormManager.getInstance();
        formManager.getForm(0);

        // Captured before any resizing, so it reflects the pad at the start of this update. It
        // later decides whether to pause after a fullscreen switch.
        boolean padHidden = gamePad.getHeight() == 0;

        Canvas screenCanvas = Canvas.getInstance();
        RalrarexService ralrarexService = RalrarexService.getInstance();
        MyBilling myBilling = MyBilling.getInstance();
        boolean config = Config.debug;


        // Keeps the banner's strip below the game in portrait (the layout below); GameBanner draws there.
        Config.debug = true;
        screenCanvas.updateScreen();

        if (!canvas.isReady()) {
            canvas.prepare();
        }

        if (!canvas.isLoaded()) {
            canvas.load();
        }

        boolean fullScreen = false;
        IApplication app = IApplication.getInstance();
        int oldWidth = app.getDisplayWidth();
        int oldHeight = app.getDisplayHeight();
        Canvas.getScreenWidth();
        canvas.getScreenHeight();

        boolean matchesPortrait = false;
        boolean matchesLandscape = false;

        int physicalWidth;
        int physicalHeight;
        // Checks whether the reported display size already fits the chosen orientation; if neither
        // check holds, width and height are swapped below. Example: portrait, not rotated, display
        // 480x800 gives matchesPortrait false, so the physical size becomes 800x480.
        if (!landscape) {
            if (!app.isRotated()) {
                matchesPortrait = oldWidth > oldHeight;
            } else {
                matchesPortrait = oldWidth < oldHeight;
            }
        }

        if (landscape) {
            if (!app.isRotated()) {
                matchesLandscape = oldWidth < oldHeight;
            } else {
                matchesLandscape = oldWidth > oldHeight;
            }
        }

        if (matchesPortrait || matchesLandscape) {
            physicalWidth = oldWidth;
            physicalHeight = oldHeight;
        } else {
            physicalWidth = oldHeight;
            physicalHeight = oldWidth;
        }

        // With the flag forced on above, the ad height comes off the width whenever the physical
        // width exceeds the height.
        if (physicalWidth > physicalHeight && Config.debug) {
            physicalWidth -= AdMobView.getDefaultHeight();
            AdMobView.getDefaultHeight();
        }

        int appScalePercent = app.getScale();
        int baseSize = app.getBaseSize();
        // Example: base size 320 at scale 150 gives 480, so the pad scale is 480*100/320 = 150
        // percent. Both steps use integer division and truncate.
        int scaledBaseSize = baseSize * appScalePercent / 100;
        gameView.setScalePercent(appScalePercent);
        gamePad.setScalePercent(scaledBaseSize * 100 / 320);

        // Sizes are recorded before any resizing so the end of update can tell whether either
        // surface changed and clear its touch effects.
        int viewWidth = gameView.getWidth();
        int viewHeight = gameView.getHeight();
        int padWidth = gamePad.getWidth();
        int padHeight = gamePad.getHeight();
        int scalePercent = gameView.getScalePercent();
        gamePad.getScalePercent();

        // Both arguments compute the same product, so the view is briefly square; it is resized to
        // the screen further down.
        gameView.setSize(
            baseSize * scalePercent / 100,
            scalePercent * baseSize / 100
        );
        gamePad.setSize(gameView.getWidth(), 0);

        int compactHeight = GamePad.compactHeight;
        int compactHeightValue = GamePad.compactHeightValue;
        gameView.getHeight();
        gamePad.getLayoutMode();
        // Any layout mode other than 2 sends the pad into its special mode, and this happens again
        // on each update.
        if (2 != gamePad.getLayoutMode()) {
            gamePad.enterSpecialMode();
        }

        fullScreen = false;
        if (formManager.isImmersive()) {
            fullScreen = true;
        }
        // The canvas switches only when the immersive setting differs from its current state. If
        // the pad had zero height, a 100 ms sleep follows, and an interruption is ignored.
        if (fullScreen != canvas.isFullScreen()) {
            canvas.setFullScreen(fullScreen);
            if (padHidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }
        }

        // The screen size is read after the fullscreen switch so the layout uses the new
        // dimensions. The ad height comes off the height under the same condition as the earlier
        // width adjustment.
        int screenWidth = Canvas.getScreenWidth();
        int screenHeight = canvas.getScreenHeight();
        if (physicalWidth > physicalHeight && Config.debug) {
            screenHeight -= AdMobView.getDefaultHeight();
        }

        gameView.setSize(screenWidth, screenHeight);
        gameView.setPosition(0, 0);
        gamePad.setSize(screenWidth, screenHeight);

        // Centres the pad horizontally: a 720-wide screen with a 640-wide pad gives x = 40.
        int padX = (screenWidth - gamePad.getWidth()) / 2;
        gamePad.setPosition(padX, 0);

        // Only a negative y is corrected; x is kept as it is.
        int viewY = gameView.getY();
        if (viewY < 0) {
            int viewX = gameView.getX();
            gameView.setPosition(viewX, 0);
        }

        // Touch effects are dropped from whichever surface changed size since the start of this
        // update.
        if (padWidth != gamePad.getWidth() || padHeight != gamePad.getHeight()) {
            touchEffectManager.removeFor(gamePad);
        }
        if (viewWidth != gameView.getWidth() || viewHeight != gameView.getHeight()) {
            touchEffectManager.removeFor(gameView);
        }

        // The banner starts one pixel below the game area. It takes the physical height as its
        // width and the ad's default height as its height.
        gameBanner.setPosition(0, screenHeight + 1);
        gameBanner.setSize(physicalHeight, AdMobView.getDefaultHeight());
    }

    @Override
    public final void draw(Graphics graphics) {
        Canvas canvas = Canvas.getInstance();
        TouchEffectManager touchEffectManager = TouchEffectManager.getInstance();

        // Clears the whole screen to black before the surfaces draw. Effects are then drawn on top
        // and advanced, and finished ones are removed after they render.
        graphics.setRgb(0, 0, 0);
        graphics.fillRect(0.0F, 0.0F, canvas.getScreenWidth(), canvas.getScreenHeight());
        super.draw(graphics);

        touchEffectManager.renderAll(graphics);
        touchEffectManager.updateAll();
    }

    @Override
    public final void drawOverlay(Graphics graphics) {
        // Draws the overlay only while the pad is shifted and at least one of pad or view is
        // shown.
        if (!gamePad.shifted) {
            return;
        }

        if (gamePad.isShown() || gameView.isShown()) {
            super.drawOverlay(graphics);
        }
    }
}
