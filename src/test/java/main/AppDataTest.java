/*
 * Exercises AppData's save records against an emptied RecordStore: the system record is created,
 * saved and loaded back; a game slot is saved, summarised in the system record and reloaded, also
 * after addMoney; and a malformed slot record makes loadGameData throw and leaves gameProperty
 * null. AppData is a singleton shared by all the tests, so the @Before step empties the store and
 * drops both loaded properties before each test.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.EngineHost;
import ralrarex.android.io.RecordStore;
import ralrarex.android.system.RalrarexClub;

import system.RalrarexService;

@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

	private AppData data;

	@Before
	public void start() {
		EngineHost.firstForm = null;
		Robolectric.buildActivity(EngineHost.class).create();
		// The store is reset after the host activity is built, so each test starts from an empty
		// store whatever the build or an earlier test saved.
		RecordStore.reset();
		data = AppData.getInstance();
		// Both properties are nulled because the singleton outlives each test, and the assertions
		// below rely on null meaning nothing is loaded.
		data.systemProperty = null;
		data.gameProperty = null;
	}

	@Test
	public void systemDataIsCreatedOnFirstUseSavedAndLoadedWithTheServiceAndClubState() {
		// With an empty store there is no system record, so loading reports false;
		// createSystemData then builds a fresh one, whose ints[6] starts at -1.
		assertFalse(data.loadSystemData());
		data.createSystemData();
		assertEquals(-1, data.systemProperty.ints[6]);
		data.systemProperty.ints[3] = 5;
		data.saveSystemData();

		// Nulling the property before loading shows the values come back from the saved record,
		// not from the object still held in memory.
		data.systemProperty = null;
		assertTrue(data.loadSystemData());
		assertEquals(5, data.systemProperty.ints[3]);
		// Saving the system data also stores the service's and the club's serialized state, in
		// byteArrays[0] and [1].
		assertArrayEquals(RalrarexService.getInstance().serialize(), data.systemProperty.byteArrays[0]);
		assertArrayEquals(RalrarexClub.getInstance().serialize(), data.systemProperty.byteArrays[1]);
	}

	@Test
	public void gameSlotIsSavedAndReloaded() {
		data.createSystemData();
		data.createGameData();
		// as the title does: the mini-games, saved with the game, read from their tables
		game.GameManager.getInstance().loadData();
		data.gameProperty.strings[0] = "inn";
		data.gameProperty.longs[0] = 1234;
		data.saveSystemData();
		// the slot's summary in the system record
		assertEquals("inn", data.systemProperty.strings[AppData.loadSlot + 2]);
		// Only a lower bound is checked here, not an exact value.
		assertTrue(data.systemProperty.ints[AppData.loadSlot + 6] > 20000000);

		data.gameProperty = null;
		data.loadGameData();
		assertEquals("inn", data.gameProperty.strings[0]);
		assertEquals(1234, data.gameProperty.longs[0]);

		// addMoney adds to longs[0] and persists the slot by itself: the reload with no explicit
		// save gives 1234 + 6 = 1240.
		data.addMoney(6);
		data.gameProperty = null;
		data.loadGameData();
		assertEquals(1240, data.gameProperty.longs[0]);
	}

	@Test
	public void corruptSlotIsRefused() {
		data.createSystemData();
		// five sections announced, the ints section claims 99 values and ends
		RecordStore.writeRecord(AppData.loadSlot + 1, new byte[] {0, 0, 0, 5, 0, 0, 0, 1, 0, 0, 0, 99, 0, 0, 0, 7});
		// Any exception counts as a refusal; the test only needs loading to fail and leave no
		// half-read gameProperty behind.
		try {
			data.loadGameData();
			fail("a corrupt slot loaded");
		} catch (Exception expected) {
		}
		assertNull(data.gameProperty);
	}
}
