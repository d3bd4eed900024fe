package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

import form.GameForm;
import form.SubForm;

import host.Host;

import system.install.MyInstall;
import system.install.ui.InstallData;

import surface.GameView;

public class InstallListTest extends Player {

	@Test
	public void listPagesMarksTheInstalledAppAndLaunchesItOrOpensTheMarket() throws Exception {
		Host.setLocale(Locale.JAPAN);
		Host.install("com.example.gameb");
		toMenu();
		SubForm list = openMenu(2);
		assertEquals(9, list.formType);
		assertEquals("installed/listed", "1/5", list.panelOffset + "/" + list.items.size());
		press("RIGHT", () -> list.pageIndex == 1);
		press("RIGHT", () -> list.pageIndex == 0);

		// four rows a page, 61 apart from y 34; the installed ゲームB has a launch button
		int x = GameView.getInstance().getWidth() / 2 - 120 + 30;
		game.touch(x + 83 + 38, 34 + 61 + 24 + 10, 100);
		game.key("FIRE");
		assertEquals("com.example.gameb", nextStarted().getComponent().getPackageName());
		game.touch(x + 90, 34 + 2 * 61 + 30, 100);
		game.key("FIRE");
		assertTrue(nextStarted().getDataString().startsWith("market://details?id=com.example.gamec&"));

		// with no row of the install table read, the page keys and FIRE leave the list as it is
		game.key("SOFT2");
		game.until(() -> game.front() instanceof GameForm);
		MyInstall.getInstance().installDatas = new InstallData[0];
		SubForm empty = openMenu(2);
		assertEquals(0, empty.items.size());
		game.key("RIGHT");
		game.key("LEFT");
		game.key("FIRE");
		game.idle(200);
		assertNull(dialog());
		assertEquals(game.forms(), empty, game.front());
	}
}
