/*
 * Plays an OGG raw resource through a MediaPlayer that play creates and stop releases, using
 * SoundPlayer for channel choice, loop registration and stopping. When playback completes, looping
 * sounds restart from the beginning on a new thread and others stop. Each constructor rechecks the
 * device model and sets a static flag shared by all instances, so stop retries MediaPlayer.stop on
 * models not in the list. Errors in play, setVolume or the loop restart end in stop.
 */
package ralrarex.android.ui;

import android.media.MediaPlayer;
import android.os.Build;

import ralrarex.android.util.Log;

public class SoundOGG
	extends
		SoundBase
	implements
		MediaPlayer.OnCompletionListener,
		Runnable {

	/**
	 * True when the device model is not in the list below; rewritten by each constructor.
	 */
	private static boolean needsStopRetry;

	private int resourceId;
	private int status;

	private SoundOGG() {
		super( null );
		this.status = 0;

		String msg = "端末名 = " + Build.MODEL;
		Log.notifyListener();

		final String SPECEFIED_AUDIO_DEVICES[] = {
				"Nexus 4", "Nexus 5", "Nexus 7", "Nexus 10",
				"KYY24",
				"SG304SH", "SHL25", "KYY23", "F02E"
			};

		// 一覧に含まれない機種では停止時に再試行する
		boolean flg = false;
		for (String model : SPECEFIED_AUDIO_DEVICES) {
			if (Build.MODEL.equals(model)) {
				flg = true;
				Log.notifyListener();
				break;
			}
		}
		if (flg == false) {
			needsStopRetry = true;
		} else {
			needsStopRetry = false;
		}
	}

	/**
	 * An id of 0 is only logged; the instance is returned anyway and MediaPlayer.create gets that
	 * id at play time.
	 */
	public static SoundOGG load(final String name) {
    	final int id = ResourceManager.getResourceId(name);

        if (id == 0) {
        	Log.messageWithoutCause("リソース【" + name + "】からIDへの変換に失敗しました。");
        }

        final SoundOGG ogg = new SoundOGG();
		ogg.resourceId = id;


        return ogg;
    }

	@Override
	public final void stop() {
		try {
			final SoundPlayer player = SoundPlayer.getInstance();
			player.stopSound(this);

			if( this.loop != 0 ) { // ループの解除
				player.unregister(this);
			}

			if( this.target != null ) {

				final MediaPlayer mediaPlayer = (MediaPlayer)this.target;

				if (needsStopRetry) {
					// 最大10回まで停止を再試行する
					int count = 0;
					while (true) {
						try {
							mediaPlayer.stop();
							break;
						} catch (IllegalStateException e) {
							if (++count <= 10) {
								Thread.yield();
							} else {
								break;
							}
						}
					}
				}

				mediaPlayer.setOnCompletionListener( null );
				mediaPlayer.release();
			}
		} catch ( final Throwable t ) {
			// ignore
		} finally {
			// Cleared even if stopping threw, so the next play creates a new player. status 3
			// means stopped.
			this.target = null;
			this.status = 3;
		}
	}

	@Override
	public final void play( final int volume, final boolean once ) {
		final SoundPlayer player = SoundPlayer.getInstance();
		try {

			// Already playing: restart from the beginning on the same player instead of creating a
			// new one.
			if( ( this.target != null ) && ( this.status == 2 ) && ( ( (MediaPlayer)this.target ).isPlaying() ) ) {
				final MediaPlayer mediaPlayer = (MediaPlayer)this.target;
				// once is passed as force here and below, so once = true sets both channels to 0.
				this.setVolume( volume, once );
				mediaPlayer.seekTo( 0 );
			} else {

				this.stop();

				if( ( !( this.state == 1 ) || !( once ) ) ) {

					// loop gives playState 2, state 0 gives 1, otherwise 0; findFreeChannel uses
					// this value, and -1 means nothing plays.
					if( this.loop != 0 ) {
						this.playState = 2;
					} else if( this.state == 0 ) {
						this.playState = 1;
					} else {
						this.playState = 0;
					}

					final int freeChannel = player.findFreeChannel( this.playState );

					if( freeChannel != -1 ) {

						// The channel's previous sound is stopped before this one takes it.
						player.stopChannel( freeChannel );

						final MediaPlayer mediaPlayer = MediaPlayer.create( IApplication.getInstance(), this.resourceId );

						this.target = mediaPlayer;
						this.setVolume( volume, once );

						if( this.loop != 0 ) {
							// ループ音はプレイヤーに登録する
							player.register( this );
						}

						mediaPlayer.setOnCompletionListener( this );
						this.status = 2;
						player.setChannel( freeChannel, this );

						mediaPlayer.start();
					}
				}
			}
		} catch ( final Throwable t ) {
			this.stop();
		}
	}

    @Override
	public final void setVolume( final int volume, final boolean force ) {
    	if( this.target != null ) {
    		try {
    			final MediaPlayer mediaPlayer = (MediaPlayer)this.target;
    			if( force ) {
    				mediaPlayer.setVolume( 0.0f, 0.0f );
    			} else {
    				// Volume runs from 0 to 255: 255 gives 1.0 and 128 about 0.502 on both
    				// channels.
    				mediaPlayer.setVolume( (float) volume / 255.0f, (float) volume / 255.0f );
    			}
    		} catch( final Throwable t ) {
    			this.stop();
			}
    	}
	}

	@Override
	public final int getStatus() {
    	return this.status;
	}

	@Override
	public final void release() {
		// stop releases the MediaPlayer before the base removes this sound from the registry.
		this.stop();
		super.release();
	}

	@Override
	public void onCompletion(final MediaPlayer mediaPlayer) {
		if( this.loop == 0 ) {
			this.stop();
        } else {
	        // ループ再生は別スレッドで先頭から再開する
			try {
				// The restart runs off the thread that delivered the completion callback.
				new Thread(this).start();
			} catch (final Throwable t) {
				this.stop();
			}
        }
	}

	@Override
	public void run() {
		try {
			final MediaPlayer mediaPlayer = (MediaPlayer)this.target;
			// stop may have cleared target before this thread runs; then there is nothing to
			// restart.
			if( mediaPlayer == null ) {
				return;
			}
			mediaPlayer.seekTo( 0 );

			// 初回は必ず一度yieldしてから再生を試み、失敗時は最大10回まで再試行する
			int count = 0;
			while (true) {
				try {
					if (count == 0) {
						throw new IllegalStateException();
					}
					mediaPlayer.start();
					break;
				} catch (IllegalStateException e) {
					if (++count <= 10) {
						Thread.yield();
					} else {
						break;
					}
				}
			}

		} catch ( final Throwable t ) {
			if( this.target != null ) {
				this.stop();
			}
		}

	}
}
