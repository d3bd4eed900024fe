/*
 * Coordinates saves carried out by a subclass: doSave writes the data and canSave decides whether
 * a request level may save. Every save runs while holding the object's monitor and a counting lock
 * owned by one thread. requestSave turns a single-bit level into a slot mask, limits level 8 to
 * one request per 5 seconds and each slot to one save per 2 seconds, and swallows any failure.
 * Each constructor makes the newest recorder the shared instance.
 */
package ralrarex.android.ui;

public abstract class SaveRecorder {

	protected static SaveRecorder instance;

	/**
	 * Reentrant lock state: lockCount is the owner's nesting depth.
	 */
	private int lockCount;
	private Thread lockOwner;

	// 0: なし 1: A 2: B 3: A + B
	private int[] levels = new int[8];

	/**
	 * Last request time per level index and last save time per slot; both start at 0.
	 */
	private long[] lastTimes = new long[8]; // requestSave
	private long[] lastSaveTimes = new long[2]; // requestSave

	/**
	 * Slots whose save runs when release is forced.
	 */
	private boolean[] pending = new boolean[2];

	private boolean enabled;

	public static SaveRecorder getInstance() {
		return instance;
	}

	protected abstract void doSave();

	/**
	 *
	 * セーブする。
	 *
	 */
	public final void save() {
		this.saveSynchronized();
	}

	/**
	 *
	 * ロックを取得してセーブし、終了後にロックを解放する。
	 */
	private synchronized void saveSynchronized() {
		this.lock();
		try {
			this.doSave();
		} finally {
			this.release(false);
		}
	}

	/**
	 *
	 * リクエストに従ってセーブする。
	 *
	 * @param level
	 *            セーブレベル
	 */
	public final void requestSave(int level) {
		final int levelIndex;
		{
			int tmpIndex;
			for (tmpIndex = 0; tmpIndex < this.levels.length; tmpIndex++) {
				if (level == (1 << tmpIndex)) {
					break;
				}
			}
			// Only exact powers of two up to 128 match: level 4 gives index 2, while level 6 gives
			// -1 and is ignored.
			levelIndex = tmpIndex == this.levels.length ? -1 : tmpIndex;
		}

		if (levelIndex == -1 || this.levels[levelIndex] == 0) {
			return;
		}

		final long now = System.currentTimeMillis();

		if (level == 8) {
			final long t = System.currentTimeMillis() - this.lastTimes[levelIndex];// 前回からの経過時間

			// 前回から5秒未満ならセーブしない
			if (0 < t && t < 5000) {
				return;
			}
		}

		// Recorded before canSave is asked, so a refused level-8 request still starts its 5-second
		// window.
		this.lastTimes[levelIndex] = now;

		try {
			if (this.canSave(level)) {
				// Bit 1 of the slot value selects slot 0 and bit 2 selects slot 1; with value 2
				// only s == 1 runs.
				final int slotIndex = this.levels[levelIndex];

				for (int s = 0; s < 2; s++) {
					if ((s == 0 && !(slotIndex == 1 || slotIndex == 3))
							|| (s == 1 && !(slotIndex == 2 || slotIndex == 3))) {
						continue;
					}

					final long t = now - this.lastSaveTimes[s];

					// t < 0 : システム時刻の変更(過去方向)
					// 2000 < t : 前回の保存から2秒を超えて経過
					if (t < 0 || 2000 < t) {
						// セーブの最低間隔は2秒にする。この間セーブ処理しない
						this.lastSaveTimes[s] = now;
					} else {
						continue;
					}
					this.saveSynchronized();
				}
			}
		} catch (final Throwable t) {// ベストエフォート
		}
	}

	/**
	 *
	 * canSaveの処理を行わずに直接saveを行う。 直接セーブ処理を記述する場合に使う。
	 */
	public final void flush() {
		this.saveSynchronized();
	}

	/**
	 *
	 * @param level
	 *            セーブレベル
	 *
	 * @return 指定したセーブレベルでセーブが可能ならばtrue
	 */
	protected abstract boolean canSave(final int level);

	protected SaveRecorder() {

		instance = this;

		this.enabled = true;

		for (int i = 0; i < this.levels.length; i++) {
			final int level = 1 << i;

			// With enabled true, levels 1, 2, 4 and 8 map to value 2, and levels 16 to 128 map to
			// 0, which requestSave ignores.
			int slot = level == 1 ? (this.enabled ? 2 : 1) : 0;

			if (level == 2) {
				slot = this.enabled ? 2 : 1;
			}
			if (level == 4) {
				slot = this.enabled ? 2 : 1;
			}
			if (level == 8) {
				slot = this.enabled ? 2 : 1;
			}

			this.levels[i] = slot;
		}
	}

	/**
	 *
	 * 他のセーブ処理が終わるまで待機する。
	 */
	public final synchronized void lock() {
		// 自分自身が保持しているのなら待機しない
		// 他のスレッドが保持している間は待機する

		final Thread currentThread = Thread.currentThread();

		// Reentrant for the owning thread. Other threads poll every 10 ms, letting go of the monitor
		// meanwhile, and interrupts do not end the wait.
		while (this.lockCount > 0 && this.lockOwner != currentThread) {
			try {
				this.wait(10);
			} catch (final InterruptedException ie) {
				// ignore
			}
		}

		this.lockOwner = Thread.currentThread();
		this.lockCount++;
	}

	/*
	 *
	 * セーブ処理のアンロックを行う。
	 * forceReleaseの場合は強制的にアンロックし、保留中のセーブを実行する。
	 */
	public final synchronized void release(final boolean forceRelease) {
		// A forced release drops all nesting at once and clears the owner.
		this.lockCount--;
		if (this.lockCount <= 0 || forceRelease) {
			this.lockCount = 0;
			this.lockOwner = null;
		}

		if (forceRelease) {
			for (int s = 0; s < 2; s++) {
				if (this.pending[s]) {
					try {
						// Cleared before saving, so a failing save is not retried.
						this.pending[s] = false;
						this.saveSynchronized();
					} catch (final Throwable t) {
						// ignore
					}
				}
			}
		}
	}
}
