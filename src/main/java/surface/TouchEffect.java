/*
 * Holds one short-lived visual response to a touch on a surface; TouchEffectManager creates and
 * reuses these objects. start resets the effect at a position in the target's unscaled
 * coordinates. render draws a growing, fading image for phase 0, counting frames in 50 ms steps
 * since start. isFinished reports expiry after eight frames and otherwise moves the effect by the
 * elapsed time, so it also serves as the per-frame update.
 */
package surface;

import ralrarex.android.surface.SurfaceBase;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;

public class TouchEffect {
    public SurfaceBase target;

    public float posX;

    public float posY;

    public float velX;

    public float velY;

    public float accelX;

    public float accelY;

    public long startTime;

    /**
     * Time taken from the touch component at start, or 0 when no component was given.
     */
    public long componentTime;

    /**
     * Only phase 0 draws anything; start always sets it to 0.
     */
    public int phase;

    public Object data;

    /**
     * Time of the last motion step in isFinished, in milliseconds; start sets it equal to
     * startTime.
     */
    protected long lastUpdate;

    public final void start(SurfaceBase target, float x, float y, TouchComponent component, Object data) {
        this.target = target;
        this.phase = 0;
        this.posX = x;
        this.posY = y;
        this.lastUpdate = System.currentTimeMillis();
        this.startTime = lastUpdate;
        this.data = data;
        this.componentTime = 0;

        if (component != null) {
            this.componentTime = component.getTime();
        }

        float f0 = 0;
        this.velX = f0;
        this.velY = f0;
        this.accelX = f0;
        this.accelY = f0;
    }

    public final void render(Graphics graphics) {
        // The target's scale percent becomes a factor: 150 gives 1.5 for every size and offset
        // below.
        float targetScale = target.getScalePercent();
        float scale = targetScale / 100f;
        int diff = (int) (System.currentTimeMillis() - startTime);
        int frame = diff / 50;

        if (phase == 0) {
            // data holds the image and its region: width, height, source x, y, width, height and an optional zoom
            Object[] array = (Object[]) data;
            Image img = (Image) array[0];
            float[] region = (float[]) array[1];

            // Alpha falls by 18 per 50 ms frame from 160: frame 0 gives 160 and frame 8 gives 16.
            // Frame 9 would give -2, and then nothing draws.
            int alpha = 160 - (frame * 18);
            if (alpha > 0) {
                // The rectangle grows by 2.5 scaled pixels per frame and shifts back by half of
                // that, so it spreads around the touch point. At frame 4 and scale 1 it is 10
                // wider and starts 5 further left.
                float size = frame * 2.5F * scale;
                float finalX = target.getX() + posX * scale - size / 2.0F;
                float finalY = target.getY() + posY * scale - size / 2.0F;
                float width = region[0] * scale;
                float height = region[1] * scale;

                // The optional seventh region value multiplies the position as well as the size.
                if (region.length > 6) {
                    float scaleZ = region[6];
                    size *= scaleZ;
                    finalX *= scaleZ;
                    finalY *= scaleZ;
                    width *= scaleZ;
                    height *= scaleZ;
                }

                // The blend state is set back to 0, 255, 0 after the draw so later drawing is not
                // faded.
                graphics.setBlendState(1, alpha, 255 - alpha);
                // Source coordinates are rounded to the nearest integer by adding 0.5 before
                // truncating.
                graphics.drawImageRect(
                    img,
                    finalX,
                    finalY,
                    width + size,
                    height + size,
                    (int) (region[2] + 0.5f),
                    (int) (region[3] + 0.5f),
                    (int) (region[4] + 0.5f),
                    (int) (region[5] + 0.5f)
                );
                graphics.setBlendState(0, 255, 0);
            }
        } else if (phase == 1) {
        } else if (phase == 2) {
        } else {
            int p = phase;
        }
    }

    /**
     * Returns true once 400 ms have passed since start. Until then each call also moves the
     * effect, since the manager calls nothing else on it per frame.
     */
    public final boolean isFinished() {
        // An effect lasts 8 frames of 50 ms
        if ((int) (System.currentTimeMillis() - startTime) / 50 >= 8) {
            return true;
        }

        // Position moves with the velocity from before this step; acceleration then changes the
        // velocity, both scaled by the seconds since lastUpdate.
        double prevVelX = velX;
        double prevVelY = velY;

        double deltaTime = (double) (System.currentTimeMillis() - lastUpdate) / 1000.0;
        double deltaX = prevVelX * deltaTime;
        double deltaY = prevVelY * deltaTime;
        posX += deltaX;
        posY += deltaY;

        double ax = accelX;
        double ay = accelY;

        velX += ax * deltaTime;
        velY += ay * deltaTime;

        // Stop instead of reversing once the velocity changes sign
        if (
            (prevVelX >= 0 && velX < 0) ||
            (velX >= 0 && prevVelX < 0)
        ) {
            velX = 0;
        }

        if (
            (prevVelY >= 0 && velY < 0) ||
            (velY >= 0 && prevVelY < 0)
        ) {
            velY = 0;
        }

        lastUpdate = System.currentTimeMillis();
        return false;
    }
}
