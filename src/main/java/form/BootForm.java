/*
 * Runs the boot screen: update() loads or creates the saved system data, starts the service and
 * club state from it, loads the loading-screen images from load.dat, decides whether an
 * interstitial ad will be shown, and starts a loader thread on run(). run() bumps the saved
 * version, reloads resource managers, starts the service and the form manager, then moves to state
 * 8. isActive(), called per frame, acts on the state the thread sets: it shows errors in state 4,
 * waits, loads the ad in state 9 and changes to the title form in state 5. The state field and
 * setState are shared by both threads.
 */
package form;

import com.google.android.gms.ads.InterstitialAd;

import data.DataManager;
import data.TalkData;

import ext.util.Lib;
import ext.util.NotificationManager;

import java.util.Locale;
import java.util.Vector;

import lombok.SneakyThrows;

import ralrarex.android.io.Http;
import ralrarex.android.io.RecordStore;
import ralrarex.android.io.Storage;
import ralrarex.android.system.RalrarexClub;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.TextLayout;
import ralrarex.android.util.Log;
import ralrarex.android.util.StringUtil;
import ralrarex.common.cfg.Config;

import main.AppData;

import panel.MainPanel;

import system.RalrarexService;
import system.form.LineupForm;
import system.friend.MyFriend;

public class BootForm extends MyFormBase implements Runnable {
    /**
     * One pair of AppData.labels indices per state 0 to 9, used as the two titles; every pair is
     * {0, 0}, and a state above 9 would throw here.
     */
    private static final int[][] stageIndices = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * Static and built only when null, so the five instances are created once per process and
     * reused by later boots.
     */
    private static Vector preloadedForms;
    private boolean showAd;
    private ResourceManager resources;
    private Thread loadThread;
    private int frameCount;
    private int loadProgress;
    /**
     * Number of 50 ms waits the loader makes before state 8; 5 gives about 250 ms unless a key
     * press ends it.
     */
    private int countdown;
    /**
     * Reset to null in update(); when non-null, run() reads its first line as a version and skips
     * the wait above 177.
     */
    private byte[] savedData;
    private String errorMessage;
    InterstitialAd interstitialAd;
    /**
     * True when loadSystemData() failed; it forces the record setup, rules out the ad and triggers
     * Log.notifyListener() in state 8.
     */
    private boolean needsSetup;

    private SubForm errorForm;
    /**
     * 0 start, 2 loading resources, 4 error, 5 go to title, 7 fade, 8 short wait, 9 waiting for
     * the ad.
     */
    private int state;
    private int fadeProgress;
    private int waitTimer;

    public BootForm() {
        super(0);
    }

    /**
     * Called from the loader thread and the frame loop; frameCount restarts at 0 on each change.
     */
    private void setState(int state) {
        int[] indices = stageIndices[state];
        this.setTitles(AppData.labels[indices[0]], AppData.labels[indices[1]]);
        this.state = state;
        this.frameCount = 0;
    }

    /**
     * Indexed by RalrarexClub.detectLaunchType(), which must be 0 to 4. Modes 0, 2 and 3 reload nothing; modes
     * 1 and 4 reload five managers from records 1, 4, 5, 6 and 7. Each old manager is released
     * before its field is replaced. A record id missing from the if-chain would be loaded and then
     * dropped.
     */
    private void loadResources() {
        Object[][][] resources = {
                new Object[0][],
                {{new int[]{1}, appData.imageResources}, {new int[]{4}, appData.numberResources}, {new int[]{5}, appData.buttonResources}, {new int[]{6}, appData.iconResources}, {new int[]{7}, appData.panelResources}},
                new Object[0][],
                new Object[0][],
                {{new int[]{1}, appData.imageResources}, {new int[]{4}, appData.numberResources}, {new int[]{5}, appData.buttonResources}, {new int[]{6}, appData.iconResources}, {new int[]{7}, appData.panelResources}}
        };

        // The instance is fetched and dropped before the static launch-type query.
        RalrarexClub.getInstance();
        Object[][] target = resources[RalrarexClub.detectLaunchType()];

        for (int i = 0; i < target.length; i++) {
            Object[] entry = target[i];
            int id = ((int[]) entry[0])[0];
            ResourceManager old = (ResourceManager) entry[1];

            // Releasing first means the old manager is dropped even if the new record fails to
            // load, and the exception then reaches run(), which enters state 4.
            if (old != null) old.release();

            ResourceManager resourceManager = new ResourceManager();
            // Each manager reads store 1 at the id taken from the table, e.g. mode 4 reads records
            // 1, 4, 5, 6 and 7 in that order.
            byte[] record = RecordStore.readRecord(1, id);
            resourceManager.load(record);

            if (id == 1) {
                appData.imageResources = resourceManager;
            } else if (id == 4) {
                appData.numberResources = resourceManager;
            } else if (id == 5) {
                appData.buttonResources = resourceManager;
            } else if (id == 6) {
                appData.iconResources = resourceManager;
            } else if (id == 7) {
                appData.panelResources = resourceManager;
            }
        }

        // Runs after all managers are replaced, also in modes that reloaded none.
        DataManager.getInstance().loadAll();
    }

