/*
 * Checks that a table key written with backslash-t matches text holding a real tab, and that the
 * translation's backslash-t comes back as a tab.
 */
package ralrarex.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class LanguageTest {

	@After
	public void clear() {
		// Clears the table and the index, so other tests start without a language.
		Language.buildLengthBuckets(null);
		Language.languageIndex = -1;
	}

	@Test
	public void tabbedLineMatchesItsEscapedKey() {
		Language.languageIndex = 1;
		Language.buildLengthBuckets(new String[][] {{"名前\\t値", "Name\\tValue"}});

		assertEquals("Name\tValue", Language.localize("名前\t値", false));
	}
}
