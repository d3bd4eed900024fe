/*
 * Plays JET files through the platform's single shared JetPlayer, which holds one file at a time.
 * load opens a raw resource and makes the new sound current; play reloads its own file if another
 * sound became current, queues segment 0 and starts. stop clears the queue only when this sound is
 * current. Status 2 marks playing and 3 stopped.
 */
package ralrarex.android.ui;

import android.media.JetPlayer;
import android.media.MediaPlayer;

import ralrarex.android.util.Log;

public class SoundJET
	extends
		SoundBase
	implements
		MediaPlayer.OnCompletionListener {

    private SoundJET(final JetPlayer jetPlayer) {
        super(jetPlayer);
    }

    private int status = 0;

    // The shared player holds one file at a time: the one of this sound, reloaded when another
    // sound's file was loaded after it.
    private static SoundJET loaded;
    private int id;

    public static SoundJET load(final String name) {
    	final int id = ResourceManager.getResourceId(name);

        // An id of 0 is only logged; loading still goes on with that id.
        if (id == 0) {
        	Log.messageWithoutCause("リソース【" + name + "】からIDへの変換に失敗しました。");
        }
        final JetPlayer jetPlayer = JetPlayer.getJetPlayer();
		jetPlayer.loadJetFile(IApplication.getInstance().getResources().openRawResourceFd(id));
        loaded = new SoundJET(jetPlayer);
        loaded.id = id;
        return loaded;
    }

	@Override
	public final void play(final int volume, final boolean once) {
		this.stop();

		// Skipped only when state is 1 and once is true.
		if ( ( !( this.state == 1 ) || !( once ) ) ) {
			final JetPlayer jetPlayer = (JetPlayer)this.target;
			if (loaded != this) {
				jetPlayer.closeJetFile();
				jetPlayer.loadJetFile(IApplication.getInstance().getResources().openRawResourceFd(this.id));
				loaded = this;
			}
			this.status = 2;
			jetPlayer.queueJetSegment( 0, -1, -1, 0, 0, (byte)0 );
			jetPlayer.play();
		}
	}

	@Override
	public final void stop() {
		if( this.target != null && loaded == this) {
			((JetPlayer)this.target).clearQueue();
		}
		this.status = 3;
	}

	@Override
	public final void setVolume( final int volume, final boolean force ) {
	}

	@Override
	public final int getStatus() {
		return this.status;
	}

	@Override
	public final void release() {
		final JetPlayer player = (JetPlayer)this.target;
		// Only the current sound closes the shared file, so releasing any other sound leaves it
		// loaded.
		if (loaded == this) {
			player.clearQueue();
			player.closeJetFile();
			loaded = null;
		}
		super.release();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

}