    @Override
    public final void draw(Graphics g) {
        super.draw(g);

        g.setTranslate(0, 0);
        // Tiles image 8 of the load.dat set across the full view width at the top; resources is
        // set in update() and nulled in isFinished().
        Lib.tileImage(g, resources.images[8], 0, gameView.getWidth(), resources.images[8].getHeight());
    }

    @Override
    @SneakyThrows
    public final boolean update() {
        super.update();

        // loadSystemData() returning false marks a first launch.
        needsSetup = !appData.loadSystemData();

        if (needsSetup) {
            // first launch: create the initial records
            RecordStore.reset();
            RecordStore rs = null;
            try {
                rs = RecordStore.open(0);
                rs.addRecord();
                rs.addRecord();
                rs.addRecord();
                rs.addRecord();
                rs.addRecord();
            } finally {
                if (rs != null) {
                    RecordStore.closeAll();
                }
            }

            appData.createSystemData();
            appData.saveSystemData();
        }

        String country = Locale.getDefault().getCountry();
        // The country code is kept in strings[11]; only "JP" enables notifications below and the
        // rooted check in run().
        appData.systemProperty.strings[11] = country;
        boolean isJapan = country.equals("JP");

        RalrarexService service = RalrarexService.getInstance();
        // The three saved byte arrays feed the service start (0), the club state (1) and the
        // service load (2).
        service.start("site.example", "server.example", appData.systemProperty.byteArrays[0]);
        // The flags and the shop's purchase history, saved apart from the state (serializeFlags).
        service.load(appData.systemProperty.byteArrays[2]);
        Lib.setBaseUrl("server.example");

        RalrarexClub.getInstance().loadState(appData.systemProperty.byteArrays[1]);
        NotificationManager.getInstance();
        NotificationManager.setEnabled(isJapan);

        // Pending input is cleared before the loader thread starts polling canvas.isPressed for
        // its countdown.
        canvas.clearKeys();
        canvas.clearTouches();

        resources = new ResourceManager();
        // Only this set is owned by the form; draw() and isFinished() use and release it.
        byte[] loadData = Storage.readRecord(false, "load.dat");
        resources.load(loadData);

        // Resetting every counter and both ad flags lets a second boot start at state 0 with state
        // 9 waiting again.
        frameCount = 0;
        loadProgress = 0;
        countdown = 0;
        state = 0;
        savedData = null;
        fadeProgress = 0;
        waitTimer = 0;
        adClosed = portal = false;

        // The ad is chosen only after setup has been done before, online, with a friend id, and on
        // a roll below 66 from randomInt(100); otherwise the service is marked pending.
        if (!needsSetup && app.isOnline() && MyFriend.getInstance().hasFriendId() && Lib.randomInt(100) < 66) {
            showAd = true;
            service.setPending(false);
        } else {
            showAd = false;
            service.setPending(true);
        }

        canvas.setLocked(false);
        // update() returns at once; loading goes on in run() while isActive() polls the state.
        loadThread = new Thread(this);
        loadThread.start();
        return true;
    }

