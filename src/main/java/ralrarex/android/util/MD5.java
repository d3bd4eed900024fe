/*
 * Returns the MD5 digest of the bytes as 32 lowercase hex characters, padding each byte to two
 * digits; if the platform lacks MD5 the result is an empty string.
 */
package ralrarex.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5
{
	private MD5() {}
	
	public static String hexDigest(byte[] bytes)
	{
		String ret = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(bytes);
			bytes = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < bytes.length; i++)
			{
				String s = Integer.toHexString(0xFF & bytes[i]);
				if (s.length() == 1) s = "0" + s;
				sb.append(s);
			}
			ret = sb.toString();
		}
		catch (NoSuchAlgorithmException ex) {}
		return ret;
	}
}
