/*
 * Round-trips Property and SecureProperty through toBytes and load. Loading into a fresh object
 * keeps every array, its children and its empty values. Loading into one with defaults keeps the
 * defaults' lengths: saved values replace defaults where both exist, extra saved values and
 * children are dropped, and missing ones keep their defaults. A null string loads as empty.
 */
package ralrarex.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PropertyTest {

	@Test
	public void bytesRoundTrip() {
		Property child = new Property(null, new int[] {9}, null, null, null);
		// 1L << 40 needs more than 32 bits, so it shows the long keeps its full width.
		Property saved = new Property(new Property[] {child}, new int[] {1, -2}, new long[] {1L << 40},
				new String[] {"日本語", ""}, new byte[][] {{5, 6}, {}});

		Property loaded = new Property();
		loaded.load(saved.toBytes());

		assertArrayEquals(saved.ints, loaded.ints);
		assertArrayEquals(saved.longs, loaded.longs);
		assertArrayEquals(saved.strings, loaded.strings);
		assertArrayEquals(saved.byteArrays[0], loaded.byteArrays[0]);
		// An empty byte array loads as a zero-length array.
		assertEquals(0, loaded.byteArrays[1].length);
		assertArrayEquals(new int[] {9}, loaded.children[0].ints);
	}

	@Test
	public void loadMergesIntoDefaults() {
		Property defaults = new Property(null, new int[] {1, 2, 3}, new long[] {10L}, new String[] {"a", "b"}, null);
		Property saved = new Property(null, new int[] {7, 8, 9, 10}, null, new String[] {"x"}, null);

		defaults.load(saved.toBytes());

		// extra saved values are dropped, missing ones keep their defaults
		assertArrayEquals(new int[] {7, 8, 9}, defaults.ints);
		// Saved has no longs, so the default 10 stays.
		assertArrayEquals(new long[] {10L}, defaults.longs);
		// Only the first string was saved; the second keeps its default.
		assertArrayEquals(new String[] {"x", "b"}, defaults.strings);
	}

	@Test
	public void loadDropsExtraChildren() throws Exception {
		Property child = new Property(null, new int[] {9}, null, null, null);
		Property defaults = new Property(new Property[] {new Property()}, null, null, null, null);
		defaults.load(new Property(new Property[] {child, child}, null, null, null, null).toBytes());
		// Two saved children but one default slot: only one is kept, filled from the first saved
		// child.
		assertEquals(1, defaults.children.length);
		assertArrayEquals(new int[] {9}, defaults.children[0].ints);

		SecureProperty secureChild = new SecureProperty(null, new int[] {9}, null, null, null);
		// A null child slot still takes the saved child's values.
		SecureProperty secure = new SecureProperty(new SecureProperty[] {null}, null, null, null, null);
		secure.load(new SecureProperty(new SecureProperty[] {secureChild, secureChild}, null, null, null, null).toBytes());
		assertEquals(1, secure.children.length);
		assertEquals(9, secure.children[0].ints[0].getInt());
	}

	@Test
	public void nullStringSavesEmpty() throws Exception {
		SecureProperty secure = new SecureProperty(null, null, null, new String[] {null, "b"}, null);
		SecureProperty loaded = new SecureProperty();
		loaded.load(secure.toBytes());
		// Secure strings are read through toString; the null saved first comes back empty.
		assertEquals("", loaded.strings[0].toString());
		assertEquals("b", loaded.strings[1].toString());

		Property plain = new Property();
		plain.load(new Property(null, null, null, new String[] {null}, null).toBytes());
		assertEquals("", plain.strings[0]);
	}
}
