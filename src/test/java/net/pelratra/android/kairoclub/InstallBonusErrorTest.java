/*
 * A request whose packed data is cut short finishes the app with result code 2, response 2 and an
 * empty data string.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class InstallBonusErrorTest extends InstallCaller {

	@Test
	public void aCutOffRequestEndsTheAppWithCodeTwoAndNoData() throws Exception {
		call(DATA + "=AAAAZQAAAAIAAAGi");
		game.until(() -> game.activity.isFinishing());
		assertEquals(2, shadowOf(game.activity).getResultCode());
		assertEquals(2, response());
		assertEquals("", shadowOf(game.activity).getResultIntent().getStringExtra(DATA));
	}
}
