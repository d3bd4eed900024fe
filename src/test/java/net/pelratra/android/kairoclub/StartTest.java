/*
 * On a first launch to the title, five records must be created in store 0, login.php must be the
 * first request, and first_boot_en must be counted once. A value saved in ints[4] before stopping
 * must come back on the next launch, which does not count a first boot again.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import main.AppData;

import ralrarex.android.io.RecordStore;

public class StartTest extends Player {

	@Test
	public void firstLaunchCreatesTheSaveLogsInAndShowsTheTitleAndTheNextLaunchLoadsIt() throws Exception {
		toTitle();
		assertEquals(5, RecordStore.open(0).getCount());
		assertTrue(server.requests().get(0).startsWith("login.php"));
		assertEquals(Long.valueOf(1), server.counters().get("first_boot_en"));
		AppData.getInstance().systemProperty.ints[4] = 2;
		AppData.getInstance().saveSystemData();
		game.stop();

		// Setting 5 in memory shows that the 2 read after the launch came from the save.
		AppData.getInstance().systemProperty.ints[4] = 5;
		toTitle();
		assertEquals(2, AppData.getInstance().systemProperty.ints[4]);
		assertEquals(Long.valueOf(1), server.counters().get("first_boot_en"));
	}
}
