/*
 * The contact deletion screen is tested against LobiServer's recorded requests. start seeds a user
 * with contacts, logs in and opens the screen. The tests then check rows, the action bar title and
 * the requests sent after a count taken beforehand. LobiServer's request list is shared and holds
 * earlier lines, so every comparison slices it from that count.
 */
package com.melvodor.lobi.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.melvodor.lobi.libnakamap.components.ActionBar;
import com.melvodor.lobi.libnakamap.net.LobiServer;
import com.melvodor.lobi.sdk.activity.group.ContactDeleteListActivity;

import host.Game;

/** The contact deletion screen: check contacts, the trash button counts them, confirming removes them and reloads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactDeleteTest {

	private final Game game = new Game();

	private ListView start(String me, String... contacts) throws Exception {
		LobiServer.addUser(me, "Mika", "");
		for (String contact : contacts) {
			// Each contact is given as "uid:name". For example, "c1:Alice" adds uid c1 shown as
			// Alice and makes it a contact of me.
			String[] uidName = contact.split(":");
			LobiServer.addUser(uidName[0], uidName[1], "");
			LobiServer.addContacts(me, uidName[0]);
		}
		host.Lobi.login(me);
		return open();
	}

	private ListView open() throws Exception {
		game.start(ContactDeleteListActivity.class.getName(), Intent.ACTION_MAIN);
		return (ListView) game.activity.findViewById(R.id.lobi_group_contacts_list);
	}

	private ActionBar bar() {
		return (ActionBar) game.activity.findViewById(R.id.lobi_action_bar);
	}

	private String title() {
		// The title is the text of the second child of the action bar's content group.
		return ((TextView) ((ViewGroup) bar().getContent()).getChildAt(1)).getText().toString();
	}

	private String name(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.lobi_contact_list_item_name)).getText().toString();
	}

	private List<String> requestsSince(int before) {
		// Returns the requests from index before to the current end. If before is past the size,
		// subList throws.
		return LobiServer.requests().subList(before, LobiServer.requests().size());
	}

	@Test
	public void checkedContactsAreCountedRemovedOnConfirmAndTheListReloads() throws Exception {
		int before = LobiServer.requests().size();
		ListView list = start("cm", "c1:Alice", "c2:Bob", "c3:Ann", "c4:Carl");
		game.until(() -> list.getChildCount() == 4);
		// Rows come in name order, not in the order added: Ann sits between Alice and Bob.
		assertEquals(List.of("Alice", "Ann", "Bob", "Carl"), List.of(name(list, 0), name(list, 1), name(list, 2), name(list, 3)));
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(2), 2, 2);
		// Checking rows 0 and 2, Alice and Bob, makes the title count two.
		assertEquals("2 selected", title());

		// The action bar's second child is the trash button. answer(1) presses the confirming
		// dialog's positive button.
		bar().getChildAt(1).performClick();
		game.answer(1);
		game.until(() -> list.getChildCount() == 2);
		// One removal names both checked uids, each followed by a comma, and the list is fetched
		// again after it.
		assertEquals(List.of("GET /1/me/contacts", "POST /1/me/contacts/remove user=c1,c2,", "GET /1/me/contacts"), requestsSince(before));
		assertEquals(List.of("Ann", "Carl"), List.of(name(list, 0), name(list, 1)));
		assertEquals("Delete contacts", title());
	}

	/** Within ten minutes of a fetch the list comes from the local cache; a list emptied by a deletion closes the screen. */
	@Test
	public void aFreshListIsReadFromTheCacheAndAnEmptiedListClosesTheScreen() throws Exception {
		ListView first = start("dm", "d1:Dora");
		game.until(() -> first.getChildCount() == 1);
		// Stopping right after the fetch makes the next open fall within the cache's ten minutes,
		// so it should send no request.
		game.stop();

		int before = LobiServer.requests().size();
		ListView list = open();
		game.until(() -> list.getChildCount() == 1);
		assertEquals(List.of(), requestsSince(before));

		list.performItemClick(list.getChildAt(0), 0, 0);
		bar().getChildAt(1).performClick();
		game.answer(1);
		game.until(() -> game.activity.isFinishing());
		// Deleting the only contact still refetches the list before the screen finishes.
		assertEquals(List.of("POST /1/me/contacts/remove user=d1,", "GET /1/me/contacts"), requestsSince(before));
	}
}
