package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import form.GameForm;
import form.SubForm;

import host.Game;

import main.AppData;

import system.friend.MyFriend;

public class FriendBonusTest extends FriendPlayer {

	/** Closes the talks and messages in front until the friend screen of that state is. */
	private void passTalks(int state) throws Exception {
		long end = System.currentTimeMillis() + Game.PATIENCE;
		while (!at(state)) {
			assertEquals(game.forms(), true, System.currentTimeMillis() < end);
			if (game.front() instanceof SubForm) {
				game.key("FIRE");
			}
			game.idle(Game.FRAME);
		}
	}

	@Test
	public void aNewFriendAndTheFriendsPlayTimePayTheirCoinsInTheMenu() throws Exception {
		MyFriend friends = friendOfNinetyFiveMinutes();
		assertEquals(95, friends.properties.ints[3].getInt());
		press("SOFT2", () -> !at(2));

		// into the game: the new-friend bonus opens first, its talks, then the card paying 2 coins
		AppData data = AppData.getInstance();
		long end = System.currentTimeMillis() + Game.PATIENCE;
		while (!at(14)) {
			assertEquals(game.forms(), true, System.currentTimeMillis() < end);
			boolean menu = data.gameForm.isAttached();
			if (game.front() instanceof SubForm) {
				game.key(!menu || ((SubForm) game.front()).formType == 12 ? "FIRE" : "SOFT2");
			} else if (!(game.front() instanceof GameForm)) {
				game.key("FIRE");
			}
			game.idle(5 * Game.FRAME);
		}
		long coins = data.gameProperty.longs[0];
		press("FIRE", () -> !at(14));
		passTalks(15);
		press("FIRE", () -> data.gameProperty.longs[0] == coins + 2);
		assertEquals(0, friends.friendRecords.size());
		assertEquals(1, friends.properties.ints[6].getInt());

		// then the play-time bonus: 95 minutes make 2 coins of 40 minutes
		passTalks(12);
		press("FIRE", () -> at(13));
		assertEquals(0, friends.properties.ints[3].getInt());
		press("FIRE", () -> data.gameProperty.longs[0] == coins + 4);
		game.until(() -> game.front() instanceof GameForm);
	}
}
