package ralrarex.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PropertyTest {

	@Test
	public void bytesRoundTrip() {
		Property child = new Property(null, new int[] {9}, null, null, null);
		Property saved = new Property(new Property[] {child}, new int[] {1, -2}, new long[] {1L << 40},
				new String[] {"日本語", ""}, new byte[][] {{5, 6}, {}});

		Property loaded = new Property();
		loaded.load(saved.toBytes());

		assertArrayEquals(saved.ints, loaded.ints);
		assertArrayEquals(saved.longs, loaded.longs);
		assertArrayEquals(saved.strings, loaded.strings);
		assertArrayEquals(saved.byteArrays[0], loaded.byteArrays[0]);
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
		assertArrayEquals(new long[] {10L}, defaults.longs);
		assertArrayEquals(new String[] {"x", "b"}, defaults.strings);
	}
}
