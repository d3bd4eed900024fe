package ralrarex.android.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.JarInflater;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

	public static class Host extends IApplication {
		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			setInstance(this);
		}
	}

	@Before
	public void startHost() {
		Robolectric.buildActivity(Host.class).create();
	}

	@Test
	public void saveRecordReadsBackAfterTheStoreIsReopened() {
		RecordStore rs = RecordStore.open(0);
		rs.addRecord();
		rs.addRecord();
		RecordStore.writeRecord(1, new byte[] {1, 2, 3});
		RecordStore.closeAll();

		assertArrayEquals(new byte[] {1, 2, 3}, RecordStore.readRecord(0, 1));
		rs = RecordStore.open(0);
		assertEquals(2, rs.getCount());
		assertEquals(0, rs.getSize(0));
		assertEquals(3, rs.getSize(1));

		RecordStore.reset();
		assertNull(RecordStore.readRecord(0, 1));
		assertEquals(0, RecordStore.open(0).getCount());
	}

	@Test
	public void gameDataRecordIsReadFromItsAsset() {
		JarInflater jar = new JarInflater(RecordStore.open(1).read(0));
		assertTrue(jar.contains("softkey.txt"));
		assertNull(RecordStore.readRecord(1, 999));
	}
}
