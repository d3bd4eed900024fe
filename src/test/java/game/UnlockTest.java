package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import form.GameForm;

import host.Host;

import main.AppData;

/** Job 4: the unlock pop-ups of the bonus games. */
public class UnlockTest extends MiniGamePlayer {

	/** Installs an app on the device. */
	static void install(String name) {
		PackageInfo app = new PackageInfo();
		app.packageName = name;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
	}

	/** Confirms the pop-up's first choice and answers the message the menu then shows. */
	private String confirmAndRead() throws Exception {
		game.key("FIRE");
		playUntil(() -> message() != null, 1);
		String shown = message();
		backToMenu();
		return shown;
	}

	@Test
	public void eachPopupSetsItsFlagOpensItsPageOrUnlocksItsGameAndTheMenuAnnouncesIt() throws Exception {
		Host.setLocale(Locale.JAPAN);
		install("com.example.gamea");
		install("com.example.gameb");
		install("com.example.gamec");
		// a player back for a second time, the saved mini-games loaded
		toMenuAlone();
		game.stop();
		toMenuAlone();
		int[] flags = AppData.getInstance().systemProperty.ints;
		GameManager manager = GameManager.getInstance();
		// full marks in four of the seven games: an average of 57
		receive(0, 1000, "pass0");
		receive(1, 10000, "pass1");
		receive(2, 1000, "pass2");
		receive(4, 1000, "pass4");
		assertEquals(57, manager.getAverageProgress());

		tapBonus(0);
		reachPopup(3);
		game.key("FIRE");
		reach(front -> front instanceof GameForm);
		assertNotNull(opened("market://details?id=net.pelratra.android.kairoclub&"));
		assertEquals(0, flags[25]);

		tapBonus(3);
		reachPopup(6);
		game.key("FIRE");
		reach(front -> front instanceof GameForm);
		assertNotNull(opened("http://portal.example/android/follow.html"));
		assertEquals(0, flags[29]);

		tapBonus(1);
		reachPopup(4);
		assertEquals("ボーナスゲーム\n「ゲームE」\nが追加されました", confirmAndRead());
		assertTrue(manager.hasGameFlag(1));

		tapBonus(2);
		reachPopup(5);
		assertEquals("ボーナスゲーム\n「ゲームF」\nが追加されました", confirmAndRead());
		assertTrue(manager.hasGameFlag(2));

		tapBonus(4);
		reachPopup(7);
		assertEquals("ボーナスゲーム\n「ゲームG」\nが追加されました", confirmAndRead());
		assertTrue(manager.findMiniGame(4).hasFlag(16));
	}
}