    @Override
    public final boolean isActive() {
        super.isActive();

        // Cycles 0 to 15, and setState also resets it.
        frameCount = (frameCount + 1) % 16;

        // In state 4 the error is shown as a SubForm message once image resources exist; before
        // that a platform Dialog is used, type 3 when the Http result code is -1, where answer 4
        // opens Config.supportUrl.
        if (state == 4) {
            if (errorForm != null) {
                return formManager.isRunning();
            } else if (appData.imageResources != null) {
                errorForm = SubForm.createMessage(errorMessage);
                errorForm.setTitles(errorForm.getTitle(), AppData.labels[0]);
                return formManager.openForm(errorForm);
            } else if (Http.getResultCode() == -1) {
                Dialog confirm = new Dialog(3, "ｴﾗｰ");
                confirm.setMessage(errorMessage);
                if (confirm.show() == 4) {
                    Canvas.openUrl(Config.supportUrl);
                }
                return formManager.isRunning();
            } else {
                Dialog confirm = new Dialog(0, "ｴﾗｰ");
                confirm.setMessage(errorMessage);
                confirm.show();
                return formManager.isRunning();
            }
        }

        if (state == 7) {
            // Seven calls pass 100 (16 × 7 = 112), then the value is held at 100 and an 8-frame
            // wait begins.
            fadeProgress += 16;
            if (fadeProgress > 100) {
                fadeProgress = 100;
                waitTimer = 7;
                setState(8);
            }
        } else if (state == 8) {
            // From run()'s setState(8), waitTimer is still 0, so the next call takes it to -1 and
            // moves on.
            waitTimer--;
            if (waitTimer < 0) {
                if (needsSetup) {
                    Log.notifyListener();
                }

                if (showAd) {
                    // The ad is created with the application as context and its loading is posted
                    // to the application's handler through AdLoader; state 9 then polls adClosed.
                    interstitialAd = new InterstitialAd(app);
                    interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    IApplication.getInstance().getHandler().post(new AdLoader(this));
                    setState(9);
                } else {
                    setState(5);
                }
            }
        } else if (state == 9) {
            // wait until the interstitial ad is closed
            if (adClosed) {
                setState(5);
                // the line-up's recommended app stands in for the ad; its button goes on to the title
                if (portal) {
                    formManager.openForm(new LineupForm());
                }
            }
        } else if (state == 5) {
            formManager.changeForm(appData.titleForm);
        }

        try {
            // Each call sleeps 50 ms on the calling thread; an interruption is ignored.
            Thread.sleep(50L);
        } catch (Exception e) {
        }

        return true;
    }

    boolean adClosed = false;

    /** Set with adClosed when the ad failed or was closed: the line-up is shown before the title. */
    boolean portal = false;

    /** Goes on without the ad, when it failed or was closed, through the line-up. */
    public final void showPortal() {
        portal = true;
        adClosed = true;
    }

    /**
     * An ad that has not loaded yet is skipped by setting adClosed, so state 9 goes on to the
     * title.
     */
    public final void showAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            adClosed = true;
        }
    }

    @Override
    public final boolean isVisible() {
        return true;
    }

    @Override
    public final boolean isFinished() {
        super.isFinished();

        // Frees the load.dat images; draw() needs them, so it must not run after this.
        if (resources != null) {
            resources.release();
        }
        resources = null;
        return true;
    }

    @Override
    public void run() {
        // Any exception from these constructors is not caught here and ends the thread with state
        // unchanged.
        if (preloadedForms == null) {
            preloadedForms = new Vector();
            preloadedForms.addElement(new SubForm());
            preloadedForms.addElement(new RankForm());
            preloadedForms.addElement(new MainPanel());
            preloadedForms.addElement(new TalkData());
            preloadedForms.addElement(new TextLayout());
        }

        try {
            if (state == 0) {
                try {
                    // Raises a stored version below 177 to 177 and saves it, e.g. 150 becomes 177;
                    // higher values stay.
                    if (appData.systemProperty.ints[0] < 177) {
                        appData.systemProperty.ints[0] = 177;
                        appData.saveSystemData();
                    }
                    setState(2);
                } catch (Exception e) {
                    errorMessage = "読み込みに失敗しました。";
                    setState(4);
                    return;
                }
            }

            if (state == 2) {
                try {
                    loadResources();
                    appData.saveSystemData();
                } catch (Exception e) {
                    errorMessage = "読み込みに失敗しました。";
                    setState(4);
                    return;
                }
            }

            try {
                RalrarexService service = RalrarexService.getInstance();

                String country = Locale.getDefault().getCountry();
                // refuse to start on rooted devices in Japan
                if (country.equals("JP") && RalrarexService.isRooted()) {
                    appData.systemProperty.ints[20] = 0;
                    appData.saveSystemData();
                    errorMessage = "起動できません \n Root端末の場合は解除して下さい";
                    setState(4);
                    return;
                }

                service.startService();
                // A result of 0 ends the thread without reaching state 8.
                int result = formManager.initialize();
                if (result == 0) {
                    return;
                }
            } catch (Exception e) {
                // Failures from the service or form manager show the Http error message instead of
                // the fixed text.
                errorMessage = Http.getErrorMessage();
                setState(4);
                return;
            }

            try {
                countdown = 5;

                if (savedData != null) {
                    String content = new String(savedData);
                    String[] lines = StringUtil.splitTrimmed(content, "\n");
                    // A saved version above 177, or any parse failure below, skips the wait
                    // entirely.
                    if (Integer.parseInt(lines[0]) > 177) {
                        countdown = 0;
                    }
                }
            } catch (Exception e) {
                countdown = 0;
            }

            while (countdown > 0) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                }

                countdown--;

                // Holding key code 1048576 ends the wait early.
                if (canvas.isPressed(1048576)) {
                    countdown = 0;
                }
            }

            setState(8);
        } finally {
            // Cleared on every return path, including the error returns.
            loadThread = null;
        }
    }
}
