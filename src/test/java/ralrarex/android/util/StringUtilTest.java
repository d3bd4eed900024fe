/*
 * Checks that StringUtil.replaceAll resumes after each inserted replacement, so "-" to "--"
 * doubles each dash once, and the timeout stops a rescan that never ends.
 */
package ralrarex.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {

	@Test(timeout = 5000)
	public void replaceAllGoesOnAfterTheReplacement() {
		assertEquals("a--b--", StringUtil.replaceAll("a-b-", "-", "--"));
		assertEquals("x-x", StringUtil.replaceAll("<0>-<0>", "<0>", "x"));
	}
}
