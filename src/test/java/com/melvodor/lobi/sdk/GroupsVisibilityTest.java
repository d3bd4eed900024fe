/*
 * The screen listing the signed-in user's groups with their visibility levels. The first test
 * pages through twelve joined groups and changes one group's level in the choice dialog. The
 * second leaves the screen holding an old token and checks the error toast.
 */
package com.melvodor.lobi.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.net.LobiServer;
import com.melvodor.lobi.libnakamap.value.UserValue;
import com.melvodor.lobi.sdk.activity.profile.ProfilePublicGroupsVisibilityActivity;

import host.Game;
import host.Lobi;

/** Own groups' visibility: every page is fetched, a choice updates the row and posts the level. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupsVisibilityTest {

	private final Game game = new Game();

	@Test
	public void allPagesAreListedAndAChoiceUpdatesTheRowAndPostsTheLevel() throws Exception {
		LobiServer.addUser("vm", "Mika", "");
		LobiServer.addUser("vu", "Alice", "");
		// Adds twelve groups, vg10 to vg21, led by vu, with vm joined to each at level "1". The
		// asserted requests show two page fetches, the second with cursor=10.
		for (int i = 10; i < 22; i++) {
			LobiServer.addGroup("vg" + i, "Club" + i, "vu", "2");
			LobiServer.join("vg" + i, "vm", "1");
		}
		Lobi.login("vm");
		int before = LobiServer.requests().size();
		game.start(ProfilePublicGroupsVisibilityActivity.class.getName(), Intent.ACTION_MAIN);
		ListView list = (ListView) game.activity.findViewById(R.id.lobi_profile_public_group_visibility_list);
		game.until(() -> list.getAdapter() != null && list.getChildCount() > 1);
		// The adapter holds 13 rows for the 12 groups, one more row than groups.
		assertEquals(13, list.getAdapter().getCount());
		assertEquals(List.of("GET /1/me/profile/visible_groups", "GET /1/me/profile/visible_groups cursor=10"),
				LobiServer.requests().subList(before, LobiServer.requests().size()));

		// Tapping row 1 opens the dialog for vg10. Choice 1 is checked, matching the joined level
		// "1".
		list.performItemClick(list.getChildAt(1), 1, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView choices = Lobi.find(dialog.getWindow().getDecorView(), ListView.class);
		game.until(() -> choices.getChildCount() == 3);
		assertEquals(1, choices.getCheckedItemPosition());
		// Choosing index 2 posts level=2 as the third request (before + 2), after the two page
		// fetches. It also closes the dialog and relabels the row.
		choices.performItemClick(choices.getChildAt(2), 2, 2);
		game.until(() -> LobiServer.requests().size() == before + 3);
		assertEquals("POST /1/group/visibility level=2 uid=vg10", LobiServer.requests().get(before + 2));
		assertFalse(dialog.isShowing());
		// Only the chosen row changes: the next row keeps Contacts, the label for level "1".
		game.until(() -> "Everyone".equals(((TextView) list.getChildAt(1).findViewById(R.id.lobi_line_1_text)).getText().toString()));
		assertTrue(((TextView) list.getChildAt(2).findViewById(R.id.lobi_line_1_text)).getText().toString().equals("Contacts"));
	}

	/** A fetch that fails (the kept sign-in's token has run out) shows its error rather than a bare list. */
	@Test
	public void aFailedFetchShowsItsError() throws Exception {
		LobiServer.addUser("wm", "Mika", "");
		LobiServer.addGroup("wg", "Club", "wm", "2");
		Lobi.login("wm");
		// A second login replaces the token. Putting back the user kept from the first login
		// leaves the screen with the old token, which the server rejects with 401.
		UserValue kept = AccountDatastore.getCurrentUser();
		Lobi.login("wm");
		AccountDatastore.setCurrentUser(kept);
		game.start(ProfilePublicGroupsVisibilityActivity.class.getName(), Intent.ACTION_MAIN);
		game.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals("401 invalid token", ShadowToast.getTextOfLatestToast());
	}
}
