/*
 * Keeps the running touch effects for all surfaces in one singleton list and recycles effect
 * objects from a pool that only grows. obtain starts an effect and adds it to the running list.
 * renderAll draws each one and swallows exceptions, so one failing effect does not stop the rest.
 * updateAll and removeFor drop effects from the running list but leave them pooled for reuse.
 */
package surface;

import ralrarex.android.surface.SurfaceBase;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.FastVector;

public class TouchEffectManager {
    protected static TouchEffectManager instance;

    public FastVector<TouchEffect> effects = new FastVector<TouchEffect>();

    /**
     * Every effect ever created; any that is not in effects is free to reuse.
     */
    private FastVector<TouchEffect> pool = new FastVector<TouchEffect>();

    private TouchEffectManager() {
    }

    public static TouchEffectManager getInstance() {
        return instance != null ? instance : (instance = new TouchEffectManager());
    }

    public final TouchEffect obtain(SurfaceBase target, float x, float y, TouchComponent component, Object data) {
        // Reuse a pooled effect that is not running
        TouchEffect effect = null;
        // Takes the first pooled effect that is not running; if every pooled effect is running, a
        // new one is created and pooled.
        for (int i = 0; i < pool.size(); i++) {
            effect = pool.get(i);
            if (effects.contains(effect)) {
                effect = null;
                continue;
            }
            break;
        }

        if (effect == null) {
            effect = new TouchEffect();
            pool.add(effect);
        }

        effect.start(target, x, y, component, data);
        effects.add(effect);

        return effect;
    }

    public final void removeFor(SurfaceBase target) {
        // Iterates backwards so that removing at i does not skip the next element.
        for (
            int i = effects.size() - 1;
            i >= 0;
            i--
        ) {
            TouchEffect effect = effects.get(i);
            if (effect.target != target) {
                continue;
            }

            effects.remove(i);
        }
    }

    public final void renderAll(Graphics graphics) {
        for (int i = 0; i < effects.size(); i++) {
            try {
                TouchEffect effect = effects.get(i);
                effect.render(graphics);
            } catch (Exception e) {
            }
        }
    }

    public final void updateAll() {
        // Iterates backwards for the same reason. isFinished also advances each live effect, so
        // this runs once per frame after rendering.
        for (
            int i = effects.size() - 1;
            i >= 0;
            i--
        ) {
            TouchEffect effect = effects.get(i);
            if (!effect.isFinished()) {
                continue;
            }

            effects.remove(i);
        }
    }
}
