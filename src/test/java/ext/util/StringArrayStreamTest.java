package ext.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringArrayStreamTest {

	@Test
	public void rowFillsFieldsWithArraysAndNulls() {
		StringArrayStream in = new StringArrayStream("3\tGame A\t2\t100\t200\t-1\t2\tx\t\t1\t-5\t9000000000");

		assertEquals(3, in.nextInt());
		assertEquals("Game A", in.nextString());
		ExInt[] values = in.nextExIntArray();
		assertEquals(200, values[1].getIntValue());
		assertNull(in.nextIntArray());
		assertArrayEquals(new String[] {"x", ""}, in.nextStringArray());
		assertArrayEquals(new byte[] {-5}, in.nextByteArray());
		assertEquals(9000000000L, in.nextLong());
	}
}
