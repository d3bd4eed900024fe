/*
 * Checks that a written save record survives closeAll and a reopen, and that reset removes every
 * record. It also checks that store 1 reads its first record from an asset holding softkey.txt.
 */
package ralrarex.android.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.EngineHost;
import ralrarex.android.util.JarInflater;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

	@Before
	public void startHost() {
		// A null first form makes the host's main loop return at once; only the activity is
		// needed.
		EngineHost.firstForm = null;
		Robolectric.buildActivity(EngineHost.class).create();
	}

	@Test
	public void saveRecordReadsBackAfterTheStoreIsReopened() {
		RecordStore rs = RecordStore.open(0);
		// Two records are added so record 1 exists before writeRecord; record 0 stays empty, size
		// 0.
		rs.addRecord();
		rs.addRecord();
		RecordStore.writeRecord(1, new byte[] {1, 2, 3});
		// The read after closeAll must still return the written bytes.
		RecordStore.closeAll();

		assertArrayEquals(new byte[] {1, 2, 3}, RecordStore.readRecord(0, 1));
		rs = RecordStore.open(0);
		assertEquals(2, rs.getCount());
		assertEquals(0, rs.getSize(0));
		assertEquals(3, rs.getSize(1));

		RecordStore.reset();
		// After reset, the read gives null and a fresh open of store 0 has no records.
		assertNull(RecordStore.readRecord(0, 1));
		assertEquals(0, RecordStore.open(0).getCount());
	}

	@Test
	public void gameDataRecordIsReadFromItsAsset() {
		JarInflater jar = new JarInflater(RecordStore.open(1).read(0));
		assertTrue(jar.contains("softkey.txt"));
		// An index past the store's records reads as null rather than throwing.
		assertNull(RecordStore.readRecord(1, 999));
	}
}
