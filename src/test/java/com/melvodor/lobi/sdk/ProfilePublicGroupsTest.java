/*
 * The screen listing a user's public groups, opened with the user's uid and name as extras. Each
 * test seeds LobiServer, waits for the adapter and drags the list up to reach its end. It then
 * compares the requests recorded since a noted count. The tests cover paging and a tap into a
 * group's chat, the own-profile visibility and leader marks, a retried failed page, and paging
 * after another user's screen has come and gone.
 */
package com.melvodor.lobi.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.melvodor.lobi.libnakamap.net.LobiServer;
import com.melvodor.lobi.sdk.activity.profile.ProfilePublicGroupsActivity;

import host.Game;
import host.Lobi;

/** A user's public groups: pages load as the list scrolls to its end, a tap opens the group's chat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePublicGroupsTest {

	private final Game game = new Game();

	private ListView open(String uid, String name) throws Exception {
		game.start(ProfilePublicGroupsActivity.class.getName(), Intent.ACTION_MAIN, "EXTRA_USER_UID=" + uid, "EXTRA_USER_NAME=" + name);
		return (ListView) game.activity.findViewById(R.id.lobi_profile_public_group_list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private List<String> requestsSince(int before) {
		return LobiServer.requests().subList(before, LobiServer.requests().size());
	}

	@Test
	public void pagesLoadOnScrollingToTheEndAndATapOpensTheGroupChat() throws Exception {
		LobiServer.addUser("pm", "Mika", "");
		LobiServer.addUser("pu", "Alice", "");
		// Adds twelve groups at level "2", pg10 to pg21, plus one at level "0", all led by pu.
		for (int i = 10; i < 22; i++) {
			LobiServer.addGroup("pg" + i, "Group" + i, "pu", "2");
		}
		LobiServer.addGroup("ph", "Hidden", "pu", "0");
		Lobi.login("pm");
		int before = LobiServer.requests().size();
		ListView list = open("pu", "Alice");
		game.until(() -> list.getAdapter().getCount() == 11);
		assertEquals("Group10", text(list.getChildAt(0), R.id.lobi_profile_public_groups_list_title));
		// On another user's profile, each row's visibility view is GONE.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.lobi_profile_public_groups_list_visibility).getVisibility());

		// Makes up to five drags from y 440 to 60, stopping once the second page has raised the
		// count to 13.
		for (int i = 0; i < 5 && list.getAdapter().getCount() < 13; i++) {
			Lobi.drag(game, 160, 440, 160, 60);
		}
		// The first page is asked for with an empty cursor, the second with cursor=10.
		assertEquals(List.of("GET /1/user/visible_groups cursor= uid=pu", "GET /1/user/visible_groups cursor=10 uid=pu"), requestsSince(before));
		// Group21 is the second-to-last child, so one more row follows the last group.
		assertEquals("Group21", text(list.getChildAt(list.getChildCount() - 2), R.id.lobi_profile_public_groups_list_title));

		// Position p holds group pg(10+p), so the tapped position sets the expected gid. For
		// example, position 3 expects pg13.
		int tapped = list.getFirstVisiblePosition();
		list.performItemClick(list.getChildAt(0), tapped, tapped);
		game.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("lobi:/grouplist/chat", chat.getDataString());
		// The chat is opened with the group's gid and type Public, after a GET of that one group.
		assertEquals("pg" + (10 + tapped), chat.getStringExtra("gid"));
		assertEquals("Public", chat.getStringExtra("type"));
		assertEquals("GET /1/group uid=pg" + (10 + tapped), requestsSince(before).get(2));
	}

	/** On one's own profile each group shows the level it is shown at, and the groups one leads a leader mark. */
	@Test
	public void ownProfileShowsEachGroupsVisibilityAndTheLeaderMark() throws Exception {
		LobiServer.addUser("qm", "Mika", "");
		LobiServer.addUser("qu", "Alice", "");
		LobiServer.addGroup("qa", "Theirs", "qu", "2");
		// qm joins qa, led by qu, at "1" and leads qb at "0". Their rows show these levels as
		// Contacts and Only me.
		LobiServer.join("qa", "qm", "1");
		LobiServer.addGroup("qb", "Mine", "qm", "0");
		Lobi.login("qm");
		ListView list = open("qm", "Mika");
		game.until(() -> list.getChildCount() == 3);
		View theirs = list.getChildAt(0);
		View mine = list.getChildAt(1);
		assertEquals("Contacts", text(theirs, R.id.lobi_profile_public_groups_list_visibility_text));
		assertEquals(View.GONE, theirs.findViewById(R.id.lobi_profile_public_groups_list_leader).getVisibility());
		assertEquals("Only me", text(mine, R.id.lobi_profile_public_groups_list_visibility_text));
		// Only the group qm leads shows the leader mark.
		assertEquals(View.VISIBLE, mine.findViewById(R.id.lobi_profile_public_groups_list_leader).getVisibility());
	}

	/** A next page that failed (the screen's token ran out at a new sign-in) is asked for again at the next scroll to the end. */
	@Test
	public void aFailedNextPageIsAskedAgainAtTheNextScroll() throws Exception {
		LobiServer.addUser("rm", "Mika", "");
		LobiServer.addUser("ru", "Alice", "");
		for (int i = 10; i < 22; i++) {
			LobiServer.addGroup("rg" + i, "Group" + i, "ru", "2");
		}
		Lobi.login("rm");
		int before = LobiServer.requests().size();
		ListView list = open("ru", "Alice");
		game.until(() -> list.getAdapter().getCount() == 11);
		// Signing in again while the screen is open leaves its token stale, so the next page
		// request fails.
		Lobi.login("rm");
		// Drags go on until a third request has gone out, the retry after the failed second one.
		for (int i = 0; i < 5 && requestsSince(before).size() < 3; i++) {
			Lobi.drag(game, 160, 440, 160, 60);
		}
		List<String> sent = requestsSince(before);
		assertTrue(sent.size() > 2);
		// The last request repeats cursor=10, so the failed page was asked for again rather than
		// skipped.
		assertEquals("GET /1/user/visible_groups cursor=10 uid=ru", sent.get(sent.size() - 1));
	}

	/** Back from a second user's groups screen, the first one pages on through its own user's groups. */
	@Test
	public void backFromAnotherUsersScreenTheFirstPagesItsOwnUsersGroups() throws Exception {
		LobiServer.addUser("sm", "Mika", "");
		LobiServer.addUser("su", "Alice", "");
		LobiServer.addUser("sv", "Bob", "");
		for (int i = 10; i < 22; i++) {
			LobiServer.addGroup("sg" + i, "Group" + i, "su", "2");
		}
		Lobi.login("sm");
		ListView list = open("su", "Alice");
		game.until(() -> list.getAdapter().getCount() == 11);
		Intent bob = new Intent(game.activity, ProfilePublicGroupsActivity.class).putExtra("EXTRA_USER_UID", "sv").putExtra("EXTRA_USER_NAME", "Bob");
		// Bob's screen is built, shown and destroyed while the first screen stays open.
		Robolectric.buildActivity(ProfilePublicGroupsActivity.class, bob).setup().pause().stop().destroy();
		// Counting from here leaves out the requests of Bob's screen.
		int before = LobiServer.requests().size();
		for (int i = 0; i < 5 && list.getAdapter().getCount() < 13; i++) {
			Lobi.drag(game, 160, 440, 160, 60);
		}
		// The single request, cursor=10 for su, shows the first screen kept its own user and
		// cursor.
		assertEquals(List.of("GET /1/user/visible_groups cursor=10 uid=su"), requestsSince(before));
		assertEquals("Group21", text(list.getChildAt(list.getChildCount() - 2), R.id.lobi_profile_public_groups_list_title));
	}
}
