/*
 * Paces and times the form loop as a singleton subclass of the framework manager. onUpdate()
 * waits, polling surface events, until 1000/targetFps ms have passed since the previous frame,
 * counts frames per second, steps a two-stage refresh driven by pauseState, then hands over to the
 * framework update. Form changes, start and stop record times into Config. Pausing re-arms every
 * SubForm with priority 4.
 */
package form;

import ralrarex.android.form.FormBase;
import ralrarex.android.surface.SurfaceManagerBase;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.common.cfg.Config;

import main.AppData;

public class FormManager extends ralrarex.android.form.FormManager {
    private static FormManager instance = null;
    private int frameCounter;
    private long lastFrameTime;
    private long lastFrameStamp = System.currentTimeMillis();
    private long lastFpsTime;
    /**
     * 20 gives a 50 ms frame period; 0 would divide by zero in onUpdate().
     */
    private int targetFps = 20;
    private int currentFps = 1;
    private int lastFormId = -1;
    private int pauseState;
    private int pauseTimer;
    private boolean unlimitedFps;

    protected FormManager() {
    }

    /**
     * Created on first call and shared afterwards.
     */
    public static FormManager getInstance() {
        if (instance == null) {
            instance = new FormManager();
        }
        return instance;
    }

    public final void setTargetFps(int fps) {
        targetFps = fps;
    }

    @Override
    public final void onPause(boolean finishing) {
        super.onPause(finishing);

        for (int i = 0; i < forms.size(); i++) {
            FormBase form = forms.elementAt(i);
            // Any form of priority 4 is cast to SubForm, so only SubForms may use that priority.
            if (form.getPriority() == 4) {
                SubForm subForm = (SubForm) form;
                subForm.enabled = true;
                subForm.pendingDelay = 3;
                subForm.speechTimer = 1;
            }
        }
    }

    @Override
    public final boolean switchForm(FormBase from, FormBase to, boolean replace) {
        return super.switchForm(from, to, replace);
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    protected final void onFormChanged() {
        super.onFormChanged();

        FormBase activeForm = getCurrentForm();
        // A priority-4 form of type 0 entered from a priority-2 form gets its lastTouchTime
        // restarted.
        if (activeForm.getPriority() == 4) {
            SubForm subForm = (SubForm) activeForm;
            if (lastFormId == 2) {
                if (subForm.formType == 0) {
                    subForm.lastTouchTime = System.currentTimeMillis();
                }
            }
        }

        lastFormId = activeForm.getPriority();
        // Config.startTime in onUpdate() is measured from this moment.
        lastFrameTime = System.currentTimeMillis();
    }

    @Override
    protected final void onUpdate() {

        AppData data = AppData.getInstance();

        long now = System.currentTimeMillis();
        Config.startTime = now - lastFrameTime;

        data.flushSounds();
        // Integer division: 20 fps gives 50 ms, 30 fps gives 33 ms.
        int framePeriod = 1000 / targetFps;

        if (!unlimitedFps) {
            // wait until the frame period has passed
            try {
                Canvas canvas = Canvas.getInstance();
                SurfaceManagerBase surface = canvas.getSurfaceManager();
                // Sleep(0) yields and events are polled until the period has passed; any exception
                // ends the wait early.
                do {
                    if (System.currentTimeMillis() - lastFrameStamp >= framePeriod) {
                        break;
                    }
                    Thread.sleep(0L);
                    surface.pollEvents();
                } while (true);
            } catch (Exception ignored) {
            }
        }

        lastFrameStamp = System.currentTimeMillis();
        // Taken right after the stamp, so it is about 0; only a clock step back makes it negative,
        // and then it becomes the frame period.
        long elapsed = System.currentTimeMillis() - lastFrameStamp;
        if (elapsed < 0L) {
            elapsed = framePeriod;
        }

        // Once 1000 ms have passed, the count becomes currentFps, at least 1; the frame that rolls
        // it over is not counted.
        if (System.currentTimeMillis() - lastFpsTime >= 1000L) {
            currentFps = frameCounter;
            int fpsValue = currentFps;
            if (fpsValue <= 0) {
                fpsValue = 1;
            }
            currentFps = fpsValue;
            frameCounter = 0;
            lastFpsTime = System.currentTimeMillis();
        } else {
            frameCounter++;
        }

        // State 1 refreshes once and moves to 2; state 2 subtracts elapsed from pauseTimer and
        // refreshes again when it reaches 0 or below, returning to 0.
        switch (pauseState) {
            case 1:
                Canvas.refresh();
                pauseState = 2;
                break;
            case 2:
                pauseTimer = (int) (pauseTimer - elapsed);
                if (pauseTimer <= 0) {
                    Canvas.refresh();
                    pauseState = 0;
                    pauseTimer = 0;
                }
                break;
        }

        super.onUpdate();
    }

    @Override
    protected final void onStart() {
        super.onStart();
        lastFrameTime = System.currentTimeMillis();
    }

    @Override
    protected final void onStop() {
        super.onStop();
        // Milliseconds from the last start or form change to this stop.
        Config.lastTime = System.currentTimeMillis() - lastFrameTime;
    }

    public final int getTargetFps() {
        return targetFps;
    }

    public static void drawFrame(Graphics graphics) {
        graphics.setTranslate(0, 0);

        graphics.clear();
    }
}
