package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import form.SubForm;

import surface.GameView;

public class EnglishMenuTest extends Player {

	@Test
	public void englishMenuHasOneButtonOpeningTheNews() throws Exception {
		toMenu();
		// where the Japanese sixth button is, the one large button is
		game.touch(197, GameView.getInstance().getHeight() - 81 + 10 + 35 + 17, 100);
		game.until(() -> game.front() instanceof SubForm);
		assertEquals(8, ((SubForm) game.front()).formType);
	}
}
