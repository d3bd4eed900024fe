/*
 * Calls Http.request on the register URL in a host with no first form, and checks that it fails
 * with exactly an IOException and leaves the result code at -1.
 */
package ralrarex.android.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.EngineHost;
import ralrarex.common.cfg.Config;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

	@Test
	public void licenceCheckRefuses() {
		EngineHost.firstForm = null;
		Robolectric.buildActivity(EngineHost.class).create();
		// initUrls fills the Config URLs before registUrl is read.
		Config.initUrls();
		try {
			Http.request(Config.registUrl, null, true);
			fail("the licence check passed");
		} catch (Exception e) {
			assertEquals(IOException.class, e.getClass());
		}
		assertEquals(-1, Http.getResultCode());
	}
}
