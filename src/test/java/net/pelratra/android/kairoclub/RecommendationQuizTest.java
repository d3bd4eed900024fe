/*
 * Opens menu button 3, expects formType 11 and walks the relation tree by keys. FIRE leads to
 * state 3, then DOWN and FIRE pick the second top-level answer, whose item 1 is むずかしい. DOWN and
 * FIRE again reach the result, with state 14, relationIndex 5 and revealPhase 3. Touching the card
 * must start ゲームB's market page, and FIRE resets the quiz to state 0 with no relation selected.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;

import data.RelationData;

import form.SubForm;

import host.Host;

import surface.GameView;

public class RecommendationQuizTest extends Player {

	@Test
	public void keysWalkTheRelationsToAResultCardThatOpensTheMarketAndRestarts() throws Exception {
		Host.setLocale(Locale.JAPAN);
		toMenu();
		SubForm quiz = openMenu(3);
		assertEquals(11, quiz.formType);
		game.key("FIRE");
		game.until(() -> quiz.state == 3);
		game.key("DOWN");
		game.key("FIRE");
		// the second top-level answer, パズル (row 1), leads to its own answers
		game.until(() -> quiz.state == 3 && quiz.relationIndex == 1);
		assertEquals("むずかしい", ((RelationData) quiz.items.elementAt(1)).label);
		game.key("DOWN");
		game.key("FIRE");
		Field phase = SubForm.class.getDeclaredField("revealPhase");
		phase.setAccessible(true);
		// Waiting for revealPhase 3 as well as state 14 means the card is touched only once that
		// phase is reached.
		game.until(() -> quiz.state == 14 && quiz.relationIndex == 5 && revealPhase(phase, quiz) == 3);

		// むずかしい is a leaf naming install row 1: its card opens ゲームB's market page
		int top = (GameView.getInstance().getHeight() - 81) * 11 / 100 + 47;
		game.touch(GameView.getInstance().getWidth() / 2 - 120 + 100, top + 28, 100);
		// Only the part before the first & is compared, so the campaign parameters may vary.
		assertEquals("market://details?id=com.example.gameb", nextStarted().getDataString().split("&")[0]);
		game.key("FIRE");
		game.until(() -> quiz.state == 0 && quiz.relationIndex == -1);
	}

	private static int revealPhase(Field phase, SubForm quiz) {
		try {
			// Wrapped so revealPhase can be read inside the lambda given to game.until.
			return phase.getInt(quiz);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
