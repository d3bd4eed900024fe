package ext.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class IntentUtilTest {

	@Test
	public void payloadPacksAndUnpacks() {
		byte[] payload = {0, 1, -1, 127, -128, '+', '/', '='};

		String extra = IntentUtil.packData(payload).getPlainValue();

		assertArrayEquals(payload, IntentUtil.unpackData(extra));
	}
}
