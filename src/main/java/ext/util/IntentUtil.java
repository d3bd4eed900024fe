package ext.util;

import ralrarex.android.util.Base64;
import ralrarex.android.util.SecureString;

/**
 * Carries a binary payload in a string extra of an Intent, as Base64 text.
 */
public class IntentUtil {

	private IntentUtil() {
	}

	public static SecureString packData(byte[] data) {
		return new SecureString(Base64.encode(data));
	}

	public static byte[] unpackData(String text) {
		return Base64.decode(text);
	}
}
