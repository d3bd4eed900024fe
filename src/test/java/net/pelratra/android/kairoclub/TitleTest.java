/*
 * Walks the title screen. It checks the volume SoundPlayer was given, that SOFT1 starts a view
 * intent on the portal URL, and that the quit box finishes the activity only when LEFT moves to
 * the other answer before FIRE. After a restart it writes an empty record to slot 1. It then
 * checks that FIRE, and a launch with boot extra 2, each show a SubForm with no dialog and no
 * GameForm.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import form.SubForm;
import form.TitleForm;

import host.Game;
import host.Host;

import main.AppData;

import ralrarex.android.io.RecordStore;

import ralrarex.android.ui.SoundPlayer;
import ralrarex.common.cfg.Config;

public class TitleTest extends Player {

	@Test
	public void titleAppliesTheVolumesOpensTheSiteQuitsOnYesOnlyAndTheNextLaunchInTheProcessShowsItAgain() throws Exception {
		toTitle();
		Field volumes = SoundPlayer.class.getDeclaredField("volumes");
		volumes.setAccessible(true);
		// The volumes array is private and read by reflection; entry 1 must be 3 * 51 once the
		// title is up.
		assertEquals(3 * 51, ((int[]) volumes.get(SoundPlayer.getInstance()))[1]);

		game.key("SOFT1");
		Intent site = nextStarted();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(Config.portalUrl, site.getDataString());

		game.key("SOFT2");
		game.until(() -> game.front() instanceof SubForm);
		// Six frames pass on the quit SubForm before FIRE, so the key reaches it.
		game.idle(6 * Game.FRAME);
		game.key("FIRE");
		game.until(() -> game.front() instanceof TitleForm);
		// FIRE on the first answer returns to the title without finishing the activity.
		assertFalse(game.activity.isFinishing());
		game.key("SOFT2");
		game.until(() -> game.front() instanceof SubForm);
		game.idle(6 * Game.FRAME);
		// LEFT moves to the other answer, and FIRE on it finishes the activity.
		game.key("LEFT");
		game.key("FIRE");
		game.until(() -> game.activity.isFinishing());

		// Stopping and reaching the title again checks that a second launch in the same process
		// shows the title once more.
		game.stop();
		toTitle();

		// a slot whose record cannot be read: its message shows over the title, no menu opens
		AppData.getInstance().systemProperty.ints[6] = 20261216;
		RecordStore.writeRecord(1, new byte[0]);
		game.key("FIRE");
		game.until(() -> game.front() instanceof SubForm);
		game.idle(10 * Game.FRAME);
		assertNull(dialog());
		// The forms string lists each open form with its mode: the title in mode 3 under a SubForm
		// in mode 2, nothing more.
		assertEquals("TitleForm(mode 3) SubForm#" + ((SubForm) game.front()).formType + "(mode 2)", game.forms());
		game.key("FIRE");
		game.until(() -> game.front() instanceof TitleForm);

		// the same slot, when a mini game's launch asks for the menu
		AppData.getInstance().saveSystemData();
		game.stop();
		Host.setLocale(Locale.JAPAN);
		// Relaunches Main with ACTION_VIEW and boot extra 2 instead of going through the title.
		game.start(new Intent(RuntimeEnvironment.getApplication(), Main.class).setAction(Intent.ACTION_VIEW).putExtra("boot", 2));
		game.until(() -> game.front() instanceof SubForm);
		game.idle(10 * Game.FRAME);
		assertNull(dialog());
		assertFalse(game.forms(), game.forms().contains("GameForm"));
	}
}
