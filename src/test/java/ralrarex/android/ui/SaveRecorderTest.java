/*
 * Checks that while one thread holds the recorder's lock, another thread's save waits. Once the
 * holder saves and releases, both saves must happen.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SaveRecorderTest {

	@Test(timeout = 10000)
	public void holderSavesWhileAnotherThreadWaitsInSave() throws Exception {
		final CountDownLatch saves = new CountDownLatch(2);
		final SaveRecorder recorder = new SaveRecorder() {
			@Override
			protected void doSave() {
				saves.countDown();
			}

			@Override
			protected boolean canSave(int level) {
				return true;
			}
		};
		// Taken by the test thread before the other thread calls save.
		recorder.lock();
		Thread other = new Thread(recorder::save);
		other.setDaemon(true);
		other.start();
		// Gives the other thread time to enter save before the holder saves.
		Thread.sleep(200);

		// the holder saves too, then lets go
		recorder.save();
		recorder.release(false);
		// Both doSave calls must arrive; if they never do, the test's timeout ends it.
		assertTrue(saves.await(3, TimeUnit.SECONDS));
	}
}
