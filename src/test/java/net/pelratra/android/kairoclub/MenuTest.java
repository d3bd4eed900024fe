/*
 * Checks the Japanese main menu. It reads the private secondCounter of the friend singleton by
 * reflection and requires it to grow over 2.5 seconds of idling while the game form stays in
 * front. It then taps the sixth button and expects a pop-up of formType 10.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;

import form.GameForm;
import form.SubForm;

import host.Host;

import surface.GameView;

import system.friend.MyFriend;

public class MenuTest extends Player {

	@Test
	public void japaneseMenuHasSixButtonsAndCountsPlayTime() throws Exception {
		Host.setLocale(Locale.JAPAN);
		toMenu();
		// getSuperclass is needed because the counter is declared on the parent of the singleton's
		// class, and getDeclaredField does not search superclasses.
		Field seconds = MyFriend.getInstance().getClass().getSuperclass().getDeclaredField("secondCounter");
		seconds.setAccessible(true);
		long counted = seconds.getLong(MyFriend.getInstance());
		game.idle(2500);
		assertTrue(game.forms(), game.front() instanceof GameForm);
		assertTrue(seconds.getLong(MyFriend.getInstance()) > counted);

		// the sixth button, カイロくん劇場, opens the diary
		game.touch(197, GameView.getInstance().getHeight() - 81 + 10 + 35 + 17, 100);
		game.until(() -> game.front() instanceof SubForm);
		assertEquals(10, ((SubForm) game.front()).formType);
	}
}
