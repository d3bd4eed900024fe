/*
 * Singleton that holds volume and mute settings for two sound groups, picked by each sound's
 * `state`, and a four-slot table of the sounds holding playback channels. Sounds added through
 * register receive every volume or mute change. suspend() snapshots the registered sounds and
 * stops every sound in `SoundBase.registry`. resume() replays that snapshot once the keyguard is
 * off and the application is visible. Building the instance registers it with the application for
 * ringer-mode change broadcasts, which onReceive receives.
 */
package ralrarex.android.ui;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ralrarex.android.util.FastVector;

public class SoundPlayer extends BroadcastReceiver
{
    /**
     * Indexed by a sound's `state`, so only states 0 and 1 have a setting; both start at volume
     * 127, unmuted.
     */
    private int[] volumes = new int[2];
    private boolean[] muted = new boolean[2];

    /**
     * Sounds that get volume and mute updates; register keeps each sound in it at most once.
     */
    private FastVector<SoundBase> sounds = null;

    private boolean suppressed = false;

    private SoundPlayer()
    {
        this.sounds = new FastVector<SoundBase>();

        this.volumes[0] = 127;
        this.volumes[1] = 127;
        this.muted[0] = false;
        this.muted[1] = false;

        // Four playback slots; a null entry is free, and findFreeChannel only returns indexes
        // below this length.
        this.channels = new SoundBase[4];

        IApplication app = IApplication.getInstance();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.RINGER_MODE_CHANGED");
        app.registerReceiver(this, filter);
        this.suppressed = false;
    }

    private static SoundPlayer instance = null; /* singleton */

    public static SoundPlayer
    getInstance()
    {
        // The first call builds the instance and registers the receiver; later calls return the
        // same object.
        if (SoundPlayer.instance == null)
             SoundPlayer.instance = new SoundPlayer();

        return SoundPlayer.instance;
    }

    @Override
    public void
    onReceive(Context context, Intent intent)
    {
    }

    /**
     * True from suspend() until resume() replays; while true, another suspend() is ignored, so the
     * first snapshot is kept.
     */
    private boolean deferred;
    private SoundBase[] deferredSounds;
    private SoundBase[] channels;

    /** Changes the volume of a channel. Affects currently playing sounds.
        @param volume Volume.
    */
    public final void
    setVolume(int channel, int volume)
    {
        // The stored volume is sent together with the stored mute flag, because a sound's
        // setVolume takes both.
        this.volumes[channel] = volume;

        for (int i = 0; i < this.sounds.size(); i++)
        {
            SoundBase sound = this.sounds.elementAt(i);
            if (channel == sound.state)
                sound.setVolume(this.volumes[channel], this.muted[channel]);
        }
    }

    /** Mutes/unmutes a channel. Affects currently playing sounds.
        @param muted If <code>true</code>, mute.
    */
    public final void
    setMuted(int channel, boolean muted)
    {
        this.muted[channel] = muted;

        for (int i = 0; i < this.sounds.size(); i++)
        {
            SoundBase sound = this.sounds.elementAt(i);
            if (channel == sound.state)
                sound.setVolume(this.volumes[channel], this.muted[channel]);
        }
    }

    /** Plays again the sounds remembered by suspend(), once the screen
        is unlocked and the application is visible.
        @see suspend()
    */
    public final void
    resume()
    {
        IApplication app = IApplication.getInstance();
        KeyguardManager keyguard = 
           (KeyguardManager)app.getSystemService(Context.KEYGUARD_SERVICE);
        boolean locked = keyguard.inKeyguardRestrictedInputMode();
        // If any condition fails, `deferred` stays true, so a later resume() call can still
        // replay.
        if (!locked && app.isVisible() && this.deferred)
        {
            this.deferred = false;

            if (this.deferredSounds != null)
            {
                for (int i = 0; i < this.deferredSounds.length; i++)
                {
                    SoundBase sound = this.deferredSounds[i];
                    sound.play(this.volumes[sound.state], this.muted[sound.state]);
                }

                // Cleared so that the snapshot is replayed only once.
                this.deferredSounds = null;
            }
        }
    }

    /** Stops all sounds and remembers the registered ones,
        so that they are played again by a call to resume().
        @see resume()
    */
    public final void
    suspend()
    {
        if (!this.deferred)
        {
            this.deferred = true;

            this.deferredSounds = new SoundBase[0];
            if (this.sounds != null)
            {
                this.deferredSounds = new SoundBase[this.sounds.size()];
                for (int i = 0; i < this.deferredSounds.length; i++)
                    this.deferredSounds[i] = this.sounds.elementAt(i);
            }

            // Stops every sound in the global registry, not only the registered ones; an exception
            // from one stop is ignored so the loop still reaches the rest.
            for (int i = 0; i < SoundBase.registry.size(); i++)
            {
                SoundBase sound = SoundBase.registry.elementAt(i);
                try { sound.stop(); } 
                catch (Exception ex) { }
            }
        }
    }

    protected final void
    register(SoundBase baseSound)
    {
        if (!this.sounds.contains(baseSound))
            this.sounds.addElement(baseSound);
    }

    protected final void
    unregister(SoundBase baseSound)
    {
        this.sounds.removeElement(baseSound);
    }

    /**
     * Returns the lowest empty slot, else the first channel playing at a priority up to maxPriority, or -1.
     */
    protected final int
    findFreeChannel(int maxPriority)
    {
        /* search for an empty slot */
        for (int pri = 0; pri < this.channels.length; pri++)
        {
            if (this.channels[pri] == null)
                return pri;
        }
        // Reached only when all slots are full, so no entry is null here. Lower play states are
        // searched first: with maxPriority 1 and play states {2,1,3,1}, slot 1 is returned.
        for (int pri = 0; pri <= maxPriority; pri++)
        {
            for (int ch = 0; ch < this.channels.length; ch++)
            {
                if (this.channels[ch].playState == pri)
                    return ch;
            }
        }
        return -1;
    }

    protected final void
    setChannel(int channel, SoundBase sound)
    {
        // The current occupant is stopped before it is replaced.
        if (this.channels[channel] != null)
            stopChannel(channel);
        this.channels[channel] = sound;
    }

    protected final void
    stopChannel(int channel)
    {
        if (this.channels[channel] != null)
        {
            try
            {
                SoundBase sound = this.channels[channel];
                // The slot is cleared before stop(), so it is free even if stop() throws.
                this.channels[channel] = null;
                sound.stop();
            }
            catch (Exception ex)
            {
            }
        }
    }

    protected final void
    stopSound(SoundBase sound)
    {
        for (int ch = 0; ch < this.channels.length; ch++)
        {
            // The loop does not stop at the first match, so a sound held in several slots is
            // stopped in each.
            if (this.channels[ch] == sound)
                stopChannel(ch);
        }
    }

    public final void
    playIfAllowed(SoundBase sound)
    {
        if (!this.suppressed)
            sound.play(this.volumes[sound.state], this.muted[sound.state]);
    }

    public final void
    applyVolumes()
    {
        // Sends the stored values again to all registered sounds of both groups.
        setVolume(0, this.volumes[0]);
        setMuted(0, this.muted[0]);
        setVolume(1, this.volumes[1]);
        setMuted(1, this.muted[1]);
    }
}
