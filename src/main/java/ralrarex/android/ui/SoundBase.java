/*
 * Base for playable sounds: each instance joins a static registry when constructed and leaves it
 * in release, and subclasses keep their platform player in target.
 */
package ralrarex.android.ui;

import ralrarex.android.util.FastVector;

public abstract class SoundBase {

	protected static FastVector<SoundBase> registry = new FastVector<SoundBase>();

	protected String name = "";
	protected Object target;
	protected int state;
	protected int loop;
	protected int playState;

	public SoundBase( final Object target ) {
		this.target = target;
		// state 1, loop 0 and playState 1 are the starting values that subclasses test in play.
		this.state = 1;
		this.loop = 0;
		this.playState = 1;

		registry.add( this );
	}

	/**
	 * Music停止
	 */
	public abstract void stop();

	/**
	 * Musicの再生
	 *
	 * @param volume ボリューム
	 * @param once 一度だけ再生するかのフラグ
	 */
	public abstract void play( final int volume, final boolean once );

	public final void setName( final String name ) {
		this.name = name;
	}

	public void release() {
		target = null;
		state = 0;

		registry.remove( this );
	}

	public abstract void setVolume( final int volume, final boolean force );

	public abstract int getStatus();

	@Override
	public String toString() {
		return "[" + this.name + "] " + super.toString();
	}

}
