package com.melvodor.lobi.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.melvodor.lobi.libnakamap.net.LobiServer;
import com.melvodor.lobi.sdk.activity.friend.SearchFriendActivity;

import host.Game;
import host.Lobi;

/** The friend search screen: typing searches, rows show the users found, a tap opens a profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchFriendTest {

	private final Game game = new Game();

	private ListView start() throws Exception {
		LobiServer.addUser("me", "Mika", "");
		LobiServer.addUser("u1", "Alice", "Likes puzzle games");
		LobiServer.addUser("u2", "Bob", "Collects badges");
		Lobi.login("me");
		game.start(SearchFriendActivity.class.getName(), Intent.ACTION_MAIN, "gid=g1");
		return (ListView) game.activity.findViewById(R.id.lobi_search_friend_list);
	}

	@Test
	public void typingSearchesTheLastTextAndATapOpensTheProfile() throws Exception {
		ListView list = start();
		int before = LobiServer.requests().size();
		Lobi.keys(game, "al");
		game.until(() -> list.getChildCount() == 1);
		assertEquals(List.of("GET /1/users/search q=al"), LobiServer.requests().subList(before, LobiServer.requests().size()));
		View row = list.getChildAt(0);
		assertEquals("Alice", ((TextView) row.findViewById(R.id.lobi_line_0)).getText().toString());
		assertEquals("Likes puzzle games", ((TextView) row.findViewById(R.id.lobi_line_1)).getText().toString());
		assertNotNull(Lobi.find(row, ImageView.class).getDrawable());

		row.performClick();
		Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("lobi:/profile", profile.getDataString());
		assertEquals("u1", profile.getStringExtra("uid"));
		assertEquals("g1", profile.getStringExtra("gid"));
	}

	/** A search waits for SEARCH_INTERVAL (200 ms) of quiet: a key 150 ms after another drops the first search. */
	@Test
	public void onlyTheLastKeyWithinTheIntervalSearches() throws Exception {
		ListView list = start();
		EditText field = Lobi.find(game.activity.getWindow().getDecorView(), EditText.class);
		int before = LobiServer.requests().size();
		field.append("b");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		field.append("o");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertEquals(before, LobiServer.requests().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		game.until(() -> list.getChildCount() == 1);
		assertEquals(List.of("GET /1/users/search q=bo"), LobiServer.requests().subList(before, LobiServer.requests().size()));
		assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.lobi_line_0)).getText().toString().equals("Bob"));
	}
}
