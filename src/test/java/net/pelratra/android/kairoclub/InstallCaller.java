package net.pelratra.android.kairoclub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import ext.util.IntentUtil;

import ralrarex.android.system.RalrarexBase;
import ralrarex.android.system.RalrarexClub;
import ralrarex.android.util.StreamUtil;

import system.install.ui.InstallManager;

/** Plays the game as another game (gameA, id 101) launches it for its install bonus. */
public abstract class InstallCaller extends Player {

	static final String ACTION = "net.pelratra.android.INSTALL_BONUS";
	static final String DATA = "net.pelratra.android.InstallBonusData";

	/**
	 * A request as gameA packs it: bonus type, item name, last receipt time, a limit of 10 items,
	 * unit (for type 5 the points an item costs), and for type 5 each game's state as id, flags.
	 */
	static String request(int type, String name, long lastTime, int unit, int... states) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamUtil.writeInt(out, 101);
		StreamUtil.writeString(out, "com.example.gamea");
		int[] table = {2, 2, unit, 200, 2, 100, 300};
		for (int value : table) {
			StreamUtil.writeInt(out, value);
		}
		StreamUtil.writeString(out, name);
		StreamUtil.writeByte(out, (byte) 1);
		StreamUtil.writeLong(out, lastTime);
		StreamUtil.writeInt(out, type);
		StreamUtil.writeByte(out, (byte) 1);
		StreamUtil.writeInt(out, 0);
		StreamUtil.writeInt(out, 10);
		StreamUtil.writeShort(out, (short) 0);
		if (type == 5) {
			StreamUtil.writeInt(out, states.length / 2);
			for (int state : states) {
				StreamUtil.writeInt(out, state);
			}
		}
		return DATA + "=" + IntentUtil.packData(out.toByteArray()).getPlainValue();
	}

	/** Launches Main with a request. */
	void call(String request) throws Exception {
		game.start("Main", ACTION, request);
	}

	/** The response code handed back, and the handed-back data as a stream (empty if none). */
	int response() {
		return shadowOf(game.activity).getResultIntent().getIntExtra("net.pelratra.android.Response", -1);
	}

	ByteArrayInputStream result() {
		return new ByteArrayInputStream(IntentUtil.unpackData(shadowOf(game.activity).getResultIntent().getStringExtra(DATA)));
	}

	/** Ends the app, and starts the next launch in a new process: only what was saved is kept. */
	void newProcess() throws Exception {
		game.stop();
		for (Class<?> owner : new Class<?>[] {RalrarexClub.class, RalrarexBase.class, InstallManager.class}) {
			Field instance = owner.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}
}
