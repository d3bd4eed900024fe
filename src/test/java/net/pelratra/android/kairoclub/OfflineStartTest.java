/*
 * With the server down before launch, Main must stop on a pop-up while the form list still begins
 * with BootForm, never reaching the title.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import form.SubForm;

public class OfflineStartTest extends Player {

	@Test
	public void bootWithTheServerDownShowsTheConnectionError() throws Exception {
		server.setDown(true);
		game.start("Main", Intent.ACTION_MAIN);
		game.until(() -> game.front() instanceof SubForm);
		assertTrue(game.forms(), game.forms().startsWith("BootForm"));
	}
}
